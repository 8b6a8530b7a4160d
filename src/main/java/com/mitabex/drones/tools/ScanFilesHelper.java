package com.mitabex.drones.tools;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

/**
 * Has saved files scanned by the media scanner, so that galleries see them.
 */
public class ScanFilesHelper {

    private Context mContext;

    public ScanFilesHelper(Context context) {
        mContext = context;
    }

    public void scanFiles(String path) {
        if (mContext == null || TextUtils.isEmpty(path)) return;
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
    }

    public void release() {
        mContext = null;
    }
}
