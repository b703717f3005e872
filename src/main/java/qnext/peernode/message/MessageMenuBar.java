/*
 * Adds an invisible, zero-sized menu bar to a skin query component and, on a single press of that
 * component, builds a fresh settings popup under it for chat history, logging and timestamps. Each
 * menu item carries an integer action id; actionPerformed maps the clicked item back to its id
 * through the skin menu, and handleAction dispatches it to the window. Building the popup on every
 * press makes enabled and checked states follow the window's current state.
 */
package qnext.peernode.message;

import com.qnext.skin.InstanceMenuItem;
import com.qnext.skin.InstanceQuery;
import com.qnext.skin.SkinMenu;
import com.qnext.skin.SkinPopupMenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuBar;

/**
 * Hidden menu bar that shows the message settings popup when the query component is pressed.
 */
public class MessageMenuBar extends JMenuBar implements ActionListener, MouseListener
{
	/**
	 * Action ids stored with each menu item and matched in handleAction; they must stay distinct.
	 */
	public static final int SHOW_HISTORY = 101;
	public static final int HIDE_HISTORY = 102;
	public static final int DELETE_HISTORY = 103;
	public static final int LOG = 104;
	public static final int STAMPS = 105;

	private InstantMessageContactPane window;

	private SkinMenu skinMenu;

	public MessageMenuBar(InstantMessageContactPane window, InstanceQuery query)
	{
		super();

		this.window = window;
		skinMenu = window.getPeerApi().skin.getSkin().skinMenu;

		query.getBaseComponent().addMouseListener(this);
		this.add(buildPopupMenu());
		// Zero bounds keep the bar from showing inside the query component.
		this.setBounds(0, 0, 0, 0);

		query.getBaseComponent().add(this);
	}

	public void mousePressed(MouseEvent e)
	{
		// Only the first press of a click sequence opens the popup, so the second press of a
		// double click does not open it again.
		if (e.getClickCount() == 1)
		{
			showPopup(e);
		}
	}

	public void mouseReleased(MouseEvent e)
	{

	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	private InstanceMenuItem createMenuItem(SkinPopupMenu popup, String resourceId, int action)
	{
		return skinMenu.constructMenuItem(resourceId, "???", this, popup, action);
	}

	private SkinPopupMenu buildPopupMenu()
	{
		SkinPopupMenu menu = new SkinPopupMenu();
		skinMenu.initializePopup(menu);

		// The array must hold at least three flags, read in order as show, hide and delete.
		boolean[] enabled = window.getHistoryState();

		InstanceMenuItem item;

		item = createMenuItem(menu, "Menu.IM.Settings.History.Show", SHOW_HISTORY);
		item.setEnabled(enabled[0]);
		menu.add(item);

		item = createMenuItem(menu, "Menu.IM.Settings.History.Hide", HIDE_HISTORY);
		item.setEnabled(enabled[1]);
		menu.add(item);

		item = createMenuItem(menu, "Menu.IM.Settings.History.Delete", DELETE_HISTORY);
		item.setEnabled(enabled[2]);
		menu.add(item);

		skinMenu.addSeparator(menu);

		item = createMenuItem(menu, "Menu.IM.Settings.Log", LOG);
		// While logging is blocked on the message node the item is disabled and unchecked,
		// whatever the window's own logging setting.
		item.setEnabled(!window.getMessageNode().getLogBlock());
		if (window.getMessageNode().getLogBlock()) item.setState(false);
		else item.setState(window.isLoggingEnabled());
		menu.add(item);

		item = createMenuItem(menu, "Menu.IM.Settings.Stamps", STAMPS);
		item.setState(window.isTimestampShown());
		menu.add(item);

		return menu;
	}

	protected void showPopup(MouseEvent e)
	{
		try
		{
			SkinPopupMenu popup = buildPopupMenu();
			if (popup != null)
			{
				// A y offset equal to the component's height places the popup just below it.
				if (e.getComponent().isVisible()) popup.show(e.getComponent(), 0, e.getComponent().getHeight());
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		int command = skinMenu.getMenuItemID((InstanceMenuItem) e.getSource());
		handleAction(command, e);
	}

	public void handleAction(int command, ActionEvent e)
	{
		switch (command)
		{
		case SHOW_HISTORY:
			window.loadHistoryAndFlash();
			break;
		case HIDE_HISTORY:
			window.clearHistory();
			break;
		case DELETE_HISTORY:
			window.deleteHistory();
			break;
		case LOG:
			window.setLoggingEnabled(!window.isLoggingEnabled());
			window.onReleased();
			break;
		case STAMPS:
			// History is refreshed at once so messages already shown are redrawn with or without
			// times.
			window.setTimestampShown(!window.isTimestampShown());
			window.refreshHistoryNow();
			break;
		// Unknown ids are ignored.
		default:
			break;
		}
	}
}
