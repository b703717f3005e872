package qnext.peernode.message.external;

import java.io.Serializable;

/**
 * The local chat options (logging, time stamps) of one contact of one protocol account.
 */
public class LocalOptions implements Serializable {
	protected int protocol;
	protected String acctName;
	protected String userName;
	protected boolean log;
	protected boolean timeDisplay;

	public LocalOptions(int protocol, String acctName, String userName, boolean log, boolean timeDisplay) {
		this.protocol = protocol;
		this.acctName = acctName;
		this.userName = userName;
		this.log = log;
		this.timeDisplay = timeDisplay;
	}
}
