// Stand-in for the host client's skin engine: a status line on a label; a timed status shows in its identity's colour and then clears.
package com.qnext.skin;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class StatusControl
{
	private static final int TIMED_STATUS_MS = 6000;

	private final InstanceLabel label;
	private final Color normal;
	private final Map<Integer, Color> colors = new HashMap<Integer, Color>();
	private final Timer clearTimer;

	public StatusControl(InstanceLabel label)
	{
		this.label = label;
		normal = label.getForeground();
		clearTimer = new Timer(TIMED_STATUS_MS, e -> show(normal, ""));
		clearTimer.setRepeats(false);
	}

	/** Identity id shows its timed statuses in the given colour. */
	public void registerIdentity(int id, String name, Color color)
	{
		colors.put(id, color);
	}

	public void setStatus(String text)
	{
		onSwingThread(() ->
		{
			clearTimer.stop();
			show(normal, text);
		});
	}

	public void setTimedStatus(int id, String text)
	{
		onSwingThread(() ->
		{
			Color color = colors.get(id);
			show(color != null ? color : normal, text);
			clearTimer.restart();
		});
	}

	private void show(Color color, String text)
	{
		label.setForeground(color);
		label.setText(text);
	}

	private static void onSwingThread(Runnable run)
	{
		if (SwingUtilities.isEventDispatchThread())
			run.run();
		else
			SwingUtilities.invokeLater(run);
	}
}
