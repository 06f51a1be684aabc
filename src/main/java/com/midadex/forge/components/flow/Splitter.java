/*
 * Splits each incoming record at the elements chosen by splitXPath. For each distinct key, the
 * first element found is turned by the split stylesheet into a new record on the Split port. Every
 * chosen element is then replaced or removed by the result of the replacement stylesheet, and the
 * whole record leaves on the Original port. Keys come from keyXPath and are kept on disk with the
 * id first assigned by idXPath, so a key seen again makes no new split record but still gets its
 * stored id. For records with an identity, a block of output identities is reserved from a
 * persisted counter and traced, so a later delete can reach every record emitted for it. State is
 * loaded in batchStarted and saved in batchEnded, so the engine needs batchStarted before its
 * first record.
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
import com.midadex.forge.util.xml.FunctionContextWrapper;
import com.midadex.forge.util.xml.PreferredDocumentFactory;
import com.midadex.forge.util.xml.XSLTHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.jaxen.Context;
import org.jaxen.Function;

public class Splitter extends Component implements SplitterConfig {

  /**
   * Default selection: the property elements named 'key' directly under the record root, evaluated
   * in process against the root element; each result must be an Element.
   */
  XPath splitXPath = PreferredDocumentFactory.getDocumentFactory().
      createXPath("/record/property[@name='key']");
  public void setSplitXPath(XPath splitXPath) { this.splitXPath = splitXPath; }
  public XPath getSplitXPath() { return splitXPath; }

  /**
   * Evaluated against each split element to form its key; this default yields the element's string
   * value, which split turns into the key through toString.
   */
  XPath keyXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("string(.)");
  public void setKeyXPath(XPath keyXPath) { this.keyXPath = keyXPath; }
  public XPath getKeyXPath() { return keyXPath; }

  /**
   * Evaluated only when a key is new; local-id() is not a standard XPath function but is
   * registered by the Engine constructor to return the next id from localIdManager.
   */
  XPath idXPath = PreferredDocumentFactory.getDocumentFactory().
      createXPath("local-id()");
  public void setIdXPath(XPath idXPath) { this.idXPath = idXPath; }
  public XPath getIdXPath() { return idXPath; }

  /**
   * The Engine compiles whichever element is set when the engine is constructed, so a later change
   * only reaches engines created afterwards.
   */
  Element replacementStylesheet = defaultReplacementStyleSheet();
  public void setReplacementStylesheet(Element replacementStylesheet) { this.replacementStylesheet = replacementStylesheet; }
  public Element getReplacementStylesheet() { return replacementStylesheet; }
  /**
   * The root element is detached from its parsing document so the Engine can place it into a new
   * document; a parse failure becomes a RuntimeException during Splitter construction, since this
   * runs as a field initializer.
   */
  static Element defaultReplacementStyleSheet() {
    try {
      return (Element)(new SAXReader(PreferredDocumentFactory.getDocumentFactory()).
          read(new StringReader("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n" +
                          "  <!-- The splitXPath selects node(s) from a record, these are replaced by -->\n" +
                          "  <!-- the result(s) of the transformation of the replacementStylesheet -->\n" +
                          "  <!-- on the selected node(s). The resultant record is emitted out of the -->\n" +
                          "  <!-- 'Original' port. -->\n" +
                          "  <!--  The following is the identity transformation. -->\n" +
                          "  <xsl:template match=\"/\">\n" +
                          "    <xsl:copy-of select=\".\"/>\n" +
                          "  </xsl:template>\n" +
                          "</xsl:stylesheet>"))).getRootElement().detach();
    } catch (DocumentException de) {
      throw new RuntimeException(de);
    }
  }

  /**
   * The stylesheet receives the key and id as the XSLT parameters "key" and "id" set in split.
   */
  Element splitStylesheet = defaultSplitStylesheet();
  public void setSplitStylesheet(Element splitStylesheet) { this.splitStylesheet = splitStylesheet; }
  public Element getSplitStylesheet() { return splitStylesheet; }
  /**
   * Parsed and detached the same way as defaultReplacementStyleSheet; the inline stylesheet wraps
   * a copy of the split element in a record with id and key properties.
   */
  static Element defaultSplitStylesheet() {
    try {
      return (Element)(new SAXReader(PreferredDocumentFactory.getDocumentFactory()).
          read(new StringReader("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">\n" +
                          "  <!-- The splitXPath selects node(s) from a record, these are transformed by -->\n" +
                          "  <!-- the splitStylesheet. Each transformed node becomes a record and is -->\n" +
                          "  <!-- emitted out of the 'Split' port. -->\n" +
                          "  <!-- The following transformation prepends an 'id' and 'key' to a copy  -->\n" +
                          "  <!-- of the split node. -->\n" +
                          "  <xsl:param name=\"id\"/>\n" +
                          "  <xsl:param name=\"key\"/>\n" +
                          "  <xsl:template match=\"/\">\n" +
                          "    <record>\n" +
                          "      <property name=\"id\"><xsl:value-of select=\"$id\"/></property>\n" +
                          "      <property name=\"key\"><xsl:value-of select=\"$key\"/></property>\n" +
                          "      <xsl:copy-of select=\".\"/>\n" +
                          "    </record>\n" +
                          "  </xsl:template>\n" +
                          "</xsl:stylesheet>"))).getRootElement().detach();
    } catch (DocumentException de) {
      throw new RuntimeException(de);
    }
  }

  /**
   * One input, In, and two outputs: Original for the rewritten input records and Split for the new
   * records.
   */
  public Splitter() {
    addInput("In");
    addOutput("Original");
    addOutput("Split");
    setShape(EXTRACT_SHAPE);
  }

  public Component.Engine getEngine(Pipeline.Engine pipelineEngine) { return new Engine(pipelineEngine); }

  protected class Engine extends Component.Engine {

    class SplitInputPort extends InputPort {

      public SplitInputPort(String name) { super(name); }

      /**
       * Transformer objects are not thread-safe, so each thread gets its own, made lazily from the
       * shared compiled Templates; a failure surfaces as a RuntimeException on that thread's first
       * get.
       */
      ThreadLocal splitTransformer = new ThreadLocal() {
        public Object initialValue() {
          try { return splitTemplates.newTransformer(); }
          catch (TransformerConfigurationException e) {
            throw new RuntimeException("Failed to compile Split stylesheet", e);
          }
        }
      };
      Transformer getSplitTransformer() { return (Transformer)splitTransformer.get(); }

      ThreadLocal replacementTransformer = new ThreadLocal() {
        public Object initialValue() {
          try { return replacementTemplates.newTransformer(); }
          catch (TransformerConfigurationException e) {
            throw new RuntimeException("Failed to compile Replacement stylesheet", e);
          }
        }
      };
      Transformer getReplacementTransformer() { return (Transformer)replacementTransformer.get(); }

      /**
       * Emits zero or more records on Split through split, then one record on Original.
       */
      protected void process(Record record) {
        long nextID = 0;
        long firstID = 0;
        long numSplits = 0;
        boolean update = false;
        // Any result that is neither a List of Elements nor a single Element aborts the record
        // with a RuntimeException that carries the record's XML.
        Object result = splitXPath.evaluate(record.getXML().getRootElement());
        if (result instanceof List) {
          List results = (List)result;
          if (record.getIdentity() != null) {
            // Updateable input, allocate identities for splits
            synchronized (Engine.this) {
              // Reserves a block of identities under the engine lock: one per selected element
              // plus one for the original. Example: with outputCount 10 and three elements,
              // firstID and nextID start at 10 and outputCount becomes 14, so ids 10 to 13 belong
              // to this record alone.
              firstID = nextID = outputCount;
              numSplits = results.size();
              outputCount += (numSplits + 1);
              update = true;
            }
          }
          // Each call to split advances nextID only when it emits a split record with an identity.
          for (Iterator it = results.iterator(); it.hasNext(); ) {
            Object o = it.next();
            if (o instanceof Element) nextID = split((Element)o, nextID, update);
            else throw new RuntimeException("Split XPath evaluated to something not an Element on record: " + record.getXML().asXML());
          }
        } else if (result instanceof Element) {
          if (record.getIdentity() != null) {
            // Updateable input, allocate identities for splits
            synchronized (Engine.this) {
              // Same reservation as for a List, sized for one element plus the original.
              firstID = nextID = outputCount;
              numSplits = 1;
              outputCount += (numSplits + 1);
              update = true;
            }
          }
          nextID = split((Element)result, nextID, update);
        } else throw new RuntimeException("Split XPath evaluated to something not an Element on record: " + record.getXML().asXML());
        // The original takes the identity after the last split record emitted, so repeated keys
        // leave part of the block unused. Continuing the example, if only two of the three keys
        // are new, the splits get 10 and 11, the original gets 12, and emitCount below is 3.
        if (update) {
          // Update the identity of the Original SplitPoint, and emit()
          original.emit(getRecordFactory().createRecord(String.valueOf(nextID++), record.getXML()));
          // Collect a Trace for future delete operations.
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);
          // Counts the split records plus the original actually emitted; firstID and this count
          // are written as two 8-byte longs, the layout handleDelete reads back.
          long emitCount = nextID - firstID;
          try {
            dos.writeLong(firstID);
            dos.writeLong(emitCount);
            dos.flush();
          } catch (IOException e) { throw new RuntimeException(e); }
          // Attaches these 16 bytes to the incoming record as its trace; handleDelete decodes
          // them.
          trace(record, baos.toByteArray());
        } else {
          // Not updateable: pass the record on with its identity unchanged
          original.emit(record);
        }
      }

      /**
       *
       * @param splitPoint DOM4j element
       * @param nextID next identity to assign to an emitted split record
       * @param update whether to assign identities to emitted split records
       * @return the next identity, advanced if a split record was emitted with an identity
       */
      protected long split(Element splitPoint, long nextID, boolean update) {
        // Key derivation: a Node contributes its XML, a List the concatenated XML of its nodes,
        // and anything else its toString. For example, the default string(.) on <property
        // name="key">A</property> gives the key A.
        Object o = keyXPath.evaluate(splitPoint);
        if (o == null) throw new RuntimeException(
          "The XPath " + keyXPath.getText() + " did not return a value while splitting: " + splitPoint.asXML());
        String key;
        if (o instanceof Node) key = ((Node)o).asXML();
        else if (o instanceof List) {
          key = "";
          for (Iterator it = ((List)o).iterator(); it.hasNext(); ) key += ((Node)it.next()).asXML();
        } else key = o.toString();
        boolean unique = false;
        Long id;
        // The lookup and the insert share one lock, so two threads with the same new key cannot
        // both treat it as unique and both emit a split record.
        synchronized (knownKeys) {
          id = (Long)knownKeys.get(key);
          if (id == null) {
            // The id comes from idXPath only for a new key; a key met again reuses the stored id
            // in the replacement parameters.
            Number idVal = idXPath.numberValueOf(splitPoint);
            if (idVal == null) throw new RuntimeException(
                "The XPath " + idXPath.toString() + " did not return a Number while splitting: " + splitPoint.asXML());
            id = new Long(idVal.longValue());
            knownKeys.put(key, id);
            unique = true;
          }
        }
        // Copies the split element's name, attributes and content into a fresh element that roots
        // its own document, so both stylesheets match "/" on this element alone rather than on the
        // whole record.
        Element detached =
          getDocumentFactory().createElement(splitPoint.getQName()); //must be dom4j element
        detached.appendAttributes(splitPoint);
        detached.setContent(splitPoint.content());
        Document document = getDocumentFactory().createDocument(detached);
        DocumentSource docsrc = new DocumentSource(document);
        DocumentResult output = new DocumentResult();
        // Only a new key produces a split record; with an identity it is re-created under nextID,
        // which is then advanced.
        if (unique) {
          try {
            Transformer tx = getSplitTransformer();
            tx.setParameter("key", key);
            tx.setParameter("id", id);
            tx.transform(docsrc, output);
            Record record = getRecordFactory().createRecord(output.getDocument());
            if (update) split.emit(getRecordFactory().
                                   createRecord(String.valueOf(nextID++), record.getXML()));
            else split.emit(record);
          } catch (TransformerException te) {
            throw new RuntimeException("Split XSLT failed", te);
          }
        }
        // The replacement runs for every split element, new key or not, with the same key and id
        // parameters.
        try {
          Transformer tx = getReplacementTransformer();
          tx.setParameter("key", key);
          tx.setParameter("id", id);
          tx.transform(docsrc, output);
          Element root = output.getDocument().getRootElement();
          // A result with a root element overwrites the split element in place, changing the
          // record XML that process emits on Original; a result with no root element removes the
          // split element from the record.
          if (root != null) {
            splitPoint.setQName(root.getQName());
            splitPoint.attributes().clear();
            splitPoint.appendAttributes(root);
            splitPoint.setContent(root.content());
          } else splitPoint.detach();
          return nextID;
        } catch (TransformerException te) {
          throw new RuntimeException("Replacement XSLT failed", te);
        }
      }

      /**
       * Reads back the firstID and count written by process and notifies deletion of each identity
       * in that range; a missing trace aborts with a RuntimeException, after the earlier
       * identities in the range have already been notified.
       */
      protected void handleDelete(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(bais);
        long firstID = in.readLong();
        long numRecords = in.readLong();
        // Notify deletion of every record emitted for the traced original
        for(long id = firstID; id < firstID+numRecords; ++id) {
          RecordFactory.Trace trace = getRecordFactory().extractTrace(String.valueOf(id), getPipelineEngine());
          if(trace == null) {
            throw new RuntimeException("The trace for the given record identity: " + String.valueOf(id) +
                                       "does not exist. " + "Deletion failed.");
          }
          trace.notifyDelete();
        }
      }

      /**
       * Closing In closes both outputs, Split first.
       */
      protected void portClosed() { split.close(); original.close(); }
    }

    InputPort in;
    OutputPort original, split;
    IdManager localIdManager;

    Templates idTemplates;
    Templates replacementTemplates;
    Templates splitTemplates;

    /**
     * Disk-backed map from key string to Long id, shared by all threads of this engine and opened
     * in batchStarted.
     */
    FlushableMap knownKeys;
    /**
     * Next free output identity; read from and written to the output_count file so identities keep
     * rising across batches.
     */
    long outputCount = 0;

    protected Engine(Pipeline.Engine pipelineEngine) {
      super(pipelineEngine);
      this.in = new SplitInputPort("In");
      this.original = new OutputPort("Original");
      this.split = new OutputPort("Split");
      // Installs a local-id function on the component's idXPath that returns
      // localIdManager.getId(); localIdManager is only set in batchStarted, so idXPath must not be
      // evaluated before that.
      FunctionContextWrapper fc = new FunctionContextWrapper(idXPath.getFunctionContext());
      Function localIdFunction = new Function() {
        public Object call(Context ctx, List args) {
          return new Long(localIdManager.getId());
        }
      };
      fc.registerFunction(null, "local-id", localIdFunction);
      idXPath.setFunctionContext(fc);

      // Both stylesheets are compiled once into Templates here, so an invalid stylesheet fails
      // engine creation rather than the first record.
      if(!XSLTHelper.checkEnvironment()) throw new RuntimeException("XSLT Unavailable");
      Document document = getDocumentFactory().createDocument(replacementStylesheet);
      try {
        replacementTemplates = TransformerFactory.newInstance().
                               newTemplates(new DocumentSource(document));
      } catch (TransformerConfigurationException e) {
        throw new RuntimeException("Invalid Replacement stylesheet", e);
      }
      document = getDocumentFactory().createDocument(splitStylesheet);
      try {
        splitTemplates = TransformerFactory.newInstance().
                         newTemplates(new DocumentSource(document));
      } catch (TransformerConfigurationException e) {
        throw new RuntimeException("Invalid Split stylesheet", e);
      }
    }

    protected void batchStarted() throws IOException {

      // knownKeys and localIdManager are only created while their fields are null; localIdManager
      // then restores its saved state each batch.
      if (knownKeys == null) {
        File f = new File(getStateDirectory(), "KnownKeys");
        ByteArrayTranslator keyTx = new StringByteArrayTranslator();
        ByteArrayTranslator valueTx = ByteArrayTranslator.getTranslatorFor(Long.class);
        try { knownKeys = DiskCollectionFactory.makeMap(f, keyTx, valueTx); }
        catch (IOException ioe) { throw new RuntimeException("Unable to allocate key storage", ioe); }
      }

      if (localIdManager == null) localIdManager = new IdManager(new File(getStateDirectory(),
        "LocalIdManager"), 1L);
      localIdManager.restoreState();

      // A missing output_count file leaves outputCount unchanged, and a file too short to hold a
      // long is caught as EOFException with the same effect.
      try {
          File f = new File(getStateDirectory(), "output_count");
          if(f.exists()) {
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            try {
              outputCount = in.readLong();
            } finally {
              in.close();
            }
          }
      }
      catch (EOFException ignore) {}
    }

    protected void batchEnded() throws IOException {
      localIdManager.saveState();
      // knownKeys is closed, and so kept on disk, only when In saw updates in this batch;
      // otherwise destroy is called on it.
      if (in.getUpdateCount() > 0) knownKeys.close();
      else knownKeys.destroy();
      // Store output count
      DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(
          getStateDirectory(), "output_count"), false));
      out.writeLong(outputCount);
      out.close();
    }
  }







}
