/*
 * Checks two XML helpers: XMLHelper.deepCopy keeps a document's doctype and yields a document that
 * XMLHelper.equals finds equal to the original, and the as-xml XPath function, once registered,
 * serializes every node of a node set.
 */
package com.midadex.forge.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** Tests the XML copies, comparisons and XPath functions that records go through. */
public class XmlHelpersTest {
  @Test
  public void aCopyKeepsTheDoctypeAndEqualsTheOriginal() throws Exception {
    Document document = DocumentHelper.parseText("<record><property name='a'>1</property></record>");
    // Adds a doctype with only a system ID, which the copy must keep.
    document.addDocType("record", null, "record.dtd");
    Document copy = XMLHelper.deepCopy(document);
    assertEquals("record.dtd", copy.getDocType().getSystemID());
    assertTrue(XMLHelper.equals(document, copy));
  }

  @Test
  public void asXmlWritesEveryNodeOfANodeSet() throws Exception {
    // XPath only knows as-xml after registerExtensions has run.
    XPathHelper.registerExtensions();
    Document document = PreferredDocumentFactory.getDocumentFactory().createDocument();
    // addText returns the a element, so getParent is record and both a elements sit under it.
    document.addElement("record").addElement("a").addText("1").getParent().addElement("a").addText("2");
    assertEquals("<a>1</a><a>2</a>",
                 PreferredDocumentFactory.getDocumentFactory().createXPath("as-xml(/record/a)").valueOf(document));
  }
}
