/*
 * Stand-in for Nokia's com.nokia.mid.sound.Sound, which no package registry serves. WAV data is
 * handed to javax.sound.sampled where the machine has a sound output; with none, or for tone
 * sequences, the sound stays stopped.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final int type;
    private int gain = 255;
    private volatile int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = Math.max(0, Math.min(255, gain));
    }

    public int getState() {
        return state;
    }

    public void play(int loops) {
        if (type != FORMAT_WAV) {
            return;
        }
        try {
            Clip clip = AudioSystem.getClip();
            clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float db = (float) (20 * Math.log10(Math.max(gain, 1) / 255.0));
                control.setValue(Math.max(control.getMinimum(), db));
            }
            clip.addLineListener(new LineListener() {
                public void update(LineEvent event) {
                    if (event.getType() == LineEvent.Type.STOP) {
                        state = SOUND_STOPPED;
                        event.getLine().close();
                    }
                }
            });
            state = SOUND_PLAYING;
            clip.loop(Math.max(loops, 1) - 1);
        } catch (Exception e) {
            // No sound output on this machine: the sound stays stopped.
            state = SOUND_STOPPED;
        }
    }
}
