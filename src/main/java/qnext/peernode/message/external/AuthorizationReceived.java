/*
 * Records one authorization request from a contact: who sent it, their message and when it
 * arrived, plus its status and whether the user has seen it. A new request starts pending and
 * unviewed, and callers move it on through setStatus and setViewed.
 */
package qnext.peernode.message.external;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class AuthorizationReceived implements Serializable {
	/**
	 * A new request starts as received; accepted and denied both end it.
	 */
	protected static final int STATUS_RECEIVED = 0;
	protected static final int STATUS_ACCEPTED = 1;
	protected static final int STATUS_DENIED = 2;

	protected String username;
	protected String nick;
	protected String message;
	protected Date date;
	protected int status = STATUS_RECEIVED;
	protected boolean viewed = false;

	public AuthorizationReceived(String username, String nick, String message) {
		this.username = username;
		this.nick = nick;
		this.message = message;
		// The date is the local time when the object is built, not a time carried by the request.
		this.date = Calendar.getInstance().getTime();
	}

	protected boolean isActive() {
		return status == STATUS_RECEIVED;
	}

	protected String getUser() {
		return username;
	}

	protected String getNick() {
		return nick;
	}

	protected String getDisplay() {
		// A null or empty nick falls back to the user name, so nick "" with user "bob" shows
		// "bob".
		return (nick != null && nick.length() > 0) ? nick : username;
	}

	protected Date getDate() {
		return date;
	}

	protected int getStatus() {
		return status;
	}

	protected void setStatus(int status) {
		this.status = status;
	}

	protected boolean getViewed() {
		return viewed;
	}

	protected void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	protected String getMessage() {
		return message;
	}

}
