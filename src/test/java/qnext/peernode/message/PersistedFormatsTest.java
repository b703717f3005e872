/*
 * Checks the formats the messaging code writes: a message wrapper's package, the log file of
 * version-and-size records around encrypted packages, and the log and timestamp flags in the
 * config XML. The log tests build files byte by byte with BitStream and Toolbox, feed them to a
 * MessageLog and check what loadHistory returns and whether the file survives. Damaged or
 * foreign-version files are expected to be deleted or restarted, while a record cut off at the end
 * keeps the complete records before it.
 */
package qnext.peernode.message;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.qnext.utility.BitStream;
import com.qnext.utility.Toolbox;

public class PersistedFormatsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void messageWrapperComesBackFromItsPackage()
	{
		// Every field gets a value other than its default, so a field dropped by getPackage or the
		// package constructor fails one of the checks below.
		MessageWrapper sent = new MessageWrapper("Hello <b>Bob</b>", 1, 2, 30000, true, 42, new byte[] { 7 });
		// Setting the time by hand makes the round trip of messageTime checkable against a fixed
		// value.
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
		// Polls every 50 ms, up to 100 times or about 5 seconds, until both records can be read
		// back, rather than reading once right after enqueue.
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
		// A version 103 header with a size of 4 and four zero bytes: well-formed in length but not
		// the version 104 the log writes, so loadHistory treats the file as damaged.
		out.write(BitStream.intToBytes(103));
		out.write(BitStream.intToBytes(4));
		out.write(new byte[4]);
		out.close();
		assertEquals(0, new MessageLog(file.getPath()).loadHistory().size());
		assertFalse(file.exists());
	}

	/**
	 * Builds one raw log record: a 4-byte version, a 4-byte size and the body exactly as given, so
	 * tests can write sizes that do not match the body.
	 */
	private static byte[] record(int version, int size, byte[] body) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(BitStream.intToBytes(version));
		out.write(BitStream.intToBytes(size));
		out.write(body);
		return out.toByteArray();
	}

	private static byte[] record(String text) throws Exception
	{
		// Encrypts with the same argument 192 that the format test decrypts with, so the body
		// matches what MessageLog itself writes.
		byte[] body = Toolbox.encryptData(new MessageWrapper(text, 1, 0, 0, false, 0, null).getPackage(), 192);
		return record(104, body.length, body);
	}

	@Test
	public void logRecordIsVersionSizeAndEncryptedPackage() throws Exception
	{
		File file = new File(folder.getRoot(), "one.log");
		MessageLog log = new MessageLog(file.getPath());
		log.enqueue(new MessageWrapper("only", 0, 0, 0, false, 0, null));
		for (int i = 0; i < 100 && log.loadHistory().size() == 0; i++)
			Thread.sleep(50);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// The first 8 bytes are the header; the size field counts only the encrypted body, so it
		// equals the file length minus 8.
		assertEquals(104, BitStream.bytesToInt(Arrays.copyOfRange(bytes, 0, 4)));
		assertEquals(bytes.length - 8, BitStream.bytesToInt(Arrays.copyOfRange(bytes, 4, 8)));
		assertEquals("only", new MessageWrapper(Toolbox.decryptData(Arrays.copyOfRange(bytes, 8, bytes.length), 192)).message);
	}

	@Test
	public void badSizeDeletesTheLogAndATruncatedLastRecordEndsIt() throws Exception
	{
		File file = folder.newFile("damaged.log");
		// A size of 0 and a size of 1024001 both fall outside what loadHistory accepts; each is
		// written over the same file and each time the file is deleted.
		int[] badSizes = { 0, 1024001 };
		for (int i = 0; i < badSizes.length; i++)
		{
			Files.write(file.toPath(), record(104, badSizes[i], new byte[16]));
			assertEquals(0, new MessageLog(file.getPath()).loadHistory().size());
			assertFalse(file.exists());
		}
		ByteArrayOutputStream cut = new ByteArrayOutputStream();
		cut.write(record("kept"));
		// A header that claims 64 body bytes with none following: the record is incomplete at the
		// end of the file, so reading stops after "kept" and the file stays.
		cut.write(record(104, 64, new byte[0]));
		Files.write(file.toPath(), cut.toByteArray());
		History history = new MessageLog(file.getPath()).loadHistory();
		assertEquals(1, history.size());
		assertEquals("kept", history.get(0).message);
		assertTrue(file.exists());

		// A record cut short by a crash mid-write keeps the whole ones, and the next one follows them
		cut.reset();
		cut.write(record("kept"));
		// Keeps 20 bytes of the "lost" record: the full 8-byte header and only 12 bytes of its
		// encrypted body.
		cut.write(Arrays.copyOf(record("lost"), 20));
		Files.write(file.toPath(), cut.toByteArray());
		MessageLog log = new MessageLog(file.getPath());
		assertEquals(1, log.loadHistory().size());
		log.enqueue(new MessageWrapper("next", 0, 0, 0, false, 0, null));
		for (int i = 0; i < 100 && log.loadHistory().size() < 2; i++)
			Thread.sleep(50);
		history = log.loadHistory();
		assertEquals(2, history.size());
		// "next" comes right after "kept", so the partial record no longer sits between them in
		// the file.
		assertEquals("next", history.get(1).message);
	}

	@Test
	public void appendingToALogOfAnotherVersionStartsItAnew() throws Exception
	{
		File file = folder.newFile("old.log");
		// An existing file of version 103; the enqueue below must start the log over, so the
		// history holds only the new message.
		Files.write(file.toPath(), record(103, 4, new byte[4]));
		MessageLog log = new MessageLog(file.getPath());
		log.enqueue(new MessageWrapper("new", 0, 0, 0, false, 0, null));
		History history = null;
		for (int i = 0; i < 100 && (history == null || history.size() == 0); i++)
		{
			Thread.sleep(50);
			history = log.loadHistory();
		}
		assertEquals(1, history.size());
		assertEquals("new", history.get(0).message);
	}

	@Test
	public void configDataIsReadBackAndMalformedXmlKeepsDefaults()
	{
		// A new ConfigData defaults to logging on and timestamps off, and XML that cannot be
		// parsed leaves both defaults in place.
		assertEquals("<data><log>true</log><time>false</time></data>", new ConfigParser.ConfigData().toXml());
		ConfigParser.ConfigData data = new ConfigParser().parse("<data><log>false</log><time>true</time></data>");
		assertFalse(data.logEnabled);
		assertTrue(data.timeEnabled);
		data = new ConfigParser().parse("no xml at all");
		assertTrue(data.logEnabled);
		assertFalse(data.timeEnabled);
	}
}
