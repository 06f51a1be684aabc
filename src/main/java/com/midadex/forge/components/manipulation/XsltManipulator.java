package com.midadex.forge.components.manipulation;

import com.midadex.forge.base.Pipeline;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/** 
 * A manipulator component that transforms incoming records according to 
 * a given XSLT stylesheet. 
 */
public class XsltManipulator
  extends AbstractXsltManipulator
  implements XsltManipulatorConfig
{

  /**
   * Each component instance parses its own default, so instances never share one element.
   */
  Element stylesheet = defaultStyleSheet();
  /** 
   * @getter{getStylesheet,
   * Retrieves the contents of an XSL stylesheet for direct inclusion within this component.
   * @return the root element of an XSL stylesheet }
   *
   * @setter{setStylesheet,
   * Specifies the contents of an XSL stylesheet for direct inclusion within this component.
   * @param stylesheet the root element of an XSL stylesheet }   
   *
   */
  public void setStylesheet(Element stylesheet) { this.stylesheet = stylesheet; }
  public Element getStylesheet() { return stylesheet; }

  /**
   * detach removes the root from its parsed document, so it can be held alone and copied into
   * other documents.
   */
  static Element defaultStyleSheet() {
    try {
      return
        (org.dom4j.Element)((org.dom4j.Document)
         (new org.dom4j.io.SAXReader(com.midadex.forge.util.xml.PreferredDocumentFactory.getDocumentFactory())
          .read(new java.io.StringReader
                (
"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n" +
"  <!-- This simple example copies all attributes and elements -->\n" +
"  <!-- of a root record element. -->\n" +
"  <xsl:template match=\"/record\">\n" +
"    <record-copy>\n" +
"      <xsl:copy-of select=\"@*|*\"/>\n" +
"    </record-copy>\n" +
"  </xsl:template>\n" +
"</xsl:stylesheet>"
                )
              )
         )).getRootElement().detach();
    } catch (DocumentException de) {
      // The text is fixed, so this is only reached if the built-in stylesheet fails to parse.
      throw new RuntimeException(de);
    }
  }

  //----------------------------------------------------------------------
  // Engine definition:
  //----------------------------------------------------------------------

  public com.midadex.forge.base.Component.Engine getEngine(Pipeline.Engine pipelineEngine){
    return new XsltManipulator.Engine(pipelineEngine);
  }

  protected class Engine extends AbstractXsltManipulator.Engine {    
    protected Engine(Pipeline.Engine pipelineEngine){
      super(pipelineEngine);
    }

    protected Document getStylesheet() {
      Document docXsltStylesheet = getDocumentFactory().createDocument();
      // A dom4j element belongs to one document at a time. Adding a copy leaves the configured
      // element unattached and unchanged for every engine.
      docXsltStylesheet.add(stylesheet.createCopy());
      return docXsltStylesheet;
    }
  }
}
