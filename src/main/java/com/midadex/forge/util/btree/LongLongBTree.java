/*
 * Stores a B+ tree of long keys and long values in fixed-size pages from a PageManager, supplying
 * the page-backed steps, header and page release hooks that BTree drives. Each leaf page holds an
 * int entry count followed by a key array and a value array, each sized by capacity. Internal
 * pages add a third array of aggregate sizes, the count of leaf entries under each child, and hold
 * child page numbers as values. The header keeps tree height and root page number on its own page,
 * and the tree's page keeps the header's page number, so flush writes the header before the
 * pointer to it.
 */
package com.midadex.forge.util.btree;

import com.midadex.forge.util.storage.LazyPage;
import com.midadex.forge.util.storage.Page;
import com.midadex.forge.util.storage.PageManager;

import java.io.IOException;

/**
 * B+ tree with long integers as keys and values and a concrete {@link Page}-oriented implementation.
 */
public class LongLongBTree extends BTree {

  static final int sizeOfInt = 4;
  static final int sizeOfLong = 8;

  /**
   * Page of this tree itself, whose first long is the header's page number.
   */
  long pagenum;
  PageManager pageManager;
  /**
   * Set when the header page number on the tree page must be rewritten by flush.
   */
  boolean dirty;
  LongLongHeader header;

  /**
   * Implementation of the methods of the {@link BTree.Step} interface that are common to both leaves and internal
   * nodes.
   */
  abstract class LongLongStep implements BTree.Step {

    // The page starts with the int size, padded to 8 bytes, followed by the keys, values and (internal steps only)
    // aggregate sizes.
    static final int headerSize = 8;

    int height;
    Page page;
    /**
     * Index of the current entry; search, advance, getKey and the insert and erase operations all
     * read or move it.
     */
    int pos;

    /** Constructs a new step and allocates a new page to back it. */
    public LongLongStep(int height)
      throws IOException {
      this.height = height;
      this.page = pageManager.allocatePage();
      // A fresh page starts with zero entries and is marked dirty so it is written even if nothing
      // is inserted.
      size(0);
      page.setDirty(true);
    }

    /** Reconstructs from an existing page the step with the given page number. */
    public LongLongStep(int height, long pagenum)
      throws IOException {
      this.height = height;
      this.page = getPage(pagenum, true);
    }

    /** Returns the height of the step in the B+ tree; leaf steps' height is one. */
    public int getHeight() {
      return height;
    }

    /**
     * Returns true if the step is at its last position (i.e., another invocation to {@link #advance()} would cause
     * the iteration to be at the end).
     */
    public boolean isLast()
      throws IOException {
      // True at the last entry, so with keys [10,20,30] pos 2 is last.
      return pos + 1 == size();
    }

    /** Advances the step to the next position. */
    public void advance() {
      pos++;
    }

    /** Performs binary search to find the position of the largest key less than the given key. */
    public boolean lastLT(final Comparable key)
      throws IOException {
      final long longKey = ((Long)key).longValue();
      int begin = 0;
      int end = size();
      // Keeps begin as the best candidate and end as an exclusive bound. For keys [10,20,30] and
      // key 25, pos 1 sets begin to 1, pos 2 sets end to 2, and the loop stops with begin 1.
      while (begin < end - 1) {
        pos = (begin + end) / 2;
        if (longKey > getLongKey(pos)) {
          begin = pos;
        } else {
          end = pos;
        }
      }

      pos = begin;
      // When no key is smaller, pos stays 0 and false is returned; key 5 over [10,20,30] ends here
      // with 5 > 10 false.
      return longKey > getLongKey(pos);
    }

    public boolean lastLTE(final Comparable key)
      throws IOException {
      final long longKey = ((Long)key).longValue();
      int begin = 0;
      int end = size();
      while (begin < end - 1) {
        pos = (begin + end) / 2;
        // Same search as lastLT but an equal key moves begin, so key 20 over [10,20,30] stops at
        // pos 1 and returns true.
        if (longKey >= getLongKey(pos)) {
          begin = pos;
        } else {
          end = pos;
        }
      }

      pos = begin;
      return longKey >= getLongKey(pos);
    }

    /** Returns the key at the step's current position. */
    public Comparable getKey()
      throws IOException {
      return new Long(getLongKey(pos));
    }

    public long getAggregateSize()
      throws IOException {
      return getAggregateSize(pos);
    }

    public Object clone() {
      try {
        // Object.clone is shallow, so the copy shares this step's Page and only gets its own pos.
        return super.clone();
      } catch (final CloneNotSupportedException e) {
        throw new RuntimeException(e);
      }
    }
    public boolean equals(final Object other) {
      final LongLongStep o = (LongLongStep)other;
      if (o == null)
        return false;

      // Two steps are equal when they point at the same entry of the same page, whatever objects
      // wrap it.
      return pos == o.pos && getPageNum() == o.getPageNum();
    }

    public int hashCode() {
      return pos + 31 * new Long(getPageNum()).hashCode();
    }

    abstract int capacity();

    abstract long getAggregateSize(int pos)
      throws IOException;

    abstract void copy(final LongLongStep src, final int srcPos, final int destPos)
      throws IOException;

    abstract void bulkCopy(final LongLongStep src, final int srcPos, final int destPos, final int length)
      throws IOException;

    long getPageNum() {
      return page.getPageNum();
    }

    long sumAggregateSizes()
      throws IOException {
      long result = 0;
      final int s = size();
      for (int i = 0; i < s; i++) {
        result += getAggregateSize(i);
      }

      return result;
    }

    boolean isFull()
      throws IOException {
      return size() == capacity();
    }

    int size()
      throws IOException {
      // The entry count is the int at offset 0 of the page.
      return page.getByteBuffer().getInt(0);
    }

    void size(final int v)
      throws IOException {
      page.getByteBuffer().putInt(0, v);
    }

    long getLong(final int i)
      throws IOException {
      return page.getByteBuffer().getLong(headerSize + sizeOfLong * i);
    }

    void putLong(final int i, final long value)
      throws IOException {
      page.getByteBuffer().putLong(headerSize + sizeOfLong * i, value);
    }

    long getLongKey(final int i)
      throws IOException {
      return page.getByteBuffer().getLong(headerSize + sizeOfLong * i);
    }

    void putLongKey(final int i, final long key)
      throws IOException {
      page.getByteBuffer().putLong(headerSize + sizeOfLong * i, key);
    }

    long getLongValue(final int i)
      throws IOException {
      // Values follow all capacity key slots, so value i lives at headerSize + 8 * (capacity + i)
      // whatever the current size.
      return page.getByteBuffer().getLong(headerSize + sizeOfLong * (capacity() + i));
    }

    void putLongValue(final int i, final long value)
      throws IOException {
      page.getByteBuffer().putLong(headerSize + sizeOfLong * (capacity() + i), value);
    }

    void move(final LongLongStep src, int srcPos, final LongLongStep dest, int destPos, final int length)
      throws IOException {
      // With array-backed buffers each array is copied by System.arraycopy, which handles
      // overlapping source and target.
      if (src.page.getByteBuffer().hasArray() && dest.page.getByteBuffer().hasArray()) {
        dest.bulkCopy(src, srcPos, destPos, length);
      } else {
        int increment = 1;
        // Copies back to front when shifting right so overlapping entries are read before being
        // overwritten: moving 2..4 to 3..5 copies 4 to 5, then 3 to 4, then 2 to 3.
        if (destPos > srcPos) {
          increment = -1;
          srcPos += length - 1;
          destPos += length - 1;
        }

        for (int i = 0; i < length; i++, srcPos += increment, destPos += increment) {
          dest.copy(src, srcPos, destPos);
        }
      }
    }

    void copyKeys(final byte[] src, final int srcPos, final byte[] dest, final int destPos, final int length) {
      final int srcOffset = headerSize + sizeOfLong * srcPos;
      final int destOffset = headerSize + sizeOfLong * destPos;
      System.arraycopy(src, srcOffset, dest, destOffset, sizeOfLong * length);
    }

    void copyValues(final byte[] src, final int srcPos, final byte[] dest, final int destPos, final int length) {
      final int srcOffset = headerSize + sizeOfLong * (capacity() + srcPos);
      final int destOffset = headerSize + sizeOfLong * (capacity() + destPos);
      System.arraycopy(src, srcOffset, dest, destOffset, sizeOfLong * length);
    }
  }

  class LongLongLeafStep extends LongLongStep implements BTree.LeafStep {
    public LongLongLeafStep()
      throws IOException {
      super(1);
    }

    public LongLongLeafStep(final long pagenum)
      throws IOException {
      super(1, pagenum);
    }

    public Object clone() {
      return super.clone();
    }

    public boolean insert(final Comparable key, final Object value)
      throws IOException {
      // A full leaf is left unchanged and false is returned.
      if (isFull())
        return false;

      // Shifts entries from pos to the end up by one to open a slot at pos.
      move(this, pos, this, pos + 1, size() - pos);
      putLongKey(pos, ((Long)key).longValue());
      putLongValue(pos, ((Long)value).longValue());
      size(size() + 1);
      page.setDirty(true);
      return true;
    }

    public Object getValue()
      throws IOException {
      return new Long(getLongValue(pos));
    }

    public boolean erase(final int numToErase)
      throws IOException {
      // Refuses a range running past the last entry.
      if (pos + numToErase > size())
        return false;

      // Refuses, changing nothing, any erase that would leave fewer than half of capacity entries.
      if (size() - numToErase < capacity() / 2)
        return false;

      move(this, pos + numToErase, this, pos, size() - (numToErase + pos));
      size(size() - numToErase);
      // Keeps pos on a valid entry when the erased range reached the end.
      if (pos == size()) {
        pos--;
      }

      page.setDirty(true);
      return true;
    }

    int capacity() {
      // A leaf entry is a key and a value; a 4096-byte page would give (4096 - 8) / 16 = 255
      // entries.
      return (pageManager.getPageSize() - LongLongStep.headerSize) / (sizeOfLong + sizeOfLong);
    }

    long getAggregateSize(final int i) {
      // Each leaf entry counts once, which makes internal aggregate sizes counts of leaf entries
      // below.
      return 1;
    }

    long sumAggregateSizes()
      throws IOException {
      return size();
    }

    void copy(final LongLongStep src, final int srcPos, final int destPos)
      throws IOException {
      putLongKey(destPos, src.getLongKey(srcPos));
      putLongValue(destPos, src.getLongValue(srcPos));
    }

    void bulkCopy(final LongLongStep src, final int srcPos, final int destPos, final int length)
      throws IOException {
      final byte[] srcArray = src.page.getByteBuffer().array();
      final byte[] destArray = page.getByteBuffer().array();
      copyKeys(srcArray, srcPos, destArray, destPos, length);
      copyValues(srcArray, srcPos, destArray, destPos, length);
    }
  }

  class LongLongInternalStep extends LongLongStep implements BTree.InternalStep {
    public LongLongInternalStep(final int height)
      throws IOException {
      super(height);
    }

    public LongLongInternalStep(final int height, final long pagenum)
      throws IOException {
      super(height, pagenum);
    }

    public Object clone() {
      return super.clone();
    }

    public void setAggregateSize(final long size)
      throws IOException {
      putAggregateSize(pos, size);
      page.setDirty(true);
    }

    public boolean splitChild()
      throws IOException {
      // The split adds an entry to this step, so it needs a free slot.
      if (isFull())
        return false;

      final LongLongStep left = descend();
      final LongLongStep right = createChild();
      // The left child keeps the larger half: with 255 entries srcPos is 128 and 127 entries move
      // to the new right sibling.
      final int srcPos = left.size() - left.size() / 2;
      final int length = left.size() / 2;
      move(left, srcPos, right, 0, length);
      left.size(srcPos);
      left.page.setDirty(true);
      right.size(length);
      right.page.setDirty(true);

      final long rightAggregateSize = right.sumAggregateSizes();
      // The aggregate of the child at pos drops by what moved right, and the new entry right after
      // it carries that amount and the right sibling's first key.
      putAggregateSize(pos, getAggregateSize(pos) - rightAggregateSize);
      insert(pos + 1, right.getLongKey(0), right.getPageNum(), rightAggregateSize);
      page.setDirty(true);
      return true;
    }

    public boolean insert(final Comparable key, final BTree.Step step)
      throws IOException {
      if (isFull())
        return false;

      final LongLongStep s = (LongLongStep)step;
      // The new entry goes in at pos and its aggregate size is the total the given step reports.
      insert(pos, ((Long)key).longValue(), s.getPageNum(), s.sumAggregateSizes());
      page.setDirty(true);
      return true;
    }

    LongLongStep descend()
      throws IOException {
      // At height 2 the children are leaves; the child's page number is the value stored at pos.
      if (getHeight() == 2)
        return new LongLongLeafStep(getLongValue(pos));
      else
        return new LongLongInternalStep(getHeight() - 1, getLongValue(pos));
    }

    int capacity() {
      // An internal entry takes three longs: key, child page number and aggregate size; a
      // 4096-byte page gives 4088 / 24 = 170.
      return (pageManager.getPageSize() - LongLongStep.headerSize) / (sizeOfLong * 3);
    }

    long getAggregateSize(final int i)
      throws IOException {
      return page.getByteBuffer().getLong(headerSize + sizeOfLong * (2 * capacity() + i));
    }

    void putAggregateSize(final int i, final long size)
      throws IOException {
      page.getByteBuffer().putLong(headerSize + sizeOfLong * (2 * capacity() + i), size);
    }

    void copy(final LongLongStep src, final int srcPos, final int destPos)
      throws IOException {
      putLongKey(destPos, src.getLongKey(srcPos));
      putLongValue(destPos, src.getLongValue(srcPos));
      putAggregateSize(destPos, src.getAggregateSize(srcPos));
    }

    void bulkCopy(final LongLongStep src, final int srcPos, final int destPos, final int length)
      throws IOException {
      final byte[] srcArray = src.page.getByteBuffer().array();
      final byte[] destArray = page.getByteBuffer().array();
      copyKeys(srcArray, srcPos, destArray, destPos, length);
      copyValues(srcArray, srcPos, destArray, destPos, length);
      copyAggregateSizes(srcArray, srcPos, destArray, destPos, length);
    }

    void copyAggregateSizes(final byte[] src, final int srcPos, final byte[] dest, final int destPos, final int length) {
      final int srcOffset = headerSize + sizeOfLong * (2 * capacity() + srcPos);
      final int destOffset = headerSize + sizeOfLong * (2 * capacity() + destPos);
      System.arraycopy(src, srcOffset, dest, destOffset, sizeOfLong * length);
    }

    /**
     * Does no capacity check and does not mark the page dirty; splitChild and the public insert do
     * both.
     */
    void insert(final int i, final long key, final long value, final long aggregateSize)
      throws IOException {
      move(this, i, this, i + 1, size() - i);
      putLongKey(i, key);
      putLongValue(i, value);
      putAggregateSize(i, aggregateSize);
      size(size() + 1);
    }

    LongLongStep createChild()
      throws IOException {
      if (getHeight() == 2)
        return new LongLongLeafStep();
      else
        return new LongLongInternalStep(getHeight() - 1);
    }
  }

  /**
   * Only height and root page number are written to the header page; lowerBound and size live in
   * memory and are rebuilt on load.
   */
  class LongLongHeader implements BTree.Header {
    int height;
    long size;
    long pagenum;
    long lowerBound;
    long rootPageNum;
    boolean dirty;

    public int getHeight() {
      return height;
    }

    public long size() {
      return size;
    }

    public void size(final long size) {
      this.size = size;
    }

    public long getPageNum() {
      return pagenum;
    }

    public LongLongHeader()
      throws IOException {
      pagenum = pageManager.allocatePage().getPageNum();
      setDirty(true);
    }

    public LongLongHeader(final long pagenum)
      throws IOException {
      this.pagenum = pagenum;
      final Page page = getPage(pagenum, true);
      // Header page layout: int height at offset 0, root page number as a long at offset 4.
      height = page.getByteBuffer().getInt(0);
      rootPageNum = page.getByteBuffer().getLong(sizeOfInt);
      if (height > 0)
        lowerBound = descend(null).getLongKey(0);
      // Size is recomputed by distance(begin(this), end(this)) rather than read from the page.
      size = distance(begin(this), end(this));
    }

    public boolean equals(final Object o) {
      return pagenum == ((LongLongHeader)o).pagenum;
    }

    public int hashCode() {
      return new Long(pagenum).hashCode();
    }

    public boolean shouldInsertFirst(final Comparable key)
      throws IOException {
      // An empty tree or a key below the current smallest key takes the insertFirst path.
      return getHeight() == 0 || ((Long)key).longValue() < lowerBound;
    }

    public BTree.Step descend(final BTree.InternalStep parent)
      throws IOException {
      return descend((LongLongInternalStep)parent);
    }

    LongLongStep descend(final LongLongInternalStep parent)
      throws IOException {
      if (getHeight() == 0)
        return null;

      // A null parent means the root, which is a leaf when the height is 1.
      if (parent != null)
        return parent.descend();
      else if (getHeight() == 1)
        return new LongLongLeafStep(rootPageNum);
      else
        return new LongLongInternalStep(getHeight(), rootPageNum);
    }

    public BTree.Iterator insertFirst(final Comparable key, final Object value)
      throws IOException {
      lowerBound = ((Long)key).longValue();
      BTree.Iterator result;
      if (getHeight() > 0) {
        // The iterator from updateFirstKeys has already rewritten key 0 on the steps above the
        // leaf level to the new minimum, and stands where the key goes.
        result = updateFirstKeys(1, ((Long)key).longValue());
        result.insert(key, value, true);
      } else {
        // An empty tree becomes one leaf root holding the single entry.
        height++;
        final LongLongLeafStep root = new LongLongLeafStep();
        root.insert(key, value);
        rootPageNum = root.getPageNum();
        result = new BTree.Iterator(this);
        result.descend();
      }

      setDirty(true);
      return result;
    }

    public BTree.Iterator insertFirst(final Comparable key, final BTree.Step step)
      throws IOException {
      // The step must fit below the root, so the tree has to be taller than it.
      if (getHeight() <= step.getHeight())
        throw new IllegalArgumentException();

      lowerBound = ((Long)key).longValue();
      final BTree.Iterator result = updateFirstKeys(step.getHeight() + 1, ((Long)key).longValue());
      result.insert(key, step, true);
      setDirty(true);
      return result;
    }

    BTree.Iterator updateFirstKeys(final int height, final long key)
      throws IOException {
      final BTree.Iterator iter = new BTree.Iterator(this);
      LongLongStep step;
      // Rewrites key 0 of each step met by stepDown whose height is above the target, stopping on
      // the first step at or below it.
      while ((step = (LongLongStep)iter.stepDown()).getHeight() > height) {
        step.putLongKey(0, key);
        step.page.setDirty(true);
      }
      return iter;
    }

    public void setRoot(final BTree.Step step)
      throws IOException {
      final LongLongStep root = (LongLongStep)step;
      height = root.getHeight();
      rootPageNum = root.getPageNum();
      // lowerBound comes from the key at the root step's current position.
      lowerBound = ((Long)root.getKey()).longValue();
      size = root.sumAggregateSizes();
      setDirty(true);
    }

    public BTree.InternalStep splitRoot()
      throws IOException {
      final LongLongStep old = descend(null);
      // Height rises before the new root is built so the root sits one level above the old one.
      final LongLongInternalStep root = new LongLongInternalStep(++height);
      root.insert(old.getKey(), old);
      // The root's single entry points at the old root, which splitChild then halves into two
      // children.
      root.splitChild();
      rootPageNum = root.getPageNum();
      setDirty(true);
      return root;
    }

    void setDirty(final boolean dirty) {
      this.dirty = dirty;
    }

    public void flush()
      throws IOException {
      // A clean header writes nothing.
      if (!dirty)
        return;

      final Page page = getPage(pagenum, false);
      page.getByteBuffer().putInt(0, height);
      page.getByteBuffer().putLong(sizeOfInt, rootPageNum);
      page.setDirty(true);
      dirty = false;
    }
  }

  public LongLongBTree(final long pagenum, final PageManager pageManager, final boolean reconstitute)
    throws IOException {
    this.pagenum = pagenum;
    this.pageManager = pageManager;
    if (reconstitute) {
      final Page page = getPage(pagenum, true);
      // The tree page's first long names the header page, which is then loaded.
      header = new LongLongHeader(page.getByteBuffer().getLong(0));
    } else {
      header = new LongLongHeader();
      // Marked dirty so the first flush records the new header's page number.
      setDirty(true);
    }
  }

  void setDirty(final boolean dirty) {
    this.dirty = dirty;
  }

  public void flush()
    throws IOException {
    // The header's own fields go first, then the tree page, which is written only when the header
    // page number changed.
    header.flush();
    if (!dirty)
      return;

    final Page page = getPage(pagenum, false);
    page.getByteBuffer().putLong(0, header.getPageNum());
    page.setDirty(true);
    dirty = false;
  }

  protected BTree.Header header() {
    return header;
  }

  protected void header(final BTree.Header header)
    throws IOException {
    this.header = (LongLongHeader)header;
    // A replaced header means the tree page must record its new page number on the next flush.
    setDirty(true);
  }

  protected BTree.Header createHeader()
    throws IOException {
    return new LongLongHeader();
  }

  protected void release(final BTree.Header header)
    throws IOException {
    pageManager.freePage(getPage(((LongLongHeader)header).getPageNum(), false));
  }

  protected BTree.StepVisitor getReleaseStepVisitor() {
    return new BTree.StepVisitor() {
      public void visit(final BTree.Step step) {
      }

      // Pages are freed in leave; visit does nothing.
      public void leave(final BTree.Step step)
        throws IOException {
        releaseStep((LongLongStep)step);
      }
    };
  }

  Page getPage(final long pagenum, final boolean read)
    throws IOException {
    // Each call wraps the page number in a new LazyPage; read is passed on to it unchanged.
    return new LazyPage(pageManager, pagenum, read);
  }

  void releaseStep(final LongLongStep step)
    throws IOException {
    pageManager.freePage(step.page);
  }
}
