/*
 * Plays a drone camera's live stream and, while control mode is on, sends flight control frames
 * built from on-screen sticks, trim bars and buttons. The stream opens in two steps: openRTS asks
 * the device for a stream, and the OPEN_RT_STREAM answer in onNotifyResponse creates the
 * RealtimeStream and starts the IjkVideoView on a local TCP URL. Incoming frames also reach
 * realtimePlayerListener, which draws MJPEG frames and feeds local photo capture and local
 * recording. Stick positions, trims, power level and the COM_CONTROL flag bits live in shared
 * fields, which a 50 ms Handler loop turns into one FLYING_CTRL command per tick. onResume
 * registers listeners and schedules the stream open, onPause closes the stream and onStop calls
 * cleanStatus; isToBrowseFile skips that teardown during a trip to the file browser.
 */
package com.mitabex.drones.fragment;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitabex.drones.R;
import com.mitabex.drones.activity.BrowseFileActivity;
import com.mitabex.drones.adapter.TopListViewAdapter;
import com.mitabex.drones.base.BaseFragment;
import com.mitabex.drones.base.MainApplication;
import com.mitabex.drones.beans.DeviceControlMsg;
import com.mitabex.drones.beans.DeviceSettingInfo;
import com.mitabex.drones.interfaces.OnRecordStateListener;
import com.mitabex.drones.interfaces.OnVideoCaptureListener;
import com.mitabex.drones.libs.H264View;
import com.mitabex.drones.libs.HorizontalListView;
import com.mitabex.drones.libs.MjpegView;
import com.mitabex.drones.libs.MyScaleView;
import com.mitabex.drones.libs.RockerView;
import com.mitabex.drones.libs.TrackView;
import com.mitabex.drones.libs.VideoCapture;
import com.mitabex.drones.libs.VideoRecord;
import com.mitabex.drones.libs.media.IjkVideoView;
import com.mitabex.drones.models.GravityModel;
import com.mitabex.drones.models.VideoModel;
import com.mitabex.drones.thread.MyTimer;
import com.mitabex.drones.tools.BufChangeHex;
import com.mitabex.drones.tools.ClientManager;
import com.mitabex.drones.tools.PreferencesHelper;
import com.mitabex.drones.tools.ScanFilesHelper;
import com.mitabex.drones.tools.TimeFormater;
import com.mitabex.drones.tools.TrackAnimationListener;
import com.mitabex.drones.utils.AnimatorUtils;
import com.mitabex.drones.utils.AppUtils;
import com.mitabex.drones.utils.Dbug;
import com.mitabex.drones.utils.FlyCommandUtils;
import com.mitabex.drones.utils.SoundUtils;
import com.mitabex.drones.utils.WifiIdUtils;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Acts as its own listener for buttons, the top list, both rockers, the gravity model and the
 * track drawing and animation callbacks, so all input lands in the shared control fields below.
 */
public class DeviceVideoFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, RockerView.OnShakeListener, GravityModel.OnOperationListener,
        TrackAnimationListener.AnimatorTrackListener, TrackView.OnTrackListener {

    private ImageView btBack;

    private LinearLayout layoutViewMode;
    private HorizontalListView topListView;
    private RelativeLayout layoutControlMode; // 水平仪+摇杆
    /**
     * rvVertical is the left rocker and writes leftX, leftY and leftRadius; rvHorizontal is the
     * right rocker and writes rightX, rightY and rightRadius, all through onMove.
     */
    private RockerView rvVertical, rvHorizontal;

    /**
     * Trim bars with 12 as their centre; updateAdjustBar turns each bar's position into a signed
     * offset in the matching field.
     */
    private MyScaleView horizontalBar, horizontalCenterBar, verticalBar;

    private TextView tvViewTimer;
    private ImageView ivViewRecordFlag;

    private ImageView btnTakeoff, btnLand, btnEmergencyStop, btnSplitScreen, btnTurn360;
    private ProgressBar progressBar;
    private ImageView ivBg, ivBg2;

    // control
    private DeviceControlMsg deviceControlMsg;

    /**
     * Both lists come from string arrays in initListView; the adapter shows topList normally and
     * topListVarMode in split screen.
     */
    ArrayList<String> topList = new ArrayList<>();
    ArrayList<String> topListVarMode = new ArrayList<>();
    private TopListViewAdapter adapter;
    /**
     * The MJPEG views draw frames when the device video type is 0; the IjkVideoView plays the
     * stream otherwise. Views whose names end in 2 are the second pane of split screen.
     */
    private MjpegView mJpegView, mJpegView2;
    private H264View mVideoView2;
    private IjkVideoView mVideoView;
    private LinearLayout layoutDeviceVideoView, layoutDeviceVideoView2;
    private RelativeLayout layoutControlRightRocker, layoutControlRightDraw;
    private TrackView trackView;
    private ImageView air;
    private ViewPropertyAnimator animator;

    /**
     * mVideoCapture saves a local photo from H264 frames; mGestureVideoCapture is only destroyed
     * here, in cleanStatus.
     */
    private VideoCapture mVideoCapture, mGestureVideoCapture;

    /**
     * Created by createStream and set back to null by closeRTS, so isPlaying is false whenever it
     * is null.
     */
    private RealtimeStream mRealtimeStream;
    private VideoRecord mRecordVideo;
    private ScanFilesHelper scanFilesHelper;
    private VideoModel videoModel;
    private MyBroadcastReceiver mReceiver;
    private GravityModel model;
    private MyTimer myTimer;
    private VarModeThread varModeThread;

    /**
     * 214 is the full-deflection value used for the sticks, so a stick value divided by its radius
     * lies in -1..1 when the radius is 214; onMove replaces the radius with the rocker's region.
     */
    private int leftRadius = 214, rightRadius = 214;
    private float leftX, leftY, rightX, rightY;
    /**
     * Bit flags sent as the fifth command value: 1 take off, 2 land, 4 emergency stop, 8 flip,
     * 0x10 headless, 0x80 gyro calibration. They are added and subtracted, not OR'd, so each
     * button's state guard keeps its bit from being added twice; take off plus headless gives
     * 0x11.
     */
    private int COM_CONTROL = 0x00;
    /**
     * Signed trim offsets from updateAdjustBar, 0 at a bar's centre; onSendCommand multiplies them
     * by the power-dependent factor.
     */
    private int horizontalCurrentValue = 0, horizontalCenterCurrentValue = 0, verticalCurrentValue = 0;
    /**
     * Static, so the power level is shared by every instance and survives the fragment being
     * recreated. It cycles 4, 9, 14 on the power tab and picks both getHalfLen and the trim
     * multiplier.
     */
    public static int currPower = 4;

    private int width;
    private int height;

    /**
     * 2 selects the rear camera's rates in getVideoRate; notify error 16 forces the device setting
     * back to 1.
     */
    private int mCameraType = 1;
    /**
     * 1 means the device records, 2 means it does not, 0 means not yet known; MSG_TAKE_VIDEO sends
     * a stop request for 1, a start request for 2 and only shows a tip for 0.
     */
    private int recordStatus;
    private boolean isProjection; // 投影
    private boolean isIJKPlayerOpen = false;
    public boolean isRecordPrepared = false;
    private boolean isCapturePrepared = false;
    private boolean isVarMode = false;
    /**
     * hasTurn60 arms a flip on the right rocker; turn60Finish blocks onMove for the 600 ms that
     * turn360 holds the flip bit.
     */
    private boolean hasTurn60 = false;
    private boolean turn60Finish = false;
    private boolean isTrack = false; // 是否正在绘制轨迹
    private boolean isTurnVideoView = false; // 是否翻转
    private boolean isSentOpenRtsCmd = false; // 是否发送了打开实时流的命令
    private boolean isMp4Record = true;
    private boolean isPause = false;
    private boolean isToBrowseFile = false;
    private static final int OPERATION_DEL = 0;         // 减号
    private static final int OPERATION_ADD = 1;         // 加号
    private static final int DELAY_TIME = 100;
    private static final int MSG_TAKE_VIDEO = 2560;     // 录像
    private static final int MSG_TAKE_PHOTO = 2561;     // 拍照
    /**
     * msg.obj holds the elapsed record time as an Integer; the handler compares it with the
     * recording's duration limit.
     */
    private static final int MSG_UPDATE_RECORDING_UI = 0xABC3; // 显示录像UI
    private ImageView controlView; // 标记是哪个view显示的遥控器布局
    private int viewWidth, viewHeight;
    private Intent toBrowseFileIntent;
    /**
     * Passed to mJpegView and to VideoRecord; set from preferences or from setResolution.
     */
    private int fakeResolutionType; //  假分辨率

    private String tag = getClass().getSimpleName();

    /**
     * Runs photo and record requests after a short delay and updates the record timer; every case
     * returns false.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages can still arrive after the fragment detaches, so nothing runs without an
            // activity.
            if (getActivity() == null || msg == null) return false;
            switch (msg.what) {
                case MSG_TAKE_PHOTO: // 拍照
                    // With a card in the device the device takes the photo; otherwise a local
                    // photo is taken from the stream after permission request 0, which reaches
                    // startLocalTaking through permissionSuccess.
                    if (MainApplication.getInstance().isSdcardExist()) { // TF 卡存在
                        ClientManager.getClient().tryToTakePhoto(new SendResponse() {
                            @Override
                            public void onResponse(Integer integer) {
                                // A response of 1 means the request was sent; anything else is
                                // only logged.
                                if (integer != 1) {
                                    Dbug.e(tag, "Send failed");
                                }
                            }
                        });
                    } else {
                        if (isPlaying()) { // 手机本地拍照
                            requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                        }
                    }
                    break;
                case MSG_TAKE_VIDEO: // 录像
                    if (MainApplication.getInstance().isSdcardExist()) {
                        // The device's own state decides the request: recording (1) sends stop,
                        // idle (2) sends start, unknown (0) asks the user to start video first.
                        switch (recordStatus) {
                            case 1:
                                ClientManager.getClient().tryToRecordVideo(false, new SendResponse() {
                                    @Override
                                    public void onResponse(Integer integer) {
                                        if (integer != 1) {
                                            Dbug.e(tag, "Send failed");
                                        }
                                    }
                                });
                                break;
                            case 2:
                                ClientManager.getClient().tryToRecordVideo(true, new SendResponse() {
                                    @Override
                                    public void onResponse(Integer integer) {
                                        if (integer != 1) {
                                            Dbug.e(tag, "Send failed");
                                        }
                                    }
                                });
                                break;
                            case 0:
                                showShortToast(R.string.open_video_tip);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Without a card the phone records locally: a running recording is
                        // stopped, otherwise permission request 1 starts one through
                        // permissionSuccess.
                        if (isPlaying()) {
                            if (isRecordPrepared) stopLocalRecording();
                            else {
                                requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                            }
                        } else {
                            showShortToast(R.string.open_rts_tip);
                        }
                    }
                    break;
                case MSG_UPDATE_RECORDING_UI: // 更新录像
                    // Ticks that arrive after hideVideoUI stopped the timer are dropped.
                    if (myTimer != null && myTimer.isTimerRunning()) {
                        int record_time = (int) msg.obj;
                        String timeStr = TimeFormater.showRecordingTimeFormat(record_time);
                        if (!TextUtils.isEmpty(timeStr)) {
                            // Show.
                            if (tvViewTimer.getVisibility() != View.VISIBLE) {
                                tvViewTimer.setVisibility(View.VISIBLE);
                                AnimatorUtils.startFlick(ivViewRecordFlag);
                            }
                            tvViewTimer.setText(timeStr);
                        }
                        // -1 means no limit. Otherwise recording stops 60 units before the limit:
                        // with getDuration() returning 5, stopLocalRecording runs once record_time
                        // reaches 240.
                        if (mRecordVideo != null && mRecordVideo.getDuration() != -1) {
                            int delay = 60;
                            if (record_time >= mRecordVideo.getDuration() * 60 - delay) {
                                // stop record
                                stopLocalRecording();
                            }
                        }
                    }
                    break;
            }
            return false;
        }
    });
    /**
     * 飞机返回的命令
     */
    private final OnNotifyListener onNotifyResponse = new OnNotifyListener() {
        @Override
        public void onNotify(NotifyInfo info) {
            if (info == null) return;
            String command = info.getTopic();
            // Keep-alive notices carry nothing and would flood the log.
            if (TextUtils.isEmpty(command) || command.equals("CTP_KEEP_ALIVE")) return;
            Dbug.e(tag, "Topic=" + info.getTopic());
            // A failed notification while the record state is still unknown sets it to 2, so the
            // next record request sends start.
            if (info.getErrorType() != 0) {
                switch (recordStatus) {
                    case 0:
                        recordStatus = 2;
                        break;
                }
            }
            // These two topics are handled before the error check, so they act even when the
            // notice carries an error code.
            switch (command) {
                case "APP_PHOTO": // 拍照
                    requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    break;
                case "APP_VIDEO_CTRL":
                    if (isPlaying()) {
                        if (isRecordPrepared) {
                            stopLocalRecording();
                        } else {
                            requestPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }
                    } else {
                        showShortToast(R.string.open_rts_tip);
                    }
                    break;
            }
            // Any non-zero code returns before the status switch below: 15 is ignored, 16 switches
            // the setting to the front camera, 17 closes the stream and others are logged with
            // their description.
            int code = info.getErrorType();
            if (code != 0) {
                switch (code) {
                    case 15:
                        break;
                    case 16:
                        MainApplication.getInstance().getDeviceSettingInfo().setCameraType(1);
                        Dbug.w(tag, "The device does not support rear camera");
                        break;
                    case 17:
                        closeRTS();
                        break;
                    default:
                        Dbug.e(tag, "Topic=" + info.getTopic() + ", " + Code.getCodeDescription(info.getErrorType()));
                        break;
                }
                return;
            }
            // 2224 marks the front stream; OPEN_PULL_RT_STREAM changes it to 2225 and falls
            // through, so that answer is treated as the rear stream.
            int port = 2224;
            switch (command) {
                case "SD_STATUS": // SD 卡状态
                    if (info.getParams() == null) {
                        Dbug.e(tag, "No param");
                        return;
                    }
                    Dbug.e(tag, "TF state:" + info);
                    // When the card comes online the device can record itself, so a local
                    // recording is stopped; when it goes away during a device recording the record
                    // UI is hidden.
                    if ("1".equals(info.getParams().get("online"))) //SD 卡在线
                    {
                        Dbug.e(tag, "TF state online ");
                        stopLocalRecording();
                    } else // 不在线
                    {
                        if (recordStatus == 1)
                        {   //录像状态
                            hideVideoUI();
                        }
                    }
                    break;
                case "VIDEO_FINISH":
                    if(info.getParams() == null)
                    {
                        return;
                    }
                    // Only stores the state; the record UI is updated by VIDEO_CTRL or
                    // syncDeviceState, not here.
                    if("1".equals(info.getParams().get("status")))
                    {
                        recordStatus = 1;
                    }
                    else
                    {
                        recordStatus = 2;
                    }
                    break;
                case "VIDEO_CTRL": // 录像状态
                    if (info.getParams() == null) {
                        Dbug.e(tag, "VIDEO_CTRL: param is null");
                        return;
                    }
                    String state = info.getParams().get("status");
                    if (TextUtils.isEmpty(state)) {
                        Dbug.e(tag, "state is empty");
                        return;
                    }
                    // Any status other than "1" counts as not recording, and handlerVideoUI then
                    // starts or stops the timer to match.
                    if ("1".equals(state)) {
                        recordStatus = 1;
                    } else {
                        recordStatus = 2;
                    }
                    handlerVideoUI();
                    Dbug.w(tag, "state=" + state + ", dir=" + info.getParams().get("path"));
                    break;
                case "PHOTO_CTRL":  // 拍照状态
                    if(info.getParams() == null)
                    {
                        return;
                    }
                    break;
                // After 100 ms, a device without a rear view that is still streaming the rear
                // camera gets its stream closed and reopened 250 ms later, which lets openRTS
                // request the current camera type; the record state is synced in either case.
                case "PULL_VIDEO_STATUS":
                    if (info.getParams() != null) {
                        Dbug.w(tag, "PULL_VIDEO_STATUS >>>>>>>>>>>>>>>>>>>>>>>");
                        if (mHandler != null) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mApplication.getDeviceSettingInfo().isExistRearView()) {
                                        Dbug.w(tag, "is playing " + isPlaying() + ", mCameraType=" + mCameraType);
                                        if (isPlaying() && mCameraType == 2) {
                                            closeRTS();
                                            if (mHandler != null) {
                                                mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        openRTS();
                                                    }
                                                }, 250);
                                            }
                                        }
                                    }
                                    syncDeviceState();
                                }
                            }, DELAY_TIME);
                        }
                    }
                    break;

                case "VIDEO_CYC_SAVEFILE":
                    if (info.getParams() != null) {
                        boolean result = "1".equals(info.getParams().get("status"));
                        Dbug.w(tag, "cyc save video : " + result);
                        if (!result) {
                            showShortToast(R.string.cyc_save_video_failed);
                        }

                    }
                    break;

                case "MULTI_COVER_FIGURE":
                    if (info.getParams() == null) return;
                    Dbug.w(tag, "-MULTI_VIDEO_COVER- result=" + info.getParams());
                    String status = info.getParams().get("status");
                    if ("0".equals(status)) {
                        Dbug.i(tag, "-MULTI_VIDEO_COVER- create socket!");
                    }
                    break;
                // Clears the stored auto-rear-camera flag for this device, then continues as an
                // ordinary open answer with port 2225.
                case "OPEN_PULL_RT_STREAM":
                    port = 2225;
                    if (PreferencesHelper.getSharedPreferences(mApplication).getBoolean(AppUtils.getAutoRearCameraKey(mApplication.getDeviceUUID()), false)) {
                        PreferencesHelper.putBooleanValue(mApplication, AppUtils.getAutoRearCameraKey(mApplication.getDeviceUUID()), false);
                    }
                    // 继续按打开实时流处理
                case "OPEN_RT_STREAM": // Open Rts
                    Dbug.i(tag, "port : " + port + ", Open result:" + info);
                    // Only an answer to this fragment's own open request is used; clearing the
                    // flag makes a repeated answer return here.
                    if (!isSentOpenRtsCmd) {
                        Dbug.w(tag, "Please don't do it again.");
                        return;
                    }
                    isSentOpenRtsCmd = false;
                    if (info.getParams() != null) {
                        // 打开rts成功
                        boolean isFront = true;
                        if (port != 2224) // 端口
                            isFront = false;
                        // Width and height stay 0 when a value is missing or not all digits, and a
                        // negative value also fails isDigitsOnly.
                        width = height = 0;
                        String temp_width = info.getParams().get("w");
                        String temp_height = info.getParams().get("h");
                        String temp_format = info.getParams().get("format");
                        if (!TextUtils.isEmpty(temp_width) && TextUtils.isDigitsOnly(temp_width))
                            width = Integer.valueOf(temp_width);
                        if (!TextUtils.isEmpty(temp_height) && TextUtils.isDigitsOnly(temp_height))
                            height = Integer.valueOf(temp_height);
                        // format 0 selects the MJPEG layout; a missing or unreadable format leaves
                        // -1, which takes the H264 layout.
                        int source = -1;
                        if (!TextUtils.isEmpty(temp_format) && TextUtils.isDigitsOnly(temp_format))
                            source = Integer.valueOf(temp_format);
                        // In net mode 1 the stream is set up only now, on the port from the
                        // answer; in mode 0 openRTS already created it, and createStream does
                        // nothing new while it receives.
                        if (mApplication.getDeviceDesc().getNetMode() == 1 || mRealtimeStream == null) {
                            createStream(1, port);
                        }
                        if (source == 0) {
                            mRealtimeStream.setResolution(width, height);
                            layoutDeviceVideoView.setVisibility(View.GONE);
                            layoutDeviceVideoView2.setVisibility(View.VISIBLE);
                            if (isVarMode) mJpegView2.setVisibility(View.VISIBLE);
                        } else {
                            layoutDeviceVideoView.setVisibility(View.VISIBLE);
                            layoutDeviceVideoView2.setVisibility(View.GONE);
                            if (isVarMode) mVideoView2.setVisibility(View.VISIBLE);
                        }
                        // Frame and sample rates come from the front or rear settings depending on
                        // which answer arrived.
                        if (isFront) {
                            mRealtimeStream.setFrameRate(mApplication.getDeviceSettingInfo().getFrontRate());
                            mRealtimeStream.setSampleRate(mApplication.getDeviceSettingInfo().getFrontSampleRate());
                        } else {
                            mRealtimeStream.setFrameRate(mApplication.getDeviceSettingInfo().getRearRate());
                            mRealtimeStream.setSampleRate(mApplication.getDeviceSettingInfo().getRearSampleRate());
                        }

                        // The player reads the stream over a local TCP URL; a successful open also
                        // ends the reOpenRTS retry loop.
                        initPlayer("tcp://127.0.0.1:6789");
                        mHandler.removeCallbacks(reOpenRTS);
                    }
                    break;
                case "CLOSE_PULL_RT_STREAM":
                // Both close answers are only logged; the local teardown already happened in
                // closeRTS.
                case "CLOSE_RT_STREAM": // Close Rts
                    if (info.getParams() != null) {
                        boolean result = "1".equals(info.getParams().get("status"));
                        Dbug.w(tag, "close rt stream result : " + result + ", receiving=" + isPlaying() + ", playing=" + mVideoView.isPlaying());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any player error closes the stream and all local capture through closeRTS; returning true
     * reports the error as handled.
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int framework_err, int impl_err) {
            Dbug.e(tag, "Error: framework_err=" + framework_err + ",impl_err=" + impl_err);
            closeRTS();
            return true;
        }
    };

    /**
     * When playback ends, openRTS asks for a new stream; it does nothing if the old stream is
     * still receiving.
     */
    private final IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            openRTS();
        }
    };

    /**
     * Hides the loading bar, then, 100 ms later, turns the picture by 180 degrees if the flip
     * setting is on.
     */
    private final IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isTurnVideoView) {
                        mVideoView.setVideoRotation(mVideoView.getVideoRotationDegree() + 180);
                    }
                }
            }, DELAY_TIME);
        }
    };

    private Runnable updateUIFromDev = new Runnable() {
        @Override
        public void run() {
            syncDeviceState();
        }
    };

    /**
     * Opens the file browser at most once until onActivityResult clears toBrowseFileIntent.
     * isToBrowseFile makes onPause, onStop and onStart keep the stream, receiver and listeners
     * while the browser is shown.
     */
    private Runnable toBrowseFile = new Runnable() {
        @Override
        public void run() {
            if (toBrowseFileIntent == null) {
                isToBrowseFile = true;
                toBrowseFileIntent = new Intent(getActivity(), BrowseFileActivity.class);
                toBrowseFileIntent.putExtra("key_dir_type", "front_view");
                ActivityOptions options = ActivityOptions.makeCustomAnimation(getActivity(), R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                startActivityForResult(toBrowseFileIntent, 2001, options.toBundle());
            }
        }
    };

    /**
     * Builds the title-to-icon map for the top list; the split-screen list is filled before the
     * activity check, the normal list after it.
     */
    private void initListView() {
        String[] var_lsts = getResources().getStringArray(R.array.device_top_list_var_mode);
        topListVarMode.clear();
        Collections.addAll(topListVarMode, var_lsts);
        if (getActivity() == null) return;
        String[] lists = getResources().getStringArray(R.array.device_top_list);
        topList.clear();
        Collections.addAll(topList, lists);
        Map<String, Integer> map = new HashMap<>();
        for (String str : topList) {
            if (TextUtils.isEmpty(str)) continue;
            int res_id = -1;
            if (str.equals(getString(R.string.tab_take_photo))) {
                res_id = R.drawable.drawable_take_photo;
            } else if (str.equals(getString(R.string.tab_record_video))) {
                res_id = R.drawable.drawable_video;
            } else if (str.equals(getString(R.string.tab_power))) {
                res_id = R.mipmap.icon_power_30;
            } else if (str.equals(getString(R.string.tab_gravity_sensor))) {
                res_id = R.drawable.drawable_gravity_icon;
            } else if (str.equals(getString(R.string.tab_control_mode))) {
                // The control-mode icon reflects the current work mode, so rebuilding the list
                // keeps the on or off icon.
                if (deviceControlMsg != null && "1".equals(deviceControlMsg.getWorkMode()))
                    res_id = R.mipmap.icon_control_model_on;
                else res_id = R.mipmap.icon_control_model_off;
            } else if (str.equals(getString(R.string.tab_fixed_height))) {
                res_id = R.drawable.drawable_fixed_height;
            } else if (str.equals(getString(R.string.tab_turn_180))) {
                res_id = R.mipmap.icon_turn_screen;
            } else if (str.equals(getString(R.string.tab_media_library))) {
                res_id = R.drawable.drawable_icon_media;
            } else if (str.equals(getString(R.string.tab_VR_mode))) {
                res_id = R.mipmap.icon_splitscreen_on;
            } else if (str.equals(getString(R.string.tab_down_menu))) {
                res_id = R.drawable.drawable_icon_menu;
            } else if (str.equals(getString(R.string.tab_turn_back))) {
                res_id = R.mipmap.icon_splitscreen_off;
            }
            if (res_id != -1) map.put(str, res_id);

            // Inside the loop this maps tab_turn_back for every non-empty title, so its icon is
            // known even when topList lacks that title.
            map.put(getString(R.string.tab_turn_back), R.mipmap.icon_splitscreen_off);
        }
        adapter = new TopListViewAdapter(getContext(), topList, map);
        topListView.setAdapter(adapter);
    }

    /**
     * Dispatches on the item's localized title, so the titles must match the string resources used
     * below.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null || getActivity() == null) return;
        String title = (String) adapter.getItem(position);
        if (TextUtils.isEmpty(title)) return;
        // Toggles work mode between "1" and "0"; turning it on frees the left rocker from the
        // centred position unless fixed height is on.
        if (title.equals(getString(R.string.tab_control_mode))) // 是否可以控制飞机
        {
            if (deviceControlMsg != null) {
                if ("1".equals(deviceControlMsg.getWorkMode())) {
                    deviceControlMsg.setWorkMode("0");
                    adapter.setControlMode(false);
                } else {
                    adapter.setControlMode(true);
                    deviceControlMsg.setWorkMode("1");
                    if (!deviceControlMsg.isFixedHeightMode()) // 是否是定高
                    {
                        rvVertical.setFixHeight(false);
                    }
                }
            }
            // Kept so sendBackCommand can turn control mode off and reset this icon later.
            controlView = (ImageView) view;
            updateModeUI(controlView);
        } else if (title.equals(getString(R.string.tab_gravity_sensor))) { // 陀螺仪
            if (deviceControlMsg != null) {
                // Turning gravity off unregisters the sensor, centres the right rocker and zeroes
                // rightX and rightY, so the next command has no sideways motion.
                deviceControlMsg.setGravitySensor(!deviceControlMsg.isGravitySensor());
                if (deviceControlMsg.isGravitySensor()) {
                    ((ImageView) view).setImageResource(R.drawable.drawable_gravity_yellow); // 黄色
                    model.registerSensorListener();
                    rvHorizontal.setIsGravityMode(true);
                    adapter.setWeightMode(true);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.drawable_gravity_icon);
                    model.unRegisterListener();
                    rvHorizontal.setIsGravityMode(false);
                    rvHorizontal.setFixHeight(true); // 置中
                    adapter.setWeightMode(false);
                    rightX = 0;
                    rightY = 0;
                }
            }
        } else if (title.equals(getString(R.string.tab_take_photo))) {// 拍照
            // No photo while not connected or while a local recording runs. Taps within 500 ms of
            // each other are dropped, and removeMessages leaves at most one pending photo request.
            if (!ClientManager.getClient().isConnected()) {
                showShortToast(R.string.connect_device_tip);
                return;
            }
            if (isRecordPrepared) {
                showShortToast(R.string.taking_video_error);
                return;
            }
            if (!BufChangeHex.isFastDoubleClick(500)) {
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_TAKE_PHOTO);
                    mHandler.sendEmptyMessageDelayed(MSG_TAKE_PHOTO, DELAY_TIME);
                }
            }
        } else if (title.equals(getString(R.string.tab_record_video))) {// 录像
            // Record taps within 1000 ms are dropped, and only one record request stays pending.
            if (!ClientManager.getClient().isConnected()) {
                showShortToast(R.string.connect_device_tip);
                return;
            }
            if (!BufChangeHex.isFastDoubleClick(1000)) {
                if (mHandler != null) {
                    mHandler.removeMessages(MSG_TAKE_VIDEO);
                    mHandler.sendEmptyMessageDelayed(MSG_TAKE_VIDEO, DELAY_TIME);
                }
            }
        } else if (title.equals(getString(R.string.tab_fixed_height))) {
            if (deviceControlMsg != null) {
                // Fixed height centres the left rocker (leftY 0, throttle 128) and shows the
                // take-off, land and stop buttons. Without it leftY is -214, so onSendCommand
                // computes x = -127 + 128 = 1, which then becomes 0.
                deviceControlMsg.setFixedHeightMode(!deviceControlMsg.isFixedHeightMode());
                if (deviceControlMsg.isFixedHeightMode()) {
                    rvVertical.setFixHeight(true);
                    adapter.setFixHeight(true);
                    updateFixHeightUI(true); //置中
                    PreferencesHelper.putBooleanValue(getActivity(), "fix_height", true);

                    leftY = 0;
                } else {
                    rvVertical.setFixHeight(false);
                    adapter.setFixHeight(false);
                    updateFixHeightUI(false); // 置顶
                    PreferencesHelper.putBooleanValue(getActivity(), "fix_height", false);

                    leftY = -214;
                    leftRadius = 214;
                }
                adapter.notifyDataSetChanged();
            }
        } else if (title.equals(getString(R.string.tab_media_library))) { // 媒体文件
            // Nothing opens while a local recording runs; the browser opens 200 ms later and only
            // one post stays pending.
            if (isRecordPrepared) return;
            stopLocalRecording();
            if (mHandler != null) {
                mHandler.removeCallbacks(toBrowseFile);
                mHandler.postDelayed(toBrowseFile, 200);
            }
        } else if (title.equals(getString(R.string.tab_down_menu))) { // 缩进menu菜单
            updateDownMenuUI(null);
        } else if (title.equals(getString(R.string.tab_power))) {
            // Cycles 4 → 9 → 14 → 4 and keeps the adapter's copy in step; turn360 restores
            // currPower from that copy.
            switch (currPower) {
                case 4:
                    ((ImageView) view).setImageResource(R.mipmap.icon_power_60);
                    adapter.setCurrPower(9);
                    currPower = 9;
                    break;

                case 9:
                    ((ImageView) view).setImageResource(R.mipmap.icon_power_100);
                    adapter.setCurrPower(14);
                    currPower = 14;
                    break;

                case 14:
                    ((ImageView) view).setImageResource(R.mipmap.icon_power_30);
                    adapter.setCurrPower(4);
                    currPower = 4;
                    break;
            }
        } else if (title.equals(getString(R.string.tab_turn_back))) {
            // Reuses the split-screen button's handler, which toggles split screen.
            btnSplitScreen.callOnClick();
        }
        else {
            showShortToast(R.string.no_function_tip);
        }
    }

    /**
     * The gravity model moves the right rocker only while control mode is on.
     */
    @Override
    public void onChange(int x, int y) {
        if (rvHorizontal != null && "1".equals(deviceControlMsg.getWorkMode())) {
            rvHorizontal.setPosition(x, y);
        }
    }

    /**
     * Removes the previous aircraft, needs more than two points, and places a new aircraft image
     * centred on the first point. This fragment is passed to TrackAnimationListener as its
     * AnimatorTrackListener, whose trackFly sets the right stick.
     */
    @Override
    public void onTrackStart(List<Point> points, List<Point> src_points) {
        if (air != null) {
            air.setVisibility(View.GONE);
            air = null;
        }

        if (points.size() <= 2) return;
        air = new ImageView(getActivity());
        air.setImageResource(R.mipmap.aircraft);
        int width = air.getDrawable().getIntrinsicWidth();
        int height = air.getDrawable().getIntrinsicHeight();
        air.setX(points.get(0).x - width / 2);
        air.setY(points.get(0).y - height / 2);
        layoutControlRightDraw.addView(air);
        animator = air.animate();
        animator.translationX(points.get(0).x - width / 2)
                .translationY(points.get(0).y - height / 2)
                .setInterpolator(new LinearInterpolator())
                .setDuration(500)
                .setListener(new TrackAnimationListener(points, src_points, air, trackView, width, height, this));
    }

    /**
     * Cancelling the animator ends the track animation at once.
     */
    @Override
    public void onTrackStop() {
        if (animator != null) animator.cancel();
    }

    /**
     * Radius 214 makes px and py map directly onto full deflection in onSendCommand.
     */
    @Override
    public void trackFly(float px, float py) {
        rightX = px;
        rightY = py;
        rightRadius = 214;
    }

    /**
     * Binds views and wires every button to onClick. The left rocker starts unfixed and the right
     * one fixed; GravityModel reports tilt through onChange.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_video, container, false);
        btBack = view.findViewById(R.id.bar_device_top_left_icon);
        layoutViewMode = view.findViewById(R.id.device_view_mode);
        topListView = view.findViewById(R.id.bar_device_top_list_view);
        layoutControlMode = view.findViewById(R.id.device_control_mode);
        rvVertical = view.findViewById(R.id.view_control_device_left_rocker);
        rvHorizontal = view.findViewById(R.id.view_control_device_right_rocker);

        horizontalBar = view.findViewById(R.id.view_control_device_horizontal_bar);
        View horizontalDel = view.findViewById(R.id.view_control_device_horizontal_del);
        View horizontalAdd = view.findViewById(R.id.view_control_device_horizontal_add);
        horizontalCenterBar = view.findViewById(R.id.view_control_device_horizontal_center_bar);
        View horizontalLeft = view.findViewById(R.id.view_control_device_horizontal_left);
        View horizontalRight = view.findViewById(R.id.view_control_device_horizontal_right);
        verticalBar = view.findViewById(R.id.view_control_device_vertical_bar);
        View verticalDel = view.findViewById(R.id.view_control_device_vertical_del);
        View verticalAdd = view.findViewById(R.id.view_control_device_vertical_add);

        tvViewTimer = view.findViewById(R.id.device_video_time_tv);
        ivViewRecordFlag = view.findViewById(R.id.device_video_record_flag);

        btnTakeoff = view.findViewById(R.id.view_control_device_take_off);
        btnLand = view.findViewById(R.id.view_control_device_land);
        btnEmergencyStop = view.findViewById(R.id.view_control_device_emergency_stop);

        btnSplitScreen = view.findViewById(R.id.down_menu_btn_splitscreen);
        ImageView btnTurnScreen = view.findViewById(R.id.down_menu_btn_turn_screen);
        ImageView btnHeadMode = view.findViewById(R.id.down_menu_btn_headmode);
        ImageView btnGyro = view.findViewById(R.id.down_menu_btn_gyro);

        btnTurn360 = view.findViewById(R.id.view_control_device_turn360);
        ImageView trackBtn = view.findViewById(R.id.view_control_device_track);

        progressBar = view.findViewById(R.id.rts_loading);
        ivBg = view.findViewById(R.id.iv_bg);
        ivBg2 = view.findViewById(R.id.iv_bg2);

        trackView = view.findViewById(R.id.view_control_device_track_view);
        layoutControlRightRocker = view.findViewById(R.id.view_control_right_rocker);
        layoutControlRightDraw = view.findViewById(R.id.view_control_right_draw);
        mVideoView = view.findViewById(R.id.video_view);
        mVideoView2 = view.findViewById(R.id.video_view2);
        // Aspect mode 3 is the single-screen mode; entering split screen switches to 2 for H264
        // and leaving it restores 3.
        mVideoView.setAspectRatio(3);
        mVideoView.setOnPreparedListener(onPreparedListener);
        mVideoView.setOnErrorListener(mOnErrorListener);
        mVideoView.setOnCompletionListener(onCompletionListener);
        mJpegView = view.findViewById(R.id.device_video_view);
        mJpegView2 = view.findViewById(R.id.device_video_view2);

        topListView.setOnItemClickListener(this);

        model = new GravityModel(this);
        rvVertical.setFixHeight(false); // 否定高
        rvVertical.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45, this);
        rvVertical.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_DISTANCE_CHANGE);
        rvHorizontal.setFixHeight(true); // 定高
        rvHorizontal.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45, this);
        rvHorizontal.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_DISTANCE_CHANGE);
        rvHorizontal.setIsJohnCustomMode(true);
        model.setOnOperationListener(this);
        btBack.setOnClickListener(this);


        btnTakeoff.setOnClickListener(this);
        btnLand.setOnClickListener(this);
        btnEmergencyStop.setOnClickListener(this);
        btnSplitScreen.setOnClickListener(this);
        btnTurnScreen.setOnClickListener(this);
        btnHeadMode.setOnClickListener(this);
        btnGyro.setOnClickListener(this);

        btnTurn360.setOnClickListener(this);
        trackBtn.setOnClickListener(this);
        horizontalDel.setOnClickListener(this);
        horizontalAdd.setOnClickListener(this);
        horizontalLeft.setOnClickListener(this);
        horizontalRight.setOnClickListener(this);
        verticalDel.setOnClickListener(this);
        verticalAdd.setOnClickListener(this);
        trackView.setOnTrackListener(this);

        layoutDeviceVideoView = view.findViewById(R.id.video_view_layout);
        layoutDeviceVideoView2 = view.findViewById(R.id.video_view_layout2);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) return;
        // 0 means no fake resolution set for the device, so the stored preference is used; any
        // other number goes through setResolution.
        int resolution = mApplication.getFakeResolutionNumber();
        if (resolution == 0) { // 默认
            fakeResolutionType = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getInt("fake_resolution_type", 0);
            mJpegView.setFakeResolution(fakeResolutionType);
        } else {
            setResolution(resolution);
        }
        // Size of the split-screen copy drawn by VarModeThread: a quarter of the screen width
        // minus five 2 dp gaps, at 16:9. With 1080 px and 2 dp = 6 px: (1080 − 30) / 4 = 262 and
        // 262 × 9 / 16 = 147.
        viewWidth = (AppUtils.getScreenWidth(getContext()) - AppUtils.dip2px(getContext(), 2) * 5) / 4;
        viewHeight = (viewWidth * 9 / 16);
        if (ClientManager.getClient().isConnected()) {
            mVideoView.setVisibility(View.VISIBLE);
        } else {
            mVideoView.setVisibility(View.GONE);
            mVideoView2.setVisibility(View.GONE);
        }
        // onStart and initStatus read deviceControlMsg and the adapter, so this setup must run
        // before them.
        deviceControlMsg = new DeviceControlMsg();
        deviceControlMsg.setFastFlyState("0");
        deviceControlMsg.setFastDropState("0");
        deviceControlMsg.setTurnState("0");
        initListView();

        if (scanFilesHelper == null) scanFilesHelper = new ScanFilesHelper(getActivity().getApplicationContext());
        videoModel = new VideoModel(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // After the file browser the receiver and the gravity sensor are still registered.
        if (!isToBrowseFile) {
            registerBroadcast();
            if (deviceControlMsg.isGravitySensor()) model.registerSensorListener();
        }
    }

    /**
     * All input is ignored while a flip runs. With flip armed, a right-rocker push past 70 % of
     * the radius on one axis, with the other axis within ±30, starts it; with a radius of 214 that
     * is |px| above 149.8.
     */
    @Override
    public void onMove(RockerView rockerView, float px, float py, int region) {
        if (turn60Finish) return;
        if (rockerView == rvVertical) {
            leftX = px;
            leftY = py;
            leftRadius = region;
        }
        if (rockerView == rvHorizontal) {
            rightX = px;
            rightY = py;
            rightRadius = region;
            if (hasTurn60) {
                if (Math.abs(px) / rockerView.getRegionRadius() > 0.7 && py > -30 && py < 30) {
                    turn360(1, px);
                } else if (Math.abs(py) / rockerView.getRegionRadius() > 0.7 && px > -30 && px < 30) {
                    turn360(2, py);
                }
            }
        }
    }

    @Override
    public void direction(RockerView rockerView, RockerView.Direction dir, double degree, int px, int py) {
    }

    @Override
    public void onFinish(RockerView rockerView) {

    }

    /**
     * Sets flip bit 8, forces full power and full deflection in the pushed direction for 600 ms.
     * Afterwards the bit is removed, the power comes back from the adapter and the right stick is
     * centred.
     */
    private void turn360(int direction, float dValue) {
        COM_CONTROL += 8;
        btnTurn360.setImageResource(R.drawable.drawable_top_fip);
        hasTurn60 = false;
        turn60Finish = true;
        currPower = 14;
        if (direction == 1) {
            if (dValue > 0) rightX = 214;
            else rightX = -214;
        } else {
            if (dValue > 0) rightY = 214;
            else rightY = -214;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                turn60Finish = false;
                COM_CONTROL -= 8;
                currPower = adapter.getCurrPower();
                rightX = 0;
                rightY = 0;
            }
        }, 600);

    }

    /**
     * Registers on the application context, and cleanStatus unregisters it; the receiver object is
     * reused across registrations.
     */
    private void registerBroadcast() {
        if (mReceiver == null) {
            mReceiver = new MyBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FORMAT_TF_CARD);
        filter.addAction(ACTION_LANGUAAGE_CHANGE);
        filter.addAction(ACTION_CONNECT_DEVICE);
        filter.addAction(ACTION_SET_FAKE_RESOLUTION);
        MainApplication.getInstance().registerReceiver(mReceiver, filter);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (context == null || TextUtils.isEmpty(action) || getActivity() == null) return;
            switch (action) {
                case ACTION_SET_FAKE_RESOLUTION:
                    setResolution(mApplication.getFakeResolutionNumber());
                    break;
                // After connecting, the fragment shows the video views, asks for the record state,
                // turns the time watermark off and opens the stream.
                case ACTION_CONNECT_DEVICE: // 连接设备
                    if (mVideoView != null && mVideoView.getVisibility() != View.VISIBLE)
                        mVideoView.setVisibility(View.VISIBLE);
                    if (isVarMode && mVideoView2 != null && mVideoView2.getVisibility() != View.VISIBLE)
                        mVideoView2.setVisibility(View.VISIBLE);
                    ClientManager.getClient().tryToRequestRecordState(new SendResponse() {
                        @Override
                        public void onResponse(Integer integer) {
                            if (integer != 1) {
                                Dbug.e(tag, "Send failed!!!");
                            }
                        }
                    });
                    ClientManager.getClient().tryToSetTimeWatermark(false, new SendResponse() {
                        @Override
                        public void onResponse(Integer integer) {
                            if (integer != 1) {
                                Dbug.e(tag, "Send failed!!!");
                            }
                        }
                    });
                    openRTS();
                    break;
            }
        }
    }

    /**
     * Nothing is sent while a stream is already receiving. isSentOpenRtsCmd is set only when the
     * send succeeds while the screen is not paused, and OPEN_RT_STREAM checks that flag; closeRTS
     * clears it, so an answer that comes after the close opens nothing.
     */
    private void openRTS() {
        if (isPlaying()) {
            Dbug.e(tag, "It is playing, please stop it first.");
            return;
        }
        // getRtsFormat gives the stream format (1 is logged as H264); the resolution array holds
        // width then height.
        int index = AppUtils.getRtsFormat();
        int type = mApplication.getDeviceSettingInfo().getCameraType();
        int[] resolution = AppUtils.getRtsResolution(AppUtils.getStreamResolutionLevel());
        Dbug.e(tag, "open rts........... front=" + (type == 1) + ", h264 " + (index == 1));
        ClientManager.getClient().tryToOpenRTStream(type,
                index, resolution[0], resolution[1], getVideoRate(type), new SendResponse() {
                    @Override
                    public void onResponse(Integer integer) {
                        if (integer != 1) {
                            Dbug.e(tag, "Send failed!!!");
                        } else if (!isPause) {
                            isSentOpenRtsCmd = true;
                            int netMode = mApplication.getDeviceDesc().getNetMode();
                            Dbug.e(tag, "open rts mode " + netMode);
                            // In net mode 0 the stream is created at once on port 2229 against the
                            // device's address; in mode 1 it waits for the OPEN_RT_STREAM answer.
                            if (netMode == 0) {
                                createStream(netMode, 2229);
                            }
                        }
                    }
                });
    }

    private void closeRTS() {
        Dbug.e(tag, "close rts................");
        // The player stops before anything else; the device is asked to close the stream only
        // while it is still receiving.
        deinitPlayer();
        if (isPlaying()) {
            int type = mApplication.getDeviceSettingInfo().getCameraType();
            Dbug.i(tag, "cameraType = " + type);
            ClientManager.getClient().tryToCloseRTStream(type, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer != 1) {
                        Dbug.e(tag, "Send failed!!!");
                    }
                }
            });
        }
        // Local recording and local capture depend on incoming frames, so they end before the
        // stream closes.
        stopLocalRecording();
        if (mVideoCapture != null) {
            mVideoCapture.destroy();
            mVideoCapture = null;
        }
        if (mRealtimeStream != null) {
            mRealtimeStream.close();
            mRealtimeStream = null;
        }
        // Clearing the flag makes a late OPEN_RT_STREAM answer return without starting anything.
        isSentOpenRtsCmd = false;
    }

    /**
     * True only while a stream object exists and is receiving; openRTS and closeRTS both depend on
     * it.
     */
    private boolean isPlaying() {
        return mRealtimeStream != null && mRealtimeStream.isReceiving();
    }

    /**
     * An empty URL or a missing view only logs. isIJKPlayerOpen records that profiling began so
     * deinitPlayer ends it exactly once.
     */
    private void initPlayer(String url) {
        if (mVideoView != null && !TextUtils.isEmpty(url)) {
            Dbug.i(tag, "Init Player. url=" + url);
            Uri uri = Uri.parse(url);
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            isIJKPlayerOpen = true;
            mVideoView.setRealtime(true);
            mVideoView.setVideoURI(uri);
            mVideoView.start();
        } else {
            Dbug.e(tag, "init player failed");
        }
    }

    /**
     * Runs even when nothing plays; profiling ends only if initPlayer started it.
     */
    private void deinitPlayer() {
        Dbug.w(tag, "deinit Player");
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
        if (isIJKPlayerOpen)
            IjkMediaPlayer.native_profileEnd();
        isIJKPlayerOpen = false;
    }

    /**
     * Clears isPause so stream callbacks may reopen again, restores the flip and fixed-height
     * settings, and schedules a state sync after 100 ms and the stream open after 200 ms.
     */
    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        if (ClientManager.getClient().isConnected()) {
            ClientManager.getClient().tryToRequestRecordState(new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer != 1) {
                        Dbug.e(tag, "Send failed!!!");
                    }
                }
            });
            ClientManager.getClient().tryToSetTimeWatermark(false, new SendResponse() {
                @Override
                public void onResponse(Integer integer) {
                    if (integer != 1) {
                        Dbug.e(tag, "Send failed!!!");
                    }
                }
            });
        }
        initStatus();
        // After the file browser the notify listener is still registered because cleanStatus
        // skipped it.
        if (!isToBrowseFile) ClientManager.getClient().registerNotifyListener(onNotifyResponse);
        Dbug.w(TAG, "--->>> registerNotifyListener <<< is playing " + mVideoView.isPlaying());
        if (mHandler != null && ClientManager.getClient().isConnected()) {
            mHandler.postDelayed(updateUIFromDev, DELAY_TIME);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openRTS();
                }
            }, DELAY_TIME * 2);
        }
        // Reset last, so the isToBrowseFile checks in onStart and above still see the browser
        // return.
        isToBrowseFile = false;
    }

    /**
     * 初始化数据
     */
    public void initStatus() {
        initScreen();
        initFixHeight();
    }

    /**
     * Reads the saved flip setting; outside split screen it also restores the normal list and
     * hides the second pane. It uses the adapter, so initListView must have run.
     */
    public void initScreen() {
        isTurnVideoView = PreferencesHelper.getSharedPreferences(getActivity()).getBoolean("has_turn_screen", false);
        if (isTurnVideoView) {
            if (null != mJpegView) {
                mJpegView.setInitTurnBitmap(isTurnVideoView);
                mJpegView.setTurnBitmap(isTurnVideoView);
                if (mJpegView2 != null) {
                    mJpegView2.setInitTurnBitmap(isTurnVideoView);
                    mJpegView2.setTurnBitmap(isTurnVideoView);
                }
            }
        }
        if (!isVarMode) {
            ivBg.setScaleType(ImageView.ScaleType.FIT_XY);
            mVideoView2.setVisibility(View.GONE);
            ivBg2.setVisibility(View.GONE);
            adapter.setItemList(topList);
            adapter.notifyDataSetChanged();
        }
        if (isTurnVideoView) {
            FlyCommandUtils.tryToSendFlyCommand("RT_PIC_POSITION_CTL", "1");
            // Tells the device to turn the picture and turns the player's view by another 180
            // degrees.
            mVideoView.setVideoRotation(mVideoView.getVideoRotationDegree() + 180);
        }
    }

    /**
     * 初始化定高模式
     */
    public void initFixHeight() {
        boolean isFixedHeight = PreferencesHelper.getSharedPreferences(getActivity()).getBoolean("fix_height", false);
        if (deviceControlMsg != null) {
            deviceControlMsg.setFixedHeightMode(isFixedHeight);
            if (isFixedHeight) {
                rvVertical.setFixHeight(true);
                updateFixHeightUI(true); // 置中
                leftY = 0;
            } else {
                rvVertical.setFixHeight(false);
                updateFixHeightUI(false); // 置顶
                leftY = -214;
            }
            adapter.setFixHeight(isFixedHeight);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only modes 0 and 1 are accepted. The stream object is made once and reused. Mode 0 creates
     * the socket with the device address, mode 1 with the port alone; a receiving stream is left
     * as it is.
     */
    private void createStream(int mode, int port) {
        if (mode != 0 && mode != 1) {
            Dbug.e(tag, "Create stream failed!!!");
            return;
        }
        if (mRealtimeStream == null) {
            Dbug.w(tag, "createStream==========mode=" + mode);
            mRealtimeStream = new RealtimeStream(mode);
            mRealtimeStream.registerStreamListener(realtimePlayerListener);
        }
        Dbug.i(tag, "Net mode=" + mode + ", is receiving " + mRealtimeStream.isReceiving());
        if (!mRealtimeStream.isReceiving()) {
            if (mode == 0) {
                mRealtimeStream.create(port, ClientManager.getClient().getAddress());
            } else {
                mRealtimeStream.create(port);
            }
            mRealtimeStream.setSoTimeout(5000);
            mRealtimeStream.useDeviceTimestamp(true);
            mRealtimeStream.configure(6666, 1234);
        } else {
            Dbug.w(tag, "stream not receiving");
        }
    }

    /**
     * isPause stops onError and state 5 from reopening, and reOpenRTS is removed. The stream stays
     * open while the file browser is shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        if (animator != null) {
            animator.cancel();
        }
        mHandler.removeCallbacks(reOpenRTS);
        if (!isToBrowseFile) {
            closeRTS();
            if (mRealtimeStream != null) {
                mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
                mRealtimeStream.release();
                mRealtimeStream = null;
            }
        }
    }

    /**
     * Unregistering and control-mode shutdown are left to cleanStatus.
     */
    @Override
    public void onStop() {
        super.onStop();
        cleanStatus();
    }

    /**
     * Leaving the screen normally turns control mode off, which stops the 50 ms command loop. It
     * also unregisters the broadcast receiver, gravity sensor and notify listener. The gesture
     * capture is destroyed in every case.
     */
    public void cleanStatus() {
        if (!isToBrowseFile) {
            if (deviceControlMsg != null && "1".equals(deviceControlMsg.getWorkMode())) {
                deviceControlMsg.setWorkMode("0");
                adapter.setControlMode(false);
                adapter.notifyDataSetChanged();
                if (layoutControlMode.getVisibility() != View.GONE) {
                    layoutControlMode.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out)); // 渐隐渐出动画
                    layoutControlMode.setVisibility(View.GONE);
                }
                // Removing runnable ends the 50 ms command loop.
                mHandler.removeCallbacks(runnable);
            }
            if (mReceiver != null) {
                MainApplication.getInstance().unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            model.unRegisterListener();
            ClientManager.getClient().unregisterNotifyListener(onNotifyResponse);
        }
        if (mGestureVideoCapture != null) {
            mGestureVideoCapture.destroy();
            mGestureVideoCapture = null;
        }
    }

    /**
     * Releases the file scanner and MJPEG views and drops every pending Handler task, including
     * the command loop and reOpenRTS.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scanFilesHelper != null) {
            scanFilesHelper.release();
            scanFilesHelper = null;
        }
        if (mJpegView != null) mJpegView.release();
        if (mJpegView2 != null) mJpegView2.release();
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        System.gc();
    }

    @Override
    public void onClick(final View view) {
        if (view == null || getActivity() == null) return;
        switch (view.getId()) {
            case R.id.bar_device_top_left_icon:
                getActivity().onBackPressed();
                // The back press comes first; sendBackCommand then turns control mode off if it
                // was ever opened.
                sendBackCommand();
                break;
            case R.id.view_control_device_take_off:
                // Each pulse button adds its bit once, guarded by its state, and a Handler task
                // 1000 ms later removes it and restores the icon, so the bit lasts about 20 ticks
                // of the 50 ms loop.
                if (deviceControlMsg != null && "0".equals(deviceControlMsg.getFastFlyState())) {
                    COM_CONTROL += 1;
                    ((ImageView) view).setImageResource(R.mipmap.icon_up_yellow);
                    deviceControlMsg.setFastFlyState("1");
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                COM_CONTROL -= 1;
                                ((ImageView) view).setImageResource(R.drawable.drawable_up);
                                deviceControlMsg.setFastFlyState("0");
                            }
                        }, 1000);
                    }
                }
                break;

            case R.id.view_control_device_land:
                if (deviceControlMsg != null && "0".equals(deviceControlMsg.getFastDropState())) {
                    COM_CONTROL += 2;
                    ((ImageView) view).setImageResource(R.mipmap.icon_down_yellow);
                    deviceControlMsg.setFastDropState("1");
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                COM_CONTROL -= 2;
                                ((ImageView) view).setImageResource(R.drawable.drawable_down);
                                deviceControlMsg.setFastDropState("0");
                            }
                        }, 1000);
                    }
                }
                break;

            case R.id.view_control_device_emergency_stop:
                if (deviceControlMsg != null && !deviceControlMsg.isEmergencyStop()) {
                    COM_CONTROL += 4;
                    deviceControlMsg.setEmergencyStop(true);
                    ((ImageView) view).setImageResource(R.mipmap.icon_stop_yellow);
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                COM_CONTROL -= 4;
                                ((ImageView) view).setImageResource(R.drawable.drawable_stop);
                                deviceControlMsg.setEmergencyStop(false);
                            }
                        }, 1000);
                    }
                }
                break;

            case R.id.down_menu_btn_splitscreen: // 分屏
                // Leaving split screen restores the single-pane layout and list; VarModeThread
                // ends its loop once isVarMode is false.
                if (isVarMode) { // 退出分屏
                    mVideoView2.setVisibility(View.GONE);
                    mJpegView2.setVisibility(View.GONE);
                    ivBg.setVisibility(View.VISIBLE);
                    ivBg.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivBg2.setVisibility(View.GONE);
                    btBack.setVisibility(View.VISIBLE);
                    adapter.setItemList(topList);
                    adapter.notifyDataSetChanged();
                    isVarMode = false;
                    mVideoView.setAspectRatio(3);
                    if (varModeThread != null) varModeThread = null;
                } else {  // 进入分屏
                    if (ClientManager.getClient().isConnected()) {
                        if (layoutDeviceVideoView.getVisibility() == View.VISIBLE) {
                            mVideoView2.setVisibility(View.VISIBLE);
                        } else if (layoutDeviceVideoView2.getVisibility() == View.VISIBLE) {
                            mJpegView2.setVisibility(View.VISIBLE);
                        }
                        ivBg.setVisibility(View.INVISIBLE);
                    }
                    ivBg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ivBg2.setVisibility(View.VISIBLE);
                    btBack.setVisibility(View.GONE);
                    adapter.setItemList(topListVarMode);
                    adapter.notifyDataSetChanged();
                    updateDownMenuUI(false);
                    boolean useControlMode = deviceControlMsg != null && "1".equals(deviceControlMsg.getWorkMode());
                    if (useControlMode) {
                        layoutControlMode.setVisibility(View.GONE);
                    }
                    if (deviceControlMsg != null && deviceControlMsg.isGravitySensor()) {
                        deviceControlMsg.setGravitySensor(false);
                        model.unRegisterListener();
                        rvHorizontal.setIsGravityMode(false);
                        rvHorizontal.setFixHeight(true);
                    }
                    isVarMode = true;
                    // Type 0 only flips the MJPEG pane. Otherwise the aspect mode becomes 2 and
                    // VarModeThread starts to copy frames into the second H264 view, when that
                    // view is shown and no thread runs.
                    if (mApplication.getDeviceDesc().getVideoType() == 0) {
                        mJpegView2.setInitTurnBitmap(isTurnVideoView);
                    } else {
                        mVideoView.setAspectRatio(2);
                        mVideoView2.setTurnBitmap(isTurnVideoView);
                        mVideoView2.setInitTurnBitmap(isTurnVideoView);
                        if (mVideoView2.getVisibility() == View.VISIBLE && varModeThread == null) {
                            varModeThread = new VarModeThread();
                            varModeThread.start();
                        }
                    }
                }
                break;

            case R.id.down_menu_btn_turn_screen:  // 翻转
                // The setting is saved and sent to the device; the player is turned by 180 degrees
                // only when switching the flip on.
                isTurnVideoView = !isTurnVideoView;
                PreferencesHelper.putBooleanValue(getActivity(), "has_turn_screen", isTurnVideoView);
                if (isTurnVideoView) {
                    FlyCommandUtils.tryToSendFlyCommand("RT_PIC_POSITION_CTL", "1");
                    mVideoView.setVideoRotation(mVideoView.getVideoRotationDegree() + 180);
                } else {
                    FlyCommandUtils.tryToSendFlyCommand("RT_PIC_POSITION_CTL", "0");
                    mVideoView.setVideoRotation(mVideoView.getVideoRotationDegree());
                }
                if (mJpegView != null) {
                    mJpegView.setInitTurnBitmap(isTurnVideoView);
                    mJpegView.setTurnBitmap(isTurnVideoView);
                }
                if (mJpegView2 != null) {
                    mJpegView2.setInitTurnBitmap(isTurnVideoView);
                    mJpegView2.setTurnBitmap(isTurnVideoView);
                }
                // A running local recording follows the new flip setting.
                if (mRecordVideo != null && isRecordPrepared) {
                    mRecordVideo.setRotate(isTurnVideoView);
                }
                break;

            case R.id.down_menu_btn_headmode:  // 无头模式
                // The headless flag is toggled, and 0x10 is added or removed with it, so the bit
                // stays in step with the flag.
                if (deviceControlMsg != null) {
                    deviceControlMsg.setNoHeadMode(!deviceControlMsg.isNoHeadMode());
                    if (deviceControlMsg.isNoHeadMode()) {
                        COM_CONTROL += 0x10;
                        ((ImageView) view).setImageResource(R.drawable.drawable_head_mode_yellow);
                    } else {
                        COM_CONTROL -= 0x10;
                        ((ImageView) view).setImageResource(R.drawable.drawable_head_mode_icon);
                    }
                }
                break;

            case R.id.down_menu_btn_gyro: // 陀螺仪校准
                // Gyro calibration holds 0x80 for 2000 ms; taps during that time do nothing.
                if (deviceControlMsg != null && !deviceControlMsg.isGyroCorrection()) {
                    deviceControlMsg.setGyroCorrection(true);
                    COM_CONTROL += 0x80;
                    ((ImageView) view).setImageResource(R.mipmap.icon_gyro_ywllow);
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                COM_CONTROL -= 0x80;
                                ((ImageView) view).setImageResource(R.drawable.drawable_gyr_icon);
                                deviceControlMsg.setGyroCorrection(false);
                            }
                        }, 2000);
                    }
                }
                break;

            case R.id.view_control_device_turn360:
                // Arms or disarms the flip used in onMove; turn state is "1" for 2000 ms either
                // way.
                if (deviceControlMsg != null) {
                    if (!hasTurn60) {
                        ((ImageView) view).setImageResource(R.drawable.drawable_top_fip_yellow);
                        hasTurn60 = true;
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.drawable_top_fip);
                        hasTurn60 = false;
                    }
                    deviceControlMsg.setTurnState("1");
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                deviceControlMsg.setTurnState("0");
                            }
                        }, 2000);
                    }
                }
                break;
            case R.id.view_control_device_track:
                // Swaps the right rocker for the drawing area; leaving track mode cancels any
                // running track animation.
                if (deviceControlMsg != null) {
                    if (!isTrack) {
                        ((ImageView) view).setImageResource(R.drawable.drawable_track_yellow);
                        layoutControlRightRocker.setVisibility(View.GONE);
                        layoutControlRightDraw.setVisibility(View.VISIBLE);
                        isTrack = true;
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.drawable_track_icon);
                        layoutControlRightRocker.setVisibility(View.VISIBLE);
                        layoutControlRightDraw.setVisibility(View.GONE);
                        if (animator != null) animator.cancel();
                        isTrack = false;
                    }
                }
                break;
            // horizontalBar feeds the left stick's sideways value, horizontalCenterBar and
            // verticalBar feed the right stick's two values.
            case R.id.view_control_device_horizontal_del:
                updateAdjustBar(horizontalBar, OPERATION_DEL);
                break;
            case R.id.view_control_device_horizontal_add:
                updateAdjustBar(horizontalBar, OPERATION_ADD);
                break;
            case R.id.view_control_device_horizontal_left:
                updateAdjustBar(horizontalCenterBar, OPERATION_DEL);
                break;
            case R.id.view_control_device_horizontal_right:
                updateAdjustBar(horizontalCenterBar, OPERATION_ADD);
                break;
            case R.id.view_control_device_vertical_del:
                updateAdjustBar(verticalBar, OPERATION_DEL);
                break;
            case R.id.view_control_device_vertical_add:
                updateAdjustBar(verticalBar, OPERATION_ADD);
                break;
        }
    }

    /**
     * Codes match the requests above: 0 for a local photo, 1 for a local recording.
     */
    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        switch (requestCode) {
            case 0:
                startLocalTaking();
                break;
            case 1:
                startLocalRecording();
                break;
        }
    }

    /**
     * Only marks that a photo is wanted; the next video frame in onVideo saves it. The listener
     * clears the flag when a capture ends and scans the saved file.
     */
    private void startLocalTaking() {
        if (mVideoCapture == null) {
            mVideoCapture = new VideoCapture(mHandler);
            mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {
                @Override
                public void onCompleted() {
                    isCapturePrepared = false;
                }

                @Override
                public void onFailed() {
                    isCapturePrepared = false;
                    showShortToast(R.string.failure_photo);
                }

                @Override
                public void onFinished() {
                    if (mVideoCapture != null)
                        scanFilesHelper.scanFiles(mVideoCapture.getCurrentFilePath());
                }
            });
        }
        isCapturePrepared = true;
        SoundUtils.shootSound(getActivity());
    }

    /**
     * Clearing the intent lets toBrowseFile open the browser again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2001 && toBrowseFileIntent != null) {
            toBrowseFileIntent = null;
        }
    }

    /**
     * 更新水平仪
     */
    private void updateAdjustBar(MyScaleView adjustBar, int type) {
        boolean isFineTuning = PreferencesHelper.getSharedPreferences(getContext()).getBoolean("fine_tunE_params", false);// 微调参数
        if (adjustBar == null || isFineTuning) return;
        int max_value = adjustBar.getMaxValue();
        int current_value = adjustBar.getCurrentValue();
        switch (type) {
            case OPERATION_DEL:
                if (current_value > 0) {
                    current_value--;
                }
                break;
            case OPERATION_ADD:
                if (current_value < max_value) {
                    current_value++;
                }
                break;
        }
        SoundUtils.didiSound(current_value == 12 || current_value == 0 || current_value == 24, getActivity());
        adjustBar.setCurrentValue(current_value);
        if (adjustBar == horizontalBar) {
            if (current_value < 12) {
                horizontalCurrentValue = -(12 - current_value);
            } else if (current_value > 12) {
                horizontalCurrentValue = (current_value - 12);
            } else {
                horizontalCurrentValue = 0;
            }
        } else if (adjustBar == horizontalCenterBar) {
            if (current_value < 12) {
                horizontalCenterCurrentValue = -(12 - current_value);
            } else if (current_value > 12) {
                horizontalCenterCurrentValue = (current_value - 12);
            } else {
                horizontalCenterCurrentValue = 0;
            }
        } else if (adjustBar == verticalBar) {
            if (current_value < 12) {
                verticalCurrentValue = (12 - current_value);
            } else if (current_value > 12) {
                verticalCurrentValue = -(current_value - 12);
            } else {
                verticalCurrentValue = 0;
            }
        }
    }

    /**
     * null toggles the menu; true or false sets it directly.
     */
    private void updateDownMenuUI(Boolean visibility) {
        if (visibility == null) {
            if (layoutViewMode.getVisibility() != View.GONE) {
                layoutViewMode.setVisibility(View.GONE);
                adapter.setDownMenu(false);
            } else {
                layoutViewMode.setVisibility(View.VISIBLE);
                adapter.setDownMenu(true);
            }
        } else {
            if (visibility) {
                layoutViewMode.setVisibility(View.VISIBLE);
                adapter.setDownMenu(true);
            } else {
                layoutViewMode.setVisibility(View.GONE);
                adapter.setDownMenu(false);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The take-off, stop and land buttons are shown only in fixed-height mode; INVISIBLE keeps
     * their space in the layout.
     */
    private void updateFixHeightUI(boolean isFixed) {
        if (isFixed) {
            btnTakeoff.setVisibility(View.VISIBLE);
            btnEmergencyStop.setVisibility(View.VISIBLE);
            btnLand.setVisibility(View.VISIBLE);
        } else {
            btnTakeoff.setVisibility(View.INVISIBLE);
            btnEmergencyStop.setVisibility(View.INVISIBLE);
            btnLand.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Turning control mode on starts the 50 ms command loop after 50 ms and sets the left stick's
     * start height; turning it off removes the loop and cancels any track animation.
     */
    private void updateModeUI(ImageView view) {
        boolean isControlMode = deviceControlMsg != null && "1".equals(deviceControlMsg.getWorkMode());   // 是否可以控制飞机
        Dbug.e(TAG, "isControlMode=" + isControlMode);
        if (isControlMode) {
            Dbug.e(TAG, "ARG_CONTROL_MODE=" + deviceControlMsg);
            if (layoutControlMode.getVisibility() != View.VISIBLE) {
                layoutControlMode.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)); // 渐隐渐出动画
                layoutControlMode.setVisibility(View.VISIBLE);
            }
            FlyCommandUtils.tryToSendFlyCommand("CONTROL_MODE", "1");
            if (view != null) view.setImageResource(R.mipmap.icon_control_model_on);
            if (deviceControlMsg.isFixedHeightMode()) {
                leftY = 0;
            } else {
                leftY = -214;
                leftRadius = 214;
            }
            mHandler.postDelayed(runnable, 50);
        } else {
            if (layoutControlMode.getVisibility() != View.GONE) {
                layoutControlMode.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out)); // 渐隐渐出动画
                layoutControlMode.setVisibility(View.GONE);


            }
            FlyCommandUtils.tryToSendFlyCommand("CONTROL_MODE", "0");
            if (view != null) view.setImageResource(R.mipmap.icon_control_model_off);
            if (animator != null) animator.cancel();
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Runs on its own thread and copies the player's picture into the second pane at viewWidth ×
     * viewHeight for as long as isVarMode stays true.
     */
    private class VarModeThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (isVarMode) {
                if (isPlaying() && mVideoView2 != null) {
                    mVideoView2.drawBitmap(mVideoView.getBitmap(viewWidth, viewHeight));
                }
            }
        }
    }

    private void handlerVideoUI() {
        if (recordStatus == 1) {
            showVideoUI();
        } else {
            hideVideoUI();
        }
    }

    /**
     * The timer is created once per recording and posts its ticks to mHandler; hideVideoUI stops
     * it and sets it back to null.
     */
    private void showVideoUI() {
        if (myTimer == null) {
            myTimer = new MyTimer(mHandler);
            myTimer.setTimer(0);
            myTimer.start();
        }
        adapter.setRecordVideo(true);
        adapter.notifyDataSetChanged();
    }

    private void hideVideoUI() {
        if (myTimer != null) {
            myTimer.stopTimer();
            myTimer = null;
        }
        if (tvViewTimer != null) {
            tvViewTimer.setAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.fade_out));
            tvViewTimer.setVisibility(View.GONE);
            AnimatorUtils.stopFlick(ivViewRecordFlag);
        }
        adapter.setRecordVideo(false);
        adapter.notifyDataSetChanged();
    }

    // 同步飞机状态
    private void syncDeviceState() {
        DeviceSettingInfo info = mApplication.getDeviceSettingInfo();
        if (info != null) {
            if (recordStatus != info.getRecordState()) {
                recordStatus = info.getRecordState();
                handlerVideoUI();
            }

            if (isProjection != info.isOpenProjection()) {
                isProjection = info.isOpenProjection();
            }
            if (mCameraType != info.getCameraType()) {
                mCameraType = info.getCameraType();
            }
        }
    }

    /**
     * Falls back to 30 when there is no device setting; type 2 uses the rear rate.
     */
    private int getVideoRate(int type) {
        int rate = 30;
        DeviceSettingInfo deviceSettingInfo = MainApplication.getInstance().getDeviceSettingInfo();
        if (deviceSettingInfo != null) {
            if (type == 2) {
                rate = deviceSettingInfo.getRearRate();
            } else {
                rate = deviceSettingInfo.getFrontRate();
            }
        }
        return rate;
    }

    /**
     * Feeds each frame to the MJPEG views, local photo and local recording depending on the
     * device's video type.
     */
    private OnRealTimeListener realtimePlayerListener = new OnRealTimeListener() {
        @Override
        public void onVideo(int videoFormat, int videoSequence, byte[] realBuffer, long presentationTimeUs, long skip) {
            // For MJPEG the photo flag is consumed by the first frame after the request, so only
            // one picture is saved per request.
            if (mApplication.getDeviceDesc().getVideoType() == 0) {
                if (mJpegView != null && isCapturePrepared) {
                    isCapturePrepared = false;
                    String path = AppUtils.getAppStoragePath(MainApplication.getInstance(), "record", false)
                            + File.separator + AppUtils.getLocalPhotoName();
                    mJpegView.savePicture(path, scanFilesHelper);
                }
                if (mJpegView != null && mJpegView.getVisibility() == View.VISIBLE) {
                    mJpegView.drawBitmap(realBuffer);
                }
                if (isVarMode && mJpegView2 != null && mJpegView2.getVisibility() == View.VISIBLE) {
                    mJpegView2.drawBitmap(realBuffer);
                }
            } else { // H264
                // For H264 frames a write goes only to a recording whose prepare has finished; a
                // failed write is logged and recording continues.
                if (mRecordVideo != null && isRecordPrepared) {
                    boolean result = mRecordVideo.write(videoFormat, realBuffer);
                    if (!result) Dbug.e(tag, "Write video failed");
                }
                if (mVideoCapture != null && isCapturePrepared) {
                    mVideoCapture.setTurnVideo(isTurnVideoView);
                    mVideoCapture.capture(realBuffer);
                }
            }
        }

        @Override
        public void onStateChanged(int state) {
            Dbug.e(tag, "onStateChanged:state=" + state);
            switch (state) {
                case 1:  // 开始
                    break;
                case 2:
                    break;
                case 5:
                    // State 5 reopens the stream unless the screen is paused.
                    if (isPause) return;
                    openRTS();
                    break;
            }

        }

        @Override
        public void onError(int code, String message) { // 出错，要重新打开
            Dbug.e(tag, "code=" + code + ", message=" + message);
            closeRTS();
            if (isPause) return;
            // After an error the stream is closed at once. A reopen follows after 1 second, and
            // the retry loop takes over 2 seconds later. Nothing is scheduled or reopened while
            // paused; onResume opens the stream again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isPause) return;
                    openRTS();
                    mHandler.removeCallbacks(reOpenRTS);
                    mHandler.postDelayed(reOpenRTS, 2000);
                }
            }, 1000);
        }

        @Override
        public void onAudio(int format, int sequence, byte[] frame, long presentationTime, long skip) {
        }
    };

    /**
     * This reopens the stream every 2 seconds until it is removed, either by a successful
     * OPEN_RT_STREAM, by onPause or by onDestroy. openRTS itself does nothing while the stream is
     * receiving.
     */
    Runnable reOpenRTS = new Runnable() {
        @Override
        public void run() {
            openRTS();
            mHandler.postDelayed(this, 2000);
        }
    };

    /**
     * Creates a recorder only when none exists; isRecordPrepared turns true only after onPrepared,
     * so frames before that are not written.
     */
    private void startLocalRecording() {
        if (mRecordVideo == null) {
            mRecordVideo = new VideoRecord();
            mRecordVideo.setVideoModel(videoModel);
            mRecordVideo.setMp4Record(mJpegView, isMp4Record, fakeResolutionType, this);
            mRecordVideo.prepare(new OnRecordStateListener() {
                @Override
                public void onPrepared() {
                    isRecordPrepared = true;
                    showVideoUI();
                }

                @Override
                public void onCompletion(String path) {
                    scanFilesHelper.scanFiles(path);
                }

                @Override
                public void onStop() {
                    hideVideoUI();
                    stopLocalRecording();
                }

                @Override
                public void onError(String message) {
                    Dbug.e(tag, "Record error:" + message);
                    hideVideoUI();
                    stopLocalRecording();
                }
            });
        }
    }

    /**
     * Can run when nothing records: it then only resets the adapter's record state,
     * isRecordPrepared and the MJPEG resolution flag.
     */
    private void stopLocalRecording() {
        if (mRecordVideo != null) {
            mRecordVideo.close();
            scanFilesHelper.scanFiles(mRecordVideo.getCurrentFilePath());
            mRecordVideo = null;
        }
        adapter.setRecordVideo(false);
        adapter.notifyDataSetChanged();
        isRecordPrepared = false;
        if (mJpegView != null) {
            mJpegView.setSetResolution(false);
        }
    }

    /**
     * The command loop: sends one command and reposts itself every 50 ms until updateModeUI,
     * cleanStatus or onDestroy removes it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            onSendCommand();
            mHandler.postDelayed(this, 50);
        }
    };

    /**
     * 给飞机发送指令
     */
    private void onSendCommand() {
        int y, x;
        y = (int) ((leftX / leftRadius) * 127); // 向左是负值
        x = (int) ((leftY / leftRadius) * 127); // 向下是负值
        int cross_x, cross_y, cross_x_fin = 0, cross_y_fin = 0;
        int halfLen = getHalfLen();
        x = x + 128;
        // The left stick's sideways value includes 4× the trim, so a trim of -3 with a centred
        // stick gives 116, which the band below snaps to 128.
        y = y + horizontalCurrentValue * 4 + 128;
        cross_x = (int) ((rightX / rightRadius) * halfLen);// 向左是负值
        cross_x_fin = cross_x;

        cross_y = (int) ((rightY / rightRadius) * halfLen); // 向下是负值
        cross_y_fin = cross_y;

        switch (currPower) {
            case 4: // 低速 三档
                cross_x_fin = 128 + cross_x + horizontalCenterCurrentValue * 2;
                cross_y_fin = 128 + cross_y + verticalCurrentValue * 2;
                break;

            case 9: // 中速 二档
                cross_x_fin = 128 + cross_x + horizontalCenterCurrentValue * 3;
                cross_y_fin = 128 + cross_y + verticalCurrentValue * 3;
                break;

            case 14: // 高速 一档
                cross_x_fin = 128 + cross_x + horizontalCenterCurrentValue * 4;
                cross_y_fin = 128 + cross_y + verticalCurrentValue * 4;
                break;
        }
        // Values from 116 to 140 become 128, so small movements and trims send a neutral yaw; the
        // rest is clamped to 1..255.
        if (y >= 116 && y <= 140) { // 削频
            y = 128;
        } else if (y > 255) {
            y = 255;
        } else if (y < 1) {
            y = 1;
        }
        // x is not clamped; a value of 1, which the lowest throttle gives, is sent as 0.
        if (x == 1) x = 0; // 物理特性
        if (cross_x_fin > 255) {
            cross_x_fin = 255;
        } else if (cross_x_fin < 1) {
            cross_x_fin = 1;
        }
        if (cross_y_fin > 255) {
            cross_y_fin = 255;
        } else if (cross_y_fin < 1) {
            cross_y_fin = 1;
        }
        // & binds tighter than ^, so only COM_CONTROL is masked. With 164, 128, 0, 128 and flags 0
        // the check value is 164.
        int crc = cross_x_fin ^ cross_y_fin ^ x ^ y ^ COM_CONTROL & 0xff;

        FlyCommandUtils.tryToSendFlyCommand("FLYING_CTRL",
                "" + cross_x_fin, "" + cross_y_fin, "" + x, "" + y, "" + COM_CONTROL, "" + crc);
        Dbug.e("onSendCommand", "byte0:" + 0x66 + ",byte1:" + cross_x_fin + ",byte2:" + cross_y_fin + ",byte3:" + x + ",byte4:" + y + ",byte5:" + COM_CONTROL + ",byte6:" + crc + ",byte7:" + 0x99);
    }

    /**
     * The stick range for each power level: 40, 60 or 127; any other currPower keeps 40.
     */
    private int getHalfLen() { // 获取最大值
        int halfLen = 40;
        switch (currPower) {
            case 4: // 低速 三档
                halfLen = 40;
                break;

            case 9: // 中速 二档
                halfLen = 60;
                break;

            case 14: // 高速 一档
                halfLen = 127;
                break;
        }
        return halfLen;
    }

    /**
     * Does nothing until control mode has been toggled once, since controlView is set only then.
     */
    private void sendBackCommand() {
        if (controlView != null) {
            if (deviceControlMsg != null) {
                deviceControlMsg.setWorkMode("0");
                adapter.setControlMode(false);
            }
            updateModeUI(controlView);
        }

    }

    /**
     * 设置分辨率
     */
    private void setResolution(int resolution) {
        // The fake resolution reaches mJpegView only when the device sends MJPEG; the type is
        // stored for recording in any case.
        fakeResolutionType = WifiIdUtils.getFakeResolution(resolution);
        if (mJpegView != null && mApplication.getDeviceDesc().getVideoType() == 0) {
            mJpegView.setFakeResolution(fakeResolutionType);
        }
    }
}
