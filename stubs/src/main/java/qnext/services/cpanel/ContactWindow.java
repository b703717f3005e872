// Stand-in for the host client: one window per contact holding the tabs that plug-ins add, with a status line, lock and options button.
package qnext.services.cpanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import com.qnext.skin.ApplicationCallback;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.SkinApplication;

public class ContactWindow implements ApplicationCallback
{
	private final ContactWindowManager manager;
	private final int uid;
	private final SkinApplication application = new SkinApplication();
	private final JTabbedPane tabs = new JTabbedPane();
	private final List panes = new ArrayList();
	private final Map properties = new HashMap();
	private final Map flashing = new HashMap();
	private final JLabel status = new JLabel(" ");
	private final JLabel lock = new JLabel();
	private final JButton options = new JButton("Options");

	ContactWindow(ContactWindowManager manager, int uid, String title)
	{
		this.manager = manager;
		this.uid = uid;
		JPanel bar = new JPanel(new BorderLayout(6, 0));
		bar.add(lock, BorderLayout.WEST);
		bar.add(status, BorderLayout.CENTER);
		bar.add(options, BorderLayout.EAST);
		options.setVisible(false);
		options.addActionListener(e ->
		{
			ContactPane pane = getSelectedPane();
			if (pane != null)
				pane.displayOptions();
		});
		tabs.addChangeListener(e -> activateSelected());
		application.getSkinContentPane().add(tabs, BorderLayout.CENTER);
		application.getSkinContentPane().add(bar, BorderLayout.SOUTH);
		JFrame frame = application.getFrame();
		frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		frame.setTitle(title);
		frame.setSize(600, 540);
		frame.setLocationByPlatform(true);
	}

	public int getUID()
	{
		return uid;
	}

	public SkinApplication getSkinFrame()
	{
		return application;
	}

	public void addTab(ContactPane pane, JComponent component, Icon icon, String title, String tooltip)
	{
		panes.add(new Object[] { pane, component });
		tabs.addTab(title, icon, component, tooltip);
		for (Iterator i = properties.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			pane.propertyChange((String) entry.getKey(), entry.getValue());
		}
	}

	public ContactPane[] getTabContactPanes(ContactSubscriber subscriber)
	{
		List result = new ArrayList();
		for (int i = 0; i < panes.size(); i++)
		{
			ContactPane pane = (ContactPane) ((Object[]) panes.get(i))[0];
			if (pane.getContactSubscriber() == subscriber)
				result.add(pane);
		}
		return (ContactPane[]) result.toArray(new ContactPane[result.size()]);
	}

	public JComponent[] getTabComponents(ContactSubscriber subscriber)
	{
		List result = new ArrayList();
		for (int i = 0; i < panes.size(); i++)
		{
			Object[] tab = (Object[]) panes.get(i);
			if (((ContactPane) tab[0]).getContactSubscriber() == subscriber)
				result.add(tab[1]);
		}
		return (JComponent[]) result.toArray(new JComponent[result.size()]);
	}

	/**
	 * The skin hands a tab's button actions to the window; they go on to the pane that holds the button.
	 */
	public void parseAction(InstanceQuery source, String[] tokens, int count)
	{
		for (int i = 0; i < panes.size(); i++)
		{
			Object[] tab = (Object[]) panes.get(i);
			if (tab[0] instanceof ApplicationCallback && SwingUtilities.isDescendingFrom(source.getBaseComponent(), (JComponent) tab[1]))
				((ApplicationCallback) tab[0]).parseAction(source, tokens, count);
		}
	}

	private ContactPane getSelectedPane()
	{
		for (int i = 0; i < panes.size(); i++)
		{
			Object[] tab = (Object[]) panes.get(i);
			if (tab[1] == tabs.getSelectedComponent())
				return (ContactPane) tab[0];
		}
		return null;
	}

	private void activateSelected()
	{
		ContactPane pane = getSelectedPane();
		if (pane != null)
			pane.activateContactPane(this, (JComponent) tabs.getSelectedComponent());
	}

	public void setActiveComponent(JComponent component)
	{
		if (tabs.indexOfComponent(component) >= 0)
			tabs.setSelectedComponent(component);
	}

	public boolean isComponentSelected(JComponent component)
	{
		return component != null && tabs.getSelectedComponent() == component;
	}

	public void show()
	{
		JFrame frame = application.getFrame();
		if ((frame.getExtendedState() & Frame.ICONIFIED) != 0)
			frame.setExtendedState(Frame.NORMAL);
		frame.setVisible(true);
		frame.toFront();
		activateSelected();
	}

	public void showMinimized(boolean minimized)
	{
		JFrame frame = application.getFrame();
		frame.setExtendedState(minimized ? Frame.ICONIFIED : Frame.NORMAL);
		frame.setVisible(true);
	}

	public void hide()
	{
		application.getFrame().setVisible(false);
	}

	public boolean isVisible()
	{
		return application.getFrame().isVisible();
	}

	public void setMessage(String text)
	{
		status.setText(text == null || text.length() == 0 ? " " : text);
	}

	/**
	 * 1 = the conversation is encrypted, 2 = it is not.
	 */
	public void setLockImage(int type)
	{
		lock.setText(type == 1 ? "[secure]" : "[not secure]");
		lock.setToolTipText(type == 1 ? "Messages are encrypted" : "Messages are not encrypted");
	}

	public void setOptionsButton(boolean visible)
	{
		options.setVisible(visible);
	}

	public void putProperty(String key, Object value)
	{
		properties.put(key, value);
		for (int i = 0; i < panes.size(); i++)
			((ContactPane) ((Object[]) panes.get(i))[0]).propertyChange(key, value);
	}

	public void startTabFlash(final JComponent component)
	{
		if (tabs.indexOfComponent(component) < 0 || flashing.containsKey(component))
			return;
		Timer timer = new Timer(600, e ->
		{
			int index = tabs.indexOfComponent(component);
			if (index >= 0)
				tabs.setForegroundAt(index, Color.RED.equals(tabs.getForegroundAt(index)) ? null : Color.RED);
		});
		flashing.put(component, timer);
		timer.start();
	}

	public void endTabFlash(JComponent component)
	{
		Timer timer = (Timer) flashing.remove(component);
		if (timer != null)
			timer.stop();
		int index = tabs.indexOfComponent(component);
		if (index >= 0)
			tabs.setForegroundAt(index, null);
	}

	public void dispose()
	{
		for (Iterator i = flashing.values().iterator(); i.hasNext();)
			((Timer) i.next()).stop();
		flashing.clear();
		for (int i = 0; i < panes.size(); i++)
			((ContactPane) ((Object[]) panes.get(i))[0]).dispose();
		manager.remove(this);
		application.dispose();
	}
}
