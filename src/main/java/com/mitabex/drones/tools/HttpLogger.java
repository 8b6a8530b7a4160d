/*
 * Forwards OkHttp logging-interceptor output to Dbug under the tag okHttp, but only after
 * setLog(true) sets the shared static flag.
 */
package com.mitabex.drones.tools;

import com.mitabex.drones.utils.Dbug;

import okhttp3.logging.HttpLoggingInterceptor;

public class HttpLogger implements HttpLoggingInterceptor.Logger {

    private static boolean isLog;


    public static void setLog(boolean isLog) {
        HttpLogger.isLog = isLog;
    }

    @Override
    public void log(String message) {
        if(isLog) {
            Dbug.i("okHttp",message);
        }
    }
}
