/*
 * Writes records as XML files, one file per distinct output path chosen by the inherited engine.
 * In multi-record mode, each file is a single document: the root element is opened when the writer
 * is created, each record's root element is appended, and the root is closed in close(). In
 * single-document mode, each record is written at once as a whole file. A disk-backed set of
 * canonical paths both rejects a second record for the same file and decides whether the file
 * counts as empty at port close. The mode is read when each writer is created.
 */
package com.midadex.forge.components.output;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordData;
import com.midadex.forge.base.StringByteArrayTranslator;
import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.io.SuspendableFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A {@link MultiFileOutput} component that is used to write multiple XML files.
 *
 */
public class XmlMultiFileOutput
extends MultiFileOutput
implements XmlMultiFileOutputConfig {
    /**
     * Consulted in createWriter, so a change only affects writers created afterwards.
     */
    boolean singleDocument = false;
    public void setSingleDocument(boolean singleDocument) {
        this.singleDocument = singleDocument;
    }
    public boolean getSingleDocument() {
        return singleDocument;
    }

    String rootElementName = "records";
    public void setRootElementName(String rootElementName) {
        // A null name fails with a NullPointerException from this equals call.
        if(rootElementName.equals(""))
            throw new IllegalArgumentException(
                      "RootElementName cannot be the empty string.");
        this.rootElementName = rootElementName;
    }
    public String getRootElementName() {
        return rootElementName;
    }

    public Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
        return new Engine(pipelineEngine);
    }

    protected class Engine
    extends MultiFileOutput.Engine {

        /**
         * Created lazily in ensureSingletonSet and reset to null at batch end.
         */
        FlushableSet singletonSet;

        protected Engine(Pipeline.Engine pipelineEngine) {
            super(pipelineEngine);
        }

        protected MultiFileOutput.Engine.Writer createWriter(File file, boolean compressed)
        throws IOException {
            if(singleDocument)
                return new SingleRecordWriter(file, compressed);
            else
                return new MultiRecordWriter(file, compressed);

        }

        protected void batchEnded()
        throws IOException {
            // Kept on disk when updates occurred, so a later update run still knows which files
            // hold a record; otherwise its files are destroyed.
            if (singletonSet != null) {
                if (getUpdateCount() > 0)
                    singletonSet.close();
                else
                    singletonSet.destroy();
                singletonSet = null;
            }
            // Lets the base engine keep or destroy its compressed-mode map by the same rule.
            super.batchEnded();
        }

        /**
         * Tracks which files have had a record written to them, so that in
         * single-document mode each file gets only one Record.
         */
        void ensureSingletonSet()
        throws IOException {
            if (singletonSet == null) {
                singletonSet = DiskCollectionFactory.makeSet(new File(
                               getStateDirectory(), "singleton-set"),
                               new StringByteArrayTranslator());
            }
        }
        /**
         * For example, filenames "a.xml" and "./a.xml" share a canonical path, so the second
         * record throws. On Windows, "A.xml" and "a.xml" also collide, because paths are
         * lowercased there.
         */
        synchronized void addSingleton(File file)
        throws IOException {
            ensureSingletonSet();
            // Fails if a record was already written to this file.
            if (!singletonSet.add(getCanonicalPath(file)))
                throw new RuntimeException("A record was already written to " +
                                           "the file \"" + file + "\".");
        }
        /**
         * Called from SingleRecordWriter.remove().
         */
        synchronized void removeSingleton(File file)
        throws IOException {
            ensureSingletonSet();
            singletonSet.remove(getCanonicalPath(file));
        }
        /**
         * Returns if the file has been written to.
         */
        synchronized boolean singletonExists(File file)
        throws IOException {
            ensureSingletonSet();
            return singletonSet.contains(getCanonicalPath(file));
        }
        

        OutputFormat getOutputFormat() {
            // Make a specialized version of the pretty printing format
            //   that doesn't trim text around elements.
            OutputFormat result = OutputFormat.createPrettyPrint();
            // Keeps whitespace in record text unchanged while still indenting elements.
            result.setTrimText(false);
            return result;
        }

        XMLWriter createXMLWriter(boolean compressed, OutputStream out)
        throws IOException {
            // Gzip is layered above the buffer, so compressed bytes are buffered before reaching
            // the file, and XMLWriter writes uncompressed XML into the gzip stream.
            OutputStream stream = new BufferedOutputStream(out);

            if(compressed)
                stream = new GZIPOutputStream(stream);

            return new XMLWriter(stream, getOutputFormat());
        }

        class MultiRecordWriter
        extends MultiFileOutput.Engine.Writer {

            XMLWriter out;

            MultiRecordWriter(File file, boolean compressed)
            throws IOException {
                // The suspendable stream becomes the writer's underlier, so the base pause() can
                // pause the file when this writer is evicted from the LRU cache.
                super(file, compressed, new SuspendableFileOutputStream(file));
                this.out = createXMLWriter(compressed, this.getUnderlier());

                try {
                    // Opening the document and root element here means the header precedes every
                    // record, including those stored until close.
                    out.startDocument();
                    out.startElement("", "", rootElementName,
                                     new AttributesImpl());
                }
                catch(SAXException e) {
                    throw new RuntimeException(e);
                }
            }

            // This method must write the data to the provided file, using the
            //   provided compression mode.
            protected synchronized void write(RecordData data)
            throws IOException {
                // Only the record's root element is written, so no per-record XML declaration
                // appears inside the shared root.
                out.write(data.getXML().getRootElement());
            }

            protected synchronized void close()
            throws IOException {
                try {
                    // The base close writes records still held in storage, which have an identity,
                    // before the closing root tag, so they follow the records that were written
                    // immediately.
                    super.close();
                    out.endElement("", "", rootElementName);
                    out.endDocument();
                }
                catch(SAXException e) {
                    throw new RuntimeException(e);
                }
                finally {
                    // The stream is closed even when ending the document fails.
                    out.close();
                }
            }
        }

        class SingleRecordWriter
        extends MultiFileOutput.Engine.Writer {

            /**
             * No underlier is supplied, because each write opens and closes its own stream.
             */
            SingleRecordWriter(File file, boolean compressed) {
                super(file, compressed);
            }

            // This method must write the data to the provided file, using the
            //   provided compression mode.
            protected byte[] write(Record record)
            throws IOException {
                // Records are not kept in Storage in single-record mode;
                //   the file is written right away.
                write(new RecordData(record));
                // A null memo makes the trace bytes carry a memo length of 0, so handleDelete
                // later reads an empty memo and calls remove with it.
                return null;
            }

            protected void write(RecordData data)
            throws IOException {
                // Registered before the file is opened, so a duplicate throws without truncating
                // the existing file.
                addSingleton(getFile());
                XMLWriter out = createXMLWriter(getCompressed(),
                                                new FileOutputStream(file));
                try {
                    // The whole document is written, including its XML declaration.
                    out.write(data.getXML());
                } finally {
                    out.close();
                }
            }

            protected void remove(byte[] memo)
            throws IOException {
                // The memo is ignored; removal only clears the file's entry, after which isEmpty
                // reports true and port close deletes the file.
                removeSingleton(getFile());
            }

            protected boolean isEmpty()
            throws IOException {
                // If the singleton set contains this file then it isn't
                //  empty.
                return !singletonExists(getFile());
            }
        }
    }
}
