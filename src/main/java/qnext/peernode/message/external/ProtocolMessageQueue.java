package qnext.peernode.message.external;

import com.qnext.skin.InstanceToolIcon;
import com.qnext.skin.SWOP;
import com.qnext.skin.Skin;
import com.qnext.utility.Toolbox;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Queues up messages from the protocol server. Not all messages should be queued though. This use
 * best with the AuthorizeMessage.find utility and the AuthorizationStore class.
 */
public class ProtocolMessageQueue {
    /**
     * Compound operations lock on this list itself, the same monitor its own methods use.
     */
    private final List messages = Collections.synchronizedList(new ArrayList());
    private ExternalClient client = null;
    private boolean stopped = false;

    /**
     * Constructor.
     */
    public ProtocolMessageQueue(ExternalClient client) {
        this.client = client;
    }

    /**
     * Serializes this entire list down to a single message.
     */
    public Object serialize() {
    	// Extract the message elements and only serialize them.
    	ArrayList list = new ArrayList();
    	synchronized(messages) {
    		for(int i=0;i<messages.size(); i++) {
    			Object value = ((ClientEntry)messages.get(i)).getValue();
    			// Entries without a value are dropped; the result is an array of values that
    			// addSerialized reads back.
    			if(value != null) {
					list.add(value);
    			}
    		}
    	}
    	
        return Toolbox.objectToBytes(list.toArray());
    }

    /**
     * Wraps a deserialized message for this client.
     */
    private ClientEntry wrap(Object thing) {
        return AuthorizeMessage.find(client, thing);
    }

    /**
     * Adds a serialized message set to the list.
     */
    public void addSerialized(byte[] data) {
        // Nothing is added when the data yields null; entries that wrap to null are skipped one by
        // one.
        Object[] messages = (Object[])qnext.peernode.message.handler.MessageRouter.deserialize(data);
        if(messages != null) {
            for(int i=0; i<messages.length; i++) {
                ClientEntry entry = wrap(messages[i]);
                if(entry != null)
                    enqueue(entry);
            }
        }
    }

    /**
     * Return the size of the queue.
     */
    protected int size() {
        return messages.size();
    }

    /**
     * Adds a message to this list, start the icon flashing if needed.
     */
    protected void enqueue(ClientEntry message) {
        synchronized(messages) {
            messages.add(message);
            // A flash thread starts only when the queue goes from empty to one entry. It exits
            // once the queue is empty, and the next enqueue starts a new one. Once stopFlashing is
            // called, no new thread ever starts.
            if(size() == 1 && !stopped) {
                // Start the icon flashing.
                new IconFlashThread().start();
            }
        }
    }

    /**
     * Gets a message from the queue at the index specified.
     */
    protected ClientEntry get(int index) {
        try {
            // An out-of-range index returns null instead of throwing.
            return (ClientEntry)messages.get(index);
        } catch(Exception ex) {}

        return null;
    }

    /**
     * Removes a message from the queue.
     */
    protected void remove(ClientEntry message) {
        messages.remove(message);
    }

    /**
     * Clear the queue.
     */
    protected void clear() { messages.clear(); }

    /**
     * Remove all messages from the queue that are of a specific type.
     * Comparisons are entirely done on the Class of a message.
     */
    protected void removeOfClass(Class c) {
        synchronized(messages) {
          // The snapshot lets remove run during the loop. Matching is on the exact class, so
          // subclasses are kept.
          Object[] snapshot = messages.toArray();
          for(int i=0; i<snapshot.length; i++) {
              if(snapshot[i].getClass().equals(c)) {
                remove((ClientEntry)snapshot[i]);
              }
          }
        }
    }
    
    protected void stopFlashing() {
    	stopped = true;    	
    }

    /**
     * True while the combined status-plus-message icon is showing.
     */
    private boolean iconToggled = false;
    private ImageIcon messageIcon = null;
    private static final int FLASH_INTERVAL_MS = 750;

    /**
     * This class does the animation on the icon.
     */
    private class IconFlashThread extends Thread {
        /**
         * Create the icon flash thread.
         */
        public IconFlashThread() {
            super(ExternalProtocolManager.getThreadGroup(), "Protocol Server Icon Flash");
            client.getClientHost();
            // Daemon, so a pending flash never keeps the VM alive.
            setDaemon(true);
        }

        @Override
        public synchronized void run() {
            if(messageIcon == null) {
                messageIcon = Skin.findImage("Protocol.Authorization.Message");
            }

            InstanceToolIcon icon = client.getToolIcon();
            while(size() > 0 && !stopped) {
                // A new flash starts only in connection state 0; in other states a combined icon
                // is switched back once and then left plain.
                boolean connected = client.getConnectionState() == ExternalClient.CONNECTED ? true : false;
                if(connected || iconToggled) {
                    if(!iconToggled) {
                        ImageIcon statusIcon = client.getStatusIcon();
                        BufferedImage image = new BufferedImage(statusIcon.getIconWidth(), statusIcon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
                        Graphics g = image.getGraphics();
                        statusIcon.paintIcon(icon, g, 0, 0);
                        // The message icon is drawn in the top-right corner. For example, a
                        // 16-wide status icon with an 8-wide message icon puts it at x = 8.
                        messageIcon.paintIcon(icon, g, statusIcon.getIconWidth()-messageIcon.getIconWidth(), 0);
                        ImageIcon twoIconsInOne = new ImageIcon(image);
                        SWOP swop = new SWOP(17, icon, twoIconsInOne, true);
                        swop.go();
                    } else {
                        SWOP swop = new SWOP(17, icon, client.getStatusIcon(), true);
                        swop.go();
                    }
                    iconToggled = !iconToggled;
                }

                // Wait
                try {
                    // Waits on this thread's own monitor, which acts as a 750 ms pause between
                    // toggles.
                    wait(FLASH_INTERVAL_MS);
                } catch(Exception e) { }
            }

            // Reset the icon
            if(iconToggled) {
                // Leaves the plain status icon behind when flashing ends.
                SWOP swop = new SWOP(17, icon, client.getStatusIcon(), true);
                swop.go();
            }
        }
    }
}
