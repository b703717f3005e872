/*
 * Starts a Swing drag that carries an ExternalClient. startDrag stores the client and begins the
 * export, createTransferable wraps that client in a ClientHolder behind a single custom data
 * flavor, and exportDone resets and repaints the client's tool icon when the drag ends. startDrag
 * has to run before an export, since the transferable reads the client field when it is built.
 */
package qnext.peernode.message.external;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public final class ExternalTransferHandler extends TransferHandler
{
   private ExternalClient client;
   
   public void startDrag(final ExternalClient client, final JComponent c, final InputEvent dragEvent, final int action) {
      this.client = client;
      this.exportAsDrag(c, dragEvent, action);
   }
   
   @Override
   public void exportDone(final JComponent c, final Transferable t, final int action) {
      this.client.getToolIcon().resetState();
      this.client.getToolIcon().repaint();
   }
   
   protected ExternalClient getClient() {
      return this.client;
   }
   
   @Override
   protected Transferable createTransferable(final JComponent c) {
      return new ExternalTransferable();
   }
   
   @Override
   public int getSourceActions(final JComponent c) {
      return MOVE;
   }
   
   public class ExternalTransferable implements Transferable
   {
      private ClientHolder holder;
      private DataFlavor[] flavors;
      
      public ExternalTransferable() {
         this.holder = null;
         this.flavors = new DataFlavor[] { new DataFlavor(ClientHolder.class, "Orbit External Protocol") };
         this.holder = new ClientHolder();
         this.holder.setClient(ExternalTransferHandler.this.client);
      }
      
      public Object getTransferData(final DataFlavor flavor) {
         // Any other flavor yields null instead of an UnsupportedFlavorException.
         if (flavor.getRepresentationClass() == ClientHolder.class) {
            return this.holder;
         }
         return null;
      }
      
      public DataFlavor[] getTransferDataFlavors() {
         return this.flavors;
      }
      
      public boolean isDataFlavorSupported(final DataFlavor flavor) {
         return flavor.getRepresentationClass() == ClientHolder.class;
      }
   }
   
   public static class ClientHolder
   {
      private ExternalClient client;
      
      /**
       * Private, yet callable from ExternalTransferable, because Java lets classes nested in the
       * same outer class reach each other's private members.
       */
      private void setClient(final ExternalClient client) {
         this.client = client;
      }
      
      public ExternalClient getClient() {
         return this.client;
      }
   }
}
