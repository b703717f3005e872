package qnext.peernode.message;

import com.qnext.sax.Parser;
import com.qnext.sax.SAXHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Reads <data><log>…</log><time>…</time></data> into config. Parse errors are swallowed, leaving
 * the defaults (log on, time off) or whatever was read before the error.
 */
public class ConfigParser extends SAXHandler
{
	/**
	 * Indexes into TAG_NAMES, used by tokenPath to match the current element.
	 */
	private static final int DATA_DEPTH = 0;
	private static final int LOG_DEPTH = 1;
	private static final int TIME_DEPTH = 2;

	private String[] TAG_NAMES = {
		"data",
		"log",
		"time"
	};

	public ConfigData config = new ConfigData();

	public ConfigParser()
	{
	}

	public ConfigData parse2(String data)
	{
		try
		{
			Parser p = new Parser(this, TAG_NAMES);
			p.parse(data.getBytes("utf-8"));
		}
		catch (SAXException se)
		{
		}
		catch (IOException ioe)
		{
		}
		return config;
	}

	@Override
	public void characters(String data) throws SAXException
	{
		if (tokenPath(new int[] { LOG_DEPTH }))
			config.logEnabled = parseBoolean(data);
		else if (tokenPath(new int[] { TIME_DEPTH }))
			config.timeEnabled = parseBoolean(data);
	}

	public static class ConfigData
	{
		public boolean logEnabled = true;
		public boolean timeEnabled = false;

		public String toXml()
		{
			return "<data>" +
				"<log>" + logEnabled + "</log>" +
				"<time>" + timeEnabled + "</time>" +
				"</data>";
		}
	}
}
