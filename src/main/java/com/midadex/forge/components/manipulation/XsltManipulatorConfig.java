package com.midadex.forge.components.manipulation;

import org.dom4j.Element;

/**
 * @specContainer{XsltManipulator}
 *
 * 
 */
public interface XsltManipulatorConfig
  extends AbstractXsltManipulatorConfig
{
  /**
   * @property stylesheet
   * @default the stylesheet shown below
   * @type ANY
   * @description The contents of an XSL stylesheet for embedding within this component. For the default stylesheet, the contents of this property would be the following:
   * 
   * <ul>
   * <code>
   * <pre>
   *&lt;xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0"&gt;
   *   &lt;!-- This simple example copies all attributes and elements --&gt;
   *   &lt;!-- of a root record element. --&gt;
   *   &lt;xsl:template match="/record"&gt;
   *     &lt;record-copy&gt;
   *       &lt;xsl:copy-of select="@*|*"/&gt;
   *     &lt;/record-copy&gt;
   *   &lt;/xsl:template&gt;
   *&lt;/xsl:stylesheet&gt;
   * </pre>
   * </code>
   * </ul>
   */
  void setStylesheet(Element stylesheet);
  /**
   * Copied and compiled when an engine is built, so later changes do not reach existing engines.
   * The default turns <record a="1"><x/>t</record> into <record-copy a="1"><x/></record-copy>.
   */
  Element getStylesheet();

}
