// Stand-in for the host client's qn:// link helper: turns a qn:// link into the zone name it names.
package qnext.client.url;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class QNURL
{
	/**
	 * "qn://My%20Songs/" gives "My Songs": the scheme and a trailing slash go, %XX escapes are
	 * decoded (a malformed escape leaves the text as it is).
	 */
	public static String paramDecode(String link)
	{
		String name = link;
		if (name.toLowerCase().startsWith("qn://"))
			name = name.substring(5);
		while (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		try
		{
			return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return name;
		}
	}
}
