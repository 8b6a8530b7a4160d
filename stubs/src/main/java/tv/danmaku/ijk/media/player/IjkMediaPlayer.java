/* SKELETON (lead): replaced by the player stand-in. */
package tv.danmaku.ijk.media.player;

public class IjkMediaPlayer implements IMediaPlayer {
    public static void loadLibrariesOnce(Object loader) { }
    public static void native_profileBegin(String name) { }
    public static void native_profileEnd() { }
}
