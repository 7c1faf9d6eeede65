/*
 * Keeps one AudioTrack and its flags on the Application object, so every activity reaches the same
 * engine.
 */
package au.com.evrevio.lehrastudiosarangi;

import android.app.Application;
import android.media.AudioTrack;

// Holds the audio engine across activities. LehraResourceLoader makes Engine after a good load.
public class LehraApp extends Application {
    public boolean isAudioEngineInitialized = false;
    public boolean isEngineStarted = false;
    public AudioTrack Engine = null;

    /**
     * Engine must already be set by the loader; while it is still null, play() throws a
     * NullPointerException.
     */
    public void startEngine() {
        Engine.play();
        isEngineStarted = true;
    }
}
