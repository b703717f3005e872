/*
 * Tests the saved authorization lists of an account without a host: AuthorizationStore for
 * received requests and AuthorizationSentList for sent ones. The tests check that each user has at
 * most one active entry, that the newest entry sits at index 0, and that a sent request can be
 * repeated only a limited number of times. They also check that reading back bytes keeps only
 * entries of the exact record class, skipping subclasses, other objects and unreadable bytes.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.*;

import org.junit.Test;

import com.qnext.utility.Toolbox;

/**
 * The rules of the saved authorization lists of an account.
 */
public class AuthorizationListsTest
{
	/**
	 * Used only to show that loading drops a record whose class is a subclass of
	 * AuthorizationReceived.
	 */
	static class OtherReceived extends AuthorizationReceived
	{
		OtherReceived()
		{
			super("other", "", "");
		}
	}

	static class OtherSent extends AuthorizationSent
	{
		OtherSent()
		{
			super("other", "");
		}
	}

	@Test
	public void storeKeepsOneActiveRequestPerUserNewestFirstAndReloadsOnlyRequests()
	{
		AuthorizationStore store = new AuthorizationStore();
		AuthorizationReceived first = new AuthorizationReceived("ann", "", "one");
		assertTrue(store.add(first));
		// A second request from ann is refused while her first is still active.
		assertFalse(store.add(new AuthorizationReceived("ann", "", "again")));
		assertTrue(store.add(new AuthorizationReceived("ben", "", "")));
		// Denying ann's first request makes it inactive, so a new request from her is taken in.
		first.setStatus(AuthorizationReceived.STATUS_DENIED);
		AuthorizationReceived second = new AuthorizationReceived("ann", "", "two");
		assertTrue(store.add(second));
		assertSame(second, store.findActiveByUser("ann"));
		// Newest first gives the order second, ben, first; index 3 is past the end and returns
		// null.
		assertSame(second, store.get(0));
		assertNull(store.get(3));

		AuthorizationStore reloaded = new AuthorizationStore();
		reloaded.load((byte[]) store.toBytes());
		assertEquals(3, reloaded.size());
		assertEquals("two", reloaded.get(0).getMessage());
		// Index 2 holds the first record, and its denied status survives the round trip through
		// bytes.
		assertEquals(AuthorizationReceived.STATUS_DENIED, reloaded.get(2).getStatus());

		reloaded = new AuthorizationStore();
		// From the mixed array, the subclass record and the String are skipped, so only first is
		// loaded.
		reloaded.load(Toolbox.objectToBytes(new Object[] { new OtherReceived(), "text", first }));
		assertEquals(1, reloaded.size());
		assertEquals("one", reloaded.get(0).getMessage());
		// Bytes that cannot be read leave the store as it was, still holding one record.
		reloaded.load(new byte[] { 1, 2, 3 });
		assertEquals(1, reloaded.size());
	}

	@Test
	public void sentListCountsRequestsUpToThreeAndAcceptingResetsTheCount()
	{
		AuthorizationSentList list = new AuthorizationSentList();
		AuthorizationSent sent = new AuthorizationSent("ann", "hello");
		assertTrue(list.addSent(sent));
		assertFalse(list.addSent(new AuthorizationSent("ann", "again")));
		// canRequest holds while the count is 0, 1 and 2; after the third increment it turns
		// false.
		for (int i = 1; i <= 3; i++)
		{
			assertTrue(sent.canRequest());
			sent.setRequestCount(sent.getRequestCount() + 1);
		}
		assertFalse(sent.canRequest());
		// Accepting sets the count to 0 but still forbids requests, and ends ann's active entry,
		// so a new entry for her is accepted and placed at index 0.
		sent.setStatus(AuthorizationSent.STATUS_ACCEPTED);
		assertEquals(0, sent.getRequestCount());
		assertFalse(sent.canRequest());
		assertNull(list.findActiveByUser("ann"));
		assertTrue(list.addSent(new AuthorizationSent("ann", "later")));
		assertEquals(0, list.indexOfSent(list.findActiveByUser("ann")));
	}

	@Test
	public void sentListComesBackFromItsBytesWithoutOtherTypes()
	{
		AuthorizationSentList list = new AuthorizationSentList();
		AuthorizationSent sent = new AuthorizationSent("ann", "hello");
		sent.setRequestCount(2);
		list.addSent(sent);
		list.addSent(new AuthorizationSent("ben", ""));
		list.getSent(1).setStatus(AuthorizationSent.STATUS_DENIED);

		AuthorizationSentList read = new AuthorizationSentList();
		// The order is kept, ben at 0 and ann at 1, together with ann's count and ben's status.
		read.deserialize((byte[]) list.serialize());
		assertEquals(2, read.size());
		assertEquals("ben", read.getSent(0).getUser());
		assertEquals("hello", read.getSent(1).getMessage());
		assertEquals(2, read.getSent(1).getRequestCount());
		assertEquals(AuthorizationSent.STATUS_DENIED, read.getSent(1).getStatus());

		// The list grows from 2 to 3: only sent is taken from the array, and deserialize adds it
		// to the entries already held.
		read.deserialize(Toolbox.objectToBytes(new Object[] { new OtherSent(), 7, sent }));
		assertEquals(3, read.size());
		// A negative index returns null instead of throwing.
		assertNull(read.getSent(-1));
	}
}
