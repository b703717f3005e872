/*
 * Keeps a list of LocalOptions entries, each identified by protocol, account name and user name.
 * Entries can be added from a serialized byte form, and the list can be written out again in that
 * same form. The list is a synchronized wrapper, and the multi-step operations find, key-based
 * remove and both keyed adds hold its monitor so their steps stay together. add(LocalOptions)
 * refuses a duplicate key, while add(Object) appends without checking.
 */
package qnext.peernode.message.external;

import com.qnext.utility.Toolbox;

import qnext.peernode.message.handler.MessageRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalOptionList
{
   /**
    * Wrapped by Collections.synchronizedList, whose monitor is the wrapper itself, which the
    * synchronized blocks below reuse.
    */
   private final List   entries;    // LocalOptions list

   /******************************************************************************************
    * LocalOptionList
    ******************************************************************************************/
   public LocalOptionList()
   {
      entries = Collections.synchronizedList(new ArrayList());
   }

   /******************************************************************************************
    * getProxyObject
    ******************************************************************************************/
   public Object getProxyObject()
   {
      // Serializes a snapshot array. add(Object) reads the same byte form back.
      return Toolbox.objectToBytes(entries.toArray());
   }

   /******************************************************************************************
    * add
    ******************************************************************************************/
   public void add(Object proxyObject)
   {
      // Only a byte[] argument that deserializes to a non-null Object[] adds anything. Other
      // non-null results fail the cast with ClassCastException.
      Object[] data = null;
      if (proxyObject instanceof byte[])
         data = (Object[])MessageRouter.deserialize((byte[])proxyObject);
      if (data != null) {
         // Non-LocalOptions elements are ignored, and duplicates by key are not filtered here,
         // unlike add(LocalOptions).
         for (int i = 0; i < data.length; i++)
            if (data[i] instanceof LocalOptions)
               entries.add((LocalOptions)data[i]);
      }
   }

   /******************************************************************************************
    * clear
    ******************************************************************************************/
   protected void clear()
   {
      entries.clear();
   }

   /******************************************************************************************
    * find
    ******************************************************************************************/
   protected LocalOptions find(int protocol,String acctName,String userName)
   {
      synchronized (entries) {
         // Linear scan under the list lock, so size() and get(i) see the same contents. It returns
         // the first full-key match, or null.
         for (int i = 0; i < size(); i++) {
            LocalOptions entry = get(i);
            if (entry.protocol == protocol && entry.acctName.equals(acctName) && entry.userName.equals(userName))
               return entry;
         }
         return null;
      }
   }

   /******************************************************************************************
    * remove
    ******************************************************************************************/
   protected void remove(int protocol,String login)
   {
      // Matches protocol and account name only, so every user's options for that account are
      // removed. Iterating a snapshot keeps the loop valid while elements are removed.
      synchronized (entries) {
         Object[] list = entries.toArray();
         for (int i = 0; i < list.length; i++) {
            LocalOptions entry = (LocalOptions)list[i];
            if (entry.protocol == protocol && entry.acctName.equals(login))
               entries.remove(entry);
         }
      }
   }

   /******************************************************************************************
    * add
    ******************************************************************************************/
   protected LocalOptions add(int protocol,String acctName,String userName)
   {
      // Returns the existing entry for the key, or inserts one built with the flags true and
      // false. Both steps run under one lock so concurrent callers cannot create two entries for
      // the same key.
      synchronized (entries) {
         LocalOptions entry = find(protocol,acctName,userName);
         if (entry == null) {
            entry = new LocalOptions(protocol,acctName,userName,true,false);
            entries.add(entry);
         }
         return entry;
      }
   }

   /******************************************************************************************
    * add
    ******************************************************************************************/
   protected boolean add(LocalOptions entry)
   {
      // Returns false and leaves the list unchanged when an entry with the same protocol, account
      // and user already exists. Otherwise it appends and returns true.
      synchronized (entries) {
         if (find(entry.protocol,entry.acctName,entry.userName) != null)
            return false;
         entries.add(entry);
         return true;
      }
   }

   /******************************************************************************************
    * remove
    ******************************************************************************************/
   protected void remove(LocalOptions entry)
   {
      // Removes the first element equal to the given entry.
      entries.remove(entry);
   }

   /******************************************************************************************
    * get
    ******************************************************************************************/
   protected LocalOptions get(int index)
   {
      // Any failure, such as an out-of-range index, yields null without printing anything, unlike
      // the matching method in LocalDisplayList.
      try {
         return (LocalOptions)entries.get(index);
      }
      catch (Exception e) {
         return null;
      }
   }

   /******************************************************************************************
    * size
    ******************************************************************************************/
   protected int size()
   {
      return entries.size();
   }

   /******************************************************************************************
    * toArray
    ******************************************************************************************/
   protected Object[] toArray()
   {
      // Fresh array snapshot of the current entries; the entries themselves are not copied.
      return entries.toArray();
   }
}
