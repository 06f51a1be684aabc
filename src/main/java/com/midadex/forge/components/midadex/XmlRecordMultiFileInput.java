/*
 * Expands into a two-stage inner pipeline. An XmlMultiFileInput reads RECORDS/RECORD elements from
 * the configured files, and an XsltManipulator rewrites each RECORD into a record of property
 * elements. The outer In port maps onto the reader and the outer Out port onto the manipulator.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.GenericPipelineSubstitution;
import com.midadex.forge.base.Link;
import com.midadex.forge.base.Macro;
import com.midadex.forge.base.PipelineSubstitution;
import com.midadex.forge.base.PortReference;
import com.midadex.forge.components.input.MultiFileInput;
import com.midadex.forge.components.input.XmlMultiFileInput;
import com.midadex.forge.components.manipulation.XsltManipulator;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.StringReader;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML record file input (multi filesystem).
 * <P>
 * This class may be used to load multiple XML files of RECORDS/RECORD
 * elements, converting each RECORD into a record of properties.
 * </P>
 */
public class XmlRecordMultiFileInput extends MultiFileInput implements Macro, XmlRecordMultiFileInputConfig {
	/**
	 * Fills the inherited component, link and port collections; each make method adds its own
	 * component to components.
	 */
	protected class Substitution extends GenericPipelineSubstitution  {
		protected Substitution(Set inboundLinks, Set outboundLinks) {
			if (null != inboundLinks)
				redirectedInboundLinks.addAll(inboundLinks);
			if (null != outboundLinks)
				redirectedOutboundLinks.addAll(outboundLinks);
		
			Component xsltManipulator;
			xsltManipulator = makeXsltManipulator();
			Component fileInput = makeFileInput(); 
			inboundPortMap.put(new PortReference(XmlRecordMultiFileInput.this, "In"),	new PortReference(fileInput, "In"));
			links.add(new Link(fileInput, "Out", xsltManipulator, "In"));
			outboundPortMap.put(new PortReference(XmlRecordMultiFileInput.this, "Out"),	new PortReference(xsltManipulator, "Out"));
		}
	
		/**
		 * The fixed stylesheet gives each RECORD one property per PROP, named by its NAME
		 * attribute and valued by PVAL, then one dval_id_ref property per DVAL_ID holding its ID;
		 * PROP properties always come first, whatever the input order.
		 */
		Component makeXsltManipulator() {
			XsltManipulator xsltManipulator = new XsltManipulator();
			xsltManipulator.setName(XmlRecordMultiFileInput.this.getName()+"/XsltManipulator");

			Element styleSheet = null;
			try {
				SAXReader r = new SAXReader(PreferredDocumentFactory.getDocumentFactory());
				// Detached so the root element can be handed to the manipulator apart from its
				// parsed document.
				styleSheet = (Element)
					r.read(new StringReader(
					"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n"+
					"<xsl:template match=\"/RECORD/PROP\">\n"+
					"<xsl:element name=\"property\">\n"+
					"<xsl:attribute name=\"name\">\n"+
					"<xsl:value-of select=\"@NAME\"/>\n"+
					"</xsl:attribute>\n"+
					"<xsl:value-of select=\"PVAL\"/>\n"+
					"</xsl:element>\n"+
					"</xsl:template>\n"+
					"<xsl:template match=\"/RECORD/DVAL_ID\">\n"+
					"<property name=\"dval_id_ref\">\n"+
					"<xsl:value-of select=\"@ID\"/>\n"+
					"</property>\n"+
					"</xsl:template>\n"+
					"<xsl:template match=\"/RECORD\">\n"+
					"<record>\n"+
					"<xsl:apply-templates select=\"PROP\"/>\n"+
					"<xsl:apply-templates select=\"DVAL_ID\"/>\n"+
					"</record>\n"+
					"</xsl:template>\n"+
					"</xsl:stylesheet>\n"
					)).getRootElement().detach();
			}
			catch (DocumentException de) {
				// The stylesheet text is constant, so this is reached only if that text fails to
				// parse; it is rethrown unchecked because this method declares no exceptions.
				throw new RuntimeException(de);
			}
			xsltManipulator.setStylesheet(styleSheet);
			components.add(xsltManipulator);
			return xsltManipulator;
		}
		
		Component makeFileInput() {
			XmlMultiFileInput fileInput = new XmlMultiFileInput();
			fileInput.setName(XmlRecordMultiFileInput.this.getName()+"/XmlMultiFileInput");
			// Given as a quoted XPath string literal, so the expression evaluates to the path text
			// itself rather than selecting nodes.
			fileInput.setRecordPathXPath(PreferredDocumentFactory.getDocumentFactory().createXPath("'/RECORDS/RECORD'"));
			// The filename, missing-file and maximum-count XPaths are passed through from this
			// component's own configuration as they stand when the substitution is built.
			fileInput.setFilenameXPath(XmlRecordMultiFileInput.this.getFilenameXPath());
			fileInput.setMissingFileAllowedXPath(XmlRecordMultiFileInput.this.getMissingFileAllowedXPath());
			fileInput.setMaxRecordCountXPath(XmlRecordMultiFileInput.this.getMaxRecordCountXPath());
			components.add(fileInput);
			return fileInput;
		}
	}
	
	public PipelineSubstitution getSubstitution(Set inboundLinks, Set outboundLinks) {
		return new Substitution(inboundLinks, outboundLinks);
	}
	
}
