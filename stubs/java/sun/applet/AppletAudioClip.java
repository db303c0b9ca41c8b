/*
 * Stand-in for the JDK's old applet audio clip, which today's JDK no longer has: the sound, from
 * a URL or from bytes, played by a javax.sound.sampled Clip. Where the sound cannot be played (no
 * sound device, say), that is said once and play, loop and stop do nothing.
 */
package sun.applet;

import java.applet.AudioClip;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class AppletAudioClip implements AudioClip
{
	private static boolean told = false;

	private Clip clip;

	public AppletAudioClip(URL url)
	{
		try {
			open(new BufferedInputStream(url.openStream()));
		}
		catch (Exception e) {
			cannotPlay(e);
		}
	}

	public AppletAudioClip(byte[] data)
	{
		open(new ByteArrayInputStream(data));
	}

	private void open(InputStream in)
	{
		try {
			AudioInputStream ais = AudioSystem.getAudioInputStream(in);
			Clip c = AudioSystem.getClip();
			c.open(ais);
			clip = c;
		}
		catch (Exception e) {
			cannotPlay(e);
		}
	}

	private static synchronized void cannotPlay(Exception e)
	{
		if (!told) {
			told = true;
			System.err.println("Audio clips cannot be played here: " + e);
		}
	}

	public void play()
	{
		if (clip != null) {
			clip.stop();
			clip.setFramePosition(0);
			clip.start();
		}
	}

	public void loop()
	{
		if (clip != null)
			clip.loop(Clip.LOOP_CONTINUOUSLY);
	}

	public void stop()
	{
		if (clip != null)
			clip.stop();
	}
}
