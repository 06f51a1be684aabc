package com.midadex.forge.components.flow;

import com.midadex.forge.base.ByteArrayByteArrayTranslator;
import com.midadex.forge.base.CachingRecordDataStore;
import com.midadex.forge.base.Component;
import com.midadex.forge.base.DiskCollectionFactory;
import com.midadex.forge.base.DiskRecordDataStore;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordData;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.util.CartesianProduct;
import com.midadex.forge.util.FlushableMultiMap;
import com.midadex.forge.util.FlushableSet;
import com.midadex.forge.util.MultiMap;
import com.midadex.forge.util.PreferredStringHash;
import com.midadex.forge.util.xml.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * <p>
 * Abstract base class for joiner components with a "Left" and a "Right"
 * input and an "Out" output.
 * </p> 
 *  
 */
abstract public class AbstractJoiner extends Component implements AbstractJoinerConfig {

	/**
	 * Shared by all engines and passed as "no sibling entries"; it must stay empty and unmodified.
	 */
	static final List emptyList = new ArrayList();
	
	public AbstractJoiner() {
		addInput("Left");
		addInput("Right");
		addOutput("Out");
	}
	
    /**
     * <p>
     * The Engine implementation for this component.
     * </p>
     * 
     */
	abstract protected class Engine extends Component.Engine {

		// The kind of each input port is chosen in configure():
		// - neither input uses multiple keys: both ports are OneToOneInputPorts;
		// - the port that uses multiple keys is a ManyToOneInputPort and its
		//   single-key sibling is a OneToManyInputPort, which must match;
		// - both inputs using multiple keys is rejected.
		
		// An engine InputPort class can eventually be either a OneToOneInputPort,
		// OneToManyInputPort, or ManyToOneInputPort depending on the configuration
		// of the key and multi-key attribute.
		abstract class Config {
			
			// The name of the input port.
			String name;
			
			// The inputConfig associated with this input port.
			InputConfig inputConfig;

			// The selectKeys method using the results from the inputConfig and next
			// verifies that multi-key is supported in the event that more than one key
			// is returned from the task.
			List selectKeys(Document document) {
				List keys = inputConfig.selectKeys(document);
				
				// If it is determined that multi-key is not supported and more than one
				// key is selected, then log a warning message. 
				if(!this.getMultiKey() && keys.size() > 1) {
					// Only the first key is kept; the result is a view of the selected list.
					getLogger().warning(getName() + " port does not support multiple keys, using the first key '" + keys.get(0) + "'.");
					keys = keys.subList(0, 1);
				}
				return keys;
			}
			
			// The constructor takes in a name of the port and associated inputConfig.
			Config(String name, InputConfig inputConfig) {
				this.name = name;
				this.inputConfig = inputConfig;
			}
			
			// Whether this port accepts multiple keys per record.
			boolean getMultiKey() {
				return inputConfig.getMultiKey();
			}
			
			// Abstract from the mustMatch implementation.
			boolean getMustMatch() {
				return inputConfig.getMustMatch();
			}
			
			// Abstract the name of the port
			String getName() {
				return name;
			}
			
			// Abstract from the sibling engine InputPort implementation
			// which is either a OneToOneInputPort, OneToManyInputPort,
			// or ManyToOneInputPort.
			abstract InputPort sibling();
			
			// Abstract from the combine method implementation.
			abstract Document combine(Document mine, Collection others);

		}
		
		// The abstract InputPort engine implementation for handling
		// both batch and update stages.
		private abstract class InputPort extends Component.Engine.InputPort {
			
			// The port config
			Config config;

			// Disk storage
			DiskRecordDataStore storage;
			// Indexes that need to be maintained across flushes.
			FlushableMultiMap batchIndex, updateIndex;
			// The newly arrived entries will be audited.
			UnmatchedAuditor unmatched;
			NewEntryAuditor newEntries;
			
			// Booleans to handle close logic.
			boolean closed; // Set when the port has finished closing.
			boolean immutable; // Set when the port starts closing.

			public InputPort(Config config) {
				super(config.getName());
				this.config = config;
			}
				
			// Abstract methods are called which the input port must implement
			// to behave properly during the process and handleDelete stages.
			abstract UnmatchedAuditor makeUnmatchedAuditor() throws IOException;
			abstract NewEntryAuditor makeNewEntryAuditor() throws IOException;
			
			// The abstract methods to handle two different closing
			// stages. bothImmutable and siblingImmutable.
			abstract void siblingImmutable() throws IOException;
			abstract void bothImmutable() throws IOException;
			
			// A default validate method verifies that the two ports do not
			// receive both updateable and transient records.
			protected void validate(Record record) {
				// The sibling's counts are read here, so both ports check under the same engine
				// lock.
				synchronized (AbstractJoiner.Engine.this) {
					super.validate(record);
					if((getUpdateCount() > 0 && config.sibling().getTransientCount() > 0)
							|| (getTransientCount() > 0 && config.sibling().getUpdateCount() > 0))
						throw new RuntimeException("A Joiner can not process both updateable and transient records.");
				}
			}
			
			// Determine if the port has completed the close stage.
			boolean isClosed() {
				return closed;
			}
			
			// Determine if the port has entered the close stage.
			boolean isImmutable() {
				synchronized (AbstractJoiner.Engine.this) {
					return immutable;
				}
			}
			
			// Allow setting  the flag which determines if the
			// input port is currently in an immutable state.
			void setImmutable(boolean b) {
				synchronized (AbstractJoiner.Engine.this) {
					immutable = b;
				}
			}

			
			// The batchStarted is called once at the beginning of
			// the process stage of the pipeline, and is initializes
			// the storage member and index/collection members.
			protected void batchStarted() throws IOException {
				closed = false;
				immutable = false;
				storage = new CachingRecordDataStore(new File(getStateDirectory(), "records"), 1024);
				batchIndex = makeIndex("batch-index");
				updateIndex = makeIndex("update-index");
				unmatched = makeUnmatchedAuditor();
				newEntries = makeNewEntryAuditor();
			}
			
			// The batchEnded is called once at the end of the process
			// stage.  The tasks here move the batchIndex data over to
			// the updateIndex and keep the storage if updateable
			// records were processed; otherwise everything is destroyed.
			protected void batchEnded() throws IOException {
				// When updateable records arrived, the batch index is merged into the update index
				// and storage is kept so later deletes can find the records. Otherwise all state
				// is discarded. The merge must happen before batchIndex is destroyed.
				if(this.getUpdateCount() > 0) {
					for(Iterator i = batchIndex.entries().iterator(); i.hasNext();) {
						MultiMap.Entry e = (MultiMap.Entry) i.next();
						updateIndex.put(e.getKey(), e.getValue());
					}
					batchIndex.destroy();
					updateIndex.close();
					storage.close();
				} else {
					updateIndex.destroy();
					batchIndex.destroy();
					storage.destroy();
				}
				unmatched.finish();
				newEntries.finish();
			}
			
			// The process method is called for each record that arrives
			// on the input port.  A BatchEntry object holds the Record,
			// any sibling entries that match the key, and then determines
			// if an output can be emitted.  If unmatches are allowed, then
			// it adds to the unmatched processing context for handling
			// which is determined at the end of the batch and during the
			// close stage.
			protected void process(Record record) throws IOException {
				final BatchEntry entry = new BatchEntry(record);

				// A record with identity is always stored and traced so a later delete can find
				// it. A record without identity is stored only while the sibling still accepts
				// records; after that it stays in memory with a null memo and is never indexed.
				if (record.getIdentity() != null) {
					entry.store();
					trace(record, entry);
				} else if (!sibling().isImmutable()) {
					entry.store();
				}
				Match match = null;
				synchronized (AbstractJoiner.Engine.this) {
					newEntries.add(entry);
					// The match is built and its work queued under the engine lock. The work,
					// including emission, runs after the lock is released.
					match = new MatchBuilder(sibling().getFetcher()).getMatch(entry);
					if (match.isComplete()) {
						match.enqueueWork(new EmitMatchWork());
					}

					unmatched.entryAdded(match);
				}
				match.doWork();
			}
			
			// The handleDelete class is the method called when updateable records
			// arrive on the input port.  These records were previously trace()ed.
			protected void handleDelete(byte[] bytes) throws IOException {
				final UpdateEntry entry = new UpdateEntry(bytes, true);
				Match match;
				synchronized (AbstractJoiner.Engine.this) {
					entry.unindex();
					Fetcher fetcher = sibling().getUpdateFetcher();
					match = new MatchBuilder(fetcher).getMatch(entry);
					new IncrementRefCountMatchWork().apply(match);
					if (match.isComplete()) {
						match.enqueueWork(new NotifyDeleteMatchWork());
					}
					unmatched.entryDeleted(match);
					match.enqueueWork(new DecrementRefCountMatchWork());
				}
				match.doWork();
				entry.decrementRefCount();
			}
			
			// Called when this input port is closed.  When both input
			// ports are closed, the output port is closed as well.
			protected void portClosed() {
				try {
					AbstractJoiner.Engine.this.close(this);
				} catch(IOException ioe) {
					throw new RuntimeException(ioe);
				}
			}
			
			// Return the InputPort engine implementation for the
			// other sibling input port.
			InputPort sibling() {
				return config.sibling();
			}
			
            // Creates a disk backed set of record memos in the
            // state directory under the given name.
            FlushableSet makeSet(String name) throws IOException {
            	return DiskCollectionFactory.makeSet(new File(getStateDirectory(),name), 
            			new ByteArrayByteArrayTranslator(storage.getMemoLength(), false));
            }
			
            // Creates a disk backed multi-map from key hashes to record
            // memos in the state directory under the given name.
            FlushableMultiMap makeIndex(String name) throws IOException {
            	return DiskCollectionFactory.makeMultiMap(new File(getStateDirectory(),name),
						new ByteArrayByteArrayTranslator(PreferredStringHash.getMaximumHashLength(), true),
						new ByteArrayByteArrayTranslator(storage.getMemoLength(), false)
            	);
            }

			// <p>
			// A <tt>NewEntryAuditor</tt> keeps the newly arrived record entries so that
			// they can be matched again with the sibling input port during the close stage.
			// <p>
			abstract class NewEntryAuditor {
				
				// The set of newly arrived candidate record entries. 
				FlushableSet newSet;
				
				// The constructor creates the disk backed set of new entry memos.
				NewEntryAuditor() throws IOException {
					newSet = makeSet("new-entry-set");
				}
				
				// The add method indexes an entry while the sibling is not yet
				// immutable or when the entry has an identity, and remembers it
				// while the sibling is not immutable and has update entries.
				void add(BatchEntry e) {
					if (!sibling().isImmutable() || e.id != null) {
						e.index();
					}
					if (!sibling().isImmutable() && !sibling().updateIndex.isEmpty()) {
						newSet.add(e.getMemo());
					}
				}
				
				// Matches the remembered new entries.
				void batchMatch() throws IOException {
					batchMatch(newSet);
				}
				
				// The batchMatch method iterates the entries and passes each to
				// mixedGenerationsMatch, which subclasses override to produce
				// joined and/or unmatched records.
				void batchMatch(Collection c) throws IOException {
					for (Iterator i = c.iterator(); i.hasNext();) {
						mixedGenerationsMatch(new BatchEntry((byte[]) i.next(),true));
					}
				}
				
				// The update match passes each of the given update entries
				// to mixedGenerationsMatch.
				void updateMatch(Collection c) throws IOException {
					for (Iterator i = c.iterator(); i.hasNext();) {
						mixedGenerationsMatch(new UpdateEntry((byte[]) i.next(),true));
					}
				}
				
				// This method does nothing, and is only overriden in subclasses that support both
				// batch and update entries within the same join operation.
				void mixedGenerationsMatch(Entry e) throws IOException {
				}
				
				// This method destroys the newSet.
				void finish() throws IOException {
					newSet.destroy();
				}
				
			}

			// UnmatchedAuditor
			// Handles unmatched entries; this base version only forwards complete matches to the sibling.
			class UnmatchedAuditor {

				void entryAdded(Match m) throws IOException {
					if (m.isComplete()) {
						sibling().unmatched.emitting(m);
					}
				}

				void emitting(Match m) throws IOException {
				}

				void entryDeleted(Match m) throws IOException {
					if (m.isComplete()) {
						sibling().unmatched.notifying(m);
					}
				}

				void notifying(Match m) throws IOException {
				}

				void mixedMatch(Match m) throws IOException {
					if (m.isComplete()) {
						sibling().unmatched.emitting(m);
					}
				}

				void flushBatch() throws IOException {
				}
				
				void flushUpdate() throws IOException {
				}
				
				void finish() throws IOException {
				}

			}
			abstract class AbstractUnmatchedAuditor extends UnmatchedAuditor {
				FlushableSet batch, update;
				
				/**
				 * An incomplete entry is remembered while the sibling is open, since a later
				 * sibling record may still complete it. Once the sibling is immutable, it is
				 * emitted on its own at once. The sibling is told about every emitted match.
				 */
				void entryAdded(Match m) throws IOException {
					if (m.isComplete()) {
					} else if (!sibling().isImmutable()) {
						this.add(m.entry);
						return;
					} else {
						m.enqueueWork(new EmitMatchWork());
					}
					sibling().unmatched.emitting(m);
				}

				/**
				 * An incomplete entry still in the unmatched set was never emitted, so there is
				 * nothing to retract. Otherwise its earlier record is retracted.
				 */
				void entryDeleted(Match m) throws IOException {
					if (m.isComplete()) {
					} else if (this.remove(m.entry)) {
						return;
					} else {
						m.enqueueWork(new NotifyDeleteMatchWork());
					}
					sibling().unmatched.notifying(m);
				}

				void flushBatch() throws IOException {
					if (batch != null) {
						for (Iterator i = batch.iterator(); i.hasNext();) {
							this.flush(new BatchEntry((byte[]) i.next(), true));
						}
					}
				}
				
				void flushUpdate() throws IOException {
					if (update != null) {
						for (Iterator i = update.iterator(); i.hasNext();) {
							this.flush(new UpdateEntry((byte[]) i.next(), true));
						}
					}
				}

				abstract void flush(Entry e) throws IOException;

				void add(Entry e) throws IOException {
					getSet(e).add(e.getMemo());
				}

				boolean remove(Entry e) throws IOException {
					return getSet(e).remove(e.getMemo());
				}

				/**
				 * Batch entries and update entries are kept in separate sets, created on first
				 * use; the flush and finish methods skip a set that was never created.
				 */
				FlushableSet getSet(Entry e) throws IOException {
					return e.current() ? getBatchSet() : getUpdateSet();
				}

				FlushableSet getBatchSet() throws IOException {
					return this.batch = this.batch != null ? this.batch : makeSet("batch-unmatched");
				}

				FlushableSet getUpdateSet() throws IOException {
					return this.update = this.update != null ? this.update : makeSet("update-unmatched");
				}

				void finish() throws IOException {
					if (batch != null) {
						batch.destroy();
					}
					if (update != null) {
						update.destroy();
					}
				}				
			}
			
			// <p>
			// Reference counts of stored records, keyed by memo. A decrement
			// that finds no count removes the record from storage.
			// </p>
			Map memoRefCount = new HashMap();
			
			// <p>
			// An abstract class for managing record entries
			// provides minimal functionality.
			// </p>
			abstract class Entry {
				String id;
				Document xml;
				byte[] memo;
				List keys;

				/**
				 * The side prefix keeps equal identities from the two inputs distinct inside a
				 * joined id.
				 */
				String idPrefix() {
					return InputPort.this == left ? "l" : "r";
				}

				String getIdentity() {
					init();
					return id == null ? null : idPrefix() + id;
				}

				Document getXML() {
					if(xml == null) {
						try {
							return storage.get(getMemo()).getXML();
						} catch (IOException ioe) {
							throw new RuntimeException(ioe);
						}
					}
					return xml;
				}

				byte[] getMemo() {
					return memo;
				}

				List keys() {
					return keys == null ? selectKeys(getXML()) : keys;
				}

				void setKey(String key) {
					keys = new ArrayList(1);
					keys.add(key);
				}

				String key(int index) {
					return (String) keys().get(index);
				}

				Set keySet() {
					return new HashSet(keys());
				}

				void init() {
					// Only the identity is loaded here; XML stays on disk and is reread by getXML
					// on each call.
					if (xml == null && id == null) {
						try {
							RecordData data = storage.get(getMemo());
							id = data.getIdentity();
						} catch (IOException ioe) {
							throw new RuntimeException(ioe);
						}
					}
				}

				void store() throws IOException {
					// A record is stored at most once; a null memo means it was never stored.
					if (memo == null) {
						memo = storage.put(new RecordData(id, xml));
					}
				}
				
				void incrementRefCount() {
					ByteBuffer memo = ByteBuffer.wrap(getMemo());
					synchronized (memoRefCount) {
						Long l = (Long) memoRefCount.get(memo);
						l = new Long(l == null ? 1 : l.longValue() + 1);
						memoRefCount.put(memo, l);
					}
				}

				/**
				 * A missing count means nobody holds the record, so it is removed from storage.
				 * The storage call is made outside the memoRefCount lock. A count of 1 drops the
				 * map entry instead of storing 0, so a later decrement of the same memo removes
				 * the record.
				 */
				void decrementRefCount() throws IOException {
					ByteBuffer memo = ByteBuffer.wrap(getMemo());
					boolean remove = false;
					synchronized (memoRefCount) {
						Long l = (Long) memoRefCount.get(memo);
						if (l == null) {
							remove = true;
						} else if (l.longValue() == 1) {
							memoRefCount.remove(memo);
						} else {
							memoRefCount.put(memo, new Long(l.longValue() - 1));
						}
					}
					if (remove) {
						storage.remove(getMemo());
					}
				}

				abstract boolean current();

				public boolean equals(Object o) {
					return Arrays.equals(memo, ((Entry) o).memo);
				}

				public int hashCode() {
					int result = 23;

					for (int i = 0; i < memo.length; i++) {
						result = 31 * result + (int) memo[i];
					}

					return result;
				}

				Entry() {
				}

				Entry(byte[] memo, boolean init) {
					this.memo = memo;
					if (init) {
						init();
					}
				}
			}		
			
			// <p>
			// A BatchEntry class constructs:
			// (a) a ByteArray for the Record object and
			// (b) index elements that are used for finding candidates for complete joined entries.
			// </p>
			class BatchEntry extends Entry {
				void index() {
					for(Iterator i = keySet().iterator(); i.hasNext();) {
						batchIndex.put(hash((String) i.next()), getMemo());
					}
				}

				boolean current() {
					return true;
				}

				BatchEntry(Record record) {
					id = record.getIdentity();
					xml = record.getXML();
				}

				BatchEntry(byte[] memo, boolean init) {
					super(memo, init);
				}
			}

			// <p>
			// An UpdateEntry class constructs the index elements
			// that are used for finding candidates for complete joined entries.
			// </p>
			class UpdateEntry extends Entry {
				void unindex() {
					for(Iterator i = keySet().iterator(); i.hasNext();) {
						updateIndex.get(hash((String) i.next())).remove(getMemo());
					}
				}

				boolean current() {
					return false;
				}

				UpdateEntry(byte[] memo, boolean init) {
					super(memo, init);
				}
			}
			
			// <p>
			// A Match consists of multiple matching entries.
			// Each entry consists of records in matched keys.
			// </p>
			class Match {
				/**
				 * MatchBuilder adds only non-empty collections, so a match is complete when every
				 * key of the entry found at least one sibling entry. An entry with no keys is
				 * never complete.
				 */
				boolean isComplete() {
					if (entry.keys().isEmpty()) {
						return false;
					}
					return entry.keys().size() == matches.size();
				}

				Set matchSet() {
					Set result = new HashSet();
					for (Iterator i = matches.iterator(); i.hasNext();) {
						result.addAll((Collection) i.next());
					}
					return result;
				}

				void exclude(Entry e) {
					for (Iterator i = matches.iterator(); i.hasNext();) {
						Collection c = (Collection) i.next();
						if (c.remove(e)) {
							if (c.isEmpty()) {
								i.remove();
							}
							break;
						}						
					}
				}

				Collection entries() {
					Set ms = matchSet();
					List result = new ArrayList(ms.size() + 1);
					result.add(entry);
					result.addAll(ms);
					return result;
				}

				Collection tuples() {
					return new CartesianProduct(matches);
				}
				
				List work = new ArrayList();
				Entry entry;

				Collection matches;

				void enqueueWork(MatchWork w) {
					work.add(w);
				}

				void doWork() throws IOException {
					for (Iterator i = work.iterator(); i.hasNext();) {
						((MatchWork) i.next()).apply(this);
					}
				}
				Match(Entry entry, Collection matches) {
					this.entry = entry;
					this.matches = matches;
				}

				Match(Entry entry) {
					this.entry = entry;
					matches = new ArrayList();
				}
			}

			abstract class MatchWork {
				abstract void apply(Match m) throws IOException;
			}

			abstract class PermutationMatchWork extends MatchWork {
				void apply(Match m) throws IOException {
					Collection tuples = m.tuples();
					// With no tuples the work still runs once with the shared empty list, so an
					// entry without sibling entries produces a single record on its own.
					if(tuples.isEmpty()) {
						apply(m.entry, AbstractJoiner.emptyList);
					}
					for (Iterator i = tuples.iterator(); i.hasNext();) {
						apply(m.entry, (Collection) i.next());
					}
				}
				abstract void apply(Entry e1, Collection c) throws IOException;
			}
			
			class EmitMatchWork extends PermutationMatchWork {
				void apply(Entry e, Collection c) throws IOException {
					out.emit(createRecord(e, c));
				}
				EmitMatchWork() {
				}
			}
			
			class NotifyDeleteMatchWork extends PermutationMatchWork {
				void apply(Entry e, Collection c) throws IOException {
					notifyDelete(e, c);
				}
				NotifyDeleteMatchWork() {
				}
			}
			
			class IncrementRefCountMatchWork extends MatchWork {
				void apply(Match m) {
					for (Iterator i = m.entries().iterator(); i.hasNext();) {
						((Entry) i.next()).incrementRefCount();
					}
				}
				IncrementRefCountMatchWork() {
				}
			}
			
			class DecrementRefCountMatchWork extends MatchWork {
				void apply(Match m) throws IOException {
					for (Iterator i = m.entries().iterator(); i.hasNext();) {
						((Entry) i.next()).decrementRefCount();
					}
				}
				DecrementRefCountMatchWork() {
				}
			}
			
			// <p>
			// A MatchBuilder constructs a match
			// by getting entries from fetcher and grouping them.
			// </p>
			class MatchBuilder {
				Fetcher fetcher;

				Match getMatch(Entry entry) throws IOException {
					Collection matches = new ArrayList(entry.keys().size()); 
					for(Iterator i = entry.keys().iterator(); i.hasNext();) {
						Collection c = fetcher.getEntries((String) i.next());
						if(!c.isEmpty()) {
							matches.add(c);
						}
					}
					return new Match(entry, matches);
				}
				MatchBuilder(Fetcher fetcher) {
					this.fetcher = fetcher;
				}
			}	
			
			// <p>
			// A fetcher is an object to fetch targets
			// to be matched against for a given a source key.
			// </p>
			abstract class Fetcher {
				/**
				 * Each fetcher caches lookups by key, so a key seen twice costs one index lookup.
				 * A pinned value takes the place of the index result for its key.
				 */
				Map cache = new HashMap();

				Collection getEntries(String key) throws IOException {
					Collection result = (Collection) cache.get(key);
					if (result == null) {
						cache.put(key, result = lookup(key));
					}
					return result;
				}

				void pin(String key, Collection value) {
					cache.put(key, value);
				}

				void pin(String key, Entry entry) {
					List l = new ArrayList(1);
					l.add(entry);
					pin(key, l);
				}

				abstract Collection lookup(String key) throws IOException;
			}
			
			// <p>
			// BatchEntry instantiates batch mode <code>Entry</code> object.
			// </p>
			BatchEntry makeBatchEntry(byte[] bs, String key) {
				// The fetched entry is given only the key it was found under, so its keys are not
				// reloaded from stored XML.
				BatchEntry result = new BatchEntry(bs, false);
				result.setKey(key);
				return result;
			}
			
			// <p>
			// UpdateEntry instantiates update mode <code>Entry</code> object.
			// </p>
			UpdateEntry makeUpdateEntry(byte[] bs, String key) {
				UpdateEntry result = new UpdateEntry(bs, false);
				result.setKey(key);
				return result;
			}

			// <p>
			// Return an object to fetch records from the batch index.
			// </p>
			Fetcher getBatchFetcher() {
				return new Fetcher() {
					Collection lookup(String key) throws IOException {
						Collection c = batchIndex.get(hash(key));
						Collection result = new ArrayList(c.size());
						for(Iterator i = c.iterator(); i.hasNext();) {
							result.add(makeBatchEntry((byte[]) i.next(), key));
						}
						return result;
					}
				};
			}

			// <p>
			// Return an object to fetch records from the update index.
			// </p>
			Fetcher getUpdateFetcher() {
				return new Fetcher() {
					Collection lookup(String key) throws IOException {
						Collection c = updateIndex.get(hash(key));
						Collection result = new ArrayList(c.size());
						for(Iterator i = c.iterator(); i.hasNext();) {
							result.add(makeUpdateEntry((byte[]) i.next(), key));
						}
						return result;
					}
				};
			}

			// <p>
			// Return an object to fetch records from both indices.
			// </p>
			Fetcher getBothFetcher() {
				return new Fetcher() {
					Collection lookup(String key) throws IOException {
						Collection result = getBatchFetcher().getEntries(key);
						result.addAll(getUpdateFetcher().getEntries(key));
						return result;
					}
				};
			}

			Fetcher getFetcher() {
				// While this port is open only its batch index is searched. Once it is immutable,
				// its earlier update entries are searched too.
				return isImmutable() ? getBothFetcher() : getBatchFetcher();
			}

			/**
			 * The identity strings are sorted, so the same set of records yields the same id
			 * whichever side emitted it. notifyDelete rebuilds the id this way to find the record
			 * to retract. For example, left "a" joined with right "b" gives ids "la" and "rb", and
			 * the element holds them in that order. An entry without identity yields a null id and
			 * an untraced record.
			 */
			String makeId(Entry entry, Collection others) {
				if (entry.getIdentity() == null) {
					return null;
				}
				String[] ids = new String[1 + others.size()];
				int i = 0;
				ids[i++] = entry.getIdentity();
				for(Iterator j = others.iterator(); j.hasNext();) {
				  Entry e = (Entry) j.next();
				  ids[i] = e.getIdentity();
				  i++;
				}
				Arrays.sort(ids);
				Element element = getDocumentFactory().createElement("id");
				for (i = 0; i < ids.length; i++) {
					element.addElement("i").addText(ids[i]);
				}
				return element.asXML();
			}
			
			Document copyXML(Entry entry) {
				return XMLHelper.deepCopy(entry.getXML());
			}

			Collection copyXML(Collection entries) {
				List result = new ArrayList(entries.size());
				for(Iterator i = entries.iterator(); i.hasNext();) {
					result.add(copyXML((Entry) i.next()));
				}
				return result;
			}

			Record createRecord(Entry entry, Collection entries) {
				String id = makeId(entry, entries);
				Document xml = config.combine(copyXML(entry), copyXML(entries));
				if (id == null) {
					return getRecordFactory().createRecord(xml);
				}
				return getRecordFactory().createRecord(id, xml);
			}

			void trace(Record record, Entry entry) {
				trace(record, entry.getMemo());
			}
			
			RecordFactory.Trace extractTrace(String id) {
				return getRecordFactory().extractTrace(id, getPipelineEngine());
			}
			
			void notifyDelete(Entry entry, Collection entries) throws IOException {
				extractTrace(makeId(entry, entries)).notifyDelete();
			}
			
			List selectKeys(Document document) {
				return config.selectKeys(document);
			}

			byte[] hash(String s) {
				return PreferredStringHash.hash(s, false);
			}

		}

		// <p>
		// One-to-one join, used when neither input port
		// uses multiple keys.  When a port becomes immutable,
		// the remembered new entries are matched against the
		// sibling's entries of the other generation (batch or
		// update) and the unmatched entries are flushed.
		// </p>
		class OneToOneInputPort extends InputPort {
			OneToOneInputPort(Config config) {
				super(config);
			}
			void siblingImmutable() throws IOException {
				newEntries.batchMatch();
				unmatched.flushBatch();
			}
			void bothImmutable() throws IOException {
				sibling().unmatched.flushUpdate();
				unmatched.flushUpdate();
			}
			NewEntryAuditor makeNewEntryAuditor() throws IOException {
				return new OneToOneNewEntryAuditor();
			}
			UnmatchedAuditor makeUnmatchedAuditor() {
				if(config.getMustMatch()) {
					return new UnmatchedAuditor();
				}
				return new OneToOneUnmatchedAuditor();
			}
			
			// <p>
			// Matches an entry against the sibling's entries of the other generation.
			// </p>
			class OneToOneNewEntryAuditor extends NewEntryAuditor {
				void mixedGenerationsMatch(Entry entry) throws IOException {
					Match match = null;
					synchronized (AbstractJoiner.Engine.this) {
						Fetcher fetcher;
						if(entry.current()) {
							fetcher = sibling().getUpdateFetcher();
						} else {
							fetcher = sibling().getBatchFetcher();
						}
						match = new MatchBuilder(fetcher).getMatch(entry);
						if(match.isComplete()) {
							match.enqueueWork(new EmitMatchWork());
						}
						unmatched.mixedMatch(match);
					}
					match.doWork();

				}
					
				OneToOneNewEntryAuditor() throws IOException {
					super();
				}			
			}		
			
			class OneToOneUnmatchedAuditor extends AbstractUnmatchedAuditor {
				
				// <p>
				// Called when the sibling emits a match: the matched
				// entries of this port are no longer unmatched.
				// </p>
				void emitting(Match m) throws IOException {
					Fetcher fetcher = sibling().getBothFetcher();
					for (Iterator i = m.matchSet().iterator(); i.hasNext();) {
						final Entry e = (Entry) i.next();
						if(e.current()) {
							remove(e);
						} else if (!remove(e)) {
							MatchBuilder builder = new MatchBuilder(fetcher);
							final Match match = builder.getMatch(e);
							match.exclude(m.entry);
							// This unmatched record triggers a notify delete.
							if (!match.isComplete()) {
								m.enqueueWork(new MatchWork() {
									void apply(Match m) throws IOException {
										new NotifyDeleteMatchWork().apply(new Match(e));
									}
								});
							}
						}
					}
				}

				// <p>
				// Called when the sibling deletes a match: matched
				// entries of this port that no longer have a complete
				// match in the sibling's update index become unmatched.
				// </p>
				void notifying(Match m) throws IOException {
					// Entries of this port that no longer have a complete match in the sibling's
					// update index are remembered as unmatched, to be flushed at close.
					Fetcher fetcher = sibling().getUpdateFetcher();
					for (Iterator i = m.matchSet().iterator(); i.hasNext();) {
						Entry e = (Entry) i.next();
							if (!new MatchBuilder(fetcher).getMatch(e).isComplete()) {
								add(e);
							}
					}
				}

				// <p>
				// Match maintain the batch-to-batch and
				// batch-to-update matching criteria.
				// </p>
				void mixedMatch(Match m) throws IOException {
					// An incomplete entry found in the unmatched set after the sibling closed is
					// emitted on its own. Removing it from the set keeps it from being emitted
					// again.
					if (m.isComplete()) {
						remove(m.entry);
					} else if (sibling().isImmutable()) {
						if (remove(m.entry)) {
							m.enqueueWork(new EmitMatchWork());
						} else {
							return;
						}
					} else {
						return;
					}
					sibling().unmatched.emitting(m);
				}
				
				// <p>
				// Emits an unmatched entry without any sibling entries.
				// </p>
				void flush(Entry e) throws IOException {
					new EmitMatchWork().apply(new Match(e));
				}
				OneToOneUnmatchedAuditor() {
				}

			}
		}

		class OneToManyInputPort extends InputPort {
			OneToManyInputPort(Config config) {
				super(config);
			}
			/**
			 * This port never matches on arrival. Every record is stored and indexed, and matching
			 * is driven by the multi-key sibling.
			 */
			protected void process(Record record) throws IOException {
				BatchEntry entry = new BatchEntry(record);
				entry.store();
				if (record.getIdentity() != null) {
					trace(record, entry);
				}
				synchronized (AbstractJoiner.Engine.this) {
					newEntries.add(entry);
				}
			}
			protected void handleDelete(byte[] bytes) throws IOException {
				final UpdateEntry entry = new UpdateEntry(bytes, true);
				Matches matches;
				synchronized (AbstractJoiner.Engine.this) {
					entry.unindex();
					Fetcher mine = getUpdateFetcher();
					Fetcher other = sibling().getUpdateFetcher();
					if(!entry.keys().isEmpty()) {
						// The entry was just removed from this port's update index, so its key is
						// pinned to make the sibling's multi-key entries still find it as a match.
						mine.pin(entry.key(0), entry);
					}
					matches = new MatchesBuilder(mine, other).getMatches(entry);
					for (Iterator i = matches.iterator(); i.hasNext();) {
						Match m = (Match) i.next();
						new IncrementRefCountMatchWork().apply(m);
						if (m.isComplete()) {
							m.enqueueWork(new NotifyDeleteMatchWork());
						}
						unmatched.entryDeleted(m);
						m.enqueueWork(new DecrementRefCountMatchWork());
					}
				}
				matches.doWork();
				entry.decrementRefCount();
			}
			void siblingImmutable() {
			}
			/**
			 * Matching at close is done by the multi-key sibling.
			 */
			void bothImmutable() throws IOException {
				sibling().bothImmutable();
			}
			NewEntryAuditor makeNewEntryAuditor() throws IOException {
				return new NewEntryAuditor();
			}
			UnmatchedAuditor makeUnmatchedAuditor() {
				return new UnmatchedAuditor();
			}
			boolean matchesMultiKey(Entry entry, Fetcher fetcher) throws IOException {
				Collection c = fetcher.getEntries(entry.key(0));
				for(Iterator i = c.iterator(); i.hasNext();) {
					if(((Entry) i.next()).keys().size() > 1) {
						return true;
					}
				}
				return false;
			}
			class Matches {
				Collection matches;
				Iterator iterator() {
					return matches.iterator();
				}
				void doWork() throws IOException {
					for (Iterator i = iterator(); i.hasNext();) {
						((Match) i.next()).doWork();
					}
				}
				Matches(Collection matches) {
					this.matches = matches;
				}
			}
			class MatchesBuilder {
				Fetcher mine, other;
				Matches getMatches(Entry entry) throws IOException {
					if(entry.keys().isEmpty()) {
						return new Matches(new ArrayList());
					}
					Collection entries = other.getEntries(entry.key(0));
					MatchBuilder builder = new MatchBuilder(mine);
					Collection matches = new ArrayList(entries.size());
					for(Iterator i = entries.iterator(); i.hasNext();) {
						matches.add(builder.getMatch((Entry) i.next()));
					}
					return new Matches(matches);
				}
				MatchesBuilder(Fetcher mine, Fetcher other) {
					this.mine = mine;
					this.other = other;
				}
			}
			class UnmatchedAuditor extends InputPort.UnmatchedAuditor {
				
				void entryDeleted(Match m) throws IOException {
					sibling().unmatched.notifying(m);
				}
				
				UnmatchedAuditor() {
				}
			}
			class NewEntryAuditor extends InputPort.NewEntryAuditor {
				
				void add(BatchEntry e) {
					if(e.getMemo() == null) {
						return;
					}
					e.index();
					if (!sibling().updateIndex.isEmpty()) {
						newSet.add(e.getMemo());
					}
				}
				
				/**
				 * Sibling update entries sharing the first key of a new entry are collected in a
				 * temporary set, so each is matched only once, and then handed to the sibling for
				 * mixed-generation matching.
				 */
				void batchMatch() throws IOException {
					FlushableSet changeSet = makeSet("temp-update-change-set");
					for(Iterator i = newSet.iterator(); i.hasNext();) {
						BatchEntry e = new BatchEntry((byte[]) i.next(), true);
						if(e.keys().isEmpty()) {
							continue;
						}
						Collection c = sibling().getUpdateFetcher().getEntries(e.key(0));
						for(Iterator j = c.iterator(); j.hasNext();) {
							Entry f = (Entry) j.next();
							changeSet.add(f.getMemo());
						}
					}
					sibling().newEntries.updateMatch(changeSet);
					changeSet.destroy();
				}
				
				NewEntryAuditor() throws IOException {
					super();
				}
			}
		}

		class ManyToOneInputPort extends InputPort {
			ManyToOneInputPort(Config config) {
				super(config);
			}
			void siblingImmutable() throws IOException {
				newEntries.batchMatch();
				unmatched.flushBatch();
			}
			void bothImmutable() throws IOException {
				sibling().newEntries.batchMatch();
				unmatched.flushUpdate();
			}
			UnmatchedAuditor makeUnmatchedAuditor() {
				if(config.getMustMatch()) {
					return new UnmatchedAuditor();
				}
				return new ManyToOneUnmatchedAuditor();
			}
			NewEntryAuditor makeNewEntryAuditor() throws IOException {
				return new ManyToOneNewEntryAuditor();
			}
			/**
			 * True only when the combination holds at least one batch entry and at least one
			 * update entry.
			 */
			boolean mixedGeneration(Collection c) {
				int b = 0, u = 0;
				for(Iterator i = c.iterator(); i.hasNext();) {
					if(((Entry) i.next()).current()) {
						++b;
					} else {
						++u;
					}
				}
				return b > 0 && u > 0;
			}
			/**
			 * Matching is deferred while the sibling is open. Entries are kept in newSet and
			 * matched by batchMatch when the sibling closes; after that each record is matched as
			 * it arrives.
			 */
			protected void process(Record record) throws IOException {
				final BatchEntry entry = new BatchEntry(record);
				boolean doMatch;
				if (record.getIdentity() != null) {
					entry.store();
					trace(record, entry);
				} else if (!sibling().isImmutable()) {
					entry.store();
				}
				synchronized (AbstractJoiner.Engine.this) {
					newEntries.add(entry);
					doMatch = sibling().isImmutable();
				}
				if (doMatch) {
					doMatch(entry);
				}
			}
			void doMatch(BatchEntry entry) throws IOException {
				Match match = new MatchBuilder(sibling().getFetcher()).getMatch(entry);
				if (match.isComplete()) {
					match.enqueueWork(new EmitMatchWork());
				}
				unmatched.entryAdded(match);
				match.doWork();
			}
			/**
			 * Entries of a multi-key port keep all their keys, so no single key is set here; keys
			 * are read from the stored XML when needed.
			 */
			BatchEntry makeBatchEntry(byte[] bs, String key) {
				return new BatchEntry(bs, false);
			}
			BatchEntry makeBatchEntry(byte[] bs) {
				return new BatchEntry(bs, false);
			}
			UpdateEntry makeUpdateEntry(byte[] bs, String key) {
				return new UpdateEntry(bs, false);
			}
			class MixedGenerationEmitMatchWork extends PermutationMatchWork {
				void apply(Entry e, Collection c) throws IOException {
					List l = new ArrayList(c.size() + 1);
					l.add(e);
					l.addAll(c);
					if(mixedGeneration(l)) {
						out.emit(createRecord(e, c));							
					}
				}
				MixedGenerationEmitMatchWork() {				
				}
			}
			class ManyToOneNewEntryAuditor extends NewEntryAuditor {
				
				/**
				 * Only entries with identity are indexed. Entries arriving before the sibling
				 * closes are remembered for the deferred match.
				 */
				void add(BatchEntry e) {
					if(e.id != null) {
						e.index();
					}
					if (!sibling().isImmutable()) {
						newSet.add(e.getMemo());
					}
				}
				void batchMatch(Collection c) throws IOException {
					for (Iterator i = c.iterator(); i.hasNext();) {
						doMatch(new BatchEntry((byte[]) i.next(), true));
					}
				}
				void mixedGenerationsMatch(Entry entry) throws IOException {
					Match match = null;
					synchronized (AbstractJoiner.Engine.this) {
						Fetcher fetcher = sibling().getBothFetcher();
						match = new MatchBuilder(fetcher).getMatch(entry);
						// Matches confined to one generation are skipped here.
						if(!mixedGeneration(match.entries())) {
							return;
						}
						if(match.isComplete()) {
							match.enqueueWork(new MixedGenerationEmitMatchWork());
						}
						unmatched.mixedMatch(match);
					}
					match.doWork();
				}
				ManyToOneNewEntryAuditor() throws IOException {
					super();
				}		
			}
			class ManyToOneUnmatchedAuditor extends AbstractUnmatchedAuditor {

				void emitting(Match m) throws IOException {
					remove(m.entry);
				}

				/**
				 * An incomplete entry still waiting as unmatched was never emitted, so nothing is
				 * retracted. The entry becomes unmatched when the sibling's update index now
				 * matches fewer of its keys than the deleted match did.
				 */
				void notifying(Match m) throws IOException {
					if (!m.isComplete()) {
						if (this.contains(m.entry)) {
							return;
						}
						m.enqueueWork(new NotifyDeleteMatchWork());
					}
					MatchBuilder builder = new MatchBuilder(sibling().getUpdateFetcher());
					if(builder.getMatch(m.entry).matches.size() < m.matches.size()) {
						add(m.entry);
					}
				}

				void mixedMatch(Match m) throws IOException {
					if (m.isComplete()) {
					} else if (sibling().isImmutable()) {
						m.enqueueWork(new MixedGenerationEmitMatchWork());
					} else {
						return;
					}
					if(m.entry.current()) {
						remove(m.entry);
					} else if (!remove(m.entry)) {
						final Fetcher fetcher = sibling().getUpdateFetcher();
						final Match notify = new MatchBuilder(fetcher).getMatch(m.entry);
						if(notify.matches.size() < m.matches.size()) {
							m.enqueueWork(new MatchWork() {
								void apply(Match m) throws IOException {
									new NotifyDeleteMatchWork().apply(notify);
								}
							});
						}
					}
				}
				
				boolean contains(Entry e) throws IOException {
					return getSet(e).contains(e.getMemo());
				}

				/**
				 * The entry is emitted with whatever sibling entries both indices give, so a
				 * partial match still joins the keys that matched.
				 */
				void flush(Entry e) throws IOException {
					final Fetcher fetcher;
					synchronized(AbstractJoiner.Engine.this) {
						fetcher = sibling().getBothFetcher();
						new EmitMatchWork().apply(new MatchBuilder(fetcher).getMatch(e));
					}
				}

				ManyToOneUnmatchedAuditor() {
				}

			}

		}
		
		abstract protected Document combine(Document mine, Collection others);
		abstract protected Document combine(Collection others, Document mine);

		// Chooses the port kind from the multi-key settings of both inputs.
		InputPort configure(Config config, Config siblingConfig) {
			if (!config.getMultiKey() && !siblingConfig.getMultiKey()) {
				return new OneToOneInputPort(config);
			}
			if (config.getMultiKey()) {
				if (siblingConfig.getMultiKey()) {
					throw new RuntimeException("Only one input to a Joiner can have multiple-keys.");
				}
				return new ManyToOneInputPort(config);
			}
			// The single-key side of a multi-key join is accepted only when it must match.
			if (!config.getMustMatch()) {
				throw new RuntimeException("The single-key input of a multi-key join must match.");
			}
			return new OneToManyInputPort(config);
		}
		
		InputPort left, right;
		OutputPort out;

		Object closeMutex = new Object();

		/**
		 * The close sequence is serialized on closeMutex. The closing port turns immutable before
		 * the sibling's siblingImmutable runs, so the sibling's lookups see this port's batch and
		 * update entries. bothImmutable runs only for the second port to close, so it runs once
		 * per batch.
		 */
		void close(InputPort input) throws IOException {
			synchronized(closeMutex) {
				input.setImmutable(true);
				input.sibling().siblingImmutable();
				if(input.sibling().isImmutable()) {
					input.bothImmutable();
				}
			}
			// The output is closed only when both inputs have finished closing, and the flags are
			// read under the engine lock.
			synchronized(this) {
				input.closed = true;
				if(this.left.isClosed() && this.right.isClosed()) {
					out.close();
				}
			}
		}
		
		protected Engine(Pipeline.Engine pipelineEngine, InputConfig leftInputConfig, InputConfig rightInputConfig) {
			super(pipelineEngine);

			// The right config swaps the arguments, so the two combine overloads tell which side
			// the single document came from.
			Config leftConfig = new Config("Left", leftInputConfig) {
				Document combine(Document mine, Collection other) {
					return AbstractJoiner.Engine.this.combine(mine, other);
				}
				InputPort sibling() {
					return right;
				}
			};
			Config rightConfig = new Config("Right", rightInputConfig) {
				Document combine(Document mine, Collection other) {
					return AbstractJoiner.Engine.this.combine(other, mine);
				}
				InputPort sibling() {
					return left;
				}
			};
			// Sibling lookups read left and right when called, so each port can be built before
			// the other exists.
			left = configure(leftConfig, rightConfig);
			right = configure(rightConfig, leftConfig);

			out = new OutputPort("Out");
		}
	}
}
