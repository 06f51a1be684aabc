package com.midadex.forge.components.input;

/**
 * Class that represents an Midadex Input Component, which reads records from a
 * delimited file. Each record read from the input file is sent downstream via
 * this <code>DelimitedFileInput</code>'s "Out" port.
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
public class DelimitedFileInput extends FileInput
  implements DelimitedFileInputConfig
{
  /**
   * An empty header stores no entries in the constant tree, so the reader takes the file's first
   * row as the header.
   */
  String[] header = new String[0];
  /**
   * Gets the header.
   *
   * @return the header
   **/
  public String[] getHeader() {
    return header;
  }

  /**
   * Sets the header.  Each header value is the name of a property of the record
   * emitted by this component.
   *
   * @param header the desired header
   **/
  public void setHeader(String[] header) {
    // The array's values are copied into the constant tree as text now, so later changes to the
    // array do not reach the reader.
    this.header = header;
    setAttribute("Header", header);
  }

  /**
   * These are two characters, a backslash and a t. The reader turns them into a tab only when
   * delimiters are not regular expressions.
   */
  String columnDelim = "\\t";
  /**
   * Gets the column delimiter.
   *
   * @return the delimiter separating columns in a record
   **/
  public String getColumnDelimiter() {
    return columnDelim;
  }

  /**
   * Sets the column delimiter.
   *
   * @param columnDelim the desired delimiter separating columns in a record
   **/
  public void setColumnDelimiter(String columnDelim) {
    this.columnDelim = columnDelim;
    // The attribute name must match a set<name>XPath method on the underlying component, or
    // setAttributeXPath throws.
    setAttribute("ColumnDelimiter", columnDelim);
  }

  String rowDelim = "\\n";
  /**
   * Gets the row delimiter.
   *
   * @return the row delimiter separating records
   **/
  public String getRowDelimiter() {
    return rowDelim;
  }

  /**
   * Sets the row delimiter.
   *
   * @param rowDelim the desired row delimiter separating records
   **/
  public void setRowDelimiter(String rowDelim) {
    this.rowDelim = rowDelim;
    setAttribute("RowDelimiter", rowDelim);
  }

  String encoding = "UTF-8";
  /**
   * Gets the encoding.
   *
   * @return the encoding
   **/
  public String getEncoding() {
    return encoding;
  }

  /**
   * Sets the encoding.
   *
   * @param encoding the desired encoding
   **/
  public void setEncoding(String encoding) {
    this.encoding = encoding;
    setAttribute("Encoding", encoding);
  }

  boolean trimWhitespace = true;
  /**
   * Gets whether the whitespace is trimmed.
   *
   * @return True if the whitespace is trimmed
   **/
  public boolean getTrimWhitespace() {
    return trimWhitespace;
  }

  /**
   * Sets whether to trim whitespace.
   *
   * @param trimWhitespace true if trimming whitespace
   **/
  public void setTrimWhitespace(boolean trimWhitespace) {
    this.trimWhitespace = trimWhitespace;
    // This is boxed because setAttribute stores value.toString(), the text "true" or "false",
    // which the reader parses back with Boolean.valueOf.
    setAttribute("TrimWhitespace", new Boolean(trimWhitespace));
  }

  boolean removeEmptyColumns = true;
  /**
   * Gets whether the empty columns will be removed.
   *
   * @return True if the empty columns will be removed
   **/
  public boolean getRemoveEmptyColumns() {
    return removeEmptyColumns;
  }

  /**
   * Sets whether to remove empty columns.
   *
   * @param removeEmptyColumns true if removing empty columns
   **/
  public void setRemoveEmptyColumns(boolean removeEmptyColumns) {
    this.removeEmptyColumns = removeEmptyColumns;
    setAttribute("RemoveEmptyColumns", new Boolean(removeEmptyColumns));
  }

  boolean delimitersAreRegex = false;
  /**
   * Gets whether the delimiters are regular expressions.
   *
   * @return True if the delimiters are regular expressions
   **/
  public boolean getDelimitersAreRegex() {
    return delimitersAreRegex;
  }

  /**
   * Sets whether delimiters are regular expressions.
   *
   * @param delimitersAreRegex true if using regular expressions for delimiters
   **/
  public void setDelimitersAreRegex(boolean delimitersAreRegex) {
    this.delimitersAreRegex = delimitersAreRegex;
    setAttribute("DelimitersAreRegex", new Boolean(delimitersAreRegex));
  }

  /**
   * Constructor.  Uses the provided delimited multifile input as the
   * underlying component to configure.
   */
  protected DelimitedFileInput(DelimitedMultiFileInputConfig dmfic) {
    super(dmfic);
    // Field initializers of this class run only after super() returns, so the defaults are applied
    // here. Without this, the underlying component keeps its own XPaths, which point at attributes
    // the constant tree never holds.
    setHeader(header);
    setColumnDelimiter(columnDelim);
    setRowDelimiter(rowDelim);
    setEncoding(encoding);
    setTrimWhitespace(trimWhitespace);
    setRemoveEmptyColumns(removeEmptyColumns);
    setDelimitersAreRegex(delimitersAreRegex);
  }

  /**
   * Constructor
   */
  public DelimitedFileInput() {
    this(new DelimitedMultiFileInput());
  }
}
