/*
 * Wraps a received authorization as a client entry whose value is that authorization. Activating
 * the entry opens the authorization view for its client.
 */
package qnext.peernode.message.external;

public class AuthorizeMessage extends ClientEntry {

	private AuthorizationReceived authorization;
	
	public AuthorizeMessage(ExternalClient client, String text, AuthorizationReceived authorization) {
		super(client, text);
		this.authorization = authorization;
	}

	@Override
	protected Object getValue() {
		return authorization;
	}
	
	/**
	 * Returns null for any value that is not an AuthorizationReceived. A match is rebuilt with
	 * empty text and falls back to the saved value when the store has no active entry for that
	 * user.
	 */
	protected static ClientEntry find(ExternalClient client, Object value) {
		if(value instanceof AuthorizationReceived) {
			// A restored prompt answers the entry of the restored list, not its own saved copy
			AuthorizationReceived stored = client.receivedStore.findActiveByUser(((AuthorizationReceived)value).getUser());
			return new AuthorizeMessage(client, "", stored != null ? stored : (AuthorizationReceived)value);
		}
		else
			return null;
	}
	
	@Override
	protected void onActivate() {
		ToolEventHandler.showAuthorizationView(getClient(), authorization);
	}
}
