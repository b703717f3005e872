/*
 * Holds one IM account's credentials, login options, status and connection settings. The account
 * type picks default host, port and security flags through applyType, copyFrom copies only the
 * connection settings, and copy duplicates every field.
 */
package qnext.peernode.message.external;

public class ProtocolAccount {
public static final int TYPE_JABBER = 0;
public static final int TYPE_GOOGLE = 1;
public static final int TYPE_ICHAT = 2;

// Key
public int protocol = -1;
public String username = null;
public String password = null;
public boolean autoLogin = false;
public boolean autoReconnect = false;

public int status = 1;
public String statusMessage = null;

// "Key" additions
public String host;
public String clientName;

// "Value" additions
public int port;
public boolean tlsRequired;
public boolean sslEnabled;
public boolean useXmpp;
public int accountType;

public ProtocolAccount() {
	this(TYPE_JABBER);
}

/**
 * Every constructor comes through here, so the connection defaults are in place before any caller
 * values are set.
 */
private ProtocolAccount(int itype) {
	applyType(itype);
}

public ProtocolAccount(int protocol, int accountType, String username, String password, boolean autoLogin, boolean autoReconnect) {
	this(accountType);
	this.protocol = protocol;
	this.username = username;
	this.password = password;
	this.autoLogin = autoLogin;
	this.autoReconnect = autoReconnect;
}

public boolean isComplete() {
	// A protocol of -1, which getProtocolCode returns for unknown names, fails here.
	return (username != null && password != null && protocol >= 0);
}

public void applyType(int itype) {
	accountType = itype;
	clientName = "Qnext";

	// Any type but GOOGLE or ICHAT, TYPE_JABBER included, takes the default branch with port 5222
	// and no TLS or SSL. GOOGLE and ICHAT both use port 5223 with TLS and SSL on and XMPP off,
	// differing only in host. Calling it overwrites any custom host or port.
	switch (itype) {
		default:
			host = "jabber.org";
			port = 5222;
			tlsRequired = false;
			sslEnabled = false;
			useXmpp = true;
			break;
		case TYPE_GOOGLE:
			host = "talk.google.com";
			port = 5223;
			tlsRequired = true;
			sslEnabled = true;
			useXmpp = false;
			break;
		case TYPE_ICHAT:
			host = "jabber.org";
			port = 5223;
			tlsRequired = true;
			sslEnabled = true;
			useXmpp = false;
			break;
	}
}

/**
 * Copies connection settings only. Credentials, protocol, accountType, status and statusMessage are
 * left unchanged.
 */
public void copyFrom(ProtocolAccount src) {
	host = src.host;
	port = src.port;
	this.tlsRequired = src.tlsRequired;
	this.sslEnabled = src.sslEnabled;
	this.useXmpp = src.useXmpp;
	this.clientName = src.clientName;
}

public ProtocolAccount copy() {
	// Starts from the JABBER defaults and then copies every field, with connection settings taken
	// from the source through copyFrom rather than derived again from accountType.
	ProtocolAccount result = new ProtocolAccount();
	result.protocol = protocol;
	result.accountType = accountType;
	result.username = username;
	result.password = password;
	result.autoLogin = autoLogin;
	result.autoReconnect = autoReconnect;
	result.status = status;
	result.statusMessage = statusMessage;
	result.copyFrom(this);
	return result;
}
}
