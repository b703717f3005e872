package qnext.peernode.message.external;

/**
 * One contact as reported by the protocol. Null resource and group read as empty strings; name and
 * alias are returned as stored.
 */
public class ExternalPeerInfo
{
   private String name;
   private String alias;
   private String group;
   private int statusCode;
   private String resource;
   
   public ExternalPeerInfo(final String name, final String alias, final String group, final int statusCode, final String resource) {
      this.name = name;
      this.alias = alias;
      this.group = group;
      this.statusCode = statusCode;
      this.resource = resource;
   }
   
   protected String getName() {
      return this.name;
   }
   
   protected String getResource() {
      return (this.resource == null) ? "" : this.resource;
   }
   
   protected String getAlias() {
      return this.alias;
   }
   
   protected String getGroup() {
      return (this.group != null) ? this.group : "";
   }
   
   /**
    * Null is accepted here; getGroup still returns "".
    */
   protected void setGroup(final String group) {
      this.group = group;
   }
   
   protected int getStatusCode() {
      return this.statusCode;
   }
}
