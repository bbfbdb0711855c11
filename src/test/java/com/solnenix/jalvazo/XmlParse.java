/*
 * Shadows android.util.Xml.parse with the JVM's own SAX reader, which feeds the given
 * ContentHandler.
 */
package com.solnenix.jalvazo;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Xml.parse on the JVM's SAX parser: the platform's native (Expat) one is not in Robolectric. */
@Implements(Xml.class)
public class XmlParse {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the handler receive namespace URIs and local names in its
            // element callbacks.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            InputSource source = new InputSource(in);
            // The source is read as UTF-8 whatever Xml.Encoding value is passed.
            source.setEncoding("UTF-8");
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // Configuration failures are rethrown as SAXException, which fits the exceptions the
            // method declares.
            throw new SAXException(e);
        }
    }
}
