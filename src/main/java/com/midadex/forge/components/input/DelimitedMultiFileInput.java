package com.midadex.forge.components.input;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.util.parsers.DelimitedParser;
import com.midadex.forge.util.parsers.DelimitedRegexParser;
import com.midadex.forge.util.parsers.FieldParser;
import com.midadex.forge.util.string.WhitespaceDetector;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.dom4j.tree.DefaultAttribute;

/**
 * An extension of FileInput that can read multiple delimited files, each of
 * which gets its filename (and other specifications following FileInput's
 * specifications) from a separate incoming record.  Each row of the file will
 * be read into a Record with a Property named for each column header.  If the
 * remove empty columns option is enabled, columns with empty values are left
 * out.
 * 
 * Configuration parameters such as column and row delimiter are specified by
 * grabbing values from the incoming record using <code>XPath</code>s.
 * 
 */
public class DelimitedMultiFileInput extends MultiFileInput
implements DelimitedMultiFileInputConfig {    
  /**
   * The default XPaths read an "input" record. An Input wrapper replaces them with paths to child
   * elements of its constant tree.
   */
  XPath headerXPath =
    PreferredDocumentFactory.getDocumentFactory().createXPath("/input/header");
  /**
   * Get the header <code>XPath</code>.
   * 
   * @return the header XPath
   */
  public XPath getHeaderXPath() {
    return headerXPath;
  }
  /**
   * Set the header <code>XPath</code>.
   * 
   * @param headerXPath the XPath which represents the header
   */
  public void setHeaderXPath(XPath headerXPath) {
    this.headerXPath = headerXPath;
  }
  
  XPath columnDelimiterXPath =
    PreferredDocumentFactory.getDocumentFactory().createXPath("/input/" +
    		         "@column-delimiter");
  /**
   * Gets the column delimiter <code>XPath</code>.
   * 
   * @return the columnDelimiterXPath
   */
  public XPath getColumnDelimiterXPath() {
    return columnDelimiterXPath;
  }
  /**
   * Sets the column delimiter <code>XPath</code>
   * 
   * @param columnDelimiterXPath the desired column delimiter XPath
   */
  public void setColumnDelimiterXPath(XPath columnDelimiterXPath) {
    this.columnDelimiterXPath = columnDelimiterXPath;
  }
  
  XPath rowDelimiterXPath =
    PreferredDocumentFactory.getDocumentFactory().createXPath("/input/" +
    			         "@row-delimiter");
  /**
   * Gets the row delimiter <code>XPath</code>.
   * 
   * @return the row delimiter XPath
   */
  public XPath getRowDelimiterXPath() {
    return rowDelimiterXPath;
  }
  /**
   * Sets the row delimiter <code>XPath</code>.
   * 
   * @param rowDelimiterXPath the desired row delimiter XPath
   */
  public void setRowDelimiterXPath(XPath rowDelimiterXPath) {
    this.rowDelimiterXPath = rowDelimiterXPath;
  }

  XPath delimitersAreRegexXPath =
    PreferredDocumentFactory.getDocumentFactory().createXPath("/input/" +
                     "@delimiters-are-regex");
  /**
   * Gets the booleanXPath which indicates whether the delimiters are regexs. 
   * @return boolean XPath which indicates whether the delimiters are regexs
   */
  public XPath getDelimitersAreRegexXPath() {
    return delimitersAreRegexXPath;
  }
  /**
   * Sets the booleanXPath which indicates whether the delimiters are regexs.  
   * A boolean value of <code>true</code> will cause the row and column 
   * delimiters to be treated as regular expressions.  A boolean value of
   * <code>false</code> will cause them to be treated as literals.  
   * 
   * @param delimitersAreRegexXPath an XPath that evaluates to
   * <code>'true'</code> if the delimiters are regular expressions, and
   * <code>'false'</code> otherwise
   */
  public void setDelimitersAreRegexXPath(XPath delimitersAreRegexXPath) {
    this.delimitersAreRegexXPath = delimitersAreRegexXPath;
  }
  
  XPath encodingXPath =
    PreferredDocumentFactory.getDocumentFactory().createXPath("/input/@encoding");
  /**
   * Gets the encoding <code>XPath</code>.
   * 
   * @return the encoding XPath
   */
  public XPath getEncodingXPath() {
    return encodingXPath;
  }
  /**
   * Sets the encoding <code>XPath</code>.
   * 
   * @param encodingXPath the desired encoding XPath
   */
  public void setEncodingXPath(XPath encodingXPath) {
    this.encodingXPath = encodingXPath;
  }

  XPath removeEmptyColumnsXPath =
    PreferredDocumentFactory.getDocumentFactory().createXPath("/input/" +
    		         "@filter-empty-columns");
  /**
   * Gets the remove empty columns <code>XPath</code>.
   * 
   * @return the remove empty columns XPath
   */
  public XPath getRemoveEmptyColumnsXPath() {
    return removeEmptyColumnsXPath;
  }
  /**
   * Sets the remove empty columns <code>XPath</code>.  A boolean value of 
   * <code>true</code> will cause columns whose value is empty to be left out
   * of the emitted record.  A boolean value of <code>false</code> will keep
   * them as empty properties.
   * 
   * @param removeEmptyColumnsXPath an XPath that evaluates to
   * <code>'true'</code> 
   * if empty columns should be filtered out, and <code>'false'</code>
   * otherwise
   */
  public void setRemoveEmptyColumnsXPath(XPath removeEmptyColumnsXPath) {
    this.removeEmptyColumnsXPath = removeEmptyColumnsXPath;
  }

  XPath trimWhitespaceXPath =
    PreferredDocumentFactory.getDocumentFactory().createXPath("/input/" +
    		       "@trim-whitespace");
  /**
   * Gets the trim whitespaces <code>XPath</code>.
   * 
   * @return the trim whitespaces XPath
   */
  public XPath getTrimWhitespaceXPath() {
    return trimWhitespaceXPath;
  }
  /**
   * Sets the trim whitespaces XPath.
   * 
   * @param trimWhitespaceXPath an XPath that evaluates to 
   * <code>'true'</code> if whitespace surrounding each column value should be
   * removed
   */
  public void setTrimWhitespaceXPath(XPath trimWhitespaceXPath) {
    this.trimWhitespaceXPath = trimWhitespaceXPath;
  }

  /**
   * Override parent in order to return an Engine specific to this component. 
   */
  protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
    return new Engine(pipelineEngine);
  }

  /**
   * The protected Engine sub-class that will be instantiated to run this
   * particular configuration of this component.
   */
  protected class Engine extends MultiFileInput.Engine {
    protected Engine(Pipeline.Engine pipelineEngine) {
      super(pipelineEngine);
    }

    /**
     * Override the parent to provide a reader of the type required to parse
     * delimited files.
     */
    protected Reader getReader(Record record, File file) {
      return new DelimitedFileReader(record, file);
    }

    /**
     * An instance of this class will be used as the reader to parse delimited
     * files and emit XML records derived therefrom.
     *
     */
    protected class DelimitedFileReader extends Reader {
      File file;

      /**
       * Constructor
       * 
       * @param record the record containing the configuration necessary for
       * parsing the file
       * @param file the file to parse
       */
      protected DelimitedFileReader(Record record, File file) {
        super(record);
        this.file = file;
      }

      /*
       * Helper method to fetch the header from the record.
       */
      protected String[] getHeader(FieldParser parser) {
        // A null header XPath means the first row of the file is the header.
        if (headerXPath == null) {
          return null;
        }
        Document xml = record.getXML();
        // The result type depends on what the XPath selects: a string, an attribute, one element,
        // or a list of nodes.
        Object header = headerXPath.evaluate(xml);
        // Return immediately in the case of a null header.
        if (header == null) {
          return null;
        }
        // Otherwise, handle the header according to class type.
        else if (header instanceof String) {
          // A header given as text is split with the file's own parser, so it uses the same column
          // delimiter as the data.
          return parser.getFields((String)header);
        } else if (header instanceof DefaultAttribute) {
          DefaultAttribute att = (DefaultAttribute)header;
          return parser.getFields(att.getValue());
        } else if (header instanceof Element) {
          // A single element gives exactly one column name. Its text is not split.
          return new String[] {((Element)header).getText()};
        } else if (header instanceof List) {
          List l = (List)header;
          // An empty selection falls back to reading the header from the file.
          if (l.size() == 0) {
            return null;
          }
          String[] columns = new String[l.size()];
          for (int i = 0; i < l.size(); i++) {
            // Every selected node must be an Element, or the cast fails.
            columns[i] = ((Element)l.get(i)).getText();
          }
          return columns;
        } else { // header of unexpected class type
          throw new RuntimeException("Header object of unexpected class type: " +
                                     header.getClass().getName());
        }
      }

      /**
       * Reads an input source, parses it according to its type and emits
       * <code>Record</code>s derived therefrom.
       */
      protected void read() throws IOException {
        Document xml = record.getXML();
        // valueOf gives an empty string when nothing is selected, so empty is treated as missing.
        String encoding = encodingXPath.valueOf(xml);
        if (!(encoding != null && !("".equals(encoding)))) {
          throw new RuntimeException("The XPath " + encodingXPath.getText() +
                                     " did not select an encoding from the "
                                     + "record " + xml.asXML());
        }
        String tmp = trimWhitespaceXPath.valueOf(xml);
        if (!(tmp != null && !("".equals(tmp)))) {
          throw new RuntimeException("The XPath " +
                                     trimWhitespaceXPath.getText() +
                                     " did not select a value from the "
                                     + "record " + xml.asXML());
        }
        // Only "true", in any case, gives true. Any other non-empty text, such as "yes", gives
        // false.
        boolean trimWhitespace = Boolean.valueOf(tmp).booleanValue();
        tmp = removeEmptyColumnsXPath.valueOf(xml);
        if (!(tmp != null && !("".equals(tmp)))) {
          throw new RuntimeException("The XPath " +
                                     removeEmptyColumnsXPath.getText() +
                                     " did not select a value from the "
                                     + "record " + xml.asXML());
        }
        boolean filterEmptyColumns = Boolean.valueOf(tmp).booleanValue();
        // The reader is opened before the try, so the finally block closes it on every exit: the
        // early return, the overflow break, or an exception.
        java.io.Reader reader = DelimitedMultiFileInput.this.getFileReader(file, encoding);
        try {
          FieldParser parser = createParser(xml, reader);
          String[] header = null;
          // A header from the record takes precedence. Otherwise the first row is consumed as the
          // header and never emitted.
          if ((header = getHeader(parser)) == null) {
            // read in header information (first row) or return if there is none
            if ((header = parser.getFields()) == null) {
              // A file with no rows emits no records.
              return;
            }
          }
          // The counter is raised before each data row, so the first data row is reported as row
          // 2, whichever way the header was obtained.
          long rowNumber = 1;
          String[] columns;
          // read in each row in turn
          while ((columns = parser.getFields()) != null) {
            rowNumber++;
            // skip any rows that have no columns
            if (columns.length == 0) {
              // Empty rows are still counted, so later row numbers match the file.
              continue;
            }

            //If this row has MORE columns than our header, then warn and
            //ignore (since there's no way of knowing the column name of the
            //excess values).
            //
            //If it has FEWER columns than the header, that's okay -- the excess
            //header values are just ignored.
            if (columns.length > header.length){
              // An overlong row is dropped whole, not truncated. For example, with a 3-column
              // header a 4-column row gives a warning and no record.
              Engine.this.getLogger().log(Level.WARNING, "Row " + rowNumber + " " +
                              "has " + columns.length + " columns but " +
                              "the header for file \"" + file + "\" has " +
                              "only " + header.length + " columns.");
              continue;
            }
            // create a record and add a property for each column
            DocumentFactory docFactory = PreferredDocumentFactory.getDocumentFactory();
            Document document = docFactory.createDocument();
            Element root = document.addElement("record");
            // A shorter row uses the first columns.length header names. The remaining names get no
            // property.
            for (int i = 0; i < columns.length; i++) {
              // trim whitespace if instructed
              String column = columns[i];
              if (trimWhitespace) {
                // Leading characters are deleted at index 0 until a non-whitespace character
                // appears, then trailing ones from the end. An all-whitespace value becomes empty.
                StringBuffer buf = new StringBuffer(column);
                int index = 0; 
                while (index < buf.length() && 
                       WhitespaceDetector.isWhitespace(buf.charAt(index))) {
                  buf.deleteCharAt(index);
                }
                for (index = buf.length() - 1; index >= 0 && 
                     WhitespaceDetector.isWhitespace(buf.charAt(index));
                    index--) {
                  buf.deleteCharAt(index);
                }
                column = buf.toString();
              }

              // skip empty columns if instructed
              if (!filterEmptyColumns || column.length() != 0) {
                Element property = root.addElement("property");
                property.addAttribute("name", header[i]).addText(column);
              }
            }
            // emit the record
            try {
              // Exceeding MaxRecordCount stops reading this file only after the limit is passed.
              // The reader is still closed in finally.
              emit(document);
            } catch(RecordCountOverflowException rcoe) {
              Engine.this.getLogger().info("MaxRecordCount (" + maxRecordCount + ") exceeded.  "+
                  "No more records will be read from input source.");
              break;
            }
          }
        } finally {
          reader.close();
        }
      }
    }
  }

  /*
   * Helper method to create a FieldParser that parses a delimited file.
   */
  private FieldParser createParser(Document xml, java.io.Reader input) {
    // extract the column delimeter (failing if not found)
    String column = columnDelimiterXPath.valueOf(xml);
    // All three delimiter settings must select non-empty text, or parser creation fails.
    if (!(column != null && !("".equals(column)))) {
      throw new RuntimeException("The XPath " + columnDelimiterXPath.getText() +
                                 " did not select a column delimiter from "
                                 + "the record " + xml.asXML());
    }

    // extract the row delimiter (failing if not found)
    String row = rowDelimiterXPath.valueOf(xml);
    if (!(row != null && !("".equals(row)))) {
      throw new RuntimeException("The XPath " + rowDelimiterXPath.getText() +
                                 " did not select a row delimiter from "
                                 + "the record " + xml.asXML());
    }
    
    String isRegexStr = delimitersAreRegexXPath.valueOf(xml);
    if (!(isRegexStr != null && !("".equals(isRegexStr)))) {
      throw new RuntimeException("The XPath " + 
          delimitersAreRegexXPath.getText() +
          " did not select a value from "
          + "the record " + xml.asXML());
    }
    boolean isRegex = Boolean.valueOf(isRegexStr).booleanValue();
    // Regex delimiters are passed as written, with no unescaping.
    if (isRegex) {
      return new DelimitedRegexParser(input, column, row);
    }
    // create parser using the delimiters (escaping special characters)
    return new DelimitedParser(input, unescapeDelimiter(column),
                               unescapeDelimiter(row));
  }

  /*
   * Helper method to turn the escape sequences \n, \t and \r in the string
   * into the characters they stand for.
   */
  private static String unescapeDelimiter(String val) {
    // The pattern matches a literal backslash followed by n. For example, the text "a\nb" typed
    // with a backslash becomes a, newline, b. Other escapes stay as typed.
    val = val.replaceAll("\\\\n", "\n");
    val = val.replaceAll("\\\\t", "\t");
    val = val.replaceAll("\\\\r", "\r");
    return val;
  }
}
