package qnext.peernode.message;

import javax.swing.undo.CompoundEdit;

/**
 * An undoable edit that represents URLs which have been recently adjusted.
 */
public class LinkAdjustEdit extends CompoundEdit
{
	/**
	 * Whether the edit is currently applied.
	 */
	private boolean applied = true;

	public LinkAdjustEdit(int start, int length)
	{
	}

	@Override
	public String toString()
	{
		return getPresentationName();
	}

	@Override
	public String getPresentationName()
	{
		return "adjust links";
	}

	@Override
	public boolean canRedo()
	{
		return (!applied);
	}

	@Override
	public boolean canUndo()
	{
		return (applied);
	}

	@Override
	public void undo()
	{
		applied = false;
	}

	@Override
	public void redo()
	{
		applied = true;
	}
}
