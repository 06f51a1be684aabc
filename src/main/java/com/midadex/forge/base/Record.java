package com.midadex.forge.base;

import org.dom4j.Document;

/** Represents an individual content element that flows through a
 *  pipeline.  Each record is either an individual aggregate document,
 *  such as might be required when parsing a single record out of a
 *  file containing multiple records, or an individual content record,
 *  such as might be retrieved from a data store by an attribute name
 *  or name/value lookup.
 *
 *  <p> A record must be an XML document, but no particular schema is
 *  required.  Each record has an identity, enabling the pipeline to
 *  keep track of the record as it travels between components.
 *
 */
public class Record {
  /**
   * Fixed at construction. finishRecord on every emit tracker reports back to this factory.
   */
  final RecordFactory recordFactory;

  RecordFactory getRecordFactory() {
    return recordFactory;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // The XML View
  //
  //////////////////////////////////////////////////////////////////////

  /** The contents the record as an XML tree.
   *
   */
  Document xml;

  public Document getXML() {
    return xml;
  }

  /**
   * A null document throws NullPointerException, and a document without a root element is
   * rejected.
   */
  public void setXML(Document xml) {
    if (xml.getRootElement() == null) {
      throw new RuntimeException("Document must have a root element.");
    }
    this.xml = xml;
  }

  /**
   * This constructor leaves identity null.
   */
  Record(Document xml, RecordFactory recordFactory) {
    this.recordFactory = recordFactory;
    setXML(xml);
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Identity
  //
  //////////////////////////////////////////////////////////////////////

  /** A record ID string that is unique across the
   *  pipeline, such as a concatenation of a source
   *  document filename plus a byte offset.  When a pipeline is run two
   *  times and all components in the pipeline are entirely
   *  deterministic, then the same record must have the same record ID
   *  each time.
   *
   *  <p> Identities allow us to do sane things, such as refiring a
   *  document when it's clearly the same document but its content has
   *  changed, or detecting that something has already been processed by
   *  a pipeline.
   *
   */
  String identity;

  public String getIdentity() {
    return identity;
  }

  Record(String identity, Document xml, RecordFactory recordFactory) {
    this.recordFactory = recordFactory;
    this.identity = identity;
    setXML(xml);
  }

  /**
   * Tracing information for the record, or null if it's not being traced.
   *
   */
  RecordFactory.Trace trace;

  RecordFactory.Trace getTrace() {
    return trace;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // STALE RECORD EXCEPTIONS
  //
  //////////////////////////////////////////////////////////////////////

  class EmitTracker {
    boolean emitted = false;

    void setEmitted(boolean b) {
      emitted = b;
    }

    boolean getEmitted() {
      return emitted;
    }

    void finishRecord() {
      recordFactory.finishRecord(Record.this);
    }
  }

  /**
   * Starts with a tracker, so a new record can be emitted once without calling newEmitTracker.
   */
  EmitTracker emitTracker = new EmitTracker();

  EmitTracker getEmitTracker() {
    return emitTracker;
  }

  /**
   * Allowed only after emitted() has cleared the current tracker. Otherwise StaleRecordException
   * is thrown, so each emission pairs with exactly one tracker.
   */
  EmitTracker newEmitTracker() {
    if (emitTracker != null) {
      throw new StaleRecordException();
    }
    else {
      return emitTracker = new EmitTracker();
    }
  }

  /** Invalidates the Record, throwing an exception upon a second call
      to this method (therefore putting a Record in the pipeline only once).
  */
  void emitted() {
    // Marks the current tracker and then clears it. A second call before newEmitTracker throws,
    // and getEmitTracker returns null in between.
    if (emitTracker == null) {
      throw new StaleRecordException();
    }
    else {
      emitTracker.setEmitted(true);
      emitTracker = null;
    }
  }
}
