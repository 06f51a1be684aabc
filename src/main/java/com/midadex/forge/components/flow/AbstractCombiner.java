/*
 * Groups incoming records by a key taken from each document and emits one combined document per
 * key, using abstract selectKey and combine methods that subclasses supply. A record with a key is
 * written to a disk record store, and the memo the store returns is indexed under a hash of the
 * key. The hash is also added to a set of groups changed in this batch. When the input closes,
 * each changed group is read back from the store, combined and emitted. A record without a key is
 * combined and emitted on its own at once. Trace bytes start with a tag byte that tells singleton
 * output from group output, so later deletes can find and retract earlier results.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.ByteArrayByteArrayTranslator;
import com.midadex.forge.base.CachingRecordDataStore;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.DiskRecordDataStore;
import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordData;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.util.FlushableMultiMap;
import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.PreferredStringHash;
import com.midadex.forge.util.btree.collection.ByteArrayTranslator;
import com.midadex.forge.util.encoders.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;

/**
 * Joins records together that have a common key, to form a document that contains the relevant fragment of each one.
 * <p>
 * This component is compatible with updating.
 * <p>
 * @see com.midadex.forge.components.flow
 */
abstract public class AbstractCombiner extends Filter
    implements AbstractCombinerConfig
{
    /**
     * Constructor.
     */
    public AbstractCombiner()
    {
        setShape(MERGE_SHAPE);
    }
    
    /**
     * The execution engine.
     */
    abstract protected class Engine extends Filter.Engine
    {
        /**
         * Storage area for records.
         */
        DiskRecordDataStore storage;
        
        /**
         * Index grouping all records sharing the same key.
         */
        FlushableMultiMap keyMemoMMap;
        
        /**
         * Index of modified document keys.
         */
        FlushableSet modifiedGroupSet;
        
        /**
         * Extract the string key from a record.
         * @param document The source document.
         * @return The key, or null if the document does not contain one.
         */
        abstract protected String selectKey(Document document);
        
        /**
         * Combine a collection of record data objects into a single document.
         * @param group A collection of {@link RecordData} objects.
         * @return The combined document.
         */
        abstract protected Document combine(Collection/*<RecordData>*/ group);

        
        /**
         * Constructor.
         * @param parent The parent pipeline engine.
         */
        protected Engine(Pipeline.Engine parent)
        {
            super(parent);
        }
        
        /**
         * The next unused singleton document ID.
         */
        long nextSingletonId = 0;
        
        /**
         * Generates the next unused singleton document ID.
         * @return The unused ID. 
         */
        synchronized long nextSingletonId()
        {
            // Returns the current value and then advances it; synchronized so records processed at
            // the same time never get the same singleton ID.
            return nextSingletonId++;
        }

        protected void batchStarted()
            throws IOException
        {
            // Store, index and changed-group set all live under the state directory, so records
            // from earlier batches can be reopened here.
            storage = new CachingRecordDataStore(new File(getStateDirectory(), "records"), 1024);
            // Maps each key hash to the memos of its records; values are fixed-width byte arrays
            // sized to the store's memo length.
            keyMemoMMap = DiskCollectionFactory.makeMultiMap(new File(getStateDirectory(), "index"), makeKeyTranslator(), makeValueTranslator(storage.getMemoLength()));
            modifiedGroupSet = DiskCollectionFactory.makeSet(new File(getStateDirectory(), "modified-groups"), makeKeyTranslator());
            
            // Restores the counter saved by batchEnded so singleton IDs continue from the previous
            // batch instead of restarting at zero.
            File file = new File(getStateDirectory(), "next-singleton-id");
            if (file.exists())
            {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                nextSingletonId = in.readLong();
                in.close();
            }
        }
        
        protected void batchEnded()
            throws IOException
        {
            // With an update count of zero the store and index are destroyed; otherwise they are
            // closed so a later batchStarted can reopen them.
            if (getUpdateCount() == 0)
            {
                storage.destroy();
                keyMemoMMap.destroy();
            }
            else
            {
                storage.close();
                keyMemoMMap.close();
                // The counter is written only when it is nonzero, so a run that never made a
                // singleton ID writes no file.
                if (nextSingletonId > 0)
                {
                    DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(getStateDirectory(), "next-singleton-id"), false));
                    out.writeLong(nextSingletonId);
                    out.close();
                }
            }
            
            // The changed-group set is destroyed at every batch end, so it only ever holds groups
            // touched during the current batch.
            modifiedGroupSet.destroy();
        }

        protected void process(Record record)
            throws IOException
        {
            // Only records that carry an identity get trace bytes, which later deletes need.
            boolean updateable = (record.getIdentity() != null);
            String key = selectKey(record.getXML());
            if (key == null)
            {
                // A record without a key forms a one-member group that is combined at once and
                // never stored or indexed.
                Collection/*<RecordData>*/ group = new ArrayList(1);
                group.add(new RecordData(record));

                if (!updateable)
                    emit(createRecord(combine(group)));
                else
                {
                    UpdateData data = makeSingletonUpdateData();
                    emit(createRecord(data.getIdentity(), combine(group)));
                    trace(record, data.getTraceBytes());
                }
            }
            else
            {
                // The returned memo is the handle used later to fetch or remove this record's data
                // from the store.
                byte[] memo = storage.put(new RecordData(record));
                
                byte[] hash = PreferredStringHash.hash(key, false);
                boolean notify;
                // Index insert and changed-group marking are done under one lock, so handleDelete
                // and getMemos never see only half of the change.
                synchronized (this)
                {
                    keyMemoMMap.put(hash, memo);
                    // notify is true when add reports the hash as newly added, which happens only
                    // the first time the group changes in this batch.
                    notify = modifiedGroupSet.add(hash);
                }
                
                if (updateable)
                {
                    // The group's earlier combined output has the identity encode(hash), so it is
                    // deleted once here; portClosed then emits the replacement.
                    UpdateData data = makeGroupUpdateData(memo, hash);
                    if (notify)
                    {
                        RecordFactory.Trace trace = extractTrace(data.getIdentity());
                        // The trace can be null, for example when this group never produced output
                        // before.
                        if (trace != null)
                            trace.notifyDelete();
                    }
                    trace(record, data.getTraceBytes());
                }
            }
        }
        
        protected void handleDelete(byte[] bytes)
            throws IOException
        {
            // The tag byte at the front of the trace decides which kind of data is decoded.
            UpdateData data = makeUpdateData(bytes);
            if (data.isSingleton())
                extractTrace(data.getIdentity()).notifyDelete();
            else
            {
                GroupUpdateData d = (GroupUpdateData) data;
                boolean notify;
                synchronized (this)
                {
                    // Removes the record's data and its memo from the group, and marks the group
                    // as changed so portClosed combines what remains.
                    storage.remove(d.getMemo());
                    keyMemoMMap.get(d.getKey()).remove(d.getMemo());
                    notify = modifiedGroupSet.add(d.getKey());
                }
                if (notify)
                    extractTrace(d.getIdentity()).notifyDelete();
            }
    
        }

        protected void portClosed()
            throws IOException
        {
            // Every changed group is combined from all the memos it still holds, including records
            // stored in earlier batches.
            for (Iterator i = modifiedGroupSet.iterator(); i.hasNext();)
                emit((byte[]) i.next());
                
            super.portClosed();
        }
        
        synchronized Collection/*<byte[]>*/ getMemos(byte[] key)
        {
            return keyMemoMMap.get(key);
        }
        
        Collection/*<byte[]>*/ getRecordsData(byte[] key)
            throws IOException
        {
            Collection/*<byte[]>*/ memos = getMemos(key);
            // Holds the stored record data in the order the index returns the memos.
            List/*<byte[]>*/ result = new ArrayList(memos.size());
            for (Iterator i = memos.iterator(); i.hasNext();)
                result.add(storage.get((byte[]) i.next()));
            
            return result;
        }
        
        void emit(byte[] key)
            throws IOException
        {
            Collection/*<RecordData>*/ group = getRecordsData(key);
            // A group whose records were all deleted emits nothing, so the delete sent through its
            // trace is left standing.
            if (group.isEmpty())
                return;

            // When updating, the output identity is the Base64 form of the key hash, the same
            // string GroupUpdateData.getIdentity builds, so later deletes reach this record.
            if (getUpdateCount() == 0)
                emit(createRecord(combine(group)));
            else
                emit(createRecord(encode(key), combine(group)));
        }
        
        FlushableSet makeKeySet(File file)
            throws IOException
        {
            return DiskCollectionFactory.makeSet(file, makeKeyTranslator());
        }
        
        ByteArrayTranslator makeKeyTranslator()
        {
            return new ByteArrayByteArrayTranslator(PreferredStringHash.getMaximumHashLength(), true);
        }
        
        ByteArrayTranslator makeValueTranslator(int size)
        {
            return new ByteArrayByteArrayTranslator(size, false);
        }
        
        String encode(byte[] bytes)
        {
            return Base64Encoder.encode(bytes);
        }
        
        RecordFactory.Trace extractTrace(String id)
            throws IOException
        {
            return getRecordFactory().extractTrace(id, getPipelineEngine());
        }
        
        Record createRecord(String id, Document document)
        {
            return getRecordFactory().createRecord(id, document);
        }
        
        Record createRecord(Document document)
        {
            return getRecordFactory().createRecord(document);
        }
        
        abstract class UpdateData
        {
            byte[] traceBytes;
            
            UpdateData(byte[] traceBytes)
            {
                this.traceBytes = traceBytes;
            }
            
            byte[] getTraceBytes()
            {
                return traceBytes;
            }
            
            abstract boolean isSingleton();

            abstract String getIdentity();
        }
        
        class SingletonUpdateData extends UpdateData
        {
            byte[] idBytes;
            
            SingletonUpdateData(byte[] traceBytes)
            {
                super(traceBytes);
                
                // Skips the tag byte; the remaining 8 bytes are the singleton counter value
                // written by makeSingletonUpdateData.
                ByteBuffer buf = ByteBuffer.wrap(traceBytes);
                buf.get(); // not needed, discard
                this.idBytes = new byte[buf.remaining()];
                buf.get(this.idBytes);
            }
            
            boolean isSingleton()
            {
                return true;
            }

            String getIdentity()
            {
                // Pads the ID with leading bytes of value 1 up to one byte beyond the maximum hash
                // length. This gives it a different length from any group key of at most that
                // length. For example, with a maximum of 16, the 8 ID bytes get 9 fill bytes, for
                // 17 in all.
                if (idBytes.length > PreferredStringHash.getMaximumHashLength())
                    return encode(idBytes);
                byte[] bytes = new byte[PreferredStringHash.getMaximumHashLength() + 1];
                int fillLen = bytes.length - idBytes.length;
                Arrays.fill(bytes, 0, fillLen, (byte) 1);
                System.arraycopy(idBytes, 0, bytes, fillLen, idBytes.length);
                return encode(bytes);
            }
        }
        
        SingletonUpdateData makeSingletonUpdateData()
        {
            // Nine bytes are one tag byte (1 for singleton) followed by the 8-byte counter.
            byte[] bytes = new byte[9];
            ByteBuffer.wrap(bytes).put((byte) 1).putLong(nextSingletonId());
            return new SingletonUpdateData(bytes);
        }
        
        class GroupUpdateData extends UpdateData
        {
            byte[] memo;
            byte[] key;
            
            GroupUpdateData(byte[] traceBytes)
            {
                super(traceBytes);
                
                // Layout after the tag is a 4-byte memo length, the memo bytes, and then the key
                // hash filling the rest.
                ByteBuffer buf = ByteBuffer.wrap(traceBytes);
                buf.get(); // not needed, discard
                memo = new byte[buf.getInt()];
                buf.get(memo);
                key = new byte[buf.remaining()];
                buf.get(key);
            }
            
            boolean isSingleton()
            {
                return false;
            }
            
            String getIdentity()
            {
                return encode(key);
            }
            
            byte[] getMemo()
            {
                return memo;
            }
            
            byte[] getKey()
            {
                return key;
            }
        }
        
        GroupUpdateData makeGroupUpdateData(byte[] memo, byte[] key)
        {
            // For example, a 12-byte memo and a 16-byte key give 1 + 4 + 12 + 16 = 33 bytes, with
            // tag 0 marking group output.
            byte[] bytes = new byte[1 + 4 + memo.length + key.length];
            ByteBuffer.wrap(bytes).put((byte) 0).putInt(memo.length).put(memo).put(key);
            return new GroupUpdateData(bytes);
        }
        
        UpdateData makeUpdateData(byte[] traceBytes)
        {
            // Tag 1 means singleton output; any other first byte is read as group output.
            if (traceBytes[0] == 1)
                return new SingletonUpdateData(traceBytes);

            return new GroupUpdateData(traceBytes);
        }
    }
}
