package com.midadex.forge.components.input;

/**
 * Interface that represents an Midadex Input Component, which reads records from
 * a delimited file. Each record read from the input file is sent downstream
 * via the <code>DelimitedFileInput</code>'s "Out" port.
 * <p>
 * The field separator is specified as <code>ColumnDelimiter</code>, the
 * row separator is specified as <code>RowDelimiter</code>, and the
 * character encoding is specified as <code>Encoding</code>.
 * </p>
 * <p>
 * Each row of the file will be read into a <code>Record</code> with a
 * <code>Property</code> named for each column header. If the remove empty
 * columns option is enabled, columns with empty values are left out.
 * </p>
 *
 * @see DelimitedMultiFileInputConfig
 * @see MultiFileInput
 * @see FileInput
 * @see Input
 */
public interface DelimitedFileInputConfig extends FileInputConfig {
  /**
   * Sets the column delimiter.
   *
   * @param columnDelimiter the desired delimiter separating columns in a record
   **/
  void setColumnDelimiter(String columnDelimiter);

  /**
   * Gets the column delimiter.
   *
   * @return the delimiter separating columns in a record
   **/
  String getColumnDelimiter();

  /**
   * Sets the row delimiter.
   *
   * @param rowDelimiter the desired row delimiter separating records
   **/
  void setRowDelimiter(String rowDelimiter);

  /**
   * Gets the row delimiter.
   *
   * @return the row delimiter separating records
   **/
  String getRowDelimiter();

  /**
   * Sets the encoding.
   *
   * @param encoding the desired encoding
   **/
  void setEncoding(String encoding);

  /**
   * Gets the encoding.
   *
   * @return the encoding
   **/
  String getEncoding();

  /**
   * Sets whether delimiters are regular expressions.
   *
   * @param delimitersAreRegex true if using regular expressions for delimiters
   **/
  void setDelimitersAreRegex(boolean delimitersAreRegex);

  /**
   * Gets whether the delimiters are regular expressions.
   *
   * @return True if the delimiters are regular expressions
   **/
  boolean getDelimitersAreRegex();

  /**
   * Sets whether to remove empty columns.
   *
   * @param removeEmptyColumns true if removing empty columns
   **/
  void setRemoveEmptyColumns(boolean removeEmptyColumns);

  /**
   * Gets whether the empty columns will be removed.
   *
   * @return True if the empty columns will be removed
   **/
  boolean getRemoveEmptyColumns();

  /**
   * Sets whether to trim whitespace.
   *
   * @param trimWhitespace true if trimming whitespace
   **/
  void setTrimWhitespace(boolean trimWhitespace);

  /**
   * Gets whether the whitespace is trimmed.
   *
   * @return True if the whitespace is trimmed
   **/
  boolean getTrimWhitespace();

  /**
   * Sets the header.  Each header value is the name of a property of the record
   * emitted by this component.
   *
   * @param header the desired header
   **/
  void setHeader(String[] header);

  /**
   * Gets the header.
   *
   * @return the header
   **/
  String[] getHeader();
}
