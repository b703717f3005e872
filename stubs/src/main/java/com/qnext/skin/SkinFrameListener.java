// Stand-in for the host client's skin engine: told by a SkinApplication when its window shows, hides or is iconified.
package com.qnext.skin;

public interface SkinFrameListener
{
	/** The window is about to show; false keeps it hidden. */
	boolean windowShow();

	void windowShown();

	/** The window is about to hide; false keeps it shown. */
	boolean windowHide();

	void windowHidden();
}
