/*
 * Reads Midadex binary record files and emits each record document decoded from them. The engine
 * creates one reader per record and file, and that reader first tries the file directly as binary
 * records. If that attempt throws an IOException, the reader treats the same file as a list of
 * segment file names. Each name is resolved inside the list file's directory and read the same
 * way, in the order listed. Exceeding the maximum record count stops reading with an info log
 * instead of an error.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.components.input.MultiFileInput;
import com.midadex.forge.components.input.MultiInput;
import com.midadex.forge.util.io.BinaryFormatInputStream;
import com.midadex.forge.util.io.BinaryRecordHelper;
import com.midadex.forge.util.io.BinaryRecordReader;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.dom4j.Document;

/**
 * Reads records in the Midadex binary record format from multiple files.
 *
 * @see com.midadex.forge.components.midadex.BinaryRecordFileInput
 *
 */
public class BinaryRecordMultiFileInput extends MultiFileInput 
          implements BinaryRecordMultiFileInputConfig {
  
  /**
   * Each call builds a new engine bound to the given pipeline engine.
   */
  protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
    return new BinaryRecordMultiFileInput.Engine(pipelineEngine);
  }

  protected class Engine extends MultiFileInput.Engine {
  
    protected Engine(Pipeline.Engine pipelineEngine)  {
      super(pipelineEngine);
    }

    /**
     * A new reader is made for each record and file pair, so no read state is shared between
     * files.
     */
    protected MultiInput.Engine.Reader getReader(Record record, File file) {
      return new BinaryRecordFileInputReader(record, file);
    }

    protected class BinaryRecordFileInputReader extends MultiInput.Engine.Reader {
      File file;

      protected BinaryRecordFileInputReader(Record record, File file) {
        super(record);
        this.file = file;
        getLogger().fine("BinaryRecordFileInputReader: file = " + file.toString());
        getLogger().fine(record.getXML().asXML());
      }

      protected void read() {
        boolean segmentsFile = false;
        IOException binaryFileException = null;
        try {
          getLogger().fine("BinaryRecordFileInputReader: reading file " + file.toString());
          readFile(file);
        }
        catch (IOException ioe) { 
          // Not readable as binary records; retry it as a segments file and
          // keep the error for reporting.
          segmentsFile = true;
          binaryFileException = ioe;
        }
        catch (RecordCountOverflowException rcoe) {
          // Overflow ends this file quietly: records already emitted stay emitted, and
          // segmentsFile stays false, so no segments retry follows.
          getLogger().info("MaxRecordCount (" + maxRecordCount + ") exceeded.  " + 
              "No more records will be read from binary records file: \"" + 
              file + ".\"");
        }

        // Reached only when the direct binary read failed with an IOException.
        if (segmentsFile) { // interpret the file as a list of segment files
          String[] filenames = null;
          try {
            filenames = BinaryRecordHelper.readSegmentsFile(file);
            File dir = file.getParentFile();
            for (int i = 0; i < filenames.length; i++) {
              // Every listed name must resolve inside the list file's directory before it is read.
              File segment = resolveSegment(dir, filenames[i]);
              readFile(segment);
            }
          }
          catch (RuntimeException re) {
            // Reports both stack traces, the binary read error and this one, so the message shows
            // why each reading of the file failed.
            throw new RuntimeException(
                "File " + file.getAbsolutePath() + 
                " was first read as a binary segment, producing the error:\n" +
                getStackTraceString(binaryFileException) +
                "\nand was then read as an XML segments file, " +
                "producing the following error:\n" +
                getStackTraceString(re));
          }
          catch (IOException ioe) {
            // An IOException from resolving or reading a segment is wrapped alone, without the
            // earlier binary read error.
            throw new RuntimeException(ioe);
          } 
          catch (RecordCountOverflowException rcoe) {
            getLogger().info("MaxRecordCount (" + maxRecordCount + ") exceeded.  " + 
                "No more records will be read from binary records file: \"" + 
                file + ".\"");
          }
        }
      }

      /**
       * Resolves a segment file name against the directory of the segments
       * file, requiring the result to lie within that directory.
       */
      private File resolveSegment(File dir, String name) throws IOException {
        File segment = new File(dir, name);
        // A file with no parent directory has its segments resolved against the working directory,
        // matching how new File(null, name) resolves them.
        String base = (dir == null ? new File(".") : dir).getCanonicalPath();
        // Without the trailing separator, a base of /data/in would also accept /data/in2/x as a
        // prefix match.
        if (!base.endsWith(File.separator)) {
          base = base + File.separator;
        }
        // Canonical paths remove ".." steps, so a name like ../other.bin resolves outside the base
        // and is rejected.
        if (!segment.getCanonicalPath().startsWith(base)) {
          throw new IOException("Segment file " + name
              + " is not located in directory " + base);
        }
        return segment;
      }

      /**
       * Return the stack trace as a String.
       */
      String getStackTraceString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        return sw.toString();
      }


      protected void readFile(File file) throws IOException, RecordCountOverflowException {
        BinaryFormatInputStream bdis = null;
        InputStream is = getInputStream(file);
        bdis = new BinaryFormatInputStream(is);
        BinaryRecordReader reader = new BinaryRecordReader(bdis);
        try {
          // Both hasNext returning false and an EOFException from next end the file normally.
          while (reader.hasNext()) {
            Document recordDoc = null;
            try {
              recordDoc = reader.next();
            }
            catch (EOFException eofe) {
              // Reached the end of the input.
              return;
            }
            // Null documents from the reader are skipped rather than emitted.
            if (recordDoc != null) {
              emit(recordDoc);
            }
          }
        }
        finally {
          // Closing the wrapping stream here runs on every path after the reader is created,
          // including an early return at end of input.
          bdis.close();
        }
      }
    }
  }
}
