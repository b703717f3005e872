/*
 * Pairs an external client with a label; getValue and find return null and onActivate does
 * nothing, as defaults a subclass can override.
 */
package qnext.peernode.message.external;

public class ClientEntry {
	private transient ExternalClient client;
	private String label;

	public ClientEntry(ExternalClient client, String label) {
		this.client = client;
		this.label = label;
	}

	protected Object getValue() {
		return null;
	}

	protected static ClientEntry find(ExternalClient client, Object value) {
		return null;
	}

	protected ExternalClient getClient() {
		return client;
	}

	protected String getLabel() {
		return label;
	}

	protected void onActivate() {
	}
}
