// Stand-in for the host client: a node of the contact list (native peer, e-mail contact, external contact, account, group).
package qnext.services.peernode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import qnext.services.api.PeerMenuAPI;

public class PeerNodeWrapper
{
	public static final int NATIVE = 0;
	public static final int EMAIL = 1;
	public static final int EXTERNAL = 2;
	public static final int ACCOUNT = 3;
	public static final int GROUP = 4;

	private final PeerMenuAPI api;
	private final int uid;
	private final int kind;
	private final String name;
	private final String email;
	private final boolean known;
	private final Object subscriber;
	private volatile boolean online = false;
	private volatile int state = 0;
	private PeerNodeWrapper parent = null;
	private final List children = new ArrayList();

	/**
	 * subscriber: the PeerNodeSubscriber of an EXTERNAL node, the ClientSubscriber of an ACCOUNT node, else null.
	 * For a NATIVE node the uid is the peer's port.
	 */
	public PeerNodeWrapper(PeerMenuAPI api, int uid, int kind, String name, String email, boolean known, Object subscriber)
	{
		this.api = api;
		this.uid = uid;
		this.kind = kind;
		this.name = name;
		this.email = email;
		this.known = known;
		this.subscriber = subscriber;
	}

	public int getUID()
	{
		return uid;
	}

	public String getName()
	{
		if (kind == EXTERNAL)
			return getPeerNodeSubscriber().getDisplayName();
		if (kind == ACCOUNT)
			return ((ClientSubscriber) subscriber).getClientName();
		return name;
	}

	public String getEmail()
	{
		return email;
	}

	public PeerNodeSubscriber getPeerNodeSubscriber()
	{
		return kind == EXTERNAL ? (PeerNodeSubscriber) subscriber : null;
	}

	public boolean isQnextClient()
	{
		return kind == NATIVE;
	}

	public boolean isEmailClient()
	{
		return kind == EMAIL;
	}

	public boolean isExternalNode()
	{
		return kind == EXTERNAL;
	}

	public boolean isGroup()
	{
		return kind == GROUP;
	}

	/**
	 * An external account's node: its contacts hang below it, and it stays when the last one goes.
	 */
	public boolean isAccount()
	{
		return kind == ACCOUNT;
	}

	public boolean isKnown()
	{
		return kind == EXTERNAL ? getPeerNodeSubscriber().isKnown() : known;
	}

	public boolean isOnline()
	{
		return kind == EXTERNAL ? getPeerNodeSubscriber().isOnline() : online;
	}

	/**
	 * The host's network: a native peer's port started or stopped answering.
	 */
	public void setOnline(boolean online)
	{
		this.online = online;
	}

	/**
	 * The host's network: the presence a native peer announces (0 available, 1-5 away states).
	 */
	public boolean setState(int state)
	{
		boolean changed = this.state != state;
		this.state = state;
		return changed;
	}

	/**
	 * The peer's presence, 99 offline (external contacts give their own state).
	 */
	public int getState()
	{
		if (kind == EXTERNAL)
			return getPeerNodeSubscriber().getState();
		return isOnline() ? state : 99;
	}

	public Icon getStateIcon(boolean large)
	{
		if (kind == EXTERNAL)
			return getPeerNodeSubscriber().getStateIcon();
		final Color color = isGroup() || isAccount() ? Color.GRAY : kind == EMAIL ? Color.BLUE : isOnline() ? new Color(0, 160, 0) : Color.LIGHT_GRAY;
		final int size = large ? 16 : 10;
		return new Icon()
		{
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				g.setColor(color);
				g.fillOval(x, y, size, size);
			}

			public int getIconWidth()
			{
				return size;
			}

			public int getIconHeight()
			{
				return size;
			}
		};
	}

	public String getToolTip()
	{
		switch (kind)
		{
			case EXTERNAL:
				return getPeerNodeSubscriber().getToolTip();
			case NATIVE:
				return name + " (port " + uid + ", " + (isOnline() ? "online" : "offline") + (known ? ")" : ", visitor)");
			case EMAIL:
				return name + " <" + email + ">";
			default:
				return getName();
		}
	}

	public Object[] getEvents()
	{
		return api.getEvents(uid);
	}

	public PeerNodeWrapper getParent()
	{
		return parent;
	}

	public synchronized void addChild(PeerNodeWrapper child)
	{
		child.parent = this;
		children.add(child);
		api.nodesChanged();
	}

	public synchronized int getChildCount()
	{
		return children.size();
	}

	public synchronized PeerNodeWrapper[] getChildren()
	{
		return (PeerNodeWrapper[]) children.toArray(new PeerNodeWrapper[children.size()]);
	}

	/**
	 * Takes the node (and what it holds) out of the contact list.
	 */
	public void remove()
	{
		PeerNodeWrapper p = parent;
		if (p != null)
		{
			synchronized (p)
			{
				p.children.remove(this);
			}
			parent = null;
		}
		api.removeNode(this);
	}

	public void resort()
	{
		api.nodesChanged();
	}

	public void update()
	{
		api.nodesChanged();
	}

	public String toString()
	{
		return getName();
	}
}
