/*
 * Reads a small XML document whose log and time elements set two flags on one ConfigData, and
 * toXml writes that same shape back. parse hands the UTF-8 bytes to a Parser that calls back into
 * this handler, and characters updates config as text arrives. config is returned even after a
 * parse error, holding whatever was set so far.
 */
package qnext.peernode.message;

import com.qnext.sax.Parser;
import com.qnext.sax.SAXHandler;

import java.io.IOException;

import org.xml.sax.SAXException;

public class ConfigParser extends SAXHandler
{
	private static final int TAG_DATA = 0;
	private static final int TAG_LOG = 1;
	private static final int TAG_TIME = 2;

	/**
	 * Indexed by the TAG_ constants, so its order must stay in step with them.
	 */
	private String[] TAG_NAMES = {
		"data",
		"log",
		"time"
	};

	public ConfigData config = new ConfigData();

	public ConfigParser()
	{
	}

	public ConfigData parse(String data)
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
		if (tokenPath(new int[] { TAG_LOG }))
			config.logEnabled = parseBoolean(data);
		else if (tokenPath(new int[] { TAG_TIME }))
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
