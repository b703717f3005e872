/*
 * Handles drags of ClientHolder data over a container of tool icons. While dragging, the icon
 * under the pointer is highlighted, unless it is the dragged client's own icon, and the highlight
 * is reset when the pointer leaves. On drop, the dragged client's index from the manager and the
 * slot index under the drop point from the container's AccountListLayout go to swapClients. The
 * highlighted icon is the one piece of state that dragOver, dragExit and drop share.
 */
package qnext.peernode.message.external;

import com.qnext.skin.InstanceToolIcon;
import qnext.peernode.message.external.ExternalTransferHandler.ClientHolder;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Drop target that lets tool icons be dragged onto each other to reorder their slots.
 */
public class ToolIconDropTarget extends DropTarget {
	
	/**
	 * Icon last highlighted by setActive; clearActive restores its look but keeps the reference.
	 */
	private InstanceToolIcon active = null;
	private ExternalProtocolManager manager;
	
	public ToolIconDropTarget(ExternalProtocolManager manager) {
		this.manager = manager;
	}
	
	/**
	 * True once any flavor's representation class is exactly ClientHolder; an empty array gives
	 * false.
	 */
	private boolean acceptsFlavors(DataFlavor[] flavors) {
		for (int i=0; i<flavors.length; i++) {
			if (flavors[i].getRepresentationClass() == ClientHolder.class) {
				return true;
			}
		}
		return false;
	}
	
	private void clearActive() {
		if (active != null) {
			active.resetState();
			active.repaint();
		}
	}
	
	private void setActive(InstanceToolIcon target) {
		// The previous icon is reset only when the target changes; the same icon just gets its
		// highlight reapplied.
		if (target != active) {
			clearActive();
		}
		
		active = target;
		if (active != null) {
			active.setStates(true, false);
			active.repaint();
		}
	}
	
	@Override
	public void dragExit(DropTargetEvent dte) {
		super.dragExit(dte);
		clearActive();
	}
	
	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		super.dragOver(dtde);
		
		try {
			if (!acceptsFlavors(dtde.getCurrentDataFlavors())) {
				clearActive();
				dtde.rejectDrag();
				return;
			}
						
			// Coordinates are relative to this target's component, so the deepest child there is
			// the component under the pointer.
			Component target = SwingUtilities.getDeepestComponentAt(this.getComponent(), dtde.getLocation().x, dtde.getLocation().y);
			
			dtde.acceptDrag(dtde.getSourceActions());
			DataFlavor[] flavors = dtde.getCurrentDataFlavors();
			// Reads flavors[0], not necessarily the matching flavor; non-ClientHolder data leaves
			// the highlight unchanged.
			Object data = dtde.getTransferable().getTransferData(flavors[0]);
			if (data instanceof ClientHolder) {
				ClientHolder cl = (ClientHolder)data;
				InstanceToolIcon ti = cl.getClient().getToolIcon();
				// highlight only icons other than the one being dragged
				if (target instanceof InstanceToolIcon && target != ti) {
					setActive((InstanceToolIcon)target);
				} else {
					clearActive();
				}
			}
		} catch (Throwable t) {
			//ignore
		}
	}	
	
	@Override
	public void drop(DropTargetDropEvent event) {
		boolean accepted = false, done = false;
		try {
			JComponent c;
            
			clearAutoscroll();
			clearActive();
			
			if (!acceptsFlavors(event.getCurrentDataFlavors())) {
				event.rejectDrop();
				return;
			}
					
			DataFlavor[] flavors = event.getCurrentDataFlavors();
			// Read before acceptDrop, so a failure here reaches the catch with accepted false and
			// rejects the drop.
			Object sourceObj = event.getTransferable().getTransferData(flavors[0]);
				
			event.acceptDrop(event.getDropAction());
			accepted = true;
			
			ClientHolder ch = (ClientHolder)sourceObj;
			int fromPos = manager.indexOfClient(ch.getClient());
			
			c = (JComponent)this.getComponent();
			// Without this layout no swap happens, yet the drop still reports done. For example,
			// dragging the client at index 2 onto slot 0 calls swapClients(2, 0).
			if (c.getLayout() instanceof AccountListLayout) {
				AccountListLayout alc = (AccountListLayout)c.getLayout();
				int toPos = alc.indexAt(c, event.getLocation());
				manager.swapClients(fromPos,toPos);
			}
			done = true;
		} catch (Exception e) {
			// rejectDrop completes the drop itself and is valid only before acceptDrop.
			if (!accepted)
				event.rejectDrop();
		} finally {
			// Reports success only if the whole try block finished without an exception.
			if (accepted)
				event.dropComplete(done);
		}
		
    }

}
