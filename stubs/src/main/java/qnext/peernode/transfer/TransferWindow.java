// Stand-in for the host's File Transfer plug-in: the transfers window (one row per file, with progress).
package qnext.peernode.transfer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

/**
 * Used on the Swing thread only.
 */
final class TransferWindow
{
	private final TransferNode node;
	private final JFrame frame = new JFrame("File transfers");
	private final JPanel rows = new JPanel();
	private final Map<FileEvent, Row> rowByEvent = new HashMap<FileEvent, Row>();

	TransferWindow(TransferNode node)
	{
		this.node = node;
		rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
		JPanel top = new JPanel(new BorderLayout());
		top.add(rows, BorderLayout.NORTH);
		JButton clear = new JButton("Clear finished");
		clear.addActionListener(e -> clearFinished());
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		bottom.add(clear);
		frame.getContentPane().add(new JScrollPane(top), BorderLayout.CENTER);
		frame.getContentPane().add(bottom, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.setSize(new Dimension(460, 300));
	}

	void add(FileEvent event, String contactName)
	{
		Row row = new Row(event, contactName);
		rowByEvent.put(event, row);
		rows.add(row.panel);
		row.update();
		rows.revalidate();
		frame.setVisible(true);
	}

	void update(FileEvent event)
	{
		Row row = rowByEvent.get(event);
		if (row != null)
			row.update();
	}

	private void clearFinished()
	{
		for (Row row : rowByEvent.values().toArray(new Row[0]))
		{
			if (!row.event.isActive())
			{
				rows.remove(row.panel);
				rowByEvent.remove(row.event);
			}
		}
		rows.revalidate();
		rows.repaint();
	}

	private final class Row
	{
		final FileEvent event;
		final JPanel panel = new JPanel(new BorderLayout(6, 2));
		final JLabel status = new JLabel(" ");
		final JProgressBar progress = new JProgressBar(0, 1000);
		final JButton accept = new JButton("Accept");
		final JButton decline = new JButton("Decline");
		final JButton cancel = new JButton("Cancel");

		Row(FileEvent event, String contactName)
		{
			this.event = event;
			String title = event.getFilename() + (event.isOutgoing() ? " to " : " from ") + contactName;
			progress.setStringPainted(true);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
			buttons.add(accept);
			buttons.add(decline);
			buttons.add(cancel);
			accept.addActionListener(e -> node.accept(event, frame));
			decline.addActionListener(e -> node.decline(event));
			cancel.addActionListener(e -> node.cancel(event));
			JPanel text = new JPanel(new BorderLayout());
			text.add(new JLabel(title), BorderLayout.NORTH);
			text.add(status, BorderLayout.SOUTH);
			panel.add(text, BorderLayout.NORTH);
			panel.add(progress, BorderLayout.CENTER);
			panel.add(buttons, BorderLayout.EAST);
			panel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
			panel.setMaximumSize(new Dimension(Short.MAX_VALUE, panel.getPreferredSize().height));
		}

		void update()
		{
			long size = event.getSize();
			long done = event.getStatus() == 11 ? size : event.getProcessed();
			progress.setValue(size <= 0 ? (event.getStatus() == 11 ? 1000 : 0) : (int) Math.min(1000, done * 1000 / size));
			progress.setString(done + " / " + size + " bytes");
			String where = event.isOutgoing() ? "" : (event.getReceivePath() != null && event.getStatus() != 0 ? " - " + event.getReceivePath() : "");
			status.setText(event.getStatusText() + where);
			boolean offered = event.getStatus() == 0;
			accept.setVisible(offered);
			decline.setVisible(offered);
			// A file coming from a native peer cannot be stopped from this side.
			cancel.setVisible(event.isActive() && !offered && (event.isOutgoing() || event.handler != null));
		}
	}
}
