/*
 * Starts one asynchronous OkHttp request per call: either a GET of a given url, or a POST of a
 * local file to the connected device at port 8080. Each call builds a fresh client with a
 * 20-second write timeout, connection retry and a body-level logging interceptor. It then enqueues
 * the call, so the caller's Callback gets the result on an OkHttp thread. Invalid input returns
 * early and the callback is never called.
 */
package com.mitabex.drones.tools;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.mitabex.drones.utils.AppUtils;
import com.mitabex.drones.utils.Dbug;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpManager {

    public static void downloadFile(String url, Callback callback){
        if(TextUtils.isEmpty(url)){
            Dbug.e("downloadFile","url is null");
            return;
        }
        Request request = new Request.Builder().url(url).build();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLogger());
        // BODY logs headers and full bodies, but HttpLogger prints them only once its static flag
        // is enabled.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient().newBuilder().
                writeTimeout(20, TimeUnit.SECONDS).
                retryOnConnectionFailure(true).
                addInterceptor(loggingInterceptor).build();
        Call call = okHttpClient.newCall(request);
        // enqueue returns at once, and network errors reach the callback's onFailure.
        call.enqueue(callback);
    }

    public static void uploadFile(String url, String path, Callback callback){
        if(TextUtils.isEmpty(url) || TextUtils.isEmpty(path)){
            return;
        }
        File file = new File(path);
        // An absent path, or one naming a directory, ends the upload silently.
        if(!file.exists() || !file.isFile()){
            return;
        }
        // The given url goes to AppUtils.formatUrl with the connected IP and port 8080, and an
        // empty result aborts the upload.
        String ip = ClientManager.getClient().getConnectedIP();
        url = AppUtils.formatUrl(ip,8080,url);
        if(TextUtils.isEmpty(url)){
            return;
        }

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLogger());
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // The type follows the url's extension, not the file's name; for example, a url ending in
        // .jpg gives image/jpeg.
        MediaType type = MediaType.parse(getMimeType(url));
        RequestBody fileBody = RequestBody.create(type, file);
        Request request = new Request.Builder().url(url).post(fileBody).build();

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder().
                writeTimeout(20, TimeUnit.SECONDS).
                retryOnConnectionFailure(true).
                addInterceptor(loggingInterceptor).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Returns application/octet-stream when the url has no extension or MimeTypeMap does not know
     * it.
     */
    private static String getMimeType(String url){
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if(extension!=null){
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }
}
