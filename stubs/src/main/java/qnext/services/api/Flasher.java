// Stand-in for the host client: flashes a window's title until end() is called.
package qnext.services.api;

import java.awt.Frame;

import javax.swing.Timer;

public class Flasher
{
	private final Frame frame;
	private final String title;
	private final Timer timer;

	public Flasher(String title)
	{
		this.title = title;
		Frame found = null;
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length && found == null; i++)
			if (frames[i].isVisible() && title != null && title.equals(frames[i].getTitle()))
				found = frames[i];
		frame = found;
		timer = new Timer(700, e -> frame.setTitle(title.equals(frame.getTitle()) ? "*** " + title + " ***" : title));
		if (frame != null)
			timer.start();
	}

	public void end()
	{
		timer.stop();
		if (frame != null)
			frame.setTitle(title);
	}
}
