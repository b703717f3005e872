// Stand-in for the host client's skin engine: the undo history of a skin text pane (Ctrl+Z undoes, Ctrl+Y redoes).
package com.qnext.skin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class UndoListener implements UndoableEditListener
{
	private final JTextComponent pane;
	private final UndoManager manager = new UndoManager();
	private CompoundEdit group;
	private boolean ignore;

	UndoListener(JTextComponent pane)
	{
		this.pane = pane;
		pane.getDocument().addUndoableEditListener(this);
		// A new document (setDocument) takes the listener along and starts an empty history.
		pane.addPropertyChangeListener("document", e ->
		{
			if (e.getOldValue() instanceof Document)
				((Document) e.getOldValue()).removeUndoableEditListener(this);
			if (e.getNewValue() instanceof Document)
				((Document) e.getNewValue()).addUndoableEditListener(this);
			clear();
		});
		pane.getInputMap().put(KeyStroke.getKeyStroke("control Z"), "skin.undo");
		pane.getInputMap().put(KeyStroke.getKeyStroke("control Y"), "skin.redo");
		pane.getActionMap().put("skin.undo", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				step(true);
			}
		});
		pane.getActionMap().put("skin.redo", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				step(false);
			}
		});
	}

	public void undoableEditHappened(UndoableEditEvent e)
	{
		if (!ignore)
			add(e.getEdit());
	}

	/** Records an edit; while coalescing, edits join one compound edit. */
	public void add(UndoableEdit edit)
	{
		// A compound edit handed in is complete: closed, so later edits do not disappear into it.
		if (edit instanceof CompoundEdit && edit != group)
			((CompoundEdit) edit).end();
		if (group != null)
			group.addEdit(edit);
		else
			manager.addEdit(edit);
	}

	public void clear()
	{
		group = null;
		manager.discardAllEdits();
	}

	/** true: the following edits undo as one; false: closes that group. */
	public void setCoalesce(boolean coalesce)
	{
		if (coalesce && group == null)
			group = new CompoundEdit();
		else if (!coalesce && group != null)
		{
			CompoundEdit done = group;
			group = null;
			done.end();
			manager.addEdit(done);
		}
	}

	/** true: changes of the document are not recorded. */
	public void setIgnore(boolean ignore)
	{
		this.ignore = ignore;
	}

	private void step(boolean undo)
	{
		if (undo ? !manager.canUndo() : !manager.canRedo())
			return;
		if (undo)
			manager.undo();
		else
			manager.redo();
		if (pane.getDocument() instanceof UndoEventListener)
			((UndoEventListener) pane.getDocument()).undoPerformed();
	}
}
