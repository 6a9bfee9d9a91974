/*
 * Collects a result code and a message from an XML response as a SAX parser walks it. The code
 * comes from the code attribute of a result element, and the message comes from the text of a msg
 * element. Text is buffered only between tag boundaries, so only the text since the last start or
 * end tag is kept.
 */
package klib.http;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser extends DefaultHandler {
    public String m_strCode    = "0";
    public String m_strMessage = "";

    protected StringBuilder m_sbBuffer = new StringBuilder();

    public XMLParser() { }

    public XMLParser(String strCode, String strMsg) {
        super();

        m_strCode    = strCode;
        m_strMessage = strMsg;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if ( localName.equals("result") ) {
            String strCode = attributes.getValue("code");
            // A result element without a code attribute sets the code to an empty string, not to
            // the default "0".
            m_strCode = (strCode != null) ? strCode.trim() : "";
        }

        m_sbBuffer.setLength(0);
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        m_sbBuffer.append(ch, start ,length);
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("msg")) {
            // An empty msg element leaves the earlier message, either the default or the
            // constructor value, in place.
            if (m_sbBuffer.length() > 0)
                m_strMessage = m_sbBuffer.toString().trim();
        }

        m_sbBuffer.setLength(0);
        super.endElement(uri, localName, qName);
    }
}
