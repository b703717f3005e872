/*
 * Checks account rules without a running host: how protocol names map to a code and a variant,
 * when an account counts as complete, the server defaults each account type applies, and the
 * difference between copy, which duplicates every field, and copyFrom, which takes only the
 * connection settings.
 */
package qnext.peernode.message.external;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProtocolAccountRulesTest
{
	@Test
	public void protocolNamesGiveTheirCodeAndVariant()
	{
		String[] names = { "AIM", "icq", "MSN", "Yahoo", "jabber", "GOOGLE", "iChat", "irc" };
		// Google and iChat share code 50 with jabber and differ only by variant, 1 and 2; an
		// unknown name such as irc gives -1.
		int[] codes = { 10, 20, 30, 40, 50, 50, 50, -1 };
		int[] variants = { 0, 0, 0, 0, 0, 1, 2, 0 };
		for (int i = 0; i < names.length; i++)
		{
			assertEquals(names[i], codes[i], ExternalProtocolManager.getProtocolCode(names[i]));
			assertEquals(names[i], variants[i], ExternalProtocolManager.getProtocolVariant(names[i]));
		}
	}

	@Test
	public void accountIsCompleteWithProtocolNameAndPassword()
	{
		assertTrue(new ProtocolAccount(10, 0, "a", "b", false, false).isComplete());
		assertFalse(new ProtocolAccount().isComplete());
		assertFalse(new ProtocolAccount(10, 0, null, "b", false, false).isComplete());
		assertFalse(new ProtocolAccount(10, 0, "a", null, false, false).isComplete());
		// A protocol code of -1 alone is enough to make the account incomplete.
		assertFalse(new ProtocolAccount(-1, 0, "a", "b", false, false).isComplete());
	}

	@Test
	public void applyTypeSetsTheVariantsServerDefaults()
	{
		ProtocolAccount a = new ProtocolAccount();
		// Each string reads host:port, then tlsRequired, sslEnabled and useXmpp, for types 0, 1
		// and 2.
		String[] expected = { "jabber.org:5222 false false true", "talk.google.com:5223 true true false", "jabber.org:5223 true true false" };
		// One account is reused, so each applyType must overwrite every field the previous type
		// set.
		for (int type = 0; type < 3; type++)
		{
			a.applyType(type);
			assertEquals(type, a.accountType);
			assertEquals("Qnext", a.clientName);
			assertEquals(expected[type], a.host + ":" + a.port + " " + a.tlsRequired + " " + a.sslEnabled + " " + a.useXmpp);
		}
	}

	@Test
	public void copyIsAnIndependentTwinAndCopyFromTakesOnlyConnectionSettings()
	{
		ProtocolAccount a = new ProtocolAccount(50, ProtocolAccount.TYPE_ICHAT, "u", "p", true, true);
		// Status and message are set so the test can show that copy keeps them and copyFrom does
		// not.
		a.status = 2;
		a.statusMessage = "out";
		a.host = "127.0.0.1";
		a.clientName = "Home";
		ProtocolAccount b = a.copy();
		a.host = "other.org";
		assertEquals("50 2 u p true true 2 out 127.0.0.1 5223 true true false Home", text(b));

		ProtocolAccount c = new ProtocolAccount(10, 0, "v", "q", false, false);
		c.copyFrom(b);
		// c keeps its own protocol, type, credentials, flags and default status 1 with no message,
		// but takes host, port, the three flags and the client name from b.
		assertEquals("10 0 v q false false 1 null 127.0.0.1 5223 true true false Home", text(c));
	}

	private static String text(ProtocolAccount a)
	{
		return a.protocol + " " + a.accountType + " " + a.username + " " + a.password + " " + a.autoLogin + " " + a.autoReconnect + " "
			+ a.status + " " + a.statusMessage + " " + a.host + " " + a.port + " " + a.tlsRequired + " " + a.sslEnabled + " " + a.useXmpp + " " + a.clientName;
	}
}
