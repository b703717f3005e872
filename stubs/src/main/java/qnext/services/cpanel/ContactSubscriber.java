// Stand-in for the host client: a plug-in that adds its tab to every contact window the host creates.
package qnext.services.cpanel;

public interface ContactSubscriber
{
	void initializeContactWindow(ContactWindow contactWindow);
}
