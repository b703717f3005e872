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
	
	protected static ClientEntry find(ExternalClient client, Object value) {
		if(value instanceof AuthorizationReceived)
			return new AuthorizeMessage(client, "", (AuthorizationReceived)value);
		else
			return null;
	}
	
	@Override
	protected void onActivate() {
		ToolEventHandler.showAuthorizationView(getClient(), authorization);
	}
}
