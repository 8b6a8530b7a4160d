package com.mitabex.drones.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short sounds from the platform's tone generator.
 */
public class SoundUtils {

    private static ToneGenerator toneGenerator;

    private static void play(int tone, int ms) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        toneGenerator.startTone(tone, ms);
    }

    /**
     * 拍照声
     */
    public static void shootSound(Context context) {
        play(ToneGenerator.TONE_PROP_BEEP2, 150);
    }

    /**
     * 微调声, a distinct one at the ends and the centre
     */
    public static void didiSound(boolean isSpecial, Context context) {
        play(isSpecial ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_BEEP, 60);
    }
}
