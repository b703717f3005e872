// Stand-in for the host client's skin engine: a popup menu that the skin menu builder fills.
package com.qnext.skin;

import javax.swing.JPopupMenu;

public class SkinPopupMenu extends JPopupMenu
{
}
