/*
 * Keeps a B-tree of byte-string keys and byte-array values in pages from a PageManager: one tree
 * page, one header page and one page per node. A node page starts with a count header and then
 * holds entries condensed as prefix-compressed nibble lengths plus raw bytes. An EntryList decodes
 * these lazily, in batches, into an in-memory list, and each edit is first measured as a
 * NibbleByteBuffer.Update so that a full page can be refused before anything changes. Step classes
 * give the generic BTree positional access to one node, and the header tracks height, root page
 * and smallest key. Node lists are shared through an access-ordered cache and written back to
 * their pages on eviction or by flush(), which then writes the header and the tree page.
 */
package com.midadex.forge.util.btree;

import com.midadex.forge.util.io.NibbleByteBuffer;
import com.midadex.forge.util.io.NibbleEncoder;
import com.midadex.forge.util.storage.LazyPage;
import com.midadex.forge.util.storage.Page;
import com.midadex.forge.util.storage.PageManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Tree page layout
// -- header page num                          - 8
// -- max value size                           - 4
// -- permits variable value size              - 1
// = 13

/**
 * A BTree whose keys are byte strings and whose values are byte arrays
 * of at most a maximum size, optionally of variable length.  The key
 * size is bounded by what fits into a page.
 *
 * Keys are kept in sorted order; each key is stored as the length of
 * the prefix it shares with the previous key plus the remaining suffix,
 * which keeps the storage small.
 */
public class ByteStringBTree extends BTree
{
  public int getMaximumValueSize()
  {
    return maxValueSize;
  }

  public boolean permitsVariableValueSize()
  {
    return permitsVariableValueSize;
  }

  /**
   * Creates a new tree whose description lives at pagenum. A fresh header page is allocated now,
   * and the tree is marked dirty so that flush() writes the 13-byte layout above.
   */
  public ByteStringBTree(long pagenum, PageManager pageManager, int valueSize, boolean variableValueSize) throws IOException
  {
    this.pagenum = pagenum;
    this.pageManager = pageManager;
    this.maxValueSize = valueSize;
    this.permitsVariableValueSize = variableValueSize;
    header = (ByteStringHeader) createHeader();
    // This reads maxValueSize and permitsVariableValueSize, so both fields must be assigned before
    // it runs.
    this.maxKeySize = computeMaximumKeySize();
    setDirty(true);
  }

  /**
   * Reopens a tree from its page using the layout above. The tree is left clean, so flush()
   * rewrites the tree page only after header(...) marks it dirty.
   */
  public ByteStringBTree(long pagenum, PageManager pageManager) throws IOException
  {
    this.pagenum = pagenum;
    this.pageManager = pageManager;
    Page page = getPage(pagenum, true);
    permitsVariableValueSize = page.getByteBuffer().get(12) == 1;
    maxValueSize = page.getByteBuffer().getInt(8);
    maxKeySize = computeMaximumKeySize();
    // The header is built last because ByteStringHeader(long) descends into the tree and decodes
    // leaf entries, which needs pageManager and the value settings already loaded.
    header = new ByteStringHeader(page.getByteBuffer().getLong(0));
  }

  /**
   * Abstract key-value binding.
   */
  static abstract class Entry
  {
    public ByteString getKey()
    {
      return key;
    }

    public Entry(ByteString key)
    {
      this.key = key;
    }

    ByteString key;

    /**
     * Number of leaf entries this entry accounts for. A leaf entry counts as one, and
     * InternalEntry overrides this with the count stored for its subtree.
     */
    public long getAggregateSize()
    {
      return 1;
    }
  }

  /**
   * Holds the entries of one page: those already expanded into a list,
   * and the remaining condensed ones backed by a NibbleByteBuffer.
   */
  abstract class EntryList
  {
    public int size()
    {
      return size;
    }

    public long getPageNum()
    {
      return pagenum;
    }

    public int getNibbleCount()
    {
      return nibbleCount;
    }

    public int getByteCount()
    {
      return byteCount;
    }

    /**
     * Capacity of the data area after the 12-byte page header, counted in nibbles since a byte
     * holds two.
     */
    int getTotalNibbles()
    {
      return 2 * (pagesize - stepHeaderSize);
    }

    int getNibblesFree()
    {
      return getTotalNibbles() - getNibblesUsed();
    }

    /**
     * Expanded entries, which are the leading entries of the page in order: index i here is entry
     * i of the page, and entries from loadedSize() onward are still condensed starting at
     * expandPos.
     */
    List list = new ArrayList();

    public synchronized int loadedSize()
    {
      return list.size();
    }

    /**
     * Expands through index first, so index must be below size().
     */
    public synchronized Entry get(int index) throws IOException
    {
      expand(index);
      return (Entry)list.get(index);
    }

    /**
     * Only toIndex is forced to load. When toIndex equals size() this asks for one past the end,
     * which expand caps at the entries that exist, so the whole list is loaded.
     */
    public synchronized List subList(int fromIndex, int toIndex) throws IOException
    {
      expand(toIndex);
      return list.subList(fromIndex, toIndex);
    }

    /**
     * Hook applied to entries placed in the list; InternalEntryList overrides it to record itself
     * as the entry's owner.
     */
    public Entry own(Entry entry)
    {
      return entry;
    }

    /**
     * Appends entries in key order, each encoded against the one before it, starting from the key
     * before the current end. Space is checked for the whole batch first, so a false return leaves
     * both list and page unchanged.
     */
    public boolean addAll(Collection collection) throws IOException
    {
      NibbleByteBuffer.Update update = new NibbleByteBuffer.Update();
      // For a non-empty list, getPrefix(size()) loads the last entry and so the whole list, which
      // list.add below relies on to append at the true end.
      ByteString prefix = getPrefix(size());
      for (java.util.Iterator iter = collection.iterator(); iter.hasNext();)
      {
        Entry entry = (Entry)iter.next();
        update.add(getWriter(prefix, entry));
        prefix = entry.getKey();
      }
      if (update.getNibblesRequired() > getNibblesFree())
        return false;
      for (java.util.Iterator iter = collection.iterator(); iter.hasNext();)
      {
        Entry entry = (Entry)iter.next();
        list.add(own(entry));
      }
      submit(update, size() + collection.size());
      return true;
    }

    /**
     * Removes entries fromIndex to toIndex-1. The entry after the range was encoded against the
     * last removed key, so it is erased and re-added encoded against the key before fromIndex.
     * Example: removing apply from apple, apply, apt re-encodes apt against apple.
     */
    public boolean removeRange(int fromIndex, int toIndex, boolean force) throws IOException
    {
      NibbleByteBuffer.Update update = new NibbleByteBuffer.Update();
      for (int i = fromIndex; i < toIndex; ++i)
        update.erase(getWriter(getPrefix(i), get(i)));
      if (toIndex < size())
      {
        update.erase(getWriter(getPrefix(toIndex), get(toIndex)));
        update.add(getWriter(getPrefix(fromIndex), get(toIndex)));
      }
      int nibblesFree = getNibblesFree() - update.getNibblesRequired();
      // Unless forced, refuse to leave the page more than half empty.
      if (!force && nibblesFree > (getTotalNibbles()/2))
        return false;
      // Removal is repeated at fromIndex because later entries shift down; the get calls above
      // have already loaded every index used here.
      for (int i = fromIndex; i < toIndex; ++i)
        list.remove(fromIndex);
      submit(update, size() - (toIndex - fromIndex));
      return true;
    }

    /**
     * Inserts before the entry at index, and index equal to size() appends. The new entry is
     * encoded against its predecessor, and the displaced entry is re-encoded against the new key,
     * because its shared prefix is now measured from it.
     */
    public boolean insert(int index, Entry entry) throws IOException
    {
      NibbleByteBuffer.Update update = new NibbleByteBuffer.Update();
      update.add(getWriter(getPrefix(index), entry));
      if (index < size())
      {
        update.erase(getWriter(getPrefix(index), get(index)));
        update.add(getWriter(entry.getKey(), get(index)));
      }
      if (update.getNibblesRequired() > getNibblesFree())
        return false;
      // getPrefix(index) and get(index) above have expanded the list through index, so this list
      // position matches the page order.
      list.add(index, own(entry));
      submit(update, size() + 1);
      return true;
    }

    /**
     * Replaces the first entry and the page prefix it is encoded against, the key that precedes
     * this page. The second entry is re-encoded against the new first key. If the result does not
     * fit, false is returned with nothing changed.
     */
    public boolean change(ByteString prefix, Entry first) throws IOException
    {
      NibbleByteBuffer.Update update = new NibbleByteBuffer.Update();
      update.add(getWriter(prefix, first)); // Add the new item.
      update.erase(getWriter(this.prefix, get(0))); // Remove the old item.
      if (size() > 1)
      {
        update.erase(getWriter(getPrefix(1), get(1))); // Remove the now stale item.
        update.add(getWriter(first.getKey(), get(1))); // Add an update of the stale item.
      }
      if (update.getNibblesRequired() > getNibblesFree())
        return false;
      this.prefix = prefix;
      list.set(0, own(first));
      submit(update, size());
      return true;
    }

    /**
     * Bytes cost two nibbles each. For example, 100 bytes and 30 nibbles use 230 of
     * getTotalNibbles().
     */
    public int getNibblesUsed()
    {
      return 2 * getByteCount() + getNibbleCount();
    }

    public abstract EntryWriter getWriter(ByteString prefix, Entry entry);

    boolean dirty;

    /**
     * touch() puts this list back into the cache as most recently used, so a modified list is
     * reachable by the tree's flush() or is flushed when evicted.
     */
    void setDirty(boolean dirty)
    {
      this.dirty = dirty;
      touch();
    }

    void touch()
    {
      // The cache is guarded by the tree's monitor here, as at its other uses.
      synchronized (ByteStringBTree.this)
      {
        entryListCache.put(new Long(this.getPageNum()), this);
      }
    }

    /**
     * Writes the in-memory state back into the page. Every loaded entry is re-encoded, and the
     * eraser accounts for the nibbles and bytes up to expandPos, which those entries occupied on
     * the page; condensed entries after that point are left as they are.
     */
    public void flush() throws IOException
    {
      if (!dirty)
        return;
      NibbleByteBuffer.Update update = new NibbleByteBuffer.Update();
      for (int i = 0; i < loadedSize(); ++i)
        update.add(getWriter(getPrefix(i), get(i)));
      update.erase(new NibbleByteBuffer.Eraser() {
        public int getNibbleDelta()
        {
          return expandPos.getNibblePos();
        }

        public int getByteDelta()
        {
          return expandPos.getBytePos();
        }
      });
      // With every entry loaded, the whole data area is rewritten, so the old contents are read
      // only when condensed entries remain.
      Page page = getPage(getPageNum(), loadedSize() < size());
      // The buffer is built from the page counts, which describe what is on the page now, rather
      // than nibbleCount and byteCount, which already include unflushed edits.
      getNibbleByteBuffer(page.getByteBuffer()).submit(update);
      page.getByteBuffer().putInt(0, size());
      page.getByteBuffer().putInt(4, pageNibbleCount = nibbleCount);
      page.getByteBuffer().putInt(8, pageByteCount = byteCount);
      page.setDirty(true);
      // Emptying the list and resetting expandPos makes later reads expand again from the start of
      // the rewritten page.
      list.clear();
      expandPos = new NibbleByteBuffer.Position();
      // dirty is cleared directly rather than through setDirty, whose touch() would alter the
      // cache while ByteStringBTree.flush() iterates over it.
      dirty = false;
    }

    /**
     * Gives the key an entry is encoded against: the page prefix for index 0, otherwise the
     * previous entry's key, which this call loads.
     */
    public ByteString getPrefix(int index) throws IOException
    {
      if (index == 0)
        return prefix;
      else
        return get(index - 1).getKey();
    }

    /**
     * Allocates a page for an empty list and writes its header of size, nibble count and byte
     * count, all zero, straight away.
     */
    public EntryList(ByteString prefix) throws IOException
    {
      this.prefix = prefix;
      Page page = pageManager.allocatePage();
      pagenum = page.getPageNum();
      pagesize = page.getByteBuffer().limit();
      page.getByteBuffer().putInt(0, size);
      page.getByteBuffer().putInt(4, nibbleCount);
      page.getByteBuffer().putInt(8, byteCount);
      page.setDirty(true);
    }

    /**
     * Opens an existing page. Only the 12-byte header is read here; entries stay condensed until
     * expand is asked for them.
     */
    public EntryList(ByteString prefix, long pagenum) throws IOException
    {
      this.prefix = prefix;
      this.pagenum = pagenum;
      Page page = getPage(pagenum, true);
      pagesize = page.getByteBuffer().limit();
      size = page.getByteBuffer().getInt(0);
      pageNibbleCount = nibbleCount = page.getByteBuffer().getInt(4);
      pageByteCount = byteCount = page.getByteBuffer().getInt(8);
    }

    public void expand(int index) throws IOException
    {
      expand(index, null);
    }

    /**
     * Loads the next batch past what is already loaded. Finder passes the returned buffer back in,
     * so one buffer serves all of its rounds.
     */
    public NibbleByteBuffer expand(NibbleByteBuffer buffer) throws IOException
    {
      return expand(loadedSize(), buffer);
    }

    // Result buffer should be positioned at the end of the
    // last expanded item.
    abstract void expand(NibbleByteBuffer buffer, int count, ByteString prefix) throws IOException;

    NibbleByteBuffer.Position expandPos = new NibbleByteBuffer.Position();

    // Expands condensed entries, in batches of eight, until index is loaded.
    synchronized NibbleByteBuffer expand(int index, NibbleByteBuffer buffer) throws IOException
    {
      // min is how many more entries must be loaded for index to be included. It is rounded up to
      // a multiple of eight and capped at what remains. Example: with 3 of 20 loaded, index 5
      // gives min 3 and count 8, so entries 3 to 10 are loaded.
      int min = index - loadedSize() + 1;
      if (min > 0)
      {
        int count = 0;
        while (count < min)
          count += 8;
        if (buffer == null)
          buffer = getNibbleByteBuffer();
        // Decoding resumes at expandPos and starts from the last loaded key, or from the page
        // prefix, because a condensed entry stores only its difference from the entry before it.
        expand(buffer.position(expandPos), Math.min(count, size() - loadedSize()), getPrefix(loadedSize()));
        // The position reached is kept so that the next expansion and flush() know where the
        // condensed entries begin.
        expandPos = buffer.position();
      }
      return buffer;
    }

    int size;
    long pagenum;
    ByteString prefix;

    int pagesize;

    int pageNibbleCount, pageByteCount;
    int nibbleCount, byteCount;

    NibbleByteBuffer getNibbleByteBuffer(ByteBuffer buffer)
    {
      return new NibbleByteBuffer(buffer, stepHeaderSize, pageNibbleCount, pageByteCount);
    }

    NibbleByteBuffer getNibbleByteBuffer() throws IOException
    {
      return getNibbleByteBuffer(getPage(getPageNum(), true).getByteBuffer());
    }

    /**
     * Records the new entry count and the running space totals; the page itself is rewritten only
     * by flush().
     */
    void submit(NibbleByteBuffer.Update update, int size)
    {
      this.size = size;
      this.nibbleCount += update.getNibbleDelta();
      this.byteCount += update.getByteDelta();
      setDirty(true);
    }
  }

  static class LeafEntry extends Entry
  {
    public byte[] getValue()
    {
      return value;
    }

    public LeafEntry(ByteString key, byte[] value)
    {
      super(key);
      this.value = value;
    }

    byte[] value;
  }

  class LeafEntryList extends EntryList
  {
    /**
     * Encodes a leaf entry against prefix. The nibble fields hold the shared-prefix length, the
     * suffix length and, when sizes vary, the value length; the byte fields hold the key suffix
     * and then the value. Example: apply after apple with a fixed 8-byte value shares 4 bytes, so
     * it stores two nibble ints and 1 + 8 = 9 bytes.
     */
    public EntryWriter getWriter(ByteString prefix, Entry entry)
    {
      final ByteString key = entry.getKey();
      final byte[] value = ((LeafEntry)entry).getValue();
      int prefixLen;
      prefixLen = key.getPrefixLength(prefix);
      final int suffixLen = key.length() - prefixLen;
      final byte[] prefixNibbles = NibbleEncoder.encodeInt(prefixLen);
      final byte[] suffixNibbles = NibbleEncoder.encodeInt(suffixLen);
      final byte[] valueNibbles = (permitsVariableValueSize()) ? NibbleEncoder.encodeInt(value.length) : null;
      return new EntryWriter()
      {
        public int getNibbleDelta()
        {
          return prefixNibbles.length + suffixNibbles.length + ((valueNibbles == null) ? 0 : valueNibbles.length);
        }

        public void putNibbleData(NibbleByteBuffer buffer)
        {
          buffer.putNibbles(prefixNibbles).putNibbles(suffixNibbles);
          if (valueNibbles != null)
            buffer.putNibbles(valueNibbles);
        }

        public int getByteDelta()
        {
          return suffixLen + value.length;
        }

        public void putByteData(NibbleByteBuffer buffer)
        {
          buffer.putBytes(key.bytes(), prefixLen, suffixLen);
          buffer.putBytes(value);
        }
      };
    }

    public LeafEntryList(ByteString prefix) throws IOException
    {
      super(prefix);
    }

    public LeafEntryList(ByteString prefix, long pagenum) throws IOException
    {
      super(prefix, pagenum);
    }

    /**
     * Reads fields in the order the writer emits them. With fixed-size values no length is stored,
     * so each value is read as getMaximumValueSize() bytes.
     */
    void expand(NibbleByteBuffer buffer, int count, ByteString prefix) throws IOException
    {
      for (int i = 0; i < count; ++i)
      {
        int plen = buffer.getNibblesAsInt();
        int slen = buffer.getNibblesAsInt();
        int vlen = permitsVariableValueSize() ? buffer.getNibblesAsInt() : getMaximumValueSize();
        byte[] bytes = new byte[plen + slen];
        if (plen > 0)
          System.arraycopy(prefix.bytes(), 0, bytes, 0, plen);
        buffer.getBytes(bytes, plen, slen);
        byte[] value = new byte[vlen];
        buffer.getBytes(value);
        // The decoded key becomes the prefix for the next entry in the batch.
        prefix = new ByteString(bytes);
        list.add(own(new LeafEntry(prefix, value)));
      }
    }
  }

  /**
   * Child pointer in an internal node: getValue() is the child's page number, and the aggregate
   * size is the count summed over the child's entries.
   */
  static class InternalEntry extends Entry
  {
    /**
     * Set by InternalEntryList.own when the entry is placed in a list; setAggregateSize goes
     * through it to mark that list dirty.
     */
    InternalEntryList owner;

    public long getAggregateSize()
    {
      return asize;
    }

    public void setAggregateSize(long asize) throws IOException
    {
      owner.setAggregateSize(this, asize);
    }

    public long getValue()
    {
      return pagenum;
    }

    InternalEntry(ByteString key, long pagenum, long asize)
    {
      super(key);
      this.pagenum = pagenum;
      this.asize = asize;
    }

    long asize;
    long pagenum;
  }

  /**
   * Entry list for internal nodes. Entries are encoded like leaf entries, but with two 8-byte
   * longs in place of a value and no value-length field.
   */
  class InternalEntryList extends EntryList
  {
    public EntryWriter getWriter(ByteString prefix, Entry entry)
    {
      final ByteString key = entry.getKey();
      final long value = ((InternalEntry)entry).getValue();
      final long asize = ((InternalEntry)entry).getAggregateSize();
      int prefixLen;
      prefixLen = key.getPrefixLength(prefix);
      final int suffixLen = key.length() - prefixLen;
      final byte[] prefixNibbles = NibbleEncoder.encodeInt(prefixLen);
      final byte[] suffixNibbles = NibbleEncoder.encodeInt(suffixLen);
      return new EntryWriter()
      {
        public int getNibbleDelta()
        {
          return prefixNibbles.length + suffixNibbles.length;
        }

        public void putNibbleData(NibbleByteBuffer buffer)
        {
          buffer.putNibbles(prefixNibbles).putNibbles(suffixNibbles);
        }

        public int getByteDelta()
        {
          // Example: a 3-byte suffix takes 3 + 16 = 19 bytes.
          return suffixLen + 2 * sizeOfLong;
        }

        public void putByteData(NibbleByteBuffer buffer)
        {
          buffer.putBytes(key.bytes(), prefixLen, suffixLen);
          buffer.putLong(value).putLong(asize);
        }
      };
    }

    public Entry own(Entry entry)
    {
      ((InternalEntry)entry).owner = this;
      return entry;
    }

    public InternalEntryList(ByteString prefix) throws IOException
    {
      super(prefix);
    }

    public InternalEntryList(ByteString prefix, long pagenum) throws IOException
    {
      super(prefix, pagenum);
    }

    /**
     * The count is a fixed-width long on the page, so changing it alters no space totals and needs
     * no room check.
     */
    void setAggregateSize(InternalEntry entry, long asize) throws IOException
    {
      entry.asize = asize;
      setDirty(true);
    }

    void expand(NibbleByteBuffer buffer, int count, ByteString prefix) throws IOException
    {
      for (int i = 0; i < count; ++i)
      {
        int plen = buffer.getNibblesAsInt();
        int slen = buffer.getNibblesAsInt();
        byte[] bytes = new byte[plen + slen];
        if (plen > 0)
          System.arraycopy(prefix.bytes(), 0, bytes, 0, plen);
        buffer.getBytes(bytes, plen, slen);
        // The key is rebuilt before the two longs because the writer puts the suffix first.
        prefix = new ByteString(bytes);
        long value = buffer.getLong();
        long asize = buffer.getLong();
        list.add(own(new InternalEntry(prefix, value, asize)));
      }
    }
  }

  class Finder
  {
    EntryList entries;

    public Finder(EntryList entries)
    {
      this.entries = entries;
    }

    /**
     * Binary search over the entries loaded so far, expanding more
     * entries from the page buffer whenever the answer might lie
     * beyond them.
     *
     * Returns 0 if there are no entries or the first entry is not
     * less than the key.
     */
    public int lastLT(ByteString key, final boolean strictlyLT) throws IOException
    {
      int result = 0;
      NibbleByteBuffer buffer = null;
      while (result < entries.size()) // In each iteration of this top loop, we
      {                               // expand entries and re-run a binary search.
        int loadedCount = entries.loadedSize();
        // The search restarts from the last answer, since the entries before it are already known
        // to precede the key.
        int begin = result;
        int end = loadedCount;
        // begin is not compared here; it holds the best answer so far while the range narrows
        // until end is begin + 1.
        while (begin < end - 1)
        {
          result = (begin + end) / 2;
          int cmp = key.compareTo(entries.get(result).getKey());
          if (cmp > 0)
            begin = result;
          else if (cmp == 0 && !strictlyLT)
            begin = result;
          else end = result;
        }
        result = begin;
        // The answer is final once all entries are loaded, or once a loaded entry after it was
        // compared and did not qualify; otherwise every loaded entry qualified and more must be
        // expanded. Example: with 8 of 20 loaded and a key above all of them, begin ends at 7, so
        // eight more entries load and the search resumes over 7 to 16.
        if (entries.size() == loadedCount || result + 1 < loadedCount)
          break;
        buffer = entries.expand(buffer);
      }
      return result;      
    }
  }

  /**
   * A position within one node: pos indexes its EntryList, and height is 1 for leaves and larger
   * going up.
   */
  abstract class ByteStringStep implements BTree.Step
  {
    public int getHeight()
    {
      return height;
    }

    public boolean isLast() throws IOException
    {
      return pos + 1 == entries.size();
    }

    public void advance() throws IOException
    {
      ++pos;
    }

    /**
     * After the search pos may be 0 even though the first key is not below the given key, so the
     * return value reports whether the found entry really is less.
     */
    public boolean lastLT(Comparable key) throws IOException
    {
      pos = new Finder(entries).lastLT((ByteString)key, true);
      return (key.compareTo(getKey()) > 0);
    }

    public boolean lastLTE(Comparable key) throws IOException
    {
      pos = new Finder(entries).lastLT((ByteString)key, false);
      return (key.compareTo(getKey()) >= 0);
    }

    public Comparable getKey() throws IOException
    {
      return entries.get(pos).getKey();
    }

    public long getAggregateSize() throws IOException
    {
      return entries.get(pos).getAggregateSize();
    }

    /**
     * Equality compares position, level and page number, so two steps on the same page and index
     * are equal.
     */
    public boolean equals(Object other)
    {
      ByteStringStep o = (ByteStringStep)other;
      if (o == null)
        return false;
      if (pos != o.pos)
        return false;
      if (height != o.height)
        return false;
      return entries.getPageNum() == o.entries.getPageNum();
    }

    public int hashCode()
    {
      return pos + 31 * height + 61 * new Long(entries.getPageNum()).hashCode();
    }

    /**
     * Object.clone is shallow, so the copy shares this step's EntryList and only pos and height
     * are separate.
     */
    public Object clone()
    {
      try
      {
        return super.clone();
      }
      catch (CloneNotSupportedException e)
      {
        throw new InternalError();
      }
    }

    /**
     * Keeps the first key and changes only the key it is encoded against; this is used when the
     * node is placed under a new parent key or becomes the root.
     */
    public boolean changePrefix(ByteString prefix) throws IOException
    {
      return change(prefix, entries.get(0).getKey());
    }

    public abstract boolean change(ByteString prefix, ByteString firstKey) throws IOException;

    long getPageNum()
    {
      return entries.getPageNum();
    }

    /**
     * Sums counts from index to the end. On a leaf each entry counts one, so for example 10
     * entries and index 4 give 6.
     */
    long sumAggregateSizes(int index) throws IOException
    {
      long result = 0;
      for (int i = index; i < entries.size(); ++i)
        result += entries.get(i).getAggregateSize();
      return result;
    }

    // Advances pos to roughly the middle of the page by storage used.
    void center() throws IOException
    {
      NibbleByteBuffer.Update update = new NibbleByteBuffer.Update();
      // Half the page is measured against an adjusted total in which the candidate split entry is
      // encoded against its own key, as it will be once it heads the new page under that key as
      // prefix.
      int nibblesUsed = entries.getNibblesUsed();
      while (!isLast())
      {
        Entry e = entries.get(pos);
        ByteString prefix = entries.getPrefix(pos);
        EntryWriter actual = entries.getWriter(prefix, e);
        EntryWriter adjusted = entries.getWriter(e.getKey(), e);
        int adjustedNibblesUsed = nibblesUsed + (adjusted.getNibbleDelta() + 2 * adjusted.getByteDelta()) - (actual.getNibbleDelta() + 2 * actual.getByteDelta());
        // The loop stops once the entries before pos use at least half of that total. It does not
        // advance past the last entry, so at least one entry is left to move.
        if (update.getNibblesRequired() >= adjustedNibblesUsed/2)
          break;
        update.add(actual);
        advance();
      }
    }

    /**
     * Appends entries from pos onward to other and then force-removes them here, bypassing the
     * half-empty check because this page is meant to shrink.
     */
    void transfer(ByteStringStep other) throws IOException
    {
      other.entries.addAll(entries.subList(pos, entries.size()));
      entries.removeRange(pos, entries.size(), true);
    }

    ByteStringStep(int height)
    {
      this.height = height;
    }

    int pos;
    EntryList entries;
    int height;
  }

  class ByteStringLeafStep extends ByteStringStep implements BTree.LeafStep
  {
    public boolean insert(Comparable key, Object value) throws IOException
    {
      return entries.insert(pos, new LeafEntry((ByteString)key, (byte[])value));
    }

    public Object getValue() throws IOException
    {
      return ((LeafEntry)entries.get(pos)).getValue();
    }

    /**
     * Refuses when the range would include the first entry or reach the last one, so this erase
     * leaves a leaf's first and last keys in place. Example: with 10 entries and pos 3, erasing 6
     * is allowed but 7 is not. The call also fails when the page would end up more than half
     * empty.
     */
    public boolean erase(int numToErase) throws IOException
    {
      if (numToErase + pos >= entries.size())
        return false;
      if (pos == 0)
        return false;
      return entries.removeRange(pos, pos + numToErase, false);
    }

    /**
     * The EntryList replaces whole entries, so the first entry is rebuilt with the new key and its
     * old value.
     */
    public boolean change(ByteString prefix, ByteString firstKey) throws IOException
    {
      byte[] value = ((LeafEntry)entries.get(0)).getValue();
      return entries.change(prefix, new LeafEntry(firstKey, value));
    }

    ByteStringLeafStep(ByteString prefix) throws IOException
    {
      super(1);
      entries = new LeafEntryList(prefix);
      synchronized (ByteStringBTree.this)
      {
        entryListCache.put(new Long(entries.getPageNum()), entries);
      }
    }

    /**
     * A cached list for the page is reused if there is one, so steps on the same page share loaded
     * entries and unflushed edits. The lookup and the put happen under one lock.
     */
    ByteStringLeafStep(ByteString prefix, long pagenum) throws IOException
    {
      super(1);
      synchronized (ByteStringBTree.this)
      {
        entries = (EntryList)entryListCache.get(new Long(pagenum));
        if (entries == null)
        {
          entries = new LeafEntryList(prefix, pagenum);
          entryListCache.put(new Long(pagenum), entries);
        }
      }
    }
  }

  class ByteStringInternalStep extends ByteStringStep implements BTree.InternalStep
  {
    public void setAggregateSize(long count) throws IOException
    {
      ((InternalEntry)entries.get(pos)).setAggregateSize(count);
    }

    /**
     * Splits the child at pos near its storage midpoint. A new sibling one level down takes the
     * split key as its prefix, and its entry with the moved entries' count goes in right after the
     * child's entry. If the parent has no room, the sibling's page is released and false is
     * returned before any entry moves.
     */
    public boolean splitChild() throws IOException
    {
      ByteStringStep child = descend();
      child.center();
      ByteString key = (ByteString)child.getKey();
      ByteStringStep other;
      // Height 2 means the children are leaves.
      if (getHeight() == 2)
        other = new ByteStringLeafStep(key);
      else
        other = new ByteStringInternalStep(key, getHeight() - 1);
      // The count is taken before transfer, while the entries are still in the child.
      long aggregate = child.sumAggregateSizes(child.pos);
      long pageNumber = other.getPageNum();
      if (!entries.insert(pos + 1, new InternalEntry(key, pageNumber, aggregate)))
      {
        getReleaseStepVisitor().leave(other);
        return false;
      }
      child.transfer(other);
      // pos still points at the child, because the sibling was inserted at pos + 1.
      setAggregateSize(child.sumAggregateSizes(0));
      return true;
    }

    /**
     * Adds an entry for an existing child at pos, then makes that key the prefix the child's first
     * entry is encoded against.
     */
    public boolean insert(Comparable key, BTree.Step step) throws IOException
    {
      ByteStringStep child = (ByteStringStep)step;
      long pageNumber = child.getPageNum();
      long aggregate = child.sumAggregateSizes(0);
      if (!entries.insert(pos, new InternalEntry((ByteString)key, pageNumber, aggregate)))
        return false;
      child.changePrefix((ByteString)key);
      return true;
    }

    public boolean change(ByteString prefix, ByteString firstKey) throws IOException
    {
      InternalEntry e = (InternalEntry)entries.get(0);
      long value = e.getValue();
      long asize = e.getAggregateSize();
      return entries.change(prefix, new InternalEntry(firstKey, value, asize));
    }

    /**
     * Builds the step for the child at pos. The entry's key becomes the child's prefix, and the
     * cache makes repeated descents share one list.
     */
    ByteStringStep descend() throws IOException
    {
      Entry e = entries.get(pos);
      ByteString key = e.getKey();
      long pagenum = ((InternalEntry)e).getValue();
      if (getHeight() == 2)
        return new ByteStringLeafStep(key, pagenum);
      else
        return new ByteStringInternalStep(key, getHeight() - 1, pagenum);
    }

    ByteStringInternalStep(ByteString prefix, int height) throws IOException
    {
      super(height);
      entries = new InternalEntryList(prefix);
      synchronized (ByteStringBTree.this)
      {
        entryListCache.put(new Long(entries.getPageNum()), entries);
      }
    }

    ByteStringInternalStep(ByteString prefix, int height, long pagenum) throws IOException
    {
      super(height);
      synchronized (ByteStringBTree.this)
      {
        entries = (EntryList)entryListCache.get(new Long(pagenum));
        if (entries == null)
        {
          entries = new InternalEntryList(prefix, pagenum);
          entryListCache.put(new Long(pagenum), entries);
        }
      }
    }
  }

  /**
   * Header page: height at offset 0 and root page number at offset 4. size and lowerBound are kept
   * only in memory.
   */
  class ByteStringHeader implements BTree.Header
  {
    public long getPageNum()
    {
      return pagenum;
    }

    public long size()
    {
      return size;
    }

    public void size(long size)
    {
      this.size = size;
    }

    public int getHeight()
    {
      return height;
    }

    /**
     * A new header allocates its page and starts at height 0, which denotes an empty tree.
     */
    public ByteStringHeader() throws IOException
    {
      pagenum = pageManager.allocatePage().getPageNum();
      setDirty(true);
    }

    /**
     * Loads height and root, then derives lowerBound from the root's first key and size by
     * counting with BTree.distance, since neither is stored on the page.
     */
    public ByteStringHeader(long pagenum) throws IOException
    {
      this.pagenum = pagenum;
      Page page = getPage(pagenum, true);
      height = page.getByteBuffer().getInt(0);
      rootPageNum = page.getByteBuffer().getLong(sizeOfInt);
      if (getHeight() > 0)
        lowerBound = (ByteString)descend(null).getKey();
      size = BTree.distance(begin(this), end(this));
    }

    boolean dirty;

    void setDirty(boolean dirty)
    {
      this.dirty = dirty;
    }

    public void flush() throws IOException
    {
      if (!dirty)
        return;
      // Both fields are overwritten, so the page is not read first.
      Page page = getPage(pagenum, false);
      page.getByteBuffer().putInt(0, height);
      page.getByteBuffer().putLong(sizeOfInt, rootPageNum);
      page.setDirty(true);
      dirty = false;
    }

    public boolean equals(Object o)
    {
      return pagenum == ((ByteStringHeader)o).pagenum;
    }

    public int hashCode()
    {
      return new Long(pagenum).hashCode();
    }

    ByteString lowerBound;
    long pagenum;
    long size;
    int height;
    long rootPageNum;

    /**
     * An empty tree, or a key below lowerBound, goes through insertFirst because the first keys
     * along the leftmost path must change.
     */
    public boolean shouldInsertFirst(Comparable key) throws IOException
    {
      return getHeight() == 0 || key.compareTo(lowerBound) < 0;
    }

    public BTree.Step descend(BTree.InternalStep parent) throws IOException
    {
      return descend((ByteStringInternalStep)parent);
    }

    // Might return null, in which case the ByteStringBTree is empty.
    ByteStringStep descend(ByteStringInternalStep parent) throws IOException
    {
      if (getHeight() == 0)
        return null;
      if (parent != null)
        return parent.descend();
      // Nothing precedes the root page, so its entries are encoded against an empty prefix.
      ByteString p = new ByteString();
      if (getHeight() == 1)
        return new ByteStringLeafStep(p, rootPageNum);
      else
        return new ByteStringInternalStep(p, getHeight(), rootPageNum);
    }

    /**
     * Makes key the new lowerBound. In a non-empty tree the first keys along the leftmost path are
     * rewritten before the entry is inserted at the leaf; an empty tree instead gets a new
     * one-entry leaf as root, with height 1.
     */
    public BTree.Iterator insertFirst(Comparable key, Object value) throws IOException
    {
      lowerBound = (ByteString)key;
      BTree.Iterator result;
      if (getHeight() > 0)
      {
        result = updateFirstKeys(1, (ByteString)key);
        result.insert(key, value, true);
      }
      else
      {
        height = 1;
        ByteStringLeafStep root = new ByteStringLeafStep(new ByteString());
        root.insert(key, value);
        rootPageNum = root.getPageNum();
        result = new BTree.Iterator(this);
        result.descend();
      }
      setDirty(true);
      return result;
    }

    public BTree.Iterator insertFirst(Comparable key, BTree.Step step) throws IOException
    {
      // The step must be below the root, since its entry is inserted one level above it.
      if (getHeight() <= step.getHeight())
        throw new IllegalArgumentException();
      lowerBound = (ByteString)key;
      BTree.Iterator iter = updateFirstKeys(step.getHeight() + 1, (ByteString)key);
      iter.insert(key, step, true);
      setDirty(true);
      return iter;
    }

    /**
     * Adjusts the steps the iterator holds after descending to height. The root gets an empty
     * prefix, the node at height keeps its first key but is encoded against key, and nodes above
     * it take key as their first key. A node that cannot fit the change is split with
     * splitLastStep instead of being popped, and the iterator is then walked down again for the
     * caller.
     */
    BTree.Iterator updateFirstKeys(int height, ByteString key) throws IOException
    {
      BTree.Iterator iter = new BTree.Iterator(this);
      iter.descend(height);
      ByteStringStep step;
      while ((step = (ByteStringStep)iter.peekStep()) != null)
      {
        ByteString p = (step.getHeight() == getHeight()) ? new ByteString() : key;
        ByteString k = (step.getHeight() == height) ? (ByteString)step.getKey() : key;
        if (!step.change(p, k))
          iter.splitLastStep(key, true);
        else
          iter.popStep();
      }
      iter.descend(height);
      return iter;
    }

    /**
     * Adopts step as root: height, page, lowerBound and size all come from it, and its prefix
     * becomes empty. If that re-encoding does not fit, a new root is placed above it.
     */
    public void setRoot(BTree.Step step) throws IOException
    {
      ByteStringStep root = (ByteStringStep)step;
      height = root.getHeight();
      rootPageNum = root.getPageNum();
      lowerBound = (ByteString)root.getKey();
      size = root.sumAggregateSizes(0);
      if (!root.changePrefix(new ByteString()))
        splitRoot(root);
      setDirty(true);
    }

    public BTree.InternalStep splitRoot() throws IOException
    {
      return splitRoot(descend(null));
    }

    /**
     * Grows the tree by one level. A new internal root with an empty prefix takes the former root
     * as its only child, and splitChild then divides that child so the root ends with two
     * children.
     */
    BTree.InternalStep splitRoot(ByteStringStep former) throws IOException
    {
      ByteStringInternalStep root = new ByteStringInternalStep(new ByteString(), ++height);
      rootPageNum = root.getPageNum();
      root.insert(former.getKey(), former);
      root.splitChild();
      setDirty(true);
      return root;
    }
  }

  /**
   * Drops the released step's entry list from the cache and frees its page.
   */
  protected StepVisitor getReleaseStepVisitor()
  {
    return new StepVisitor()
    {
      public void visit(Step step)
      {
      }

      public void leave(Step step) throws IOException
      {
        // The list leaves the cache before its page is freed, so flush() and eviction no longer
        // hold it to write back.
        long p = ((ByteStringStep)step).entries.getPageNum();
        synchronized (ByteStringBTree.this)
        {
          entryListCache.remove(new Long(p));
        }
        pageManager.freePage(getPage(p, false));
      }
    };
  }

  protected BTree.Header header()
  {
    return header;
  }

  protected void header(BTree.Header header) throws IOException
  {
    // The tree page stores the header's page number, so it must be rewritten.
    this.header = (ByteStringHeader)header;
    setDirty(true);
  }

  protected BTree.Header createHeader() throws IOException
  {
    return new ByteStringHeader();
  }

  protected void release(Header header) throws IOException
  {
    pageManager.freePage(pageManager.getPage(((ByteStringHeader)header).getPageNum(), false));
  }

  public int getMaximumKeySize()
  {
    return maxKeySize;
  }

  /**
   * Limits keys so that a maximal entry uses at most a quarter of a page's data area, counted in
   * nibbles, on both leaf and internal pages. Example: with 4096-byte pages the area is 2 * 4084 =
   * 8168 nibbles, and a quarter is 2042. Both bounds lose twice the encoded page-size length, used
   * as the longest length field; the leaf bound also loses the value-length field when sizes vary
   * and 2 * maxValueSize, and the internal bound loses 32 nibbles for its two longs. The smaller
   * bound is halved to give bytes.
   */
  int computeMaximumKeySize() throws IOException
  {
    int workingPageSize = 2 * (pageManager.getPageSize() - stepHeaderSize);
    int maxNibbleEncodeLen = NibbleEncoder.encodeInt(pageManager.getPageSize()).length;
    int maxLeaf = workingPageSize/4 - 2 * maxNibbleEncodeLen; // Subtract off for prefix and suffix length.
    if (permitsVariableValueSize())
      maxLeaf -= NibbleEncoder.encodeInt(getMaximumValueSize()).length;
    maxLeaf -= 2 * getMaximumValueSize();
    int maxInternal = workingPageSize/4 - 2 * maxNibbleEncodeLen;
    maxInternal -= 2 * sizeOfLong;
    maxInternal -= 2 * sizeOfLong;
    return Math.min(maxLeaf, maxInternal)/2;
  }

  public BTree.Iterator insert(Comparable key, Object value) throws IOException
  {
    // Sizes are checked before the generic insert. A key longer than getMaximumKeySize(), a value
    // longer than the maximum, or a shorter value when sizes are fixed is rejected with
    // IllegalArgumentException.
    if (((ByteString)key).length() > maxKeySize)
      throw new IllegalArgumentException("The size of the key " + key + " is greater than" +
        " BTree.getMaximumKeySize() which is " + getMaximumKeySize());
    byte[] v = (byte[])value;
    if (v.length > getMaximumValueSize())
      throw new IllegalArgumentException("The size of the value " + v.length + " is greater than" +
        " BTree.getMaximumValueSize() which is " + getMaximumValueSize());
    if (v.length < getMaximumValueSize() && !permitsVariableValueSize())
      throw new IllegalArgumentException("The size of the value " + v.length + " does not equal" +
        " BTree.getMaximumValueSize() which is " + getMaximumValueSize() + " and BTree.permitsVariableValueSize() is false.");
    return super.insert(key, value);
  }

  boolean dirty;

  void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  /**
   * Writes back each cached node list, empties the cache and writes the header, then rewrites the
   * tree page only if its fields changed.
   */
  public void flush() throws IOException
  {
    synchronized (this)
    {
      for (java.util.Iterator i = entryListCache.values().iterator(); i.hasNext();)
        ((EntryList)i.next()).flush();
      // With the cache empty, later steps reload their lists from the pages just written.
      entryListCache.clear();
    }
    header.flush();
    if (!dirty)
      return;
    // The whole 13-byte layout is written, so the old contents are not read.
    Page page = getPage(pagenum, false);
    page.getByteBuffer().putLong(0, header.getPageNum());
    page.getByteBuffer().putInt(8, maxValueSize);
    page.getByteBuffer().put(12, (byte)(permitsVariableValueSize ? 1 : 0));
    page.setDirty(true);
    dirty = false;
  }

  /**
   * Callers pass true when they read the page's current contents and false when they only
   * overwrite or free it.
   */
  Page getPage(long pagenum, boolean read) throws IOException
  {
    return new LazyPage(pageManager, pagenum, read);
  }

  ByteStringHeader header;
  long pagenum;
  PageManager pageManager;
  int maxKeySize;
  int maxValueSize;
  boolean permitsVariableValueSize;

  static final int sizeOfInt = 4, sizeOfLong = 8;
  /**
   * A node page begins with three ints, so entry data starts at byte 12.
   */
  static final int stepHeaderSize = 12; // size + nibbleCount + byteCount

  // Most recently used entry lists; an evicted list is flushed first.
  final int cacheSize = 1024;
  /**
   * Access-ordered, so get and put move a list to the newest end. Once more than cacheSize lists
   * are held, the oldest is flushed and dropped. removeEldestEntry cannot throw IOException, so a
   * failed flush surfaces as a RuntimeException.
   */
  Map entryListCache = new LinkedHashMap(cacheSize, 1.0f, true)
  {
    protected boolean removeEldestEntry(Map.Entry eldest)
    {
      if (size() > cacheSize)
      {
        try
        {
          ((EntryList)eldest.getValue()).flush();
          return true;
        } catch (IOException e)
        {
          throw new RuntimeException(e);
        }
      }
      return false;
    }
  };

  /**
   * One encoding serves both to add an entry to an update and to erase that same entry's
   * footprint.
   */
  interface EntryWriter extends NibbleByteBuffer.Writer, NibbleByteBuffer.Eraser
  {
  }
}
