/*
 * Stand-in for ijkplayer's IMediaPlayer, which no registry serves: written from the app's calls
 * (DeviceVideoFragment and IjkVideoView). See IjkMediaPlayer for what the stand-in player does.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    interface OnPreparedListener { void onPrepared(IMediaPlayer mp); }
    interface OnCompletionListener { void onCompletion(IMediaPlayer mp); }
    interface OnErrorListener { boolean onError(IMediaPlayer mp, int what, int extra); }

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setDataSource(String path);

    void prepareAsync();

    void start();

    void stop();

    void release();

    boolean isPlaying();
}
