// Stand-in for the host client's sound player: a short beep tone through the JDK, silent without an audio device.
package com.qnext.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class SoundEffects
{
	private static final float RATE = 22050f;

	/**
	 * Plays a short tone for the named event on a thread of its own; never throws. The
	 * "Authorization Request" tone is lower than the others.
	 */
	public static void play(String name)
	{
		final double frequency = "Authorization Request".equals(name) ? 660 : 880;
		Thread player = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					beep(frequency, 120);
				}
				catch (Throwable t)
				{
				}
			}
		}, "Sound: " + name);
		player.setDaemon(true);
		player.start();
	}

	private static void beep(double frequency, int millis) throws Exception
	{
		AudioFormat format = new AudioFormat(RATE, 8, 1, true, false);
		byte[] samples = new byte[(int) (RATE * millis / 1000)];
		for (int i = 0; i < samples.length; i++)
		{
			// Fades out over the last quarter so the tone does not end in a click.
			double fade = Math.min(1.0, (samples.length - i) / (samples.length / 4.0));
			samples[i] = (byte) (Math.sin(2 * Math.PI * frequency * i / RATE) * 90 * fade);
		}
		SourceDataLine line = AudioSystem.getSourceDataLine(format);
		try
		{
			line.open(format);
			line.start();
			line.write(samples, 0, samples.length);
			line.drain();
		}
		finally
		{
			line.close();
		}
	}
}
