/*
 * Writes each output file as a series of numbered segment files in a compact binary record
 * encoding. The writer opens segment 0 when it is built. Each record is flattened, split into
 * "dval_id_ref" references and ordinary properties, and encoded into a byte buffer. That buffer is
 * pushed whole into a size-counting stream; when the count would pass maxFileSize, the writer
 * closes the segment, opens the next one and writes the record again. On close it passes the
 * segment paths along with the main file and deletes segments left over from an earlier run that
 * produced more of them.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.RecordData;
import com.midadex.forge.components.output.MultiFileOutput;
import com.midadex.forge.util.flat.FlatProperty;
import com.midadex.forge.util.flat.FlatRecord;
import com.midadex.forge.util.io.BinaryFormatOutputStream;
import com.midadex.forge.util.io.BinaryRecordHelper;
import com.midadex.forge.util.io.SuspendableFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.dom4j.Document;

/**
 * This class works exactly like {@link MultiFileOutput} except that the records
 * are written in an efficient binary format instead of raw xml.
 */
public class BinaryRecordMultiFileOutput extends MultiFileOutput implements BinaryRecordMultiFileOutputConfig {

    // max filesize allowed, where a file is the same as a segment
    protected int maxFileSize = Integer.MAX_VALUE;

    public Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
        return new Engine(pipelineEngine);
    }

    protected class Engine extends MultiFileOutput.Engine {
        protected Engine(Pipeline.Engine pipelineEngine) {
            super(pipelineEngine);
        }

        /**
         * Each file MultiFileOutput opens gets the segmented binary writer; compressed selects
         * gzip inside every segment.
         */
        protected MultiFileOutput.Engine.Writer createWriter(File file, boolean compressed) throws IOException {
            return new BinaryRecordWriter(file, compressed);
        }

        /**
         * Holds the open segment and the paths of all segments opened so far, in order, so a new
         * segment's number is the count of earlier ones.
         */
        class BinaryRecordWriter extends Writer {
            SegmentWriter segmentWriter;
            ArrayList segments = new ArrayList();

            BinaryRecordWriter(File file, boolean compressed) throws IOException {
                super(file, compressed);
                createNewSegment();
            }

            /**
             * Closing the previous segment first ends its streams before the underlier is swapped;
             * numbering by segments.size() gives 0, 1, 2 in creation order.
             */
            protected void createNewSegment() throws IOException {
                if (segmentWriter != null) segmentWriter.close();
                String segPath = getSegmentPath(segments.size());
                setUnderlier(new SuspendableFileOutputStream(new File(segPath)));
                segmentWriter = new SegmentWriter(getUnderlier());
                segments.add(segPath);
            }

            /**
             * Synchronized so concurrent records never interleave bytes or roll over twice. The
             * size check runs before any byte reaches the segment, so a rejected record leaves the
             * old segment intact and is written whole to the new one. A record too big even for a
             * fresh segment overflows again, and that exception propagates.
             */
            protected synchronized void write(RecordData recordData) throws IOException {
                try {
                    segmentWriter.writeRecord(recordData.getXML());
                } catch (FileOverflowException e) {
                    createNewSegment();
                    segmentWriter.writeRecord(recordData.getXML());
                }
            }

            protected synchronized void close() throws IOException {
                super.close();
                segmentWriter.close();
                // The segment paths, in number order, go to BinaryRecordHelper.writeSegmentsFile
                // with the writer's own file.
                String[] names = (String[])segments.toArray(new String[0]);
                BinaryRecordHelper.writeSegmentsFile( getFile(), names );
                String suffix = getFilenameSuffix();
                // Holds, as one int, the segment count of the previous close for this filename
                // suffix.
                File segCountFile = new File(getComponentDirectory(), "segCountFile." + suffix);
                if (segCountFile.exists()) {
                    DataInputStream dis = new DataInputStream(new FileInputStream(segCountFile));
                    int lastBatchSegCount = dis.readInt();
                    dis.close();
                    // Segments from the current count up to the previous count are stale: if the
                    // last run wrote 5 and this one 3, segments -sgmt03 and -sgmt04 are deleted.
                    for (int i = segments.size(); i < lastBatchSegCount; i++) {
                        deleteSegment(i);
                    }
                }
                DataOutputStream dos = new DataOutputStream(new FileOutputStream(segCountFile));
                dos.writeInt(segments.size());
                dos.close();
            }

            protected void deleteSegment(int segmentNumber) {
                String segmentPath = getSegmentPath(segmentNumber);
                File segment = new File(segmentPath);
                if (segment.exists()) segment.delete();
            }

            /**
             * Inserts -sgmtNN before the first dot of the name part only, never a dot in a
             * directory. For example, /out/data.bin.gz with segment 3 gives
             * /out/data-sgmt03.bin.gz. A name without a dot gets the tag appended, and numbers
             * from 100 up take three digits.
             */
            protected String getSegmentPath(int segmentNumber) {
                String filename = getFile().getPath();
                int pos = filename.lastIndexOf(File.separatorChar);

                pos = filename.indexOf('.', pos);
                String prefix, suffix;
                if (pos == -1) {
                    prefix = filename;
                    suffix = "";
                } else {
                    prefix = filename.substring(0, pos);
                    suffix = filename.substring(pos);
                }
                DecimalFormat df = new DecimalFormat("00");
                return prefix + "-sgmt" + df.format(segmentNumber) + suffix;
            }

            class FileOverflowException extends IOException {
                public FileOverflowException() {
                    super();
                }

                public FileOverflowException(String msg) {
                    super(msg);
                }
            }

            /**
             * Property names become integer ids held in propNameIDs, which belongs to this writer
             * alone, so every segment defines its own names and decodes without the others.
             */
            class SegmentWriter {
                static final String VERSION = "040000001";
                static final int FEATURES_USED = 0x0;
                BoundedSizeOutputStream bsos;
                Map propNameIDs = new HashMap();

                static final int PVAL_FEATURES = FEATURES_USED;
                static final int RECORD_HAS_PVALS = 1 << 0;
                static final int RECORD_HAS_DVALS = 1 << 1;

                public SegmentWriter(SuspendableFileOutputStream outputStream) throws IOException {
                    bsos = getBoundedSizeOutputStream(outputStream);
                    writeHeader(bsos);
                }

                /**
                 * The record is encoded into memory first so it reaches the segment in one bounded
                 * write and either fits entirely or is rejected entirely. Both lists keep the
                 * record's property order.
                 */
                public void writeRecord(Document doc) throws IOException {
                    FlatRecord rec = new FlatRecord(doc);
                    List recordPvals = rec.properties();
                    List pvals = new ArrayList();
                    List dvals = new ArrayList();

                    for (Iterator it = recordPvals.iterator(); it.hasNext();) {
                        FlatProperty prop = (FlatProperty)it.next();
                        if (prop.getName().equals("dval_id_ref")) {
                            dvals.add(prop);
                        } else {
                            pvals.add(prop);
                        }
                    }

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BinaryFormatOutputStream bfos = BinaryFormatOutputStream.get(baos);
                    startRecord(bfos, !pvals.isEmpty(), !dvals.isEmpty());

                    if (!pvals.isEmpty()) writePVals(bfos, pvals);
                    if (!dvals.isEmpty()) writeDVals(bfos, dvals);

                    bsos.write(baos.toByteArray());
                }

                public void close() throws IOException {
                    bsos.close();
                }

                void writeHeader(OutputStream os) throws IOException {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    BinaryFormatOutputStream bfos = BinaryFormatOutputStream.get(baos);
                    bfos.write(VERSION);
                    bfos.write(FEATURES_USED);
                    bfos.flush();
                    os.write(baos.toByteArray());
                }

                /**
                 * Layout: the count, then for each property a 0, its name reference and its text
                 * value.
                 */
                void writePVals(BinaryFormatOutputStream os, List pvals) throws IOException {
                    os.write(pvals.size());
                    for (Iterator it = pvals.iterator(); it.hasNext();) {
                        os.write(0); //encoded pvals never have more than one value
                        FlatProperty prop = (FlatProperty)it.next();
                        writePropName(os, prop.getName());
                        os.write(prop.getValue());
                    }
                }

                /**
                 * The first use of a name in a segment writes 0, the name and its new id; later
                 * uses write only the id. Ids start at 1, so names color, size, color encode as 0
                 * color 1, 0 size 2, 1.
                 */
                void writePropName(BinaryFormatOutputStream os, String name) throws IOException {
                    Integer result = (Integer)propNameIDs.get(name);
                    if (result == null) {
                        result = new Integer(propNameIDs.size() + 1);
                        propNameIDs.put(name, result);
                        os.write(0);
                        os.write(name);
                    }
                    os.write(result.intValue());
                }

                /**
                 * Layout: the count, then for each reference its id and a 0. Non-numeric text
                 * throws NumberFormatException, and intValue keeps only the low 32 bits of the
                 * parsed long.
                 */
                void writeDVals(BinaryFormatOutputStream os, List dvals) throws IOException {
                    os.write(dvals.size());
                    for (Iterator it = dvals.iterator(); it.hasNext();) {
                        FlatProperty dval = (FlatProperty)it.next();
                        Long dvalId = Long.valueOf(dval.getValue());
                        os.write(dvalId.intValue());
                        os.write(0); //encoded dvals never have more than one value
                    }
                }

                /**
                 * Pvals and dvals give 3, dvals alone 2, and neither gives 0, after which nothing
                 * else is written for the record.
                 */
                void startRecord(BinaryFormatOutputStream os, boolean hasPVals, boolean hasDVals) throws IOException {
                    int features = 0;
                    if (hasPVals) features |= RECORD_HAS_PVALS;
                    if (hasDVals) features |= RECORD_HAS_DVALS;
                    os.write(features);
                }

                /**
                 * The size bound sits above gzip, so in compressed mode maxFileSize limits
                 * uncompressed bytes, not the file's size on disk.
                 */
                BoundedSizeOutputStream getBoundedSizeOutputStream(OutputStream os) throws IOException {
                    if (getCompressed()) {
                        return new BoundedSizeOutputStream(new GZIPOutputStream(new BufferedOutputStream(os)));
                    } else {
                        return new BoundedSizeOutputStream(new BufferedOutputStream(os));
                    }
                }

                /**
                 * Throws FileOverflowException before forwarding any write that would take the
                 * running total past maxFileSize, leaving the count and stream unchanged.
                 */
                class BoundedSizeOutputStream extends OutputStream {
                    OutputStream out;
                    long numBytesWritten;

                    public BoundedSizeOutputStream(OutputStream out) {
                        this.out = out;
                        this.numBytesWritten = 0;
                    }

                    public void write(byte b[]) throws IOException {
                        if (numBytesWritten+b.length > maxFileSize)
                            throw new FileOverflowException(); // File exceeds max allowed size
                        numBytesWritten += b.length;
                        out.write(b);
                    }

                    public void write(int b) throws IOException {
                        // only one byte is written, but four are counted
                        if (numBytesWritten+4 > maxFileSize)
                            throw new FileOverflowException(); // File exceeds max allowed size
                        numBytesWritten += 4;
                        out.write(b);
                    }

                    public void write(byte b[], int off, int len)
                    throws IOException {
                        if (numBytesWritten+len > maxFileSize)
                            throw new FileOverflowException(); // File exceeds max allowed size
                        numBytesWritten += len;
                        out.write(b, off, len);
                    }

                    /**
                     * Closing the wrapped stream closes the chain down to the segment file, which
                     * for compressed segments also writes the gzip trailer.
                     */
                    public void close() throws IOException {
                        this.flush();
                        out.close();
                    }
                }
            }
        }
    }
}
