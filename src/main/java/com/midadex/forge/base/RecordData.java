package com.midadex.forge.base;

import com.midadex.forge.util.xml.XMLHelper;

import org.dom4j.Document;

/** Holds XML content that was previously created by a {@link Component}
 *  in the pipeline.
 *
 *  <p> Because the XML content may be large, it may be stashed off in
 *  a {@link RecordDataStore} and recreated later.
 *
 */
public class RecordData {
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

  Document xml;

  public Document getXML() {
    return xml;
  }

  /**
   * A null document is also accepted.
   */
  public void setXML(Document xml) {
    // unlike Record, a document without a root element is accepted here
    this.xml = xml;
  }

  public RecordData(String identity, Document xml) {
    this.identity = identity;
    setXML(xml);
  }

  /** Deeply copies the indicated RecordData, rendering the newly created
      RecordData independent of the one passed in.
      @param  other   RecordData to copy
  */
  public RecordData(RecordData other) {
    this.identity = other.identity;
    setXML(XMLHelper.deepCopy(other.xml));
  }

  /** Creates a RecordData using the referring records contents.
      @param  record  record whose identity and XML are used
  */
  public RecordData(Record record) {
    this.identity = record.getIdentity();
    // Stash away reference to Record contents.
    setXML(record.getXML());
  }
}
