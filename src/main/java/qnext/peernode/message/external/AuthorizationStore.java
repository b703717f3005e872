/*
 * Keeps a list of AuthorizationReceived entries, newest first, that toBytes turns into bytes and
 * load reads back. The list is a synchronized wrapper, and lookups that walk it hold its lock. add
 * uses findActiveByUser to refuse a second active entry for the same user and, once setClient has
 * supplied a client, flags the host's instance data as changed.
 */
package qnext.peernode.message.external;

import com.qnext.utility.Toolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import qnext.peernode.message.handler.MessageRouter;

public class AuthorizationStore
{
   private final List authorizations = Collections.synchronizedList(new ArrayList());
   
   private ExternalClient client;
   
   public AuthorizationStore() {
   }
   
   public Object toBytes() {
      return Toolbox.objectToBytes(this.authorizations.toArray());
   }
   
   /**
    * Appends to the current entries rather than replacing them. A null result from deserialize
    * adds nothing, and only elements whose class is exactly AuthorizationReceived are kept, so
    * subclasses are skipped.
    */
   public void load(final byte[] bytes) {
      final Object[] auths = (Object[])MessageRouter.deserialize(bytes);
      if (auths != null) {
         for (int i = 0; i < auths.length; ++i) {
            if (auths[i].getClass() == AuthorizationReceived.class) {
               this.authorizations.add((AuthorizationReceived)auths[i]);
            }
         }
      }
   }
   
   protected void setClient(final ExternalClient client) {
      this.client = client;
   }
   
   protected void clear() {
      this.authorizations.clear();
   }
   
   protected AuthorizationReceived findActiveByUser(final String user) {
      // Collections.synchronizedList locks on the list itself, so holding that lock keeps other
      // list calls from adding or removing entries between the size check and each get.
      synchronized (this.authorizations) {
         for (int i = 0; i < this.size(); ++i) {
            final AuthorizationReceived auth = this.get(i);
            if (auth.getUser().equals(user) && auth.isActive()) {
               return auth;
            }
         }
         return null;
      }
   }
   
   protected boolean add(final AuthorizationReceived auth) {
      if (auth == null) {
         return false;
      }
      if (this.findActiveByUser(auth.getUser()) != null) {
         return false;
      }
      this.authorizations.add(0, auth);
      if (this.client != null) {
         this.client.getClientHost().getPeerMenuAPI().markInstanceDataDirty();
      }
      return true;
   }
   
   protected void remove(final AuthorizationReceived auth) {
      this.authorizations.remove(auth);
   }
   
   protected void removeAt(final int row) {
      this.authorizations.remove(row);
   }
   
   protected AuthorizationReceived get(final int i) {
      // Any failure, such as an index past the end, yields null instead of an exception.
      try {
         return (AuthorizationReceived)this.authorizations.get(i);
      }
      catch (Exception e) {
         return null;
      }
   }
   
   protected int size() {
      return this.authorizations.size();
   }
   
   protected Object[] toArray() {
      return this.authorizations.toArray();
   }
}
