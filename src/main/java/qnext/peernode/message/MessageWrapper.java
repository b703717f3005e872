package qnext.peernode.message;

import com.qnext.utility.BitStream;
import com.qnext.utility.Toolbox;

import java.util.Calendar;
import java.util.Date;

/**
 * General wrapper for holding chat message data and its serialized form.
 * 
 */
public class MessageWrapper
{
    public String message = null;
    public Date messageTime;
    
	public long pendingTime = 0;
	public int type = 0;
	public int subtype = 0;
	byte[] data = null;
	public boolean carbon = false;
	public int carbonUID = 0;
	public int version = 100;
	
	/**
	 * Constructor used for outgoing messages
	 * 
	 * @param message
	 * @param type
	 * @param subtype
	 * @param pendingTime
	 * @param carbon
	 * @param carbonUID
	 * @param data
	 */
    public MessageWrapper(String message, int type, int subtype, long pendingTime, boolean carbon, int carbonUID, byte[] data)
    {
    	this.message = message;
    	this.type = type;
    	this.subtype = subtype;
    	this.pendingTime = pendingTime;
		this.carbon = carbon;
		this.carbonUID = carbonUID;
    	this.data = data;
    	this.messageTime = Calendar.getInstance().getTime();
    	
    }
    /** 
     * Constructor used by the data reconstruction process
     * 
     * @param objectAsByteArray
     */
    public MessageWrapper(byte[] objectAsByteArray)
    {
    	try
    	{
    		// Decompress and convert to java object
    		byte[][] messageFields = (byte[][]) Toolbox.bytesToObject(Toolbox.decompressData(objectAsByteArray));
    		this.version = BitStream.bytesToInt(messageFields[0]);
    		
    		// Read all the fields
			this.message = messageFields[1] == null ? null : new String(messageFields[1], "utf-8");
    		this.type = BitStream.bytesToInt(messageFields[2]);
    		this.subtype = BitStream.bytesToInt(messageFields[3]);
    		this.pendingTime = BitStream.bytesToLong(messageFields[4]);
			this.carbon = (messageFields[5][0] == (byte)1? true: false);
			this.carbonUID = BitStream.bytesToInt(messageFields[6]);
    		this.data = messageFields[7];
    		this.messageTime = messageFields[8] == null ? null : new Date(BitStream.bytesToLong(messageFields[8]));
    	}
    	catch(Throwable e)
    	{
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Produces the compressed byte form of the object.
	 * 
	 * @return byte[]  The byte array of serialized data.
	 */
	public byte[] getPackage()
	{
		byte[][] messageFields = new byte[9][];

		try
		{
    		messageFields[0] = BitStream.intToBytes(this.version);
			messageFields[1] = this.message != null ? this.message.getBytes("utf-8") : null;
			messageFields[2] = BitStream.intToBytes(this.type);
			messageFields[3] = BitStream.intToBytes(this.subtype);
			messageFields[4] = BitStream.longToBytes(this.pendingTime);

			// The carbon flag is stored as a single byte.
			messageFields[5] = new byte[1];
			messageFields[5][0] = this.carbon? (byte)1: (byte)0;
			
			messageFields[6] = BitStream.intToBytes(this.carbonUID);
			messageFields[7] = data;
			messageFields[8] = this.messageTime == null ? null : BitStream.longToBytes(this.messageTime.getTime());
		}
		catch (Throwable e)
        {
        	e.printStackTrace();
        }
		
		try
		{
    		// Convert to bytes and then compress.
    		return Toolbox.compressData(Toolbox.objectToBytes(messageFields));
		}
		catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}
}
