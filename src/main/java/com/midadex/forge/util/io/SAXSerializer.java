/*
 * Turns each ContentHandler callback into a one-byte tag from 1 to 11, followed by that event's
 * fields, all written through one DataOutputStream so that a reader can replay the events in the
 * same order. Text payloads go through writeBytes as an int length plus UTF-8 bytes. Names and
 * other string fields go through writeString, which adds a leading null flag. Only endDocument
 * flushes, so bytes may stay in the wrapper or the underlying stream until the document ends.
 */
package com.midadex.forge.util.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Writes SAX events to a binary stream: each event is a one-byte tag followed by its data.
 * Strings are written as a null flag, then a length-prefixed UTF-8 byte array.
 */
public class SAXSerializer implements ContentHandler {

  DataOutputStream out;

  /**
   * All writes go through this wrapper, which writes ints as four big-endian bytes and booleans as
   * one byte.
   */
  public SAXSerializer(OutputStream out) {
    this.out = new DataOutputStream(out);
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    try {
      out.writeByte(1);
      // Character data gets no null flag, because a char range can't be null; only the chosen
      // slice is encoded.
      byte[] bytes = new String(ch, start, length).getBytes("UTF-8");
      writeBytes(bytes, 0, bytes.length);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void endDocument() throws SAXException {
    try {
      out.writeByte(2);
      out.flush();
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void endElement(String namespaceURI, String localName, String qName)
    throws SAXException {
    try {
      // Only the tag is written and the element's names are dropped, so a reader must pair each
      // end with the latest start that is still open.
      out.writeByte(3);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    try {
      out.writeByte(4);
      writeString(prefix);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    try {
      out.writeByte(5);
      byte[] bytes = new String(ch, start, length).getBytes("UTF-8");
      writeBytes(bytes, 0, bytes.length);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void processingInstruction(String target, String data) throws SAXException {
    try {
      out.writeByte(6);
      writeString(target);
      writeString(data);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void setDocumentLocator(Locator locator) {
    try {
      // ContentHandler declares no checked exceptions for setDocumentLocator, so an IOException
      // here is rethrown unchecked instead of as SAXException. The column is written before the
      // line.
      out.writeByte(7);
      out.writeInt(locator.getColumnNumber());
      out.writeInt(locator.getLineNumber());
      writeString(locator.getPublicId());
      writeString(locator.getSystemId());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void skippedEntity(String name) throws SAXException {
    try {
      out.writeByte(8);
      writeString(name);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void startDocument() throws SAXException {
    try {
      out.writeByte(9);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }
  }

  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    throws SAXException {
    try {
      out.writeByte(10);
      // Only the qualified name is kept; the namespace URI and local name are not written. The
      // attribute count follows, then one qName, type and value triple per attribute.
      writeString(qName);
      int attCount = atts.getLength();
      out.writeInt(attCount);
      for (int i = 0; i < attCount; ++i) {
        writeString(atts.getQName(i));
        writeString(atts.getType(i));
        writeString(atts.getValue(i));
      }
    }
    catch (IOException e) {
      throw new SAXException(e);
    }

  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    try {
      out.writeByte(11);
      writeString(prefix);
      writeString(uri);
    }
    catch (IOException e) {
      throw new SAXException(e);
    }

  }

  void writeBytes(byte[] b, int start, int length) throws IOException {
    // With start 0, as in both callers here, the prefix equals the array length.
    out.writeInt(length - start);
    out.write(b, start, length);
  }

  void writeString(String value) throws IOException {
    // Example: "ab" gives flag false, int 2, then two bytes; null gives flag true and nothing
    // more, so a reader can tell null apart from a real value.
    boolean isNull = value == null;
    out.writeBoolean(isNull);
    if (!isNull) {
      byte[] bytes = value.getBytes("UTF-8");
      writeBytes(bytes, 0, bytes.length);
    }
  }
}
