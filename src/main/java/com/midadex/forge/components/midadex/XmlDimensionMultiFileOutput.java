/*
 * Collects dimension-value records in disk-backed stores and, when a writer closes, writes them
 * out as one DIMENSIONS XML document, gzipped if the writer is compressed. Each record is keyed by
 * its dval_path. The text before the last unescaped slash names the parent, so the stored paths
 * form a tree, and the top-level paths are kept in a roots set. store turns a record into a small
 * byte memo of its path, node type and parent path, and remove(byte[]) reads that same memo back
 * to undo the insert. The stores are opened lazily by ensureState and closed by pause; on close
 * they are kept when updates occurred and destroyed otherwise.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.DiskRecordDataStore;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordData;
import com.midadex.forge.base.RecordDataStoreIndex;
import com.midadex.forge.components.output.MultiFileOutput;
import com.midadex.forge.util.FlushableMap;
import com.midadex.forge.util.FlushableMultiMap;
import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.flat.FlatProperty;
import com.midadex.forge.util.flat.FlatRecord;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * @see com.midadex.forge.components.output.MultiFileOutput
 */
public class XmlDimensionMultiFileOutput extends MultiFileOutput implements XmlDimensionMultiFileOutputConfig {

/**
 * Returns an Engine for performing the MultiFileOutput.
 *
 * @see Component.Engine
 */
public Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
	// Each call builds a fresh Engine bound to the given pipeline engine, with its own
	// reserved-name set.
	return new Engine(pipelineEngine);
}
	
/**
 * Adds two things to the multi-file engine: the set of property names that have dedicated XML
 * elements, and the writer it creates.
 */
protected class Engine extends MultiFileOutput.Engine {
	
	/**
	 * Internal set to store the names of properties we should skip when we write
	 * the dval
	 */
	Set reservedPropertyNames = new HashSet();
	
	protected Engine(Pipeline.Engine pipelineEngine) {
		
		super(pipelineEngine);

		/**
		 * Initialize the set of reserved property names we don't want to write
		 * as a generic property
		 */
		reservedPropertyNames.add("dimension_name");
		// dimension_name is only excluded here; the DIMENSION NAME attribute is taken from the
		// name property instead.
		reservedPropertyNames.add("dimension_source_type");
		reservedPropertyNames.add("dimension_source_file");
		
		// The dval_* names feed the DVAL TYPE attribute, DVAL_ID and the tree key; dval_path
		// itself is never written to the output.
		reservedPropertyNames.add("dval_id");
		reservedPropertyNames.add("dval_path");
		reservedPropertyNames.add("dval_type");

		// name and the two synonym kinds are merged into SYN elements by writeDVal, so they must
		// not also appear as PROP.
		reservedPropertyNames.add("name");
		reservedPropertyNames.add("search_synonym");
		reservedPropertyNames.add("match_synonym");
		
		// These range names are rendered as LBOUND/UBOUND by writeRange rather than as generic
		// properties.
		reservedPropertyNames.add("range_type");
		reservedPropertyNames.add("lower_bound");
		reservedPropertyNames.add("lower_closure");
		reservedPropertyNames.add("lower_infinite");
		reservedPropertyNames.add("upper_bound");
		reservedPropertyNames.add("upper_closure");
		reservedPropertyNames.add("upper_infinite");
	}

	/**
	 * Every output file gets its own XmlDimensionWriter, and with it its own state stores whose
	 * file names carry getFilenameSuffix.
	 */
	protected Writer createWriter(File file, boolean compressed) {
		return new XmlDimensionWriter(file, compressed);
	}
	
	/**
	 * Writes nothing while records arrive; it keeps them on disk and writes the full tree in
	 * close, so a child and its parent may be stored in either order.
	 */
	class XmlDimensionWriter extends Writer {
		
		/**
		 * Node-type tags written into the memo bytes by store and read back by remove(byte[]);
		 * their values are part of that memo format.
		 */
		static final short CHILD = 0;
		static final short ROOT = 1;
		
		/**
		 * dvals holds each record's XML; dvalIndex maps dval_path to the memo dvals.put returned;
		 * dvalPathToChildrenPaths maps a path to its child paths; roots lists top-level paths. All
		 * four are null until ensureState and again after pause.
		 */
		DiskRecordDataStore dvals;
		FlushableMap dvalIndex;
		FlushableMultiMap dvalPathToChildrenPaths;
		FlushableSet roots; // DVal paths only
		
		XmlDimensionWriter(File file, boolean compressed) {
			super(file, compressed);
		}

		/**
		 * Only dvals is tested because the four stores are created together and nulled together in
		 * pause; reopening uses the same file names in the state directory.
		 */
		void ensureState() throws IOException {
			if (dvals == null) {
				String suffix = getFilenameSuffix();
				dvals = new DiskRecordDataStore(new File(getStateDirectory(), "dvals."+ suffix));
				dvalIndex = RecordDataStoreIndex.getRecordDataStoreIndex(dvals, 
						new File(getStateDirectory(), "dvalIndex." + suffix));
				dvalPathToChildrenPaths = DiskCollectionFactory.makeMultiMap(
						new File(getStateDirectory(), "DPTCP." + suffix), 
						String.class, String.class
				);
				roots = DiskCollectionFactory.makeSet(
						new File(getStateDirectory(), "roots."+ suffix), String.class
				);
			}
		}

		/**
		 * Must only be called while the stores are open, since it dereferences each one; nulling
		 * them makes the next ensureState reopen them.
		 */
		protected synchronized void pause() throws IOException {
			dvals.close();
			dvals = null;
			dvalIndex.close();
			dvalIndex = null;
			dvalPathToChildrenPaths.close();
			dvalPathToChildrenPaths = null;
			roots.close();
			roots = null;
		}

		/**
		 * Returns the path up to the last unescaped slash, or null for a top-level path; a
		 * backslash makes the loop skip the next character, and the final character is never
		 * examined. Example: /Color/A\/B sets the index at 0 and 6, skips the escaped slash at 9,
		 * and gives /Color; /A\/B ends with index 0 and so is a root.
		 */
		String getDvalParentPath(String dvalpath) {
			int lastIndex = dvalpath.lastIndexOf("/");
			// A path whose only slash is the leading one, such as /Color, is a root without
			// scanning.
			if (lastIndex == 0) {
				return null;
			}
			int slashIndex = -1;
			for (int i = 0; i < dvalpath.length() - 1; i++) {
				if (dvalpath.charAt(i) == '/')
					slashIndex = i;
				if (dvalpath.charAt(i) == '\\')
					i++;
			}
			// A path with no unescaped slash before its last character cannot be placed in the
			// tree.
			if (slashIndex < 0)
				throw new RuntimeException("Invalid DValPath provided: " + dvalpath);
			if (slashIndex == 0)
				return null;
			return dvalpath.substring(0,slashIndex);
		}
		
		/**
		 * Stores the record, links it into the tree, and returns the memo that remove(byte[])
		 * needs. A record with null identity is still stored and linked but gets no memo.
		 */
		synchronized byte[] store(Record record) throws IOException {
			ensureState();
			FlatRecord rec = new FlatRecord(record.getXML());
			String dval_id = rec.getProperty("dval_id").getValue();
			String dval_path = rec.getProperty("dval_path").getValue();
			byte[] memo = null;
			// A path already in the index aborts before anything is stored, so each path maps to
			// exactly one stored dval.
			byte[] collision = (byte[]) dvalIndex.get(dval_path);
			if (collision != null) {
				RecordData existing = dvals.get(collision);
				throw new RuntimeException("DVal with duplicate id: " + existing.getXML().asXML() + "\nExisting DVal: " + record.getXML().asXML());
			}
			memo = dvals.put(new RecordData(dval_id, record.getXML()));
			dvalIndex.put(dval_path, memo);
			// The parent need not be stored yet; the child is filed under the parent path and is
			// written only when a stored node with that path is reached from a root.
			String parent_path = getDvalParentPath(dval_path);
			short type = ROOT;
			if (parent_path == null) {
				addRoot(dval_path);
			} else {
				type = CHILD;
				addChildOf(parent_path, dval_path);
			}
			if (record.getIdentity() == null)
				return null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
	
			// Field order here (UTF path, short type, UTF parent only for CHILD) must match the
			// reads in remove(byte[]).
			dos.writeUTF(dval_path);
			dos.writeShort(type);
			if (type == CHILD)
				dos.writeUTF(parent_path);
			dos.flush();
			return baos.toByteArray();
		}
		
		/**
		 * All storage happens here, which is why the RecordData overload below is left empty.
		 */
		protected synchronized byte[] write(Record record) throws IOException {
			return store(record);
		}
		
		protected void write(RecordData recordData) throws IOException {
			/* Do nothing. We do it all in the other method. */
		}

		/**
		 * Decodes a memo from store, removes that dval by path, then drops it from its parent's
		 * child list or from roots, according to its type tag.
		 */
		protected synchronized void remove(byte[] bytes) throws IOException {
			ensureState();
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream in = new DataInputStream(bais);
			String dval_path = in.readUTF();
			short type = in.readShort();
			String parent_path = null;
			if (type == CHILD) {
				parent_path = in.readUTF();
			}
			remove(dval_path);
			if (type == CHILD) {
				removeChildMapping(parent_path, dval_path);
			} else {
				removeRoot(dval_path);
			}
		}

		/**
		 * Throws if the path is not indexed. Deletes the stored record and its index entry, clears
		 * the path's own child list, then calls itself for each path that getChildrenOf returns
		 * afterwards.
		 */
		protected synchronized void remove(String dval_path) throws IOException {
			byte[] memo = (byte[])dvalIndex.get(dval_path);
			if (memo == null) {
				throw new RuntimeException("Attempt to retrieve invalid DVal: " + dval_path);
			}
			dvals.remove(memo);
			dvalIndex.remove(dval_path);
			removeChildMappings(dval_path);
			Iterator i = getChildrenOf(dval_path).iterator();
			while (i.hasNext()) {
				remove((String)i.next());
			}
		}

		/**
		 * The stream is closed in finally even if writing fails; in that case the store handling
		 * below is not reached. With a positive update count the stores are closed and kept; with
		 * zero they are destroyed.
		 */
		protected synchronized void close() throws IOException {
			OutputStream os = new BufferedOutputStream(new FileOutputStream(getFile()));
			if (getCompressed())
				os = new GZIPOutputStream(os);
			try {
				writeDimensions(os);
			} finally {
				os.close();
			}
			if (getUpdateCount() > 0) {
				dvals.close();
				dvalIndex.close();
				dvalPathToChildrenPaths.close();
				roots.close();
			} else {
				dvals.destroy();
				dvalIndex.destroy();
				dvalPathToChildrenPaths.destroy();
				roots.destroy();
			}
		}

		/**
		 * With no updates it reports non-empty without touching the stores; otherwise it opens
		 * them and checks whether any path remains indexed.
		 */
		protected synchronized boolean isEmpty() throws IOException {
			if (getUpdateCount() == 0) return false;
			ensureState();
			return dvalIndex.size() == 0;
		}

		void removeChildMapping(String path, String child) {
			Collection c = (Collection)dvalPathToChildrenPaths.get(path);
			c.remove(child);
		}

		void removeChildMappings(String id) {
			Collection c = (Collection)dvalPathToChildrenPaths.get(id);
			c.clear();
		}

		/**
		 * Callers get whatever the multimap holds for the path, which writeDimNode allows to be
		 * null.
		 */
		Collection getChildrenOf(String dval_path) throws IOException {
			return (Collection)dvalPathToChildrenPaths.get(dval_path);
		}

		void addChildOf(String path, String child) throws IOException {
			dvalPathToChildrenPaths.put(path, child);
		}

		void addRoot(String dval_path) throws IOException {
			roots.add(dval_path);
		}

		void removeRoot(String dval_path) throws IOException {
			roots.remove(dval_path);
		}
		
		/**
		 * Pretty-prints with text left untrimmed, so synonym and property values keep their
		 * whitespace, and writes empty elements in short form. The DOCTYPE names dimensions.dtd as
		 * its system id, and each root becomes one DIMENSION, in roots iteration order.
		 */
		void writeDimensions(OutputStream os) throws IOException {
			try {
				OutputFormat fmt = OutputFormat.createPrettyPrint();
				fmt.setTrimText(false);
				fmt.setExpandEmptyElements(false);
				XMLWriter writer = new XMLWriter(os, fmt);

                getLogger().info("Writing dimensions");
				
				writer.startDocument();
				writer.startDTD("DIMENSIONS", "", "dimensions.dtd");
				writer.endDTD();
				AttributesImpl attrs = new AttributesImpl();
				writer.startElement("", "", "DIMENSIONS", attrs);
				Iterator it = roots.iterator();
				while (it.hasNext()) {
					writeDimension(writer, (String)it.next());
				}
				writer.endElement("", "", "DIMENSIONS");
				writer.endDocument();
				writer.flush();
				writer.close();
				
				getLogger().info("Done writing dimensions.");
				
			} catch (SAXException sex) {
				// SAX errors are rethrown unchecked, so close still reaches its finally block and
				// closes the stream.
				throw new RuntimeException("Unable to write dimensions", sex);
			}
		}
		
		/**
		 * Looks up the memo for the path and rebuilds a FlatRecord from the stored XML; an unknown
		 * path throws.
		 */
		FlatRecord getDVal(String path) throws IOException {
			byte[] memo = (byte[])dvalIndex.get(path);
			if (memo == null) {
				throw new RuntimeException("Attempt to retrieve invalid DVal: " + path);
			}
			RecordData data = dvals.get(memo);
			return new FlatRecord(data.getXML());
		}
		
		/**
		 * The root dval supplies the DIMENSION attributes: NAME from its name property, plus
		 * SRC_TYPE and SRC_FILE when present. DIMENSION_ID repeats its dval_id, and the root is
		 * then also written as the first DIMENSION_NODE.
		 */
		void writeDimension(XMLWriter writer, String id) throws IOException, SAXException {
			AttributesImpl attrs = new AttributesImpl();
			FlatRecord dval = getDVal(id);
			String name = dval.getProperty("name").getValue();
			attrs.addAttribute("", "", "NAME", "", name);
			if (dval.hasProperty("dimension_source_type")) {
				String sourceType = dval.getProperty("dimension_source_type").getValue();
				attrs.addAttribute("", "", "SRC_TYPE", "", sourceType);
			}
			if (dval.hasProperty("dimension_source_file")) {
				String sourceFile = dval.getProperty("dimension_source_file").getValue();
				attrs.addAttribute("", "", "SRC_FILE", "", sourceFile);
			}
			writer.startElement("", "", "DIMENSION", attrs);
			Element did = getDocumentFactory().createElement("DIMENSION_ID");
			did.addAttribute("ID", dval.getProperty("dval_id").getValue());
			writer.write(did);
			writeDimNode(writer, id, dval);
			writer.endElement("", "", "DIMENSION");
		}
		
		/**
		 * Each node wraps its own DVAL followed by its children's nodes, depth-first, so nesting
		 * depth follows path depth. A child path with no stored dval makes getDVal throw.
		 */
		void writeDimNode(XMLWriter writer, String id, FlatRecord dval) throws IOException, SAXException {
			AttributesImpl attrs = new AttributesImpl();
			writer.startElement("", "", "DIMENSION_NODE", attrs);
			writeDVal(writer, id, dval);
			Collection children = getChildrenOf(id);
			if (children != null) {
				Iterator i = children.iterator();
				while(i.hasNext()) {
					String child_path = (String)i.next();
					FlatRecord child = getDVal(child_path);
					writeDimNode(writer, child_path, child);
				}
			}
			writer.endElement("", "", "DIMENSION_NODE");
		}
		
        /**
         * Constant for logical OR to set the DISPLAY bit on in a set of integer flags
         */
        static final int DISPLAY = 1;
               /**
        	    * Constant for logical OR to set the SEARCH bit on in a set of integer flags
        	    */
        static final int SEARCH = 2;
                      /**
        	       * Constant for logical OR to set the CLASSIFY bit on in a set of integer flags
        	       */
        static final int CLASSIFY = 4;
        
		/**
		 * TYPE comes from dval_type. Contents follow a fixed order: synonyms, then the range if
		 * range_type exists, then every non-reserved property as PROP.
		 */
		void writeDVal(XMLWriter writer, String id, FlatRecord dval) throws IOException, SAXException {
			AttributesImpl attrs = new AttributesImpl();
			String dval_type = dval.getProperty("dval_type").getValue();
			attrs.addAttribute("", "", "TYPE", "", dval_type);
			writer.startElement("", "", "DVAL", attrs);
			Element did = getDocumentFactory().createElement("DVAL_ID");
			did.addAttribute("ID", dval.getProperty("dval_id").getValue());
			writer.write(did);

			// Combine all property flags for the synonyms
			Map syns = new HashMap();
			// Synonyms are grouped by text, OR-ing one flag per property kind. Example: name Red
			// plus search_synonym Red give 1|2 = 3, so one SYN with DISPLAY and SEARCH TRUE and
			// CLASSIFY FALSE.
			Iterator it = dval.properties().iterator();
			while (it.hasNext()) {
				FlatProperty prop = (FlatProperty)it.next();
				String name = prop.getName();
				String syn = prop.getValue();
				if (name.equals("name")) {							
                    Integer flags = (Integer)syns.get(syn);
                    if (flags == null)
                        flags = new Integer(DISPLAY);
                    else
                        flags = new Integer(flags.intValue() | DISPLAY);
                    syns.put(syn, flags);
                } else if (name.equals("search_synonym")) {
                    Integer flags = (Integer)syns.get(syn);
                    if (flags == null)
                        flags = new Integer(SEARCH);
                    else
                        flags = new Integer(flags.intValue() | SEARCH);
                    syns.put(syn, flags);
                } else if (name.equals("match_synonym")) {
                    Integer flags = (Integer)syns.get(syn);
                    if (flags == null)
                        flags = new Integer(CLASSIFY);
                    else
                        flags = new Integer(flags.intValue() | CLASSIFY);
                    syns.put(syn, flags);
                }
			}
			
						// Write out the synonyms
			Iterator synonymIterator = syns.keySet().iterator();
			// syns is a HashMap, so SYN order does not follow property order in the record.
			while (synonymIterator.hasNext()) {
				String syn = (String)synonymIterator.next();
				Integer flags = (Integer)syns.get(syn);
				writeSynonym(writer, syn, flags.intValue());
			}
			// Write out the range
			if (dval.hasProperty("range_type")) {
				writeRange(writer, dval);
			}
			// Write out the user defined properties
			Iterator propertyIterator = dval.properties().iterator();
			// Non-reserved properties are written in record order, and a repeated property
			// produces one PROP per occurrence.
			while (propertyIterator.hasNext()) {
				FlatProperty prop = (FlatProperty)propertyIterator.next();
				if (!reservedPropertyNames.contains(prop.getName())) {
					writeProperty(writer, prop);
				}
			}
			writer.endElement("", "", "DVAL");
		}
		
		/**
		 * Always writes all three attributes, each TRUE when its bit is set in flags and FALSE
		 * otherwise; flags 5 yields DISPLAY TRUE, SEARCH FALSE, CLASSIFY TRUE.
		 */
		void writeSynonym(XMLWriter writer, String syn, int flags) throws IOException, SAXException {
            AttributesImpl attrs = new AttributesImpl();

            if ((flags & DISPLAY) != 0)
                attrs.addAttribute("", "", "DISPLAY", "", "TRUE");
            else
                attrs.addAttribute("", "", "DISPLAY", "", "FALSE");
            if ((flags & SEARCH) != 0)
                attrs.addAttribute("", "", "SEARCH", "", "TRUE");
            else
                attrs.addAttribute("", "", "SEARCH", "", "FALSE");
            if ((flags & CLASSIFY) != 0)
                attrs.addAttribute("", "", "CLASSIFY", "", "TRUE");
            else
                attrs.addAttribute("", "", "CLASSIFY", "", "FALSE");

            writer.startElement("", "", "SYN", attrs);
			writer.write(syn);
			writer.endElement("", "", "SYN");
		}
		
		/**
		 * Builds both BOUND elements from the range properties in record order, then wraps them in
		 * LBOUND and UBOUND. range_type sets TYPE, a bound sets VALUE, an infinite property sets
		 * VALUE to POS_INF or NEG_INF, and a closure sets CLOSURE; unrecognized values throw, and
		 * a missing property just leaves its attribute off.
		 */
		void writeRange(XMLWriter writer, FlatRecord dval) throws IOException, SAXException {
			Element lbound = getDocumentFactory().createElement("BOUND");
			Element ubound = getDocumentFactory().createElement("BOUND");
			Iterator it = dval.properties().iterator();
			while (it.hasNext()) {
				FlatProperty prop = (FlatProperty)it.next();
				String name = prop.getName();
				String value = prop.getValue();
				if (name.equals("range_type")) {
					if (value.equals("numeric")) {
						lbound.addAttribute("TYPE","FLOAT");
						ubound.addAttribute("TYPE","FLOAT");
					} else if (value.equals("alpha")) {
						lbound.addAttribute("TYPE","STRING");
						ubound.addAttribute("TYPE","STRING");
					} else {
						throw new RuntimeException("Unrecognized value for range_type: " + value);
					}
				} else if (name.equals("lower_bound")) {
					// dom4j's addAttribute replaces an existing attribute of the same name, so if
					// both lower_bound and lower_infinite are present, whichever comes later in
					// the record wins.
					lbound.addAttribute("VALUE", value);
				} else if (name.equals("lower_closure")) {
					if (value.equals("closed")) {
						lbound.addAttribute("CLOSURE", "CLOSED");
					} else if (value.equals("open")) {
						lbound.addAttribute("CLOSURE", "OPEN");
					} else {
						throw new RuntimeException("Unrecognized value for lower_closure: " + value);
					}
				} else if (name.equals("lower_infinite")) {
					if (value.equals("positive")) {
						lbound.addAttribute("VALUE", "POS_INF");
					} else if (value.equals("negative")) {
						lbound.addAttribute("VALUE", "NEG_INF");
					} else {
						throw new RuntimeException("Unrecognized value for lower_infinite: " + value);
					}
				} else if (name.equals("upper_bound")) {
					ubound.addAttribute("VALUE", value);
				} else if (name.equals("upper_closure")) {
					if (value.equals("closed")) {
						ubound.addAttribute("CLOSURE", "CLOSED");
					} else if (value.equals("open")) {
						ubound.addAttribute("CLOSURE", "OPEN");
					} else {
						throw new RuntimeException("Unrecognized value for upper_closure: " + value);
					}
				} else if (name.equals("upper_infinite")) {
					if (value.equals("positive")) {
						ubound.addAttribute("VALUE", "POS_INF");
					} else if (value.equals("negative")) {
						ubound.addAttribute("VALUE", "NEG_INF");
					} else {
						throw new RuntimeException("Unrecognized value for upper_infinite: " + value);
					}
				}
			}
			writer.startElement("", "", "LBOUND", new AttributesImpl());
			writer.write(lbound);
			writer.endElement("", "", "LBOUND");
			writer.startElement("", "", "UBOUND", new AttributesImpl());
			writer.write(ubound);
			writer.endElement("", "", "UBOUND");
		}
		
		/**
		 * attrs is cleared after PROP is started, so PVAL is written with no attributes and NAME
		 * belongs only to PROP.
		 */
		void writeProperty(XMLWriter writer, FlatProperty prop) throws IOException, SAXException {
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("", "", "NAME", "", prop.getName());
			writer.startElement("", "", "PROP", attrs);
			attrs.clear();
			writer.startElement("", "", "PVAL", attrs);
			writer.write(prop.getValue());
			writer.endElement("", "", "PVAL");
			writer.endElement("", "", "PROP");
		}
	}
	
}

}
