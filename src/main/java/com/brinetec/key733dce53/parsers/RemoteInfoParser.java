package com.brinetec.key733dce53.parsers;

import android.util.Log;

import com.brinetec.key733dce53.model.RemoteInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the server's remote information reply into a RemoteInfo:
 * &lt;remoteinfo&gt;&lt;showads&gt;1&lt;/showads&gt;&lt;useradsid&gt;...&lt;/useradsid&gt;...&lt;/remoteinfo&gt;
 * (flags are 1 or 0). The values are set only when the whole reply was read, so a malformed reply
 * leaves the RemoteInfo as it was.
 */
public class RemoteInfoParser extends DefaultHandler {

	// Define constants for XML tags names
	private final String REMOTEINFO = "remoteinfo";
	private final String USERADRATIO = "useradratio";
	private final String USERADSID = "useradsid";
	private final String SHOWADS = "showads";
	private final String SHOWAIRPUSHADS = "showairpushads";
	private final String BLOCKAPPLICATION = "blockapplication";
	private final String SHOWDONATE = "showdonate";
	private final String PAYSCREENSHOWRATIO = "payscreenshowratio";
	private final String PAYSCREENDURATION = "payscreenduration";
	private final String STAT = "stat";

	// Buffer for the content of the element being read
	private StringBuffer buffer;

	// Values read so far, by tag name
	private HashMap<String, String> values = new HashMap<String, String>();

	private boolean rootFound = false;

	// The information it fills
	private RemoteInfo info;

	/**
	 * The RemoteInfo is filled in place. The tag values and rootFound are never reset, so a second
	 * readInfos on the same parser also sees the first reply's tags.
	 */
	public RemoteInfoParser(RemoteInfo info) {
		this.info = info;
	}

	/**
	 * Parses the server's reply and fills the RemoteInfo; on any error it is left unchanged.
	 * 
	 * @param stream
	 *            Input stream filled with the remote information XML.
	 */
	public void readInfos(InputStream stream) {
		// Every failure is printed and dropped, so the caller cannot tell whether the reply was
		// applied.
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true); // localName is only filled in for namespace-aware parsers
			SAXParser sp = spf.newSAXParser();

			sp.parse(stream, this);
		} catch (ParserConfigurationException e) {
			System.out.println(e);
		} catch (SAXException e) {
			System.out.println(e);
		} catch (IOException e) {
			System.out.println(e);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// Initialize buffer, where we will store the element content
		buffer = new StringBuffer();

		// Matched in any case and at any depth: a remoteinfo element anywhere marks the reply as
		// found.
		if (localName.equalsIgnoreCase(REMOTEINFO))
			rootFound = true;
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// After a child closes, the buffer is null, so a parent element stores nothing. Only leaf
		// elements give values.
		if (buffer != null)
			values.put(localName.toLowerCase(), buffer.toString().trim());
		buffer = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Characters are between opening and closing tags
		if (this.buffer != null) {
			buffer.append(new String(ch, start, length));
		}
	}

	@Override
	public void endDocument() throws SAXException {
		// Throwing here ends up in readInfos' catch, so a reply without the root leaves every
		// field as it was.
		if (!rootFound)
			throw new SAXException("No " + REMOTEINFO + " element in the reply");

		// Every value is converted before any is set, so a bad number changes nothing.
		int userAdRatio = intValue(USERADRATIO, info.userAdRatio);
		int payscreenshowratio = intValue(PAYSCREENSHOWRATIO, info.payscreenshowratio);
		int payscreenduration = intValue(PAYSCREENDURATION, info.payscreenduration);
		int stat = intValue(STAT, info.stat);

		info.userAdRatio = userAdRatio;
		if (values.containsKey(USERADSID))
			info.userAdsID = values.get(USERADSID);
		info.showAds = flagValue(SHOWADS, info.showAds);
		info.showAirpushAds = flagValue(SHOWAIRPUSHADS, info.showAirpushAds);
		info.blockApplication = flagValue(BLOCKAPPLICATION, info.blockApplication);
		info.showDonate = flagValue(SHOWDONATE, info.showDonate);
		info.payscreenshowratio = payscreenshowratio;
		info.payscreenduration = payscreenduration;
		info.stat = stat;

		Log.v("Make me Droid", "Remote information read: ads " + info.showAds + ", blocked " + info.blockApplication + ", donate " + info.showDonate);
	}

	private int intValue(String tag, int current) throws SAXException {
		if (!values.containsKey(tag))
			return current;
		try {
			// The text was trimmed in endElement, so " 12 " gives 12. "12.5" or "" throws,
			// aborting before any field is set.
			return Integer.parseInt(values.get(tag));
		} catch (NumberFormatException e) {
			throw new SAXException("Bad value for " + tag + ": " + values.get(tag));
		}
	}

	private boolean flagValue(String tag, boolean current) {
		// Only the exact text "1" is true. "true", "yes" or an empty tag all read as false, while
		// an absent tag keeps the current value.
		return values.containsKey(tag) ? values.get(tag).equals("1") : current;
	}
}
