/*
 * Checks that settings survive their XML form: the plugin writes its whole configuration,
 * including one external account, and a MessageXmlHandler reads it back into a MessageSettings.
 * The handler is given a protocol manager whose addClient only records each account, so reading
 * the XML connects nothing. A second test checks the per-contact log and timestamp flags kept in
 * node data, and a third sets each boolean flag alone to catch two flags that share a tag.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import qnext.client.ExampleHost;
import qnext.peernode.message.external.ExternalClient;
import qnext.peernode.message.external.ExternalProtocolManager;
import qnext.peernode.message.external.ProtocolAccount;

public class SettingsTest
{
	private static ExampleHost host;
	private static int bob;

	@BeforeClass
	public static void start() throws Exception
	{
		bob = TestHost.freePort();
		// The host itself uses another free port; bob is only the contact's port, and no host runs
		// there.
		host = TestHost.start("alice", "" + TestHost.freePort(), "bob@" + bob);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	@Test
	public void settingsXmlIsReadBackWithTheSameValuesAndAccountVariant() throws Exception
	{
		MessageNode node = host.getPlugin();
		MessageSettings settings = node.getActiveConfigurationParameters();
		settings.spellChecking = false;
		settings.playSound = false;
		settings.logBlock = true;
		settings.autoHide = true;
		settings.fontStyle.fontFamily = "Serif";
		settings.fontStyle.fontSize = 18;
		settings.fontStyle.color = new Color(10, 20, 255);
		settings.fontStyle.bold = true;
		// Protocol 50 with the Google variant; host and port are set after construction and are
		// expected back from the XML.
		ProtocolAccount google = new ProtocolAccount(50, ProtocolAccount.TYPE_GOOGLE, "carol", "pw", false, false);
		google.host = "localhost";
		google.port = 5300;
		TestHost.run(() -> node.getExternalClientManager().addClient(google, false));
		String xml = TestHost.onEdt(() -> node.getConfigurationData(host.getAPI().getClientThreadID()));

		final List accounts = new ArrayList();
		// The overridden addClient collects each account the parser passes on and returns null
		// instead of creating a client.
		MessageSettings read = TestHost.onEdt(() -> new MessageXmlHandler(new ExternalProtocolManager(host.getAPI())
		{
			public ExternalClient addClient(ProtocolAccount account, boolean associate)
			{
				accounts.add(account);
				return null;
			}
		}).parseSettings(xml));
		assertFalse(read.spellChecking);
		assertFalse(read.playSound);
		// allowVisitors was never changed, so reading it back as true shows its default survives
		// the round trip.
		assertTrue(read.allowVisitors);
		assertTrue(read.logBlock);
		assertTrue(read.autoHide);
		assertEquals("Serif", read.fontStyle.fontFamily);
		assertEquals(18, read.fontStyle.fontSize);
		assertEquals(new Color(10, 20, 255), read.fontStyle.color);
		assertTrue(read.fontStyle.bold);
		assertEquals(1, accounts.size());
		ProtocolAccount account = (ProtocolAccount) accounts.get(0);
		assertEquals(ProtocolAccount.TYPE_GOOGLE, account.accountType);
		assertEquals("carol", account.username);
		assertEquals("localhost", account.host);
		assertEquals(5300, account.port);
		assertTrue(account.sslEnabled);
	}

	@Test
	public void nodeDataKeepsTheContactsLogAndTimestampFlags() throws Exception
	{
		MessageNode node = host.getPlugin();
		// Node data is set before the tab opens, so the pane starts from these flags.
		node.setNodeData(bob, "<data><log>false</log><time>true</time></data>");
		TestHost.run(() -> node.actionPerformed(bob, "perform"));
		InstantMessageContactPane pane = (InstantMessageContactPane) host.getAPI().getContactWindowManager().findContactPane(node, bob);
		assertFalse(TestHost.onEdt(() -> pane.isLoggingEnabled()));
		assertTrue(TestHost.onEdt(() -> pane.isTimestampShown()));
		// Turning logging on must rewrite the node data while keeping the timestamp flag from
		// before.
		TestHost.run(() -> pane.setLoggingEnabled(true));
		ConfigParser.ConfigData data = new ConfigParser().parse(TestHost.onEdt(() -> node.getNodeData(bob)));
		assertTrue(data.logEnabled);
		assertTrue(data.timeEnabled);
	}

	@Test
	public void eachFlagIsReadBackUnderItsOwnTag() throws Exception
	{
		// For each flag i, only that flag is true; every other flag must read back false, so two
		// fields written or read under one tag make a check fail.
		for (int i = 0; i < IMOptionsTest.FIELDS.length; i++)
		{
			MessageSettings settings = new MessageSettings();
			for (int j = 0; j < IMOptionsTest.FIELDS.length; j++)
				MessageSettings.class.getDeclaredField(IMOptionsTest.FIELDS[j]).setBoolean(settings, i == j);
			// The handler gets no protocol manager, and the settings XML is wrapped in a message
			// element before it is parsed.
			MessageSettings read = new MessageXmlHandler(null).parseSettings("<message>" + settings.toXml() + "</message>");
			for (int j = 0; j < IMOptionsTest.FIELDS.length; j++)
				assertEquals(IMOptionsTest.FIELDS[j] + " with only " + IMOptionsTest.FIELDS[i] + " set", i == j,
					MessageSettings.class.getDeclaredField(IMOptionsTest.FIELDS[j]).getBoolean(read));
		}
	}
}
