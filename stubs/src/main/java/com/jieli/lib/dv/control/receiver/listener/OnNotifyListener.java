/*
 * Stand-in for the drone's SDK, which no registry serves: a small working replacement written from
 * the app's calls. Gets each notification the drone sends, on the main thread.
 */
package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

public interface OnNotifyListener {
    void onNotify(NotifyInfo info);
}
