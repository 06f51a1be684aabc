package com.midadex.forge.components.manipulation;

import com.midadex.forge.base.Pipeline;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/** 
 * A manipulator component that transforms incoming records according to 
 * a given XSLT stylesheet. 
 */
public class XsltFileManipulator
  extends AbstractXsltManipulator
  implements XsltFileManipulatorConfig
{


  /**
   * Defaults are stylesheet.xml under the input location.
   */
  String m_strFilename = "stylesheet.xml";
  /** 
   * @getter{getFilename, Fetches the name of the file containing the XSL
   *   stylesheet (relative to the baseLocation if this is a relative 
   *   pathname). }
   *
   * @setter{setFilename, Sets the name of the file containing the XSL
   *   stylesheet (relative to the baseLocation if this is a relative 
   *   pathname). 
   *   @param filename is the desired name of the file containing the XSL
   *     stylesheet (relative to the baseLocation if this is a relative
   *     pathname). }
   */
  public void setFilename(String in_strFilename) { m_strFilename = in_strFilename; }
  public String getFilename() { return m_strFilename; }

  String m_strBaseLocation= "input"; 
  /** 
   * @getter{getBaseLocation, Fetches the virtual path to the directory containing
   *  the file of interest. }
   *
   * @setter{setBaseLocation, Specifies the virtual path to the directory containing
   *  the file of interest.
   *  @param baseLocation represents the virtual path to the directory containing
   *   the file of interest. }   
   *
   */
  public String getBaseLocation(){ return m_strBaseLocation; }
  public void setBaseLocation(String in_strBaseLocation) { m_strBaseLocation = in_strBaseLocation; }

  //----------------------------------------------------------------------
  // Engine definition:
  //----------------------------------------------------------------------

  public com.midadex.forge.base.Component.Engine getEngine(Pipeline.Engine pipelineEngine){
    return new XsltFileManipulator.Engine(pipelineEngine);
  }

  protected class Engine extends AbstractXsltManipulator.Engine {
    
    protected Engine(Pipeline.Engine pipelineEngine){
      super(pipelineEngine);
    }

    protected Document getStylesheet() {

      // if filename already has an absolute path, use it. Otherwise, construct one
      File fileStylesheet = new File(m_strFilename);
      // An absolute filename is used as is. A relative one is resolved against baseLocation.
      if (!(fileStylesheet.isAbsolute()))
      {
        fileStylesheet = new File(getAbsoluteLocation(m_strBaseLocation, m_strFilename));
      }

      boolean           fIsValidating       = false;
      SAXReader         saxReader           =
        new SAXReader(getDocumentFactory(), fIsValidating);
      try
      {
        // Stops Xerces from fetching an external DTD, so a DOCTYPE in the stylesheet needs no
        // extra file. This fails if the parser does not support the feature.
        saxReader.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-external-dtd",
          false);
      }
      catch (SAXException e)
      {
        throw new RuntimeException("Error configuring SAXReader ", e);
      }

      try
      {
        InputStream in = getInputStream(fileStylesheet);
        try
        {
          return saxReader.read(in);
        }
        finally
        {
          // Closes the stream whether parsing succeeds or fails.
          in.close();
        }
      }
      catch (IOException e)
      {
        throw new RuntimeException(
          "Error reading XML file: \""
          + fileStylesheet
          + "\"",
          e);
      }
      catch (DocumentException de)
      {
        throw new RuntimeException(
          "Error parsing XML file: \""
          + fileStylesheet
          + "\"",
          de);
      }
    }

    // Reads the file as gzip if possible, otherwise as plain bytes.
    protected InputStream getInputStream(File file)
      throws IOException
    {
      InputStream         is  = null;
      // Gzip is tried first. The GZIPInputStream constructor reads the header and throws
      // IOException when the file is not gzip.
      FileInputStream     fis = new FileInputStream(file);

      try
      {
        is =
         new GZIPInputStream(
            new BufferedInputStream(fis));
      }
      catch (IOException e)
      {
        // The header check has already consumed bytes, so the stream is closed and the file is
        // reopened from the start.
        fis.close();
        fis = null;
      }

      // A null fis marks the fallback to reading plain bytes.
      if (null == fis)
      {
        fis = new FileInputStream(file);

        is = new BufferedInputStream(fis);
      }

      return is;
    }

    protected String getAbsoluteLocation(
      String in_strBaseLocation, String in_strRelativePath)
    {
      // Use the relative-location XPath function to resolve the
      // relative path against the base location.
      DocumentFactory facDoc = 
        com.midadex.forge.util.xml.PreferredDocumentFactory.getDocumentFactory();
      // Both values are placed inside single quotes in the expression, so neither may contain a
      // single quote.
      XPath xpathRelLoc = 
        facDoc.createXPath("relative-location('" + in_strBaseLocation + "', '" 
          + in_strRelativePath + "')");
      // The expression depends only on its arguments, so an empty document is enough to evaluate
      // it.
      Document doc = facDoc.createDocument();    
      return xpathRelLoc.valueOf(doc);
     }
  }
}
