/*
 * Lays out a host's children as one horizontal row that scrolls by whole items. The constructor
 * adds two arrow buttons first, so children 0 and 1 are the buttons and every later child is an
 * item. The field offset counts how many leading items are hidden. Releasing a button moves offset
 * by one and revalidates the host. layoutContainer then clamps offset, shows the buttons only when
 * the items overflow, and gives zero bounds to items that are scrolled off or do not fit.
 */
package qnext.peernode.message.external;

import com.qnext.skin.FrameButton;
import com.qnext.skin.InstanceButton;
import com.qnext.skin.Skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public class AccountListLayout implements LayoutManager2, MouseListener {
	private static final int BUTTON_GAP = 3;
	private InstanceButton lbtn;
	private InstanceButton rbtn;
	private JComponent host;
	private int offset = 0;
	private Insets margin = new Insets(0, 0, 0, 0);

	public AccountListLayout(JComponent host, Skin skin) {
		this.host = host;
		lbtn = skin.utility.createTemplateButton("Account.List.Button");
		lbtn.setIcon(Skin.findImage("Protocol.Account.Left"));
		((FrameButton) lbtn.getFrameComponent()).setIcon(2, new int[] { 0, 0, 0, 1 });
		rbtn = skin.utility.createTemplateButton("Account.List.Button");
		rbtn.setIcon(Skin.findImage("Protocol.Account.Right"));
		((FrameButton) rbtn.getFrameComponent()).setIcon(2, new int[] { 0, 0, 0, 1 });
		// Adding the buttons here, before any item, is what makes them children 0 and 1 for the
		// index arithmetic in the layout methods.
		host.add(lbtn);
		host.add(rbtn);
		lbtn.addMouseListener(this);
		rbtn.addMouseListener(this);
	}

	/**
	 * Reuses one Insets object, so every caller shares it; left and right follow the buttons'
	 * current widths, which are 0 while layoutContainer has collapsed them.
	 */
	protected Insets computeInsets() {
		margin.left = lbtn.getWidth();
		margin.right = rbtn.getWidth();
		return margin;
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseClicked(MouseEvent arg0) {
	}

	@Override
	public void mousePressed(MouseEvent arg0) {
	}

	/**
	 * Moves offset by delta only if the result stays between 0 and the last start index, taking
	 * every item's width from child 2. Example: 5 items 50 wide, gap 3 and 160 px between the
	 * buttons give nVisible (160+3)/53 = 3, so offset may reach 5 - 3 = 2.
	 */
	protected boolean scrollBy(Container host, int delta) {
		if (offset + delta < 0)
			return false;

		int leftWidth = lbtn.getWidth();
		Insets insets = host.getInsets();
		int availWidth = host.getSize().width - (insets.left + insets.right) - rbtn.getWidth()
				- leftWidth;
		int wComp = host.getComponent(2).getPreferredSize().width + BUTTON_GAP;
		int nVisible = (availWidth + BUTTON_GAP) / wComp;
		if (offset + delta > host.getComponentCount() - 2 - nVisible)
			return false;

		offset += delta;
		this.host.revalidate();
		this.host.repaint();
		return true;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.getComponent() == lbtn.getBaseComponent()) {
			// No bound check here; the revalidate leads to layoutContainer, which clamps offset
			// back into range.
			offset -= 1;
			host.revalidate();
			host.repaint();
			return;
		} else if (e.getComponent() == rbtn.getBaseComponent()) {
			offset += 1;
			host.revalidate();
			host.repaint();
			return;
		}
	}

	@Override
	public void addLayoutComponent(String arg0, Component arg1) {
	}

	@Override
	public void removeLayoutComponent(Component arg0) {
	}

	@Override
	public Dimension preferredLayoutSize(Container host) {
		// Fixed sizes, so the host's size comes from its container rather than from its items.
		return new Dimension(10, 10);
	}

	@Override
	public Dimension minimumLayoutSize(Container host) {
		return new Dimension(10, 10);
	}

	/**
	 * Maps a point to an item index counted from the first item: it adds offset, then clamps to at
	 * least 0, at most the last item and at most the last visible one. Example: left button 20, x
	 * 130, item pitch 53 and offset 1 give 110/53 + 1 = 3.
	 */
	protected int indexAt(Container host, Point loc) {
		int leftWidth = lbtn.getWidth();
		int x = loc.x - leftWidth;
		Insets insets = host.getInsets();
		int availWidth = host.getSize().width - (insets.left + insets.right) - rbtn.getWidth();
		int wOver = host.getComponent(2).getPreferredSize().width + BUTTON_GAP;
		int nVisible = (availWidth - leftWidth + BUTTON_GAP) / wOver;
		return Math.min(
				Math.min(Math.max(x / wOver + offset, 0), host.getComponentCount() - 3),
				offset + nVisible - 1);
	}

	@Override
	public void layoutContainer(Container host) {
		synchronized (host.getTreeLock()) {
			Insets insets = host.getInsets();
			int ncomponents = host.getComponentCount();
			if (ncomponents == 0)
				return;

			Dimension both_size = host.getSize();
			int availableWidth = both_size.width - (insets.left + insets.right);
			int availableHeight = both_size.height - (insets.top + insets.bottom);
			// components 0 and 1 are the scroll buttons
			int totalWidth = 0;
			for (int i = 2; i < ncomponents; i++) {
				Component c = host.getComponent(i);
				totalWidth += c.getPreferredSize().width;
			}
			// Gaps sit only between items, so there is one fewer gap than there are items.
			totalWidth += (ncomponents - 3) * BUTTON_GAP;

			int x = 0;
			int xx = availableWidth;
			int scroll_end = 0;
			if (totalWidth > availableWidth) {
				x += lbtn.getPreferredSize().width;
				xx -= rbtn.getPreferredSize().width;
				Dimension st = lbtn.getPreferredSize();
				lbtn.setBounds(0, 0, st.width, availableHeight);
				st = rbtn.getPreferredSize();
				rbtn.setBounds(availableWidth - st.width, 0, st.width, availableHeight);
				if (ncomponents > 2) {
					Component c = host.getComponent(2);
					// Example: 5 items 50 wide and width 200 with 20-wide buttons give x 20 and xx
					// 180, so (160+3)/53 = 3 items are visible and scroll_end = 5 - 3 = 2.
					scroll_end = Math.max(0,
							(ncomponents - 2 - (xx - x + BUTTON_GAP) / (c.getPreferredSize().width + BUTTON_GAP)));
					offset = Math.min(offset, scroll_end);
					offset = Math.max(offset, 0);
				}
			} else {
				lbtn.setBounds(0, 0, 0, 0);
				rbtn.setBounds(0, 0, 0, 0);
				offset = 0;
			}
			// When the buttons are collapsed, scroll_end stays 0, so both buttons end up disabled.
			lbtn.setEnabled(offset > 0);
			rbtn.setEnabled(offset < scroll_end);

			for (int i = 2; i < ncomponents; i++) {
				Component c = host.getComponent(i);
				Dimension cs = c.getPreferredSize();
				if (i - 2 < offset) {
					c.setBounds(0, 0, 0, 0);
					continue;
				}

				int cx = x;
				int cy = (availableHeight - cs.height) / 2;
				// x still advances past a clipped item, so every later item is clipped too.
				if (cx + cs.width > xx) {
					c.setBounds(0, 0, 0, 0);
				} else {
					c.setBounds(cx, cy, cs.width, cs.height);
				}
				x += (cs.width + BUTTON_GAP);
			}
			return;
		}
	}

	@Override
	public void addLayoutComponent(Component arg0, Object arg1) {
	}

	@Override
	public Dimension maximumLayoutSize(Container arg0) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container arg0) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container arg0) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container arg0) {
	}
}
