package com.midadex.forge.components.output;

import com.midadex.forge.base.ByteArrayByteArrayTranslator;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.DiskRecordDataStore;
import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordData;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.base.StringByteArrayTranslator;
import com.midadex.forge.util.FlushableMap;
import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.PreferredStringHash;
import com.midadex.forge.util.encoders.Base64Encoder;
import com.midadex.forge.util.io.SuspendableFileOutputStream;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * This is a base type for {@link Filter}s that write multiple files.
 */
public abstract class MultiFileOutput
extends Filter
implements MultiFileOutputConfig {

    /**
     * The XPath used to determine the file to which a record should be
     * written. If it returns a semantically equivalent file, then a single file
     * is generated; otherwise, multiple files are generated. The default is
     * <code>'out.records.xml'</code> (a string compile-time expression that
     * returns the same filename for all records).
     *
     * @ESDKDescription An XPath expression that returns the file to which a
     *     record should be written. If it returns a semantically equivalent
     *     file, then a single file is generated; otherwise, multiple files are
     *     generated.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    protected XPath filenameXPath =
        PreferredDocumentFactory.getDocumentFactory().createXPath(
                                                      "'out.records.xml'");
    /**
     * Evaluated once per record with valueOf. An empty result makes getFile throw, naming the
     * XPath and the record.
     */
    public void setFilenameXPath(XPath filenameXPath) {
        this.filenameXPath = filenameXPath;
    }
    public XPath getFilenameXPath() {return filenameXPath;}

    /**
     * The XPath used to select the nodes that should be removed from each
     * record before writing. The default is
     * <code>'/do-not-remove-xpath['false'='true']'</code>, which wouldn't
     * match anything.
     *
     * @ESDKDescription A consolidated list of XPaths that select nodes to
     *      remove.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    protected XPath removeNodesXPath =
        PreferredDocumentFactory.getDocumentFactory().createXPath(
                                                      "/do-not-remove-xpath['false'='true']");
    /**
     * Matched nodes are detached from the record itself before it is written. This happens after
     * the filename and compression XPaths have been evaluated.
     */
    public void setRemoveNodesXPath(XPath removeNodesXPath) {
        this.removeNodesXPath = removeNodesXPath;
    }
    public XPath getRemoveNodesXPath() {return removeNodesXPath;}

    /**
     * The XPath that determines whether to compress the output. The default is
     * <code>'false'</code> (a string compile-time expression).
     *
     * @ESDKDescription An XPath expression that returns <code>true</code> or
     *     <code>false</code> to indicate whether the record file is compressed.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    protected XPath compressedXPath =
        PreferredDocumentFactory.getDocumentFactory().createXPath("'false'");
    /**
     * The string value goes through Boolean.valueOf. Only "true", in any case, compresses; "yes",
     * "1" and "" all mean uncompressed.
     */
    public void setCompressedXPath(XPath compressedXPath) {
        this.compressedXPath = compressedXPath;
    }
    public XPath getCompressedXPath() {return compressedXPath;}

    /**
     * Static, so every constructor call rewrites it for all instances. It is true when os.name,
     * lowercased, starts with "windows".
     */
    static boolean isWindowsOS;
    public MultiFileOutput() {
        isWindowsOS = System.getProperty("os.name").toLowerCase().indexOf(
            "windows") == 0;
        setShape(DATA_SHAPE);
    }

    /**
     * The canonical path is the key for writers, the compression map, the singleton set and
     * traces. On Windows it is lowercased so that "C:\Out\A.xml" and "c:\out\a.xml" share one
     * writer.
     */
    protected static String getCanonicalPath(File file) throws IOException {
        if (isWindowsOS) {
            return file.getCanonicalPath().toLowerCase();
        }
        return file.getCanonicalPath();
    }

    protected static String getCanonicalPath(String filename) throws IOException {
        return getCanonicalPath(new File(filename));
    }

    protected abstract class Engine
    extends Filter.Engine {
        Map writers;

        FlushableMap compressedMap;
        /**
         * One writer per distinct canonical path per batch. Records with an identity wait in a
         * disk store until close(); the rest go straight to the subclass's write(RecordData).
         */
        protected abstract class Writer
        implements Serializable {
                File file;
            boolean compressed;
            protected File getFile() {return file;}
            protected boolean getCompressed() {return compressed;}
            protected Writer(File file, boolean compressed) {
                this.file = file;
                this.compressed = compressed;
            }

            protected SuspendableFileOutputStream getUnderlier() {
                return underlier;
            }

            protected void setUnderlier(SuspendableFileOutputStream underlier) {
                this.underlier = underlier;
            }

            protected Writer(File file, boolean compressed,
                             SuspendableFileOutputStream underlier)
            {
                this(file, compressed);
                this.underlier = underlier;
            }

            SuspendableFileOutputStream underlier;

            /**
             * Returns a file-system safe suffix for this writer's state files,
             * derived from a hash of the output file's canonical path.
             */
            protected String getFilenameSuffix()
            throws IOException {
                // The same canonical path always yields the same suffix. That lets a paused writer
                // reopen its own storage and memoset files.
                String suffix = Base64Encoder.encode(
                                PreferredStringHash.hash(getCanonicalPath(file), true));
                // '/' is part of the Base64 character set but can't be used
                //  in a filename.
                return suffix.replace('/', '-');
            }

            /**
             * Storage of the records written to this file, opened lazily in
             * the state directory.
             */
            DiskRecordDataStore storage;
            /**
             * Opens storage and memoSet together, so memoSet is null exactly when storage is. The
             * set's entry length is fixed to the storage's memo length.
             */
            void ensureState()
            throws IOException {
                if(storage == null) {
                    String suffix = getFilenameSuffix();

                    storage = new DiskRecordDataStore(
                              new File(getStateDirectory(),
                                       "storage." + suffix));
                    memoSet = DiskCollectionFactory.makeSet(
                                            new File(getStateDirectory(),
                                                "memoset." + suffix),
                                                new ByteArrayByteArrayTranslator(
                                                          storage.getMemoLength(),
                                                          false));
                }
            }

            FlushableSet memoSet;
            /**
             * The returned memo is both the set entry and the payload later put in the trace
             * bytes, so handleDelete can remove this record.
             */
            synchronized byte[] store(Record record)
            throws IOException {
                ensureState();
                byte[] memo = storage.put(new RecordData(record));
                memoSet.add(memo);
                return memo;
            }
            /**
             * Records with an identity are kept in storage until close();
             *   others are written right away.
             */
            protected byte[] write(Record record)
            throws IOException {
                // Only identified records can later be deleted or replaced, so only they are held
                // back until close().
                if(record.getIdentity()!= null) {
                    return store(record);
                }

                // If there isn't an identity then it isn't update.  Go
                //  ahead and write it.
                write(new RecordData(record));
                return null;
            }
            // The subclass defines how to write.
            protected abstract void write(RecordData record)
            throws IOException;

            // pause() gets called when the writer is evicted from the
            //   cache, so its state is put back on disk.
            boolean restoreState;
            /**
             * Called when the LRU cache drops this writer. It frees the disk state and the file
             * stream; restoreState makes close() and isEmpty() reopen the state on demand.
             */
            protected synchronized void pause()
            throws IOException {
                if(storage != null) {
                    storage.close();
                    storage = null;

                    memoSet.close();
                    memoSet = null;

                    restoreState = true;
                }
                if(underlier != null)
                    underlier.pause();
            }

            /**
             * Removes a stored record so that it is not written to the
             *   output file.
             */
            protected synchronized void remove(byte[] memo)
            throws IOException {
                // The writer may have been paused, so state is reopened before removing.
                ensureState();
                storage.remove(memo);
                memoSet.remove(memo);
            }

            /*
             * Writes every record still held in storage, then closes the
             *   storage.
             */
            protected synchronized void close()
            throws IOException {
                // Reopens the storage and memoSet if they had been paused.
                if(restoreState) ensureState();

                // Nothing was ever stored.
                if(storage == null) return;

                // Stored records are written in memoSet iteration order, not arrival order.
                Iterator i = memoSet.iterator();
                while(i.hasNext()) {
                    byte[] memo = (byte[])i.next();
                    write(storage.get(memo));
                }
                storage.close();
                memoSet.close();
            }

            /**
             * Used by portClosed for writers left with no records.
             */
            protected synchronized void deleteFileIfExists() throws IOException {
                File file = getFile();
                if (file.exists()) file.delete();
            }

            /**
             * Tells if all of the records for this file have been removed.
             */
            protected synchronized boolean isEmpty()
            throws IOException {
                // A paused writer has null state, which would otherwise read as "not empty".
                if(restoreState)
                    ensureState();

                // If the state was never set up then the writer is not
                //   considered empty.
                if(memoSet == null)
                    return false;

                return memoSet.size() == 0;
            }
        }
        /**
         * Subclasses choose the writer type; the compression flag is fixed for the writer's life.
         */
        protected abstract Writer createWriter(File file, boolean compressed)
        throws IOException;

        protected Engine(Pipeline.Engine pipelineEngine) {
            super(pipelineEngine);
        }

        /**
         * Returns the cached writer for the file's canonical path, or creates one and its parent
         * directories. Throws if the same path is asked for with the other compression mode,
         * either within this batch or, through compressedMap, against a batch whose state was
         * kept.
         */
        protected synchronized Writer getWriter(File file, boolean compressed)
        throws IOException {
            String canonicalPath = getCanonicalPath(file);
            String errMsg = "Different records for the same output file, " +
                canonicalPath + ", indicate different modes (both " +
                "compressed and uncompressed";

            Writer writer = (Writer)writers.get(canonicalPath);
            if(writer != null) {
                if(compressed != writer.getCompressed())
                    throw new RuntimeException(errMsg);
            }
            else {
                if(file.getParentFile() != null)
                    file.getParentFile().mkdirs();
                writer = createWriter(file, compressed);
                writers.put(canonicalPath, writer);

                // This Map is used to detect when different Records indicate
                //   that the same output File should be both compressed and
                //   uncompressed.
                if(compressedMap.containsKey(canonicalPath)) {
                    // compressedMap holds the strings "true" and "false", so the value is parsed
                    // back into a boolean here.
                    Boolean wasCompressed = new Boolean((String)compressedMap.get(
                                                        canonicalPath));
                    if(compressed != wasCompressed.booleanValue())
                        throw new RuntimeException(errMsg);
                }
                else
                    compressedMap.put(canonicalPath, compressed ? "true" : "false");
            }

            /*
             * Putting the writer into the LRU cache makes it the
             *  most-recently-used one.
             */
            writerFDCache.put(canonicalPath, writer);

            return writer;
        }

        Map writerFDCache;
        /**
         * At most 8 writers are active at once. Adding a 9th pauses the least recently used one.
         */
        static final int writerFDCacheSize = 8;

        protected void batchStarted()
        throws IOException {
            // Writers live for one batch only; portClosed closes every entry.
            writers = new HashMap();

            compressedMap = DiskCollectionFactory.makeMap(new File(
                            getStateDirectory(), "compressed"),
                            new StringByteArrayTranslator(),
                            new StringByteArrayTranslator());

            // Access order (third argument true) moves an entry to the end on each get or put.
            // Returning true evicts the eldest after it is paused. It stays in writers and reopens
            // lazily, and an IOException from pause() is rethrown unchecked.
            writerFDCache = new LinkedHashMap(writerFDCacheSize, 1, true) {
                // This overriding method forces the LinkedHashMap to behave
                //   according to standard LRU behavior.
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    if(size() > writerFDCacheSize) {
                        try {
                            ((Writer)eldest.getValue()).pause();
                        }
                        catch(IOException e) {
                            throw new RuntimeException(e);
                        }
                        return true;
                    }
                    else
                        return false;
                }
            };
        }

        /**
         * When updates happened, the map stays on disk so the next batch can check compression
         * consistency. Otherwise it is destroyed.
         */
        protected void batchEnded()
        throws IOException {
            // If updates have occurred then we can close these Storages
            //   (keeping the files).  Otherwise we can get rid of them.
            if(getUpdateCount() > 0) {
                compressedMap.close();
            }
            else
                compressedMap.destroy();
        }

        /**
         * The file and compression are computed before nodes are removed, so those XPaths may
         * depend on nodes that removeNodesXPath later strips.
         */
        protected void process(Record record)
        throws IOException {
            File file = getFile(record);
            boolean compressed = getCompressed(record);
            Writer writer = getWriter(file, compressed);

            Iterator i = removeNodesXPath.selectNodes(
                                            record.getXML()).iterator();
            while(i.hasNext()) {
                Node node = (Node)i.next();
                // Since we don't intend to reuse the node, we don't have to
                // "correct" the indices that shift because one node is
                // removed from the List before processing the next.
                node.detach();
            }

            // This will take care of basic state as well as calling the
            //   subclass methods to actually write the record.
            byte[] memo = writer.write(record);

            // Only identified records get a trace, since only they can be deleted later.
            if(record.getIdentity() != null) {
                trace(record, getTraceBytes(file, compressed, memo));
                // Notify the trace of this file's record, if there is one.
                checkNotifyDelete(file);
            }
        }

        /**
         * Decodes the layout written by getTraceBytes: UTF path, boolean, int length, memo bytes.
         * The two methods must change together.
         */
        protected void handleDelete(byte[] traceBytes)
        throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                                                     traceBytes));
            File file = new File(in.readUTF());
            boolean compressed = in.readBoolean();
            byte[] memo = new byte[in.readInt()];
            in.read(memo, 0, memo.length);

            // getWriter rechecks the compression mode and may reopen or recreate the writer for
            // this file.
            getWriter(file, compressed).remove(memo);

            checkNotifyDelete(file);
        }

        /**
         * The trace is looked up by canonical path, matching the identity given to emitted file
         * records during updates.
         */
        void checkNotifyDelete(File file)
        throws IOException {
            RecordFactory.Trace trace = getRecordFactory().extractTrace(
                                     getCanonicalPath(file), getPipelineEngine());
            if(trace != null)
                trace.notifyDelete();
        }

        /**
         * Layout for "out.xml", uncompressed, with a 20-byte memo: 2-byte UTF length + 7 bytes + 1
         * boolean + 4 length + 20 memo = 34 bytes. A null memo writes length 0 and no memo bytes.
         * The path is stored as given, not canonical.
         */
        byte[] getTraceBytes(File file, boolean compressed, byte[] memo)
        throws IOException {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeUTF(file.getPath());
            out.writeBoolean(compressed);
            out.writeInt(memo == null ? 0 : memo.length);
            if(memo != null)
                out.write(memo, 0, memo.length);
            out.flush();
            return byteOut.toByteArray();
        }

        /**
         * Each writer is closed, which writes its held records, before its emptiness is checked.
         * super.portClosed() runs only after every file record has been emitted.
         */
        protected void portClosed()
        throws IOException {
            // Once the ports have all finished sending data we can
            //   close() the output and emit a record for each written file.
            Iterator i = writers.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                Writer writer = (Writer)entry.getValue();
                writer.close();
                if (!writer.isEmpty()) {
                    // This is the canonical key, so on Windows the emitted filename is lowercased.
                    String filename = (String)entry.getKey();

                    // Emit a record naming the written file; during updates
                    //  it is given the file's canonical path as identity.
                    Document document = getDocumentFactory().createDocument();
                    Element record = document.addElement("record");
                    Element property = record.addElement("property");
                    property.addAttribute("name", "filename").setText(
                                          filename);

                    // In update batches the file record gets the canonical path as its identity,
                    // so a later delete can find it.
                    emit(getUpdateCount() > 0 ?
                         getRecordFactory().createRecord(getCanonicalPath(filename), document) :
                         getRecordFactory().createRecord(document));
                }
                else         
                    writer.deleteFileIfExists();
            }
            super.portClosed();
        }

        protected boolean getCompressed(Record record) {
            String text = compressedXPath.valueOf(record.getXML());
            // For example, "TRUE" compresses, while "1" and "" do not.
            return Boolean.valueOf(text).booleanValue();
        }

        File getFile(Record record)
        throws IOException {
            String filename = filenameXPath.valueOf(record.getXML());
            if (filename == null || "".equals(filename)) {
                StringBuilder buf = new StringBuilder();
                buf.append("The XPath ");
                buf.append(filenameXPath.getText());
                buf.append(" did not select a filename from");
                buf.append(" the record ");
                buf.append(record.getXML().asXML());               
                throw new RuntimeException(buf.toString());
            }
            // A relative name resolves against the process working directory.
            return new File(filename);
        }
    }
}
