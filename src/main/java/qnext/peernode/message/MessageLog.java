package qnext.peernode.message;

import com.qnext.utility.BackgroundTask;
import com.qnext.utility.BitStream;
import com.qnext.utility.Toolbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Append-only log of records, each a 4-byte version, a 4-byte size and the encrypted message.
 */
public class MessageLog {
    private static final int LOG_VERSION = 104;
    private String logPath;
    private final List pendingMessages = new ArrayList();

    public MessageLog(String logPath) {
        this.logPath = logPath;
    }

    public synchronized History loadHistory() {
        History result = new History();
        // A missing, unreadable or damaged file also ends up deleted, leaving an empty History; a
        // record cut short at the end is only cut off.
        try {
            FileInputStream reader = new FileInputStream(new File(logPath));
            try {
                // each record: 4-byte version, 4-byte size, followed by encrypted data
                byte[] version = new byte[4];
                byte[] size = new byte[4];
                // length of the whole records read so far
                long whole = 0;
                while (reader.read(version) == 4 &&
                        reader.read(size) == 4) {
                    // decode size
                    int s = BitStream.bytesToInt(size);
                    // Every record must carry LOG_VERSION and a size of 1 to 1,024,000 bytes.
                    // Otherwise the whole file is deleted, while records read before the bad one
                    // are still returned.
                    if (BitStream.bytesToInt(version) != LOG_VERSION)
                        throw new IOException("Wrong version for IM log: " + logPath);
                    else if (s <= 0 || s > 1024000)
                        throw new IOException("Invalid message size while reading IM log: " + logPath);
                    // read raw data into byte buffer
                    byte[] data = new byte[s];
                    if (reader.read(data) < s) {
                        // truncated record: return what has been read so far
                        break;
                    }
                    // decrypt
                    data = Toolbox.decryptData(data, 192);
                    // create new message and add to result list
                    MessageWrapper wrapper = new MessageWrapper(data);
                    result.add(wrapper);
                    whole += 8 + s;
                }
                // A record cut short at the end (a crash mid-write) is cut off, so that the next
                // record appended follows the whole ones.
                if (whole < new File(logPath).length()) {
                    RandomAccessFile file = new RandomAccessFile(logPath, "rw");
                    file.setLength(whole);
                    file.close();
                }
            } finally {
                reader.close();
            }
        } catch (Throwable ignore) {
            // damaged history file; delete
            new File(logPath).delete();
        }
        return (result);
    }

    /**
     * Check log header for presence of correct version
     */
    private void verifyHeader() {
        // Only the first record's version is checked. An empty file is kept, and a mismatched one
        // is deleted so the next append starts a new log.
        try {
            FileInputStream reader = new FileInputStream(new File(logPath));
            try {
                // first block is version
                byte[] version = new byte[4];
                if (reader.read(version) < 0)
                    return;
                else if (BitStream.bytesToInt(version) != LOG_VERSION)
                    throw new IOException("Wrong version for IM log: " + logPath);
            } finally {
                reader.close();
            }
        } catch (Throwable ignore) {
            // damaged history file; delete
            new File(logPath).delete();
        }
    }

    /**
     * Each call writes exactly one entry, the oldest queued. The entry is taken under the
     * pendingMessages lock and written under this object's lock. This keeps records whole and in
     * queue order, whichever task runs first.
     */
    private synchronized void flushPending() {
        verifyHeader();
        try {
            File file = new File(logPath);
            // verify that directory is available
            file.getParentFile().mkdirs();
            // grab next in list. It should be there, since we only flush on adding, unless someone else
            // has already done the job
            byte[] data;
            synchronized (pendingMessages) {
                data = (byte[]) pendingMessages.get(0);
                pendingMessages.remove(0);
            }
            if (data == null) return; // this should never happen
            // encrypt
            data = Toolbox.encryptData(data, 192);
            // build variables to write to file stream
            byte[] version = BitStream.intToBytes(LOG_VERSION), size = BitStream.intToBytes(data.length);
            // true opens the file in append mode so earlier records are kept.
            FileOutputStream writer = new FileOutputStream(file, true);
            try {
                writer.write(version);
                writer.write(size);
                writer.write(data);
            } finally {
                writer.close();
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /*
    Queue the message and let a background task write it; writes are serialized,
    so messages are written in the order received
     */
    protected void enqueue(MessageWrapper message) {
        // One task is started per queued entry, so the number of flushes matches the number of
        // entries.
        synchronized (pendingMessages) {
            pendingMessages.add(message.getPackage());
            BackgroundTask task = new BackgroundTask("IM Logging", false) {
                public void performTask() {
                    flushPending();
                }
            };
            task.start();
        }
    }
}
