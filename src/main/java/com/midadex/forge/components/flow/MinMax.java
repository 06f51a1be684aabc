/*
 * Computes the smallest and largest numeric value that an XPath selects from each record, and
 * emits them as one record with "maximum" and "minimum" properties when the input port closes.
 * Records without an identity only update two running fields. Records with an identity add their
 * value to a disk-backed sorted map of value counts, which is kept in the state directory across
 * batches. Each such value is also traced, so a later delete can lower its count.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.util.FlushableSortedMap;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * This component generates a record with a "minimum" and a "maximum" property
 * holding the smallest and largest values of a configurable property (dval_id
 * by default) found in the pipe.
 */
public class MinMax extends Filter implements MinMaxConfig {

  //
  // Properties and Methods for MinMaxConfig ////////////////////////////////////
  //

  Long m_lMinInit = null;
  /**
   * Bounds read from the saved map at batch start, left null when the map was empty; portClosed
   * checks the new bounds against these before retracting.
   */
  Long m_lMaxInit = null;
  /**
   * Sentinels for the non-update path: the first value replaces both, so as long as m_lMax is
   * below m_lMin, no value has been seen.
   */
  long m_lMin = Long.MAX_VALUE;
  long m_lMax = Long.MIN_VALUE;
  /**
   * Selects the property whose text must parse as a long; records where it matches nothing are
   * skipped.
   */
  XPath m_xpathProp = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='dval_id']");
  /**
   * {@inheritDoc}
   */
  public void setPropXPath(XPath xpathProp) {
    m_xpathProp = xpathProp;
  }
  /**
   * {@inheritDoc} 
   */
  public XPath getPropXPath() {
    return m_xpathProp;
  }

  public MinMax() {
    super();
    setShape(MERGE_SHAPE);
  }
  /**
   * @see com.midadex.forge.base.Component#getEngine(com.midadex.forge.base.Pipeline.Engine)
   */
  protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
    return new Engine(pipelineEngine);
  }

  /**
   * The Engine for the component
   */
  protected class Engine extends Filter.Engine {
    /** map of long values to counts */
    FlushableSortedMap m_fmapValCounts;

    protected Engine(Pipeline.Engine pipelineEngine) {
      super(pipelineEngine);
    }

    @Override
    protected void batchStarted() throws IOException {
      // Reopens the counts saved by earlier batches, so the bounds cover every traced value that
      // has not been deleted.
      m_fmapValCounts = DiskCollectionFactory.makeSortedMap(new File(getStateDirectory(), "value-counts"),
                                                            Long.class, Long.class);
      if (0 < m_fmapValCounts.size()) {
        Long l = (Long) m_fmapValCounts.firstKey();
        MinMax.this.m_lMinInit = new Long(l.longValue());
        l = (Long) m_fmapValCounts.lastKey();
        MinMax.this.m_lMaxInit = new Long(l.longValue());
      }
    }

    @Override
    protected void batchEnded() throws IOException {
      // save the results of m_fmapValCounts, if necessary
      if (getUpdateCount() > 0) {
        // Closing keeps the counts for the next batchStarted when this batch had updates;
        // otherwise the map is destroyed.
        m_fmapValCounts.close();
      } else {
        m_fmapValCounts.destroy();
      }
    }
  
    @Override
    protected void process(Record record) throws RuntimeException {
      Long lPropVal = null;
      
      // An identity marks a record taking part in an update; only these records go through the map
      // and tracing.
      boolean updateable = (null != record.getIdentity());

      Node nodeProp = m_xpathProp.selectSingleNode(record.getXML().getRootElement());
      if (null != nodeProp) {
        String strPropVal = nodeProp.getText();
        // Text that is not a decimal long throws NumberFormatException out of process.
        lPropVal = new Long(Long.parseLong(strPropVal));
        if (updateable) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);
          try {
            dos.writeLong(lPropVal.longValue());
            dos.flush();
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
          // The trace stores the value as eight bytes so that handleDelete can tell which count to
          // lower.
          trace(record, baos.toByteArray());
          // Locks the engine, as the synchronized handleDelete does, so count reads and writes for
          // one value never interleave.
          synchronized (this) {
            Long nVals = (Long) m_fmapValCounts.get(lPropVal);
            if (null == nVals) {
              m_fmapValCounts.put(lPropVal, new Long(1l));
            } else {
              m_fmapValCounts.put(lPropVal, new Long(nVals.longValue() + 1l));
            }
          }
        }
        else {
          synchronized (this) {
            if (lPropVal.longValue() < m_lMin) {
              m_lMin = lPropVal.longValue();
            }

            if (lPropVal.longValue() > m_lMax) {
              m_lMax = lPropVal.longValue();
            }
          }
        }
      }
    }

    @Override
    protected synchronized void handleDelete(byte[] bytes) throws IOException {
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      DataInputStream in = new DataInputStream(bais);
      Long lPropVal = new Long(in.readLong());
      Long nVals = (Long) m_fmapValCounts.get(lPropVal);
      if (null == nVals) {
        throw new NoSuchElementException("deleted value not found in map");
      }
      // A count of 3 becomes 2, while a count of 1 removes the key so that firstKey and lastKey
      // stop reporting it.
      if (nVals.longValue() > 1l) {
        m_fmapValCounts.put(lPropVal, new Long(nVals.longValue() - 1l));
      } else {
        m_fmapValCounts.remove(lPropVal);
      }
    }

    @Override
    protected void portClosed() throws IOException {
      final String IDENTITY = "MinMax"; 
      Document document = null;
      Record record = null;
      Element root = null;
      Long lMin = null;
      Long lMax = null;
      // With updates, the bounds come from the map's first and last keys, so deletes in this batch
      // are reflected; an emptied map yields no record.
      if (getUpdateCount() > 0) {
        if (0 < m_fmapValCounts.size()) {
          lMin = (Long) m_fmapValCounts.firstKey();
          lMax = (Long) m_fmapValCounts.lastKey();
          
          root = getDocumentFactory().createElement("record");
          document = getDocumentFactory().createDocument(root);
          root.addElement("property").addAttribute("name", "maximum")
            .setText(lMax.toString());
          root.addElement("property").addAttribute("name", "minimum")
            .setText(lMin.toString());
        }
        // Retracts the MinMax record traced in an earlier batch before any replacement is emitted.
        if (MinMax.this.m_lMinInit != lMin || MinMax.this.m_lMaxInit != lMax) {
          RecordFactory.Trace trace = extractTrace(IDENTITY);
          if (null != trace) {
            trace.notifyDelete();
          }
        }
        if (null != document) {
          // The fixed identity lets a later batch find this record again through extractTrace.
          record = getRecordFactory().createRecord(IDENTITY, document);
        }
      }
      else {
        // True only once some value was seen; for the values 7 and 3, the minimum is 3 and the
        // maximum is 7.
        if (MinMax.this.m_lMax >= MinMax.this.m_lMin) {
          root = getDocumentFactory().createElement("record");
          document = getDocumentFactory().createDocument(root);
          root.addElement("property").addAttribute("name", "maximum")
            .setText(Long.toString(MinMax.this.m_lMax));
          root.addElement("property").addAttribute("name", "minimum")
            .setText(Long.toString(MinMax.this.m_lMin));
          record = getRecordFactory().createRecord(document);
        }
        
      }
      if (null != record) {
        emit(record);
      }
      super.portClosed();
    }
    
    RecordFactory.Trace extractTrace(String id) {
      return getRecordFactory().extractTrace(id, getPipelineEngine());
    }

  } // Engine

} // MinMax
