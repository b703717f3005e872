// Stand-in for the host client's XML parser: runs the JDK SAX parser and reports elements by their index in a tag list.
package com.qnext.sax;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Parser
{
	private final SAXHandler handler;
	private final String[] tagNames;

	public Parser(SAXHandler handler, String[] tagNames)
	{
		this.handler = handler;
		this.tagNames = tagNames;
	}

	/**
	 * Parses the XML document; malformed XML ends in a SAXException.
	 */
	public void parse(byte[] xml) throws SAXException, IOException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		handler.reset();
		try
		{
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new ByteArrayInputStream(xml), new Relay());
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}
		finally
		{
			handler.reset();
		}
	}

	private int indexOf(String name)
	{
		for (int i = 0; i < tagNames.length; i++)
		{
			if (tagNames[i].equals(name))
				return i;
		}
		return -1;
	}

	/**
	 * Turns the JDK's callbacks into tag-index ones; text is collected and handed over whole when
	 * the next tag starts or ends.
	 */
	private class Relay extends DefaultHandler
	{
		private final StringBuilder text = new StringBuilder();
		private final ArrayDeque<Integer> open = new ArrayDeque<Integer>();

		private void flushText() throws SAXException
		{
			if (text.length() > 0)
			{
				String run = text.toString();
				text.setLength(0);
				handler.characters(run);
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			flushText();
			int tag = indexOf(qName);
			open.push(tag);
			handler.push(tag);
			if (tag >= 0)
				handler.startElement(tag);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			flushText();
			int tag = open.pop();
			if (tag >= 0)
				handler.endElement(tag);
			handler.pop();
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			text.append(ch, start, length);
		}
	}
}
