package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.util.xml.PreferredDocumentFactory;
import com.midadex.forge.util.xml.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * This component splits records output from other components into many
 * records.  The basic use of it is splitting up a pipeline collection 
 * (containing many records) into a single record pipeline.
 * You can use the <code>XPATH</code> property to specify which nodes of the
 * source records should be sent as output.  The default value (<code>/*\/*</code>)
 * separates the first-level elements contained by the root element.
 */
public class Separator extends Filter implements SeparatorConfig {

	public Separator() {
    super();
    setShape(EXTRACT_SHAPE);
	}

	/**
	 * The default selects every child element of the root.
	 */
	XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("/*/*");

  /**
   * Returns the XPath used to select split record nodes
   */
	public XPath getXPath() {
		return xpath;
	}

	/**
	 * Sets the XPath for the Separator
	 */
	public void setXPath(XPath xpath) {
		this.xpath = xpath;
	}

  /**
   * <p>This is the engine for this component</p>
   */
  protected class Engine extends Filter.Engine {
   
    @Override
    protected void process(Record record) {
    
      Collection nodes = Separator.this.xpath.selectNodes(record.getXML());

      try {

        if (record.getIdentity() == null) {
          // simple case: we're not in an update, no tracing required.
          for (Iterator i = nodes.iterator(); i.hasNext();) {
            emit(createRecord((Element)i.next()));
          }
        } else {

          // complicated case: we're in an update, and we need tracing.

          long nextId = reserveSequence(nodes.size());

          // save the sequence id in the trace.
          trace(record, traceBytes(nextId, nodes.size()));

          // assign identities to the children.
          for (Iterator i = nodes.iterator(); i.hasNext(); nextId++) {
            Element next = (Element)i.next();
            emit(createRecord(nextId, next));
          }

        }
      }

      catch (ClassCastException cce) {
        // Records already emitted for nodes before the non-Element one stay emitted. The rest of
        // this record is skipped.
        getLogger().warning("The XPath " + Separator.this.xpath.toString() + " selected a non-Element node on the document: " + record.getXML().asXML());
      }
    }

    long sequence = 0;

    /**
     * This hands out a block of consecutive ids. With sequence 10 and size 3 it returns 10, the
     * children get ids 10, 11 and 12, and sequence becomes 13. It is synchronized because several
     * process calls can reserve at once.
     */
    synchronized long reserveSequence(long size) {
      long result = sequence;
      sequence += size;
      return result;
    }

    protected Engine(Pipeline.Engine pipelineEngine) {
      super(pipelineEngine);
    }

    @Override
    protected void handleDelete(byte[] bytes) throws IOException {
      // the sequence id and size are stored in the bytes.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
      // The order must match traceBytes: start first, then size, 16 bytes in all.
      long start = in.readLong();
      long size = in.readLong();

      // any record in the specified range of sequences must be deleted.
      for (long i = 0; i < size; i++) {
        // Each child was emitted with its sequence number as identity, so deleting the parent
        // deletes every child in its block.
        extractTrace(start + i).notifyDelete();
      }
    }

    @Override
    protected void batchStarted() throws IOException {
      // there will only be a sequence file after the first batch (if even that batch outputs
      // any records).  on successive batches, we read the sequence to start from.
      File file = new File(getStateDirectory(), "sequence");
      if (file.exists()) {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
          // Numbering continues from the last batch so that child identities never repeat across
          // batches.
          sequence = in.readLong();
        } finally {
          in.close();
        }
      }
    }

    @Override
    protected void batchEnded() throws IOException {
      // at the end of the batch, write out the sequence we've reached if anything has been processed.
      if (sequence > 0) {
        // A zero sequence means no identities were ever reserved, so no file is written.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(getStateDirectory(), "sequence")));
        try {
          out.writeLong(sequence);
          out.flush();
        } finally {
          out.close();
        }
      }
    }

    RecordFactory.Trace extractTrace(long id) {
      return getRecordFactory().extractTrace(String.valueOf(id), getPipelineEngine());
    }

    /**
     * The layout is start, then size, as two big-endian longs. handleDelete reads them back in
     * this order.
     */
    byte[] traceBytes(long start, long size) {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeLong(start);
        out.writeLong(size);
        out.flush();
        return baos.toByteArray();
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    }

    /**
     * Records outside an update get no identity and are never traced.
     */
    Record createRecord(Element element) {
      return getRecordFactory().createRecord(getDocumentFactory().createDocument(XMLHelper.deepCopy(element)));
    }

    /**
     * The identity is the decimal sequence number, the same string that extractTrace builds for
     * deletion.
     */
    Record createRecord(long id, Element element) {
      return getRecordFactory().createRecord(String.valueOf(id), getDocumentFactory().createDocument(XMLHelper.deepCopy(element)));
    }
  }


    /**
     * @see com.midadex.forge.base.Component#getEngine(com.midadex.forge.base.Pipeline.Engine)
     */
    protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
        return new Engine(pipelineEngine);
    }
}
