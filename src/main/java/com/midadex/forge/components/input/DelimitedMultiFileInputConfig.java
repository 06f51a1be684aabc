package com.midadex.forge.components.input;

import org.dom4j.XPath;

/**
 * Interface that represents an extension of FileInput that can read multiple 
 * delimited files, each of which gets its filename (and other specifications 
 * following FileInput's specifications) from a separate incomming record.  
 * Each row of the file will be read into a Record with a Property named for 
 * each column header.  If the remove empty columns option is enabled, columns
 * with empty values are left out.
 * 
 * Configuration parameters such as column and row delimiter are specified by
 * grabbing values from the incomming record using <code>XPath</code>s.
 * 
 */
public interface DelimitedMultiFileInputConfig extends MultiFileInputConfig
{
  /**
   * Set the header <tt>XPath</tt>.
   * 
   * @param headerXPath the XPath to use to get the header
   */
  void setHeaderXPath(XPath headerXPath);
  /**
   * Get the header <tt>XPath</tt>.
   * 
   * @return the header XPath
   */
  XPath getHeaderXPath();

  /**
   * Sets the encoding <tt>XPath</tt>.
   * 
   * @param encodingXPath the desired encoding XPath
   */
  void setEncodingXPath(XPath encodingXPath);
  /**
   * Gets the encoding <tt>XPath</tt>.
   * 
   * @return the encoding XPath
   */
  XPath getEncodingXPath();

  /**
   * Sets the column delimiter <tt>XPath</tt>.
   * @param columnDelimiterXPath the desired delimiter XPath
   */
  void setColumnDelimiterXPath(XPath columnDelimiterXPath);
  /**
   * Gets the column delimiter <tt>XPath</tt>.
   * 
   * @return the columnDelimiterXPath
   */
  XPath getColumnDelimiterXPath();

  /**
   * Sets the row delimiter <tt>XPath</tt>.
   * @param rowDelimiterXPath the desired row delimiter XPath
   */
  void setRowDelimiterXPath(XPath rowDelimiterXPath);
  /**
   * Gets the row delimiter <tt>XPath</tt>.
   * 
   * @return the row delimiter XPath
   */
  XPath getRowDelimiterXPath();
  /**
   * Sets the <i>"boolean"</i> XPath which indicates whether the delimiters
   * are regexs. A boolean value of <i>true</i> will cause the row and column 
   * delimiters to be treated as regular expressions.  A boolean value of
   * <i>false</i> will cause them to be treated as literals.  
   * 
   * @param delimitersAreRegexXPath an XPath that evaluates to <i>'true'</i> if
   * the delimiters should be regular expressions, and <i>'false'</i> 
   * otherwise
   */
  void setDelimitersAreRegexXPath(XPath delimitersAreRegexXPath);
  /**
   * Gets the <i>"boolean"</i> XPath which indicates whether the delimeters
   * are regexs.
   * @return boolean XPath which indicates whether the delimiters are regexs
   */
  XPath getDelimitersAreRegexXPath();

  /**
   * Sets the remove empty columns <tt>XPath</tt>.  A boolean value of 
   * <i>true</i> will cause columns whose value is empty to be left out of the
   * emitted record.  A boolean value of <i>false</i> will keep them as empty
   * properties.
   * 
   * @param removeEmptyColumnsXPath an XPath that evaluates to <i>'true'</i> if
   * empty columns should be filtered out, and <i>'false'</i> otherwise
   */
  void setRemoveEmptyColumnsXPath(XPath removeEmptyColumnsXPath);
  /**
   * Gets the remove empty columns <tt>XPath</tt>.
   * 
   * @return the remove empty columns XPath
   */
  XPath getRemoveEmptyColumnsXPath();

  /**
   * Sets the trim whitespaces <tt>XPath</tt>.
   * 
   * @param trimWhitespaceXPath an XPath that evaluates to 
   * <i>'true'</i> if whitespace surrounding each column value should be
   * removed
   */
  void setTrimWhitespaceXPath(XPath trimWhitespaceXPath);
  /**
   * Gets the trim whitespaces <tt>XPath</tt>.
   * 
   * @return the trim whitespaces XPath
   */
  XPath getTrimWhitespaceXPath();
}
