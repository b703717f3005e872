// Stand-in for the host client's skin engine: shakes a window for a nudge and lets a window send one nudge every few seconds.
package com.qnext.skin;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Timer;

public class ThemeManager
{
	private static final long NUDGE_INTERVAL_MS = 5000;
	private static final int SHAKES = 16;

	private final Map<SkinApplication, Long> lastSent = new WeakHashMap<SkinApplication, Long>();

	ThemeManager()
	{
	}

	public boolean canNudge(SkinApplication application)
	{
		Long last = lastSent.get(application);
		return last == null || System.currentTimeMillis() - last.longValue() >= NUDGE_INTERVAL_MS;
	}

	/** received: a nudge from the contact, which also restores and raises the window; otherwise one we sent. */
	public void nudge(SkinApplication application, boolean received)
	{
		if (!received)
			lastSent.put(application, System.currentTimeMillis());
		Window window = application.getWindow();
		if (received && application.getWindowState() == Frame.ICONIFIED)
			application.getFrame().setExtendedState(Frame.NORMAL);
		if (!window.isShowing())
			return;
		if (received)
			window.toFront();
		Point home = window.getLocation();
		int[] step = { 0 };
		Timer timer = new Timer(30, null);
		timer.addActionListener(e ->
		{
			if (++step[0] > SHAKES)
			{
				window.setLocation(home);
				timer.stop();
				return;
			}
			window.setLocation(home.x + (step[0] % 2 == 0 ? 6 : -6), home.y + (step[0] % 4 < 2 ? 3 : -3));
		});
		timer.start();
	}
}
