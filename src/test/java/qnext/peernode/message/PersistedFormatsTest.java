package qnext.peernode.message;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.qnext.utility.BitStream;

public class PersistedFormatsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void messageWrapperComesBackFromItsPackage()
	{
		MessageWrapper sent = new MessageWrapper("Hello <b>Bob</b>", 1, 2, 30000, true, 42, new byte[] { 7 });
		sent.messageTime = new Date(1234567890L);
		MessageWrapper read = new MessageWrapper(sent.getPackage());
		assertEquals(sent.message, read.message);
		assertEquals(1, read.type);
		assertEquals(2, read.subtype);
		assertEquals(30000, read.pendingTime);
		assertTrue(read.carbon);
		assertEquals(42, read.carbonUID);
		assertArrayEquals(new byte[] { 7 }, read.data);
		assertEquals(sent.messageTime, read.messageTime);
	}

	@Test
	public void logKeepsMessagesInOrder() throws Exception
	{
		File file = new File(folder.getRoot(), "logs/bob.log");
		MessageLog log = new MessageLog(file.getPath());
		log.enqueue(new MessageWrapper("first", 0, 0, 0, false, 0, null));
		log.enqueue(new MessageWrapper("second", 1, 0, 0, false, 0, null));
		History history = null;
		for (int i = 0; i < 100 && (history == null || history.size() < 2); i++)
		{
			Thread.sleep(50);
			history = log.loadHistory();
		}
		assertEquals(2, history.size());
		assertEquals("first", history.get(0).message);
		assertEquals("second", history.get(1).message);
	}

	@Test
	public void damagedLogIsDeletedAndGivesNoHistory() throws Exception
	{
		File file = folder.newFile("bad.log");
		FileOutputStream out = new FileOutputStream(file);
		out.write(BitStream.intToBytes(103));
		out.write(BitStream.intToBytes(4));
		out.write(new byte[4]);
		out.close();
		assertEquals(0, new MessageLog(file.getPath()).loadHistory().size());
		assertFalse(file.exists());
	}

	@Test
	public void configDataIsReadBackAndMalformedXmlKeepsDefaults()
	{
		ConfigParser.ConfigData data = new ConfigParser().parse2("<data><log>false</log><time>true</time></data>");
		assertFalse(data.logEnabled);
		assertTrue(data.timeEnabled);
		data = new ConfigParser().parse2("no xml at all");
		assertTrue(data.logEnabled);
		assertFalse(data.timeEnabled);
	}
}
