/*
 * Keeps one account's friends in a Hashtable keyed by name and announces changes with
 * FriendEvents, code 0 on add and 1 on remove. Removing a friend also drops its menu nodes and
 * detaches its node, and clear removes each friend in turn through the same path.
 */
package qnext.peernode.message.external;

import java.util.Enumeration;
import java.util.Hashtable;

import qnext.client.events.FriendEvent;

public class FriendRegistry {
    private final Hashtable friends = new Hashtable();
    private ExternalClient thisClient;

    protected FriendRegistry(ExternalClient client) {
        this.thisClient = client;
    }

    protected ExternalPeerNode getFriend(String name) {
        try {
            ExternalPeerNode ept_node = (ExternalPeerNode) friends.get(name);
            // For AIM a missed lookup retries with the lowercased name; any exception, such as one
            // from a null name, yields null.
            if (ept_node == null && thisClient.getProtocol() == ExternalClient.AIM)
                ept_node = (ExternalPeerNode) friends.get(name.toLowerCase());
            return ept_node;
        } catch (Exception ep) {
            return null;
        }
    }

    protected void renameGroup(String old_name, String new_name) {
        synchronized (friends) {
            Enumeration enum_friends = friends.elements();
            while (enum_friends.hasMoreElements()) {
                ExternalPeerNode node = (ExternalPeerNode) enum_friends.nextElement();
                // Only an exact, case-sensitive group name match is moved.
                if (node.getLocalGroup().equals(old_name))
                    node.setLocalGroup(new_name);
            }
        }
    }

    protected void addFriend(ExternalPeerNode friend) {
        // A second friend with the same name replaces the first entry without going through
        // removal.
        friends.put(friend.getName(), friend);
        thisClient.getPeerMenuApi().postEvent(new FriendEvent(friend.getNode().getUID(), 0));
    }

    protected synchronized void removeFriend(ExternalPeerNode friend_node) {
        synchronized (friends) {
            thisClient.getPeerMenuApi().removeMenuNodes(friend_node.getNode().getUID());
            friend_node.removeFromParent();
            friends.remove(friend_node.getName());
        }
        // The event is posted only after the friends lock is released.
        thisClient.getPeerMenuApi()
                .postEvent(new FriendEvent(friend_node.getNode().getUID(), 1));
    }

    protected synchronized void clear() {
        synchronized (friends) {
            Enumeration enum_friends = friends.elements();
            while (enum_friends.hasMoreElements()) {
                removeFriend((ExternalPeerNode) enum_friends.nextElement());
            }
        }
    }
}
