/*
 * Suppresses duplicate records, comparing them only through a hash of their serialized XML.
 * Records with an identity are counted per hash on disk. A record is passed on when its count
 * reaches one and no delete for that hash is pending, and the passed-on copy takes the Base64 of
 * the hash as its identity. When the last counted copy is deleted, the notice is held in
 * deletedGroups and sent downstream only in portClosed, so a copy arriving later in the same batch
 * cancels it. Records without an identity are only marked as seen.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.ByteArrayByteArrayTranslator;
import com.midadex.forge.base.Component;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.util.FlushableMap;
import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.PreferredStringHash;
import com.midadex.forge.util.btree.collection.ByteArrayTranslator;
import com.midadex.forge.util.encoders.Base64Encoder;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class Uniquer extends Filter implements UniquerConfig {

  public Uniquer() { setShape(MERGE_SHAPE); }
  protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
    return new Uniquer.Engine(pipelineEngine);
  }

  protected class Engine extends Filter.Engine {
    FlushableMap groupCounts;
    FlushableSet deletedGroups;

    protected Engine(Pipeline.Engine pipelineEngine) { super(pipelineEngine); }

    protected void batchStarted() throws IOException {
      groupCounts = DiskCollectionFactory.makeMap(
        new File(getStateDirectory(), "group-counts"),
        makeKeyTranslator(),
        ByteArrayTranslator.getTranslatorFor(Long.class));
      deletedGroups = DiskCollectionFactory.makeSet(
        new File(getStateDirectory(), "deleted-groups"),
        makeKeyTranslator());
    }

    protected void batchEnded() throws IOException {
      // Counts are kept on disk only if this batch had updates; otherwise destroy is called on
      // them.
      if (getUpdateCount() > 0) groupCounts.close();
      else groupCounts.destroy();
    }

    protected void process(Record record) {
      // Records are compared only through this hash of their asXML text, so any textual difference
      // makes them different groups.
      byte[] hash = PreferredStringHash.hash(record.getXML().asXML(), false);
      boolean updateable = record.getIdentity() != null;
      // The hash itself is the trace, and handleDelete receives it back as its key.
      if (updateable) trace(record, hash);

      boolean emit = false;
      synchronized (this) {
        Long l = (Long)groupCounts.get(hash);
        if (updateable) {
          // Example: the first copy makes the count 1 and is emitted; a second copy makes it 2 and
          // is not.
          l = new Long(l == null ? 1 : 1 + l.longValue());
          groupCounts.put(hash, l);
          // If the group's last copy was deleted earlier in this batch, remove returns true: the
          // pending delete is cancelled and the record emitted earlier stands, so nothing is
          // re-emitted.
          if (l.longValue() == 1 && !deletedGroups.remove(hash))
            // previously unseen or not deleted until now
            emit = true;
        } else {
          if (l == null) {
            emit = true;
            // A count of 0 marks a seen group of records without an identity; a later copy with an
            // identity raises it to 1 and is emitted.
            groupCounts.put(hash, new Long(0));
          }
        }
      }
      if (emit) emit(updateable ? createRecord(hash, record) : record);
    }

    /**
     * Synchronized on the engine, the same lock process uses, so counts and pending deletes change
     * together.
     */
    protected synchronized void handleDelete(byte[] bytes) {
      Long l = (Long)groupCounts.get(bytes);
      if (l > 1) {
        // Decrement the current count
        groupCounts.put(bytes, new Long(l.longValue() - 1));
      } else {
        // This was the last one
        groupCounts.remove(bytes);
        // Defer the delete notification until portClosed.
        deletedGroups.add(bytes);
      }
    }

    protected void portClosed() throws IOException {
      for (Iterator i = deletedGroups.iterator(); i.hasNext(); ) {
        // Each deferred notice goes to the identity that createRecord derived from the same hash.
        extractTrace(encode((byte[])i.next())).notifyDelete();
      }
      deletedGroups.destroy();
      super.portClosed();
    }

    // Helpers mapping hash keys to record identities and traces.

    ByteArrayTranslator makeKeyTranslator() {
      return new ByteArrayByteArrayTranslator(PreferredStringHash.getMaximumHashLength(), true);
    }

    Record createRecord(byte[] bytes, Record record) {
      return getRecordFactory().createRecord(encode(bytes), record.getXML());
    }

    RecordFactory.Trace extractTrace(String id) {
      return getRecordFactory().extractTrace(id, getPipelineEngine());
    }
    String encode (byte[] bytes) {
      return Base64Encoder.encode(bytes);
    }
  }
}
