/*
 * Stand-in for the drone's SDK, which no registry serves: a small working replacement written from
 * the app's calls. Told once a command has been sent: 1 when it went out, another value when not.
 */
package com.jieli.lib.dv.control.connect.response;

public interface SendResponse {
    void onResponse(Integer result);
}
