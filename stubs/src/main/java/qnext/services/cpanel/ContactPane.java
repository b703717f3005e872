// Stand-in for the host client: one plug-in's tab in a contact window, as the window calls it.
package qnext.services.cpanel;

import javax.swing.JComponent;

public interface ContactPane
{
	void dispose();

	ContactSubscriber getContactSubscriber();

	void activateContactPane(ContactWindow contactWindow, JComponent tabComponent);

	void propertyChange(String key, Object value);

	void displayOptions();
}
