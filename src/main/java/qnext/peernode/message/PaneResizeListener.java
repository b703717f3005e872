/*
 * Keeps a skin query component aligned to the right side of a text pane: on every pane resize, the
 * query's x is rewritten as an expression of the pane width, a tag width and a skin margin.
 */
package qnext.peernode.message;

import com.qnext.skin.InstanceQuery;
import com.qnext.skin.InstanceTextPane;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * InstantMessage component listener, responsible for providing the screen displays with resizing events.
 */
public class PaneResizeListener extends ComponentAdapter
{
	private InstantMessageContactPane window;
	private InstanceTextPane pane;
	private InstanceQuery query;
	private int margin;

	public PaneResizeListener(InstantMessageContactPane window, InstanceTextPane pane, InstanceQuery query)
	{
		this.window = window;
		this.pane = pane;
		this.query = query;
		// Falls back to 8 pixels when the skin defines no such constant.
		margin = window.getSkinApplication().getSkin().findConstantInteger("Style.Right.Button.Margin", 8);
		pane.addComponentListener(this);
	}

	public void componentResized(ComponentEvent e)
	{
		window.getSkinApplication().getSkinContentPane().resizeComponents(query.getBaseComponent().getParent());
		int absWidth = pane.getWidth();
		// With a width of 300 and margin 8 this builds "300-tag{this}.width-8".
		String expr = "" + absWidth + "-tag{this}.width-" + margin;
		query.getComponentBounds().setX(expr);
		// A second layout pass applies the x expression just set.
		window.getSkinApplication().getSkinContentPane().resizeComponents(query.getBaseComponent().getParent());
	}
}
