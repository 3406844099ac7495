/*
 * play and stop do nothing in this stub, while Nokia's Sound plays and stops the sound.
 */
package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's sound API, the phone's speaker, which no registry serves. It keeps only
 * what GameAssets calls and plays nothing.
 */
public class Sound {
    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException("no sound data");
        }
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
