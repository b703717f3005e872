package qnext.peernode.message.external;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JPanel;

/**
 * This subclass is so that we can accommodate scrolling on a JPanel that uses
 * the AccountListLayout which is a custom layout.
 */
public class AutoscrollPanel extends JPanel implements Autoscroll {
    
    public AutoscrollPanel() {
        this.setOpaque(false);
    }

    public Insets getAutoscrollInsets() {
        // The panel's layout must be an AccountListLayout; any other layout makes this cast throw.
        AccountListLayout layout = (AccountListLayout)this.getLayout();
        return layout.computeInsets();
    }

    public void autoscroll(final Point location) {
        AccountListLayout layout = (AccountListLayout)this.getLayout();
        Insets insets = layout.computeInsets();
        Rectangle visible = this.getVisibleRect();
        boolean didScroll = false;
        // Both edges are checked; if the insets overlap on a narrow view, the right-edge result
        // wins.
        if(location.x <= (visible.x + insets.left)) {
            didScroll = layout.scrollBy(this, -1);
        }
        if(location.x >= (visible.x + visible.width - insets.right)) {
            didScroll = layout.scrollBy(this, 1);
        }
        if(didScroll) {
            // Force a pause so that the autoscroll doesn't scroll right off the edge.
            synchronized(this) {
                try {
                    // Each successful step blocks the caller for 200 ms, which limits scrolling to
                    // about five steps a second.
                    wait(200);
                } catch(InterruptedException ex) {}
            }
        }
    }
}
