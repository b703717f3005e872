/*
 * Records one outgoing authorization request to a user: the note sent, when it was sent, its
 * status and how many times it has been requested. An entry counts as active only while its status
 * is sent. Accepting it resets the request counter to zero. New requests are allowed only while it
 * is active and the counter is below three.
 */
package qnext.peernode.message.external;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class AuthorizationSent implements Serializable {
	protected static final int STATUS_SENT = 0;
	protected static final int STATUS_ACCEPTED = 1;
	protected static final int STATUS_DENIED = 2;

	protected static final int MAX_REQUESTS = 3;

	protected String username;
	protected Date date;
	protected int status;
	protected String message;
	/**
	 * Starts at zero. Only setRequestCount and an accepted status change it; nothing in this class
	 * increments it.
	 */
	protected int reqCount = 0;

	public AuthorizationSent(String username, String message, Date date, int status) {
		this.username = username;
		this.date = date;
		this.status = status;
		this.message = message;
	}
	
	public AuthorizationSent(String username, String message) {
		// Stamps the entry with the current time and the sent status.
		this(username, message, Calendar.getInstance().getTime(), STATUS_SENT);
	}
	
	protected boolean isActive() {
		return status == STATUS_SENT;
	}
		
	protected String getUser() {
		return username;
	}
	
	protected Date getDate() {
		return date;
	}

	protected int getStatus() {
		return status;
	}
	
	protected void setStatus(int status) {
		this.status = status;
		if(status == STATUS_ACCEPTED)
			setRequestCount(0);
	}

	protected int getRequestCount() {
		return reqCount;
	}

	protected void setRequestCount(int reqCount) {
		this.reqCount = reqCount;
	}

	/**
	 * With reqCount at 2 this returns true and at 3 it returns false; an accepted or denied entry
	 * returns false at any count.
	 */
	protected boolean canRequest() {
		return isActive() && reqCount < MAX_REQUESTS;
	}
	
	protected String getMessage() {
		return message;
	}
	
}
