/*
 * Keeps a list of LocalDisplayName entries, each identified by protocol, account name and user
 * name. It can turn the whole list into bytes and add entries back from such bytes. The list is a
 * synchronized wrapper, and every multi-step operation holds its monitor, so find-then-insert and
 * scan-then-remove cannot interleave with each other. Single calls such as get, size and clear
 * rely on the wrapper's own locking.
 */
package qnext.peernode.message.external;

import com.qnext.utility.Toolbox;

import qnext.peernode.message.handler.MessageRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalDisplayList
{
   /**
    * Collections.synchronizedList locks on the wrapper object itself, which is why the methods
    * below synchronize on entries and can then call get and size reentrantly.
    */
   private final List   entries;    // LocalDisplayName list

   /******************************************************************************************
    * LocalDisplayList
    ******************************************************************************************/
   public LocalDisplayList()
   {
      entries = Collections.synchronizedList(new ArrayList());
   }

   /******************************************************************************************
    * getProxyObject
    ******************************************************************************************/
   public Object getProxyObject()
   {
      // Serializes a snapshot array of the entries. The bytes produced are the form add(Object)
      // accepts.
      return Toolbox.objectToBytes(entries.toArray());
   }

   /******************************************************************************************
    * add
    ******************************************************************************************/
   public void add(Object proxyObject)
   {
      // Nothing is added unless the argument is a byte[] and deserializes to a non-null value.
      // That value is cast to Object[], so any other non-null type raises ClassCastException.
      Object[] data = null;
      if (proxyObject instanceof byte[])
         data = (Object[])MessageRouter.deserialize((byte[])proxyObject);
      if (data != null) {
         // Non-LocalDisplayName elements are skipped, and no duplicate check is made, so adding
         // the same bytes twice doubles every entry.
         for (int i = 0; i < data.length; i++)
            if (data[i] instanceof LocalDisplayName)
               entries.add((LocalDisplayName)data[i]);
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
    * renameGroup
    ******************************************************************************************/
   protected void renameGroup(String oldGroupName,String newGroupName)
   {
      // Edits entries in place through a snapshot and without taking the lock. For example,
      // renameGroup("A","B") moves every entry whose group is "A" into "B", whatever its protocol.
      Object[] list = entries.toArray();
      for (int i = 0; i < list.length; i++) {
         LocalDisplayName entry = (LocalDisplayName)list[i];
         if (entry.displayGroup.equals(oldGroupName))
            entry.displayGroup = newGroupName;
      }
   }

   /******************************************************************************************
    * remove
    ******************************************************************************************/
   protected void remove(int protocol,String login)
   {
      // Removes every entry of one account on one protocol, whatever its user name. The loop walks
      // a snapshot, so removing from entries does not shift the indexes being walked.
      synchronized (entries) {
         Object[] list = entries.toArray();
         for (int i = 0; i < list.length; i++) {
            LocalDisplayName entry = (LocalDisplayName)list[i];
            // remove(Object) drops the first list element that equals this entry.
            if (entry.protocol == protocol && entry.acctName.equals(login))
               entries.remove(entry);
         }
      }
   }

   /******************************************************************************************
    * find
    ******************************************************************************************/
   protected LocalDisplayName find(int protocol,String acctName,String userName)
   {
      // Holding the lock keeps size() and get(i) consistent across the scan. It returns the first
      // entry matching all three keys, or null.
      synchronized (entries) {
         for (int i = 0; i < size(); i++) {
            LocalDisplayName entry = get(i);
            if (entry.protocol == protocol && entry.acctName.equals(acctName) && entry.userName.equals(userName))
               return entry;
         }
         return null;
      }
   }

   /******************************************************************************************
    * add
    ******************************************************************************************/
   protected LocalDisplayName add(int protocol,String acctName,String userName)
   {
      // Get-or-create under one lock, so two threads asking for the same key end up with one
      // shared entry. A new entry starts with two empty strings for its remaining fields.
      synchronized (entries) {
         LocalDisplayName entry = find(protocol,acctName,userName);
         if (entry == null) {
            entry = new LocalDisplayName(protocol,acctName,userName,"","");
            entries.add(entry);
         }
         return entry;
      }
   }

   /******************************************************************************************
    * remove
    ******************************************************************************************/
   protected void remove(LocalDisplayName entry)
   {
      entries.remove(entry);
   }

   /******************************************************************************************
    * get
    ******************************************************************************************/
   protected LocalDisplayName get(int index)
   {
      // An out-of-range index or a wrong element type is caught, its stack trace is printed, and
      // null is returned instead of an exception.
      try {
         return (LocalDisplayName)entries.get(index);
      }
      catch (Exception e) {
         e.printStackTrace();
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
      // Returns a fresh array snapshot, so later list changes do not affect it, although the entry
      // objects themselves are shared.
      return entries.toArray();
   }
}
