package qnext.peernode.message.external;

/**
 * One contact as reported by the protocol. Null note and detail read as empty strings; name and
 * address are returned as stored.
 */
public class ExternalPeerInfo
{
   private String name;
   private String address;
   private String detail;
   private int statusCode;
   private String note;
   
   public ExternalPeerInfo(final String name, final String address, final String detail, final int statusCode, final String note) {
      this.name = name;
      this.address = address;
      this.detail = detail;
      this.statusCode = statusCode;
      this.note = note;
   }
   
   protected String getName() {
      return this.name;
   }
   
   protected String getNote() {
      return (this.note == null) ? "" : this.note;
   }
   
   protected String getAddress() {
      return this.address;
   }
   
   protected String getDetail() {
      return (this.detail != null) ? this.detail : "";
   }
   
   /**
    * Null is accepted here; getDetail still returns "".
    */
   protected void setDetail(final String detail) {
      this.detail = detail;
   }
   
   protected int getStatusCode() {
      return this.statusCode;
   }
}
