package COM.ibm.JEmpower.applet;

import java.applet.AudioClip;
import java.net.URL;

/**
 * Wraps sun.applet.AppletAudioClip behind the AudioClip interface.
 */

public class AppletAudioClip implements AudioClip {

    private AudioClip clip = null;

    /**
     * Creates a clip for the sound at the given URL.
     */
    public AppletAudioClip(URL url) {

        clip = new sun.applet.AppletAudioClip(url);
    }

    /**
     * Creates a clip from the given sound data.
     */
    public AppletAudioClip(byte[] data) {

        clip = new sun.applet.AppletAudioClip(data);
    }


    /**
     * Synchronized so that play, loop and stop calls on one clip never interleave.
     */
    public synchronized void play() {

        // The null check turns every call into a no-op if no clip was created.
        if (clip != null)
            clip.play();
    }

    public synchronized void loop() {

        if (clip != null)
            clip.loop();
    }

    public synchronized void stop() {

        if (clip != null)
            clip.stop();
    }

    public String toString() {

        return getClass().toString() + "[" + clip + "]";
    }

}
