package qnext.peernode.message.external;

import java.io.Serializable;

/**
 * The local display name and group of one contact of one protocol account.
 */
public class LocalDisplayName implements Serializable {
	protected int protocol;
	protected String acctName;
	protected String userName;
	protected String displayName;
	protected String displayGroup;

	public LocalDisplayName(int protocol, String acctName, String userName, String displayName, String displayGroup) {
		this.protocol = protocol;
		this.acctName = acctName;
		this.userName = userName;
		this.displayName = displayName;
		this.displayGroup = displayGroup;
	}
}
