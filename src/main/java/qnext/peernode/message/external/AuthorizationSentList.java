/*
 * Keeps the sent authorizations newest first in a synchronized list, with addSent refusing a
 * second active entry for the same user. The list is saved and loaded as an Object array through
 * Toolbox and MessageRouter.
 */
package qnext.peernode.message.external;

import com.qnext.utility.Toolbox;

import qnext.peernode.message.handler.MessageRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthorizationSentList
{
	private final List entries = Collections.synchronizedList(new ArrayList());
	private ExternalClient client = null;

	public Object serialize()
	{
		return(Toolbox.objectToBytes(this.entries.toArray()));
	}
	
    /**
     * Appends to any existing entries rather than replacing them. Only elements whose class is
     * exactly AuthorizationSent are kept, so subclasses are dropped.
     */
    public void deserialize(byte[] data)
    {
    	Object[] array = (Object[])MessageRouter.deserialize(data);
    	if (array != null)
    		for (int scan=0; scan < array.length; scan++)
    			if (array[scan].getClass()==AuthorizationSent.class)
    				this.entries.add((AuthorizationSent)array[scan]);
    }
    
	protected void setClient(ExternalClient client)
	{
		this.client = client;
	}
	
	protected void clear()
	{
		this.entries.clear();
	}
	
	protected AuthorizationSent findActiveByUser(String user)
	{
		// Holds the list lock for the whole scan so size and getSent stay consistent with each
		// other.
		synchronized(this.entries)
		{
			for (int scan=0; scan < this.size(); scan++)
			{
				AuthorizationSent sent = this.getSent(scan);
				if ((sent.getUser().equals(user)==true) && 
					(sent.isActive()==true))
					return(sent);
			}
		}
		return(null);
	}
	
	protected int indexOfSent(AuthorizationSent sent)
	{
		return(this.entries.indexOf(sent));
	}
	
	/**
	 * Returns false for null or when the user already has an active entry. Otherwise the entry
	 * goes to index 0 and, when a client is set, instance data is marked dirty.
	 */
	protected boolean addSent(AuthorizationSent sent)
	{
		if (sent==null)
			return(false);
		if (this.findActiveByUser(sent.getUser())!=null)
			return(false);
		this.entries.add(0, sent);
		if (this.client != null)
			this.client.getClientHost().getPeerMenuAPI().markInstanceDataDirty();
		return(true);
	}
	
	protected void removeSent(AuthorizationSent sent)
	{
		this.entries.remove(sent);
	}
	
	protected void removeAt(int index)
	{
		this.entries.remove(index);
	}
	
	/**
	 * An out-of-range index, including -1 for no selection, returns null instead of throwing.
	 */
	protected AuthorizationSent getSent(int index)
	{
		try
		{
			return((AuthorizationSent)this.entries.get(index));
		}
		catch (Exception error)
		{
		}
		return(null);
	}
	
	protected int size()
	{
		return(this.entries.size());
	}
	
	protected Object[] toArray()
	{
		return(this.entries.toArray());
	}
}
