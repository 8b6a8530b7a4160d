/*
 * Stand-in for the drone's SDK, which no registry serves: a small working replacement written from
 * the app's calls. Describes the error code that a notification carries.
 */
package com.jieli.lib.dv.control.utils;

public class Code {

    public static String getCodeDescription(int code) {
        switch (code) {
            case 0:
                return "success";
            case 16:
                return "rear camera not supported";
            case 17:
                return "real-time stream failed";
            default:
                return "error " + code;
        }
    }
}
