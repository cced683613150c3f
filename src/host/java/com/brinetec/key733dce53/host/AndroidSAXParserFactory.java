package com.brinetec.key733dce53.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's SAX parser factory: Android's parsers report element local names (namespace
 * processing on), the JDK's default does not. Set as javax.xml.parsers.SAXParserFactory in pom.xml.
 */
public class AndroidSAXParserFactory extends SAXParserFactory {
	/**
	 * Every parser comes from the JDK's default factory; this class only turns namespace
	 * processing on and passes features through.
	 */
	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public AndroidSAXParserFactory() {
		// Without namespace processing the JDK parser hands startElement an empty localName, and
		// code that matches on local names finds nothing.
		jdk.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jdk.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
