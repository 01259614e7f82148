/*
 * Stand-in for the Nokia UI API sound device com.nokia.mid.sound.Sound, which no registry serves.
 * It plays nothing: a tone is accepted and reported stopped at once, so no track blocks another.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void release() {
    }

    /**
     * Always stopped, unlike Nokia's, which reports playing.
     */
    public int getState() {
        return SOUND_STOPPED;
    }
}
