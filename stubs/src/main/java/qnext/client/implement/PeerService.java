// Stand-in for the host client's content-share service: one share template (music, photos or files).
package qnext.client.implement;

public class PeerService
{
	private final String templateKey;

	public PeerService(String templateKey)
	{
		this.templateKey = templateKey;
	}

	/**
	 * The template key ("PLJBSRV", "PLPHTSRV" or "PLFTSRV") that the host makes configurations by.
	 */
	public Object getConfigurationIdentification()
	{
		return templateKey;
	}
}
