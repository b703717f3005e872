// Stand-in for the host client's skin engine: a text pane's document that wants to know when an undo or redo was performed.
package com.qnext.skin;

public interface UndoEventListener
{
	void undoPerformed();
}
