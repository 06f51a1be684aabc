/*
 * Moves chosen properties out of each input record into separate split records, one for each key
 * value not seen before, and sends on both the slimmed original and the split records. The input
 * port's process collects the key properties and detaches the split properties. It then looks each
 * key value up in a disk-backed map shared across records and batches, and emits a split record
 * only the first time a value is seen. Records with an identity get new identities from a counter,
 * and a trace holding the first id and the count lets handleDelete pass deletions on. batchStarted
 * must run before records arrive, because it opens the map, the id manager and the counter that
 * batchEnded saves.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.IdManager;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.base.StringByteArrayTranslator;
import com.midadex.forge.util.FlushableMap;
import com.midadex.forge.util.btree.collection.ByteArrayTranslator;
import com.midadex.forge.util.xml.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class FlatSplitter extends Component implements FlatSplitterConfig {
    Set splitProps = new HashSet();
    public String[] getSplitProperties() {
        return (String[]) splitProps.toArray(new String[0]);
    }
    /**
     * The whole set is replaced. A list that contains the current key property name is rejected,
     * the same rule setKeyProperty checks from the other side.
     */
    public void setSplitProperties(String[] splitProps) {
        this.splitProps = new HashSet(Arrays.asList(splitProps));
        if (this.splitProps.contains(keyPropName)) {
            throw new IllegalArgumentException("Key property can not be split");
        }
    }

    String keyPropName = "key";
    public String getKeyProperty() { return keyPropName; }
    public void setKeyProperty(String keyPropName) {
        if (splitProps.contains(keyPropName)) {
            throw new IllegalArgumentException("Key property can not be split");
        }

        this.keyPropName = keyPropName;
    }

    /**
     * The mode field is an index into this array, so MODE_NONE, MODE_KEY and MODE_LOCAL must stay
     * equal to the positions of their names.
     */
    static final String[] MODES = new String[] {"none", "key", "local"};
    static final int MODE_NONE = 0;
    static final int MODE_KEY = 1;
    static final int MODE_LOCAL = 2;

    int mode = MODE_NONE;
    public String getMode() { return MODES[mode]; }
    /**
     * Matching ignores case, so "LOCAL" becomes "local" and sets mode 2. The loop only reaches
     * MODES.length when nothing matched, and that is how an unknown name is detected.
     */
    public void setMode(String mode) {
        mode = mode.toLowerCase();
        int i;
        for (i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) {
                this.mode = i;
                break;
            }
        }
        if (i == MODES.length) {
            throw new IllegalArgumentException("Unrecognized mode: " + mode);
        }
    }

    protected class Engine extends Component.Engine {
        Pipeline.Engine pipelineEngine;
        FlatSplitInputPort in;
        OutputPort original;
        OutputPort split;
        /**
         * Maps a key value's text to a Long. The map lives on disk in the state directory, so a
         * key seen in an earlier batch is not split again.
         */
        FlushableMap knownKeys;
        IdManager localIdManager;
        /**
         * Next identity to hand out to records that carry an identity. It is guarded by the Engine
         * lock and kept between batches in the output_count file.
         */
        long outputCount = 0;

        class FlatSplitInputPort extends InputPort {
            protected void process(Record record) {
                long nextID=0, firstID=0, keyCount=0;
                boolean update = false;

                List keys                 = new ArrayList();
                Element splitRec              = getDocumentFactory().createElement("record");

                // Only direct children of the root are inspected. Split properties are detached
                // from the incoming record, so they leave the original even when the record has no
                // key.
                Iterator it               = record.getXML().getRootElement().elements().iterator();
                while (it.hasNext()) {
                    Element prop = (Element) it.next();

                    String name = prop.attributeValue("name");

                    if (keyPropName.equals(name)) {
                        keys.add(prop);
                    }

                    else if (splitProps.contains(name)) {
                        splitRec.add (prop.detach());
                    }
                }

                // Reserves one id per key plus one for the original. With outputCount 10 and two
                // keys, ids 10 to 12 are reserved and outputCount becomes 13.
                if (record.getIdentity() != null) {
                    //
                    //  allocate the ID's from a range that can be deterministically reproduced
                    //
                    synchronized (Engine.this) {
                        nextID = firstID = outputCount;
                        keyCount = keys.size();

                        // to account for the repackaged original record
                        keyCount++;

                        outputCount += keyCount;

                        update = true;
                    }
                }

                String keyPath = "";
                it = keys.iterator();
                while (it.hasNext()) {
                    Element key = (Element) it.next();
                    String keyValue = key.getText();

                    //
                    // Build up the key path
                    //
                    keyPath = keyValue;
                    for (Element e = key; e != null; e = e.getParent()) {
                        if (e.attributeValue("name") != null) {
                            keyPath = e.attributeValue("name") + "/" + keyPath;
                        }
                    }
                    keyPath = "/" + keyPath;

                    boolean unique = false;
                    Long id;

                    // Lookup and insert happen under one lock, so two records with the same key
                    // value cannot both be treated as first. In none and key modes the stored
                    // value is just 1; only local mode draws a fresh number from localIdManager.
                    synchronized (knownKeys) {
                        id = (Long) knownKeys.get(keyValue);

                        if (id == null) {
                            switch (mode) {
                                case MODE_NONE:
                                case MODE_KEY:
                                    id = new Long(1);
                                    break;
                                case MODE_LOCAL:
                                    id = new Long(localIdManager.getId());
                                    break;
                            }
                            knownKeys.put(keyValue, id);
                            unique = true;
                        }
                    }

                    if (unique) {
                        // splitRec is copied for each new key, so a record with several new keys
                        // gives each split record its own copy of the same split properties.
                        Element  root = XMLHelper.deepCopy(splitRec);
                        root.add(XMLHelper.deepCopy(key));

                        if (mode == MODE_LOCAL) {
                            Element idprop = root.addElement("property").addAttribute("name","id");
                            idprop.setText(id.toString());
                        }

                        Document document = getDocumentFactory().createDocument(root);

                        // nextID advances only when a split record is emitted, so fewer ids than
                        // were reserved may be used, and the rest are left as gaps.
                        if (update) {
                            split.emit(getRecordFactory().createRecord(String.valueOf(nextID++),document));
                        } else {
                            split.emit(getRecordFactory().createRecord(document));
                        }
                    }

                    // This runs for every key, new or not. Local mode writes the id into the key,
                    // none mode removes the key from the record, and key mode leaves it as it is.
                    if (mode == MODE_LOCAL) {
                        key.clearContent();
                        key.setText(id.toString());
                    } else if (MODE_NONE == mode) {
                        key.detach();
                    }
                }

                // The original takes the id after the emitted split records. The trace is 16
                // bytes, firstID and then the count actually used; for example 10 and 2 when one
                // of two keys was new.
                if (update) {
                    original.emit(getRecordFactory().createRecord(String.valueOf(nextID++), record.getXML()));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    final long emitCount = nextID-firstID;
                    try {
                        dos.writeLong(firstID);
                        dos.writeLong(emitCount);
                        dos.flush();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }

                    trace(record, baos.toByteArray());
                } else  {
                    original.emit(record);
                }

            }

            /**
             * Reads back the two longs written by process and notifies the delete for each id in
             * that range. A missing trace stops the deletion with an exception.
             */
            protected void handleDelete(byte bytes[]) throws IOException {
                final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                final DataInputStream in =  new DataInputStream(bais);

                final long firstID = in.readLong();
                final long numRecords = in.readLong();

                //
                // Extract the trace record one by one
                //
                for(long id=firstID; id < firstID + numRecords; ++id) {
                    RecordFactory.Trace trace = getRecordFactory().extractTrace(String.valueOf(id), getPipelineEngine());
                    if (trace == null) {
                        throw new RuntimeException("The trace for the given record identity: " + String.valueOf(id) + "does not exist. " +
                                "Deletion failed.");
                    }
                    trace.notifyDelete();
                }
            }

            /**
             * Both outputs close once the single input closes.
             */
            protected void portClosed() {
                split.close();
                original.close();
            }
        }

        protected Engine(Pipeline.Engine pipelineEngine) {
            super(pipelineEngine);
            this.pipelineEngine=pipelineEngine;
            in       = new FlatSplitInputPort();
            original = new OutputPort("Original");
            split    = new OutputPort("Split");
        }

        /**
         * The map and the id manager are created only once per engine, but the id manager state
         * and the counter are reloaded at the start of each batch.
         */
        protected void batchStarted() throws IOException {
            if (knownKeys == null) {
                File f = new File(getStateDirectory(), "KnownKeys");
                ByteArrayTranslator keyTx = new StringByteArrayTranslator();
                ByteArrayTranslator valueTx = ByteArrayTranslator.getTranslatorFor(Long.class);

                try {
                    knownKeys = DiskCollectionFactory.makeMap(f, keyTx, valueTx);
                } catch (IOException ioe) {
                    throw new RuntimeException("Unable to allocate key storage", ioe);
                }
            }
            if (localIdManager == null) {
                localIdManager = new IdManager(new File(getStateDirectory(), "LocalIdManager"), 1);
            }
            localIdManager.restoreState();

            //
            // restore the output count
            //
            try {
                final File f = new File(getStateDirectory(),"output_count");
                // Without the file the counter keeps its current value, 0 on a new engine. An
                // empty file raises EOFException, which is ignored with the same result.
                if( f.exists() ) {
                    DataInputStream in = new DataInputStream(new FileInputStream(new File (getStateDirectory(),"output_count")));
                    outputCount = in.readLong();
                    in.close();
                }

            } catch (EOFException eof) {
                // ignore .. nothing to read
            }
        }

        /**
         * The map is closed if the input saw updates in this batch and destroyed if it saw none.
         * The counter file is overwritten each time, not appended to.
         */
        protected void batchEnded() throws IOException {
            localIdManager.saveState();
            if (in.getUpdateCount() > 0) {
                knownKeys.close();
            } else {
                knownKeys.destroy();
            }

            //
            //  save the outputCount state
            //
            DataOutputStream  out =  new DataOutputStream(new FileOutputStream(new File (getStateDirectory(),"output_count"),false));
            out.writeLong(outputCount);
            out.close();
        }
    }

    /**
     * These port names must match the ones the Engine builds: the In input and the Original and
     * Split outputs.
     */
    public FlatSplitter () {
        addInput("In");
        addOutput("Original");
        addOutput("Split");
        setShape(EXTRACT_SHAPE);
    }

    public Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
        return new Engine(pipelineEngine);
    }
}
