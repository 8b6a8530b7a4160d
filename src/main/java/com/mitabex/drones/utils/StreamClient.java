/*
 * Connects the native library mjpeg_jni to Java through a lazily created singleton that starts the
 * native server on a background thread. Frames and numeric messages arrive through the static
 * functionPicture and functionMessage and are forwarded to one static listener. The static
 * isActive flag makes the first frame of each session send a one-byte command back, and stopServer
 * clears it. Messages of 40 or below are also mapped by WifiIdUtils to a resolution type, which is
 * saved in preferences and announced by broadcast.
 */
package com.mitabex.drones.utils;

import android.content.Intent;

import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.interfaces.OnStreamListener;
import com.mitabex.drones.tools.IActions;
import com.mitabex.drones.tools.PreferencesHelper;

/**
 * 视频流接收代码
 * receive video stream
 */
public class StreamClient {
	private static String TAG = StreamClient.class.getSimpleName();
	private static StreamClient mStreamClient;
	private boolean isStartServer = false;
	private static OnStreamListener mOnStreamListener;
	private static boolean isActive = false;

	public static void setIsActive(boolean isActive) {
		StreamClient.isActive = isActive;
	}

	static {
		// The static initializer loads the library on first use of the class, before any native
		// method here can run.
		System.loadLibrary("mjpeg_jni");
	}

	/**
	 * release() clears the instance, so the next call after it creates a fresh one.
	 */
	public static StreamClient getInstance() {
		if (mStreamClient == null) {
			synchronized (StreamClient.class) {
				if (mStreamClient == null) {
					mStreamClient = new StreamClient();
				}
			}
		}
		return mStreamClient;
	}

	public boolean isStartServer() {
		return isStartServer;
	}

	public void startServer() {
		// The flag is set before the thread starts, so a repeat call returns at once even while
		// the native server is still starting.
		if (!isStartServer) {
			Dbug.e(TAG, "starting BL server...");
			isStartServer = true;
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					streamStartServer();
				}
			});
			t.start();
		}
	}

	public void stopServer () {
		Dbug.e(TAG, "stopping BL server...");
		streamStopServer();
		// Clearing isActive makes the next received frame send the 0x64 command again.
		isActive = false;
		isStartServer = false;
	}

	public void setOnStreamListener(OnStreamListener l) {
		mOnStreamListener = l;
	}

	public void release() {
		if (isStartServer) {
			stopServer();
		}
		// The listener is static and not cleared here, so it survives release and still receives
		// frames and messages.
		mStreamClient = null;
	}

	public static int functionPicture(byte[] data, long timeStamp, byte type) {
		Dbug.i(TAG, "data size = " + data.length / 1024 + "kb");
		// Only the first frame after isActive becomes false sends the one-byte buffer, passed with
		// a length argument of 0.
		if(!isActive){
			isActive = true;
			byte[] buffer = new byte[1];
			buffer[0] = 0x64;
			StreamClient.getInstance().sendCommand(buffer, 0);
		}
		if (mOnStreamListener != null) {
			mOnStreamListener.onVideo(data);
		}
		return 1;
	}

	public static int functionMessage(int message) {
		Dbug.i(TAG, "message : " + message);
		// For example, message 12 maps to type 4; that is written only if it differs from the
		// stored "fake_resolution_type" (default 0), but the broadcast is sent either way.
		if(message <= 40) {
			MainApplication.getInstance().setFakeResolutionNumber(message);
			int type = PreferencesHelper.getSharedPreferences(MainApplication.getInstance().getApplicationContext()).getInt("fake_resolution_type", 0);
			int number = WifiIdUtils.getFakeResolution(message);
			if (number != type){
				PreferencesHelper.putIntValue(MainApplication.getInstance().getApplicationContext(),"fake_resolution_type",number);
			}
			MainApplication.getInstance().getApplicationContext().sendBroadcast(new Intent(IActions.ACTION_SET_FAKE_RESOLUTION));
		}
		if (mOnStreamListener != null) {
			mOnStreamListener.onReceiver(message);
		}
		return 1;
	}

	public void sendCommand(byte[] buf, int length) {
		streamSendCommand(buf, length);
	}

	public boolean isActive() {
		return isActive;
	}

	private native int streamStart();
	private native int streamStop();
	private native int streamCallbackRegister();
    private native int streamCallbackUnregister();
	private native boolean streamIsActive();
	private native void streamStartServer();
	private native int streamStopServer();
	private native int streamSendCommand(byte[] buf, int length);

}
