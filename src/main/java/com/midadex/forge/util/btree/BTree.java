package com.midadex.forge.util.btree;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Abstract B+ tree.  Entries' keys are any Comparable.
 *
 * <p>Storage of the tree is left to subclasses, which supply the Header
 * and Step implementations; the Iterator and the insertion and erasure
 * logic here are common to all of them.</p>
 */
public abstract class BTree {
  /** The current Header of this BTree.  Accessor for subclasses. */
  protected abstract Header header() throws IOException;
    
  /** Replaces the current Header of this BTree. */    
  protected abstract void header(Header header) throws IOException;
    
  /** Create a new Header from scratch. */
  protected abstract Header createHeader() throws IOException;
    
  /** Visitor applied to each Step whose storage is released. */
  protected abstract StepVisitor getReleaseStepVisitor();
  
  /** Release the storage held by header. */
  protected abstract void release(Header header) throws IOException;
  
  /**
   * Returns a visitor that prints the entries of each visited Step,
   * indented by its depth below the root.
   */
  protected StepVisitor
  getPrintStepVisitor(final Header header) {
    return new BTree.StepVisitor() {
      public void visit(Step step) throws IOException {
        // Depth below the root is the header height minus the step height, so the root gets no
        // indent.
        indent(header.getHeight() - step.getHeight());
        // Printing a clone keeps the iterator's own Step at its position while the whole node is
        // walked.
        print((Step)step.clone());
        System.out.println("");
      }
      public void leave(Step step) {
      }
      void indent(int n) {
        for(int i = 0; i < n; ++i) System.out.print("\t");
      }
      void print(Step step) throws IOException {
        printEntry(step);
        while(!step.isLast()) {
          step.advance();
          System.out.print(", ");
          printEntry(step);
        }
      }
      void printEntry(Step step) throws IOException {
        String s = step.getKey() + "[" + step.getAggregateSize() + "]";
        System.out.print(s);
      }
    };
  }
  
  /**
   * A position in a BTree, kept as the path of Steps from the root down to
   * the current entry.  An Iterator without Steps is the end position.
   */
  public static class Iterator implements Cloneable {
    /** Called with each component Step as it is visited and left. */
    StepVisitor stepVisitor;
    /** Header of the tree this Iterator walks. */
    Header header;
    /** Components of an Iterator position, from the root down. */
    ArrayList steps;
    /** Create an Iterator over the tree of the given Header. */
    protected Iterator(Header header) throws IOException {
      this.header = header;
      steps = new ArrayList(header.getHeight());
    }
    /**
     * Create an Iterator over the tree of the given Header, applying the
     * given {@link StepVisitor} to each Step it descends to and leaves.
     */
    protected Iterator(Header header, StepVisitor stepVisitor) throws IOException {
      this.header = header;
      steps = new ArrayList(header.getHeight());
      setStepVisitor(stepVisitor);
    }
    /**
     * Set the visitor applied to each component Step as it is visited and
     * left.
     */
    protected void setStepVisitor(StepVisitor stepVisitor) {
      this.stepVisitor = stepVisitor;
    }
    // Descend along the current path down to the given height; height 1 is
    // the leaves.
    protected void descend() throws IOException {
      descend(1);
    }
    /**
     * The path needs one Step per level above height. In a tree of height 3, descend(1) stops at 3
     * Steps and descend(2) stops at 2.
     */
    protected void descend(int height) throws IOException {
      while(steps.size() < header.getHeight() - height + 1) stepDown();
    }
    // Seek key down to the leaves and move past the entry found, if any.
    protected void descend(Comparable key, boolean lower) throws IOException {
      // After a successful seek the Step sits on the last entry below (or not above) key, so one
      // advance lands on the bound. If no such entry exists, the position stays at the first
      // entry.
      if(descend(key, lower, 1)) advance();
    }
    // Seek key on each Step descended to until reaching height.  Returns the
    // result of the last seek, or false if already at or below height.
    protected boolean descend(Comparable key, boolean lastLT, int height) throws IOException {
      // A tree of height 3 with 3 Steps already held has no level left to seek.
      if(header.getHeight() - steps.size() < height) return false;
      Step step;
      // Each internal seek chooses which child the next stepDown enters.
      while((step = stepDown()).getHeight() > height)
        stepSeek(step, key, lastLT);
      return stepSeek(step, key, lastLT);
    }
    // Seek key within step, using lastLT or lastLTE.
    protected boolean stepSeek(Step step, Comparable key, boolean lastLT) throws IOException {
      return lastLT ? step.lastLT(key) : step.lastLTE(key);
    }
    // Descend from the deepest Step to its child, adding the new Step to the
    // iterator.
    protected Step stepDown() throws IOException {
      // On an empty path peekStep() is null, and the header then descends to the root.
      Step result = header.descend((InternalStep)peekStep());
      if(stepVisitor != null) stepVisitor.visit(result);
      steps.add(result);
      return result;
    }
    protected Step stepDown(Comparable key, boolean lastLT) throws IOException {
      Step parent = peekStep();
      if(parent != null) stepSeek(parent, key, lastLT);
      return stepDown();
    }
    // Split the node of the deepest Step and seek key again on the way back
    // down; returns the result of the final seek.
    protected boolean splitLastStep(Comparable key, boolean lastLT) throws IOException {
      // The height is saved because splitting pops Steps, and the path must be rebuilt down to the
      // same level.
      int height = peekStep().getHeight();
      popStep();
      splitAscent();
      // Seeking again is needed because the split may have moved the key's place into the new
      // sibling.
      stepSeek(peekStep(), key, lastLT);
      splitDescend(key, lastLT, height);
      return stepSeek(peekStep(), key, lastLT);
    }
    // Insert the entry, splitting if necessary.
    protected void insert(Comparable key, Object value, boolean lower) throws IOException {
      // A false result means the node is full, so the node is split and the insert is retried.
      if(!((LeafStep)peekStep()).insert(key, value)) {
        if(splitLastStep(key, lower)) {
          // A successful seek leaves the Step on the entry before the key, so the insert goes
          // after it.
          peekStep().advance();
        }
        ((LeafStep)peekStep()).insert(key, value);
      }
    }
    // Insert the entry, splitting if necessary.
    protected void insert(Comparable key, Step step, boolean lower) throws IOException {
      if(!((InternalStep)peekStep()).insert(key, step)) {
        if(splitLastStep(key, lower)) {
          peekStep().advance();
        }
        ((InternalStep)peekStep()).insert(key, step);
      }
    }
    // Get a step by depth from the root.
    protected Step getStep(int i) {
      return (Step)steps.get(i);
    }
    // Peek at the deepest Step.
    protected Step peekStep() {
      return steps.isEmpty() ? null : getStep(steps.size() - 1);
    }
    // Remove the last Step.
    protected Step popStep() {
      return (Step)steps.remove(steps.size() - 1);
    }
    // Remove all Steps from the Iterator.
    protected void clear() throws IOException {
      while(!steps.isEmpty()) {
        if(stepVisitor != null)
          stepVisitor.leave(peekStep());
        popStep();
      }
    }
    // Pop Steps until one of them can split its child; if none can, split
    // the root.
    void splitAscent() throws IOException {
      while(!steps.isEmpty()) {
        // The first ancestor that can split its child stops the ascent; the Steps above it stay on
        // the path.
        if(((InternalStep)peekStep()).splitChild()) return;
        popStep();
      }
      // The path becomes just the Step on the new root.
      steps.add(header.splitRoot());
    }
    // Descend to the given height, splitting the child of each internal Step
    // on the way.
    void splitDescend(Comparable key, boolean lastLT, int height) throws IOException {
      Step step;
      while((step = stepDown()).getHeight() > height) {
        stepSeek(step, key, lastLT);
        ((InternalStep)step).splitChild();
        stepSeek(step, key, lastLT);
      }
    }
    Header header() {
      return header;
    }
    // Add value to the aggregate size of each ancestor Step and to the size
    // of the tree.
    void changeAggregateSizes(long value) throws IOException {
      // Only ancestors are updated (indices size-2 down to 0). With 3 Steps, indices 1 and 0
      // change.
      for(int i = steps.size() - 1; i > 0; --i) {
        InternalStep step = (InternalStep)getStep(i-1);
        step.setAggregateSize(step.getAggregateSize() + value);
      }
      header.size(header.size() + value);
    }
    public Object clone() {
      Iterator result;
      try {
      	result = (Iterator)super.clone();
      } catch(CloneNotSupportedException e) {
      	throw new RuntimeException(e);
      }
      // Steps are copied so that advancing the clone never moves the original. The Header is
      // shared.
      result.steps = new ArrayList(steps.size());
      java.util.Iterator i = steps.iterator();
      while(i.hasNext()) {
        Step step = (Step)i.next();
        result.steps.add(step.clone());
      }
      return result;
    }
    /**
     * Move to the next entry, leaving any Steps that are exhausted.
     */
    public void advance() throws IOException {
      Step step;
      // Once every Step has been popped, the Iterator is the end position.
      while((step = peekStep()) != null) {
        if(!step.isLast()) {
          step.advance();
          // After an ancestor moves on, the path is rebuilt down to the first entry of the new
          // subtree.
          descend();
          return;
        }
        if(stepVisitor != null)
          stepVisitor.leave(step);
        popStep();
      }
    }
    // Iterators are equal when they share a Header and have the same number
    // of Steps ending in the same Step.
    public boolean equals(Object other) {
      Iterator o = (Iterator)other;
      if(o == null) return false;
      // Iterators over different Headers cannot be equal.
      if(!header.equals(o.header)) return false;
      // The same Header state, Iterator positions must be the same size.
      int s = steps.size();
      if(s != o.steps.size()) return false;
      // Empty size states equal themselves.
      if(s == 0) return true;
      // Same BTree state, Iterator size states must end in the
      // same Step.
      return getStep(s-1).equals(o.getStep(s-1));
    }
    public int hashCode() {
      // This hashes the same parts that equals compares, so equal Iterators hash alike.
      final int stepHashCode = peekStep() == null ? 0 : peekStep().hashCode();
      return 31 * header.hashCode() + stepHashCode;
    }
    /** The key of the entry that occupies this iterator position. */
    public Comparable getKey() throws IOException {
      return peekStep().getKey();
    }
    /** The value of the entry that occupies this iterator position. */
    public Object getValue() throws IOException {
      return ((LeafStep)peekStep()).getValue();
    }
    /**
     * The ordinal number is the position of this iterator in sequence. If
     * size is n, the begin iterator is position 0, the last entry is
     * position n - 1 and the end iterator is position n.
     */
    public long position() throws IOException {
      if(steps.size() == 0)
        return header.size();
      // Start at the last position and subtract everything after the path. Example: size 10, 2
      // leaf entries after the current one and a root sibling of size 5 after it: 9 - 2 - 5 = 2.
      long result = header.size() - 1;
      for(int i = 0; i < steps.size(); ++i) {
        Step step = (Step)getStep(i).clone();
        while(!step.isLast()) {
          step.advance();
          result -= step.getAggregateSize();
        }
      }
      return result;
    }
  }
    
  /** Callback for the Steps an Iterator descends to and leaves. */
  interface StepVisitor {
    void visit(Step step) throws IOException;
    void leave(Step step) throws IOException;
  }
    
  /**
   * The state of a BTree: its height, its size and its root.
   */
  interface Header extends Cloneable {
    int getHeight() throws IOException;
    long size();
    void size(long value);
    /** Descend to the child of parent, or to the root if parent is null. */
    Step descend(InternalStep parent) throws IOException;
    /** Whether key must be inserted before all entries. */
    boolean shouldInsertFirst(Comparable key) throws IOException;
    Iterator insertFirst(Comparable key, Object value) throws IOException;
    Iterator insertFirst(Comparable key, Step step) throws IOException;
    /** Replace the root. */
    void setRoot(Step root) throws IOException;
    /** Split the root, returning a Step on the new root. */
    InternalStep splitRoot() throws IOException;
  }
    
  /** A position within one node of the tree. */
  interface Step extends Cloneable {
    /** The distance to the leaves. */
    int getHeight();
    boolean isLast() throws IOException;
    /** Move to the next element in this Step's order */
    void advance() throws IOException;
    boolean lastLT(Comparable key) throws IOException;
    boolean lastLTE(Comparable key) throws IOException;
    /** The key at this position. */
    Comparable getKey() throws IOException;
    /** Number of entries in the subtree at this position. */
    long getAggregateSize() throws IOException;
    Object clone();
  }
    
  /** A leaf node reference in an Iterator position. */
  interface LeafStep extends Step {
    /** Attempts to insert the value in this Step. */
    boolean insert(Comparable key, Object value) throws IOException;
    boolean erase(int numToErase) throws IOException;
    Object getValue() throws IOException;
  }
    
  /** An internal node reference in an Iterator position. */
  interface InternalStep extends Step {
    void setAggregateSize(long value) throws IOException;
    /** Attempt to insert the subtree in this Step. */
    boolean insert(Comparable key, Step step) throws IOException;
    /** Attempt to split this Step's child. */
    boolean splitChild() throws IOException;
  }
        
  /**
   * Number of leading Steps that the two iterators share, i.e. the depth at
   * which their paths from the root diverge.
   */
  static int findSplit(Iterator first, Iterator last) throws IOException {
    int result = 0;
    // An end Iterator has no Steps, so the shared depth with it is 0.
    while(result < first.steps.size() && last.steps.size() != result) {
      Step b = first.getStep(result);
      Step e = last.getStep(result);
      if(!b.equals(e)) break;
      ++result;
    }
    return result;
  }
    
  /**
   * Number of entries from first up to, but not including, last.
   */
  public static long distance(Iterator first, Iterator last) throws IOException {
    int splitLevel = findSplit(first, last);
    // When first's whole path is shared with last, the two are the same position or both are the
    // end.
    if(splitLevel == first.steps.size()) return 0;
    // Accumulate the entries after first's path below the split.
    long result = 0;
    for(int i = first.steps.size() - 1; i > splitLevel; --i) {
      Step it = (Step)first.getStep(i).clone();
      // At an internal level the current child lies on first's path and is counted deeper. At a
      // leaf, first's own entry is inside the range.
      if(it.getHeight() > 1) {
        if(it.isLast()) continue;
        it.advance();
      }
      for(;;) {
        result += it.getAggregateSize();
        if(it.isLast()) break;
        it.advance();
      }
    }
    // Accumulate the entries before last's path below the split.
    for(int i = splitLevel + 1; i < last.steps.size(); ++i) {
      // This counts the siblings from the parent's first child up to, but not including, the one
      // on last's path.
      Step it = last.header().descend((InternalStep)last.getStep(i-1));
      Step e = last.getStep(i);
      while(!it.equals(e)) {
        result += it.getAggregateSize();
        it.advance();
      }
    }
    // Accumulate the entries between the two paths at the split.
    Step it = (Step)first.getStep(splitLevel).clone();
    // When last is shorter, as the end Iterator is, the count runs to the end of the node.
    Step e = last.steps.size() > splitLevel ? last.getStep(splitLevel) : null;
    if(it.getHeight() > 1) {
      if(it.isLast()) return result;
      it.advance();
    }
    while(e == null || !it.equals(e)) {
      result += it.getAggregateSize();
      if(it.isLast()) break;
      it.advance();
    }
    return result;
  }
    
  public Iterator position(long ordinal) throws IOException {
    if(ordinal >= size()) {
      return end();
    }
    Iterator iter = new Iterator(header());
    while(iter.steps.size() < header().getHeight()) {
      Step step = iter.stepDown();
      // Whole subtrees that fit in ordinal are skipped. Example: ordinal 7 over children of size 4
      // and 4 skips the first, leaving 3 for the second child.
      while(ordinal - step.getAggregateSize() >= 0) {
        ordinal -= step.getAggregateSize();
        step.advance();
      }
    }
    return iter;
  }
  public long size() throws IOException {
    return header().size();
  }
    
  /** Position at first key. */
  public Iterator begin() throws IOException {
    return begin(header());
  }
  // Position at the first key of the tree of the given Header.
  protected Iterator begin(Header header) throws IOException {
    Iterator iter = new Iterator(header);
    iter.descend();
    return iter;
  }    
  /** Position at end. */
  public Iterator end() throws IOException {
    return end(header());
  }
  protected Iterator end(Header header) throws IOException {
    return new Iterator(header);
  }

  /** Position at the first entry that is greater than or equal to the key. */
  public Iterator lowerBound(Comparable key) throws IOException {
    Iterator ret = new Iterator(header());
    ret.descend(key, true);
    return ret;
  }
  /** Position at the first entry that is greater than the key. */
  public Iterator upperBound(Comparable key) throws IOException {
    Iterator ret = new Iterator(header());
    ret.descend(key, false);
    return ret;
  }
  /** 
   * Insert the key-value pair, returning the Iterator used for the
   * insertion.
   */
  public Iterator insert(Comparable key, Object value) throws IOException {
    return leafInsert(header(), key, value);
  }
  // Insert an entry into a leaf of the tree of destHeader.
  protected Iterator leafInsert(Header destHeader, Comparable key, Object value) throws IOException {
    Iterator iter;
    if(destHeader.shouldInsertFirst(key)) {
      iter = destHeader.insertFirst(key, value);
    } else {
      iter = new Iterator(destHeader);
      // The lastLTE seek places a new key after existing equal keys, so duplicates keep their
      // insertion order.
      if(iter.descend(key, false, 1)) iter.peekStep().advance();
      iter.insert(key, value, false);
    }
    // The new entry adds 1 to every ancestor's aggregate size and to the tree size.
    iter.changeAggregateSizes(1);
    return iter;
  }
  /** Erase the entries from first up to, but not including, last. */
  public void erase(Iterator first, Iterator last) throws IOException {
    // Empty range is a noop.
    if(first.equals(last)) return;
    Iterator firstClone = (Iterator)first.clone();
    LeafStep leafStep = (LeafStep)firstClone.peekStep();
    // Count how many sequential entries can be erased in a single leaf step.
    int numErases = 0;
    // Counting stops at last or once the leaf Step taken from the clone reports its last entry, so
    // the count never leaves that leaf.
    while(!firstClone.equals(last)) {
      ++numErases;
      firstClone.advance();
      if(leafStep.isLast()) break;
    }
    LeafStep eraseLeafStep = (LeafStep)first.peekStep();
    // Try the fast case, the entry range occurring completely in one leaf step.
    if(firstClone.equals(last)
       && eraseLeafStep.erase(numErases)) {
      first.changeAggregateSizes(-numErases);
      return;
    }
    // Otherwise rebuild the tree under a new Header from the entries and
    // subtrees outside the range.
    header(createHeader());
    // Reinsert what precedes first.
    for(int i = 0; i < first.steps.size(); ++i) {
      // At each level, the siblings before first's path are reinserted as whole subtrees or
      // entries.
      InternalStep parent = i == 0 ? null : (InternalStep)first.getStep(i-1);
      Step it = first.header().descend(parent);
      Step end = first.getStep(i);
      while(!it.equals(end)) {
        chooseInsert(first.header(), header(), it);
        it.advance();
      }
    }
    // Reinsert what follows from last onward.
    for(int i = last.steps.size() - 1; i >= 0; --i) {
      Step it = (Step)last.getStep(i).clone();
      // At an internal level the child on last's path is covered deeper, so it is skipped. At a
      // leaf, last itself is kept.
      if(it.getHeight() > 1) {
        if(it.isLast()) continue;
        it.advance();
      }
      for(;;) {
        chooseInsert(first.header, header(), it);
        if(it.isLast()) break;
        it.advance();
      }
    }
    // Release the Steps of the erased range and the old Header.
    first.setStepVisitor(getReleaseStepVisitor());
    while(!first.equals(last)) first.advance();
    // Walking to last released each Step as it was left. Clearing releases those still on the path
    // before the old Header is released.
    first.clear();
    release(first.header);
  }
  /** Empty this BTree, releasing its storage. */
  public void clear() throws IOException {
    // The release visitor frees every node as the walk leaves it. The Header goes next, then an
    // empty one replaces it.
    Iterator it = new Iterator(header(), getReleaseStepVisitor());
    Iterator end = end();
    it.descend();
    while(!it.equals(end)) it.advance();
    release(header());
    header(createHeader());
  }
  /** Print this BTree to standard output. */
  public void print() throws IOException {
    Iterator it = new Iterator(header(), getPrintStepVisitor(header()));
    Iterator end = end();
    it.descend();
    while(!it.equals(end)) it.advance();
  }
  /** Flush pending changes; does nothing by default. */
  public void flush() throws IOException {
  }
  // Copy the entry or subtree at step from the tree of srcHeader into the
  // tree of destHeader.
  void chooseInsert(Header srcHeader, Header destHeader, Step step) throws IOException {
    // Insert the entry into a leaf node in the destination.
    if(step.getHeight() == 1) {
      Object value = ((LeafStep)step).getValue();
      leafInsert(destHeader, step.getKey(), value);
    }
    // Insert the subtree into a parent node in the destination.
    else/* step.getHeight() > 1*/ {
      Step value = srcHeader.descend((InternalStep)step);
      internalInsert(srcHeader, destHeader, value);
    }
  }
  void internalInsert(Header srcHeader, Header destHeader, Step step) throws IOException {
    // A shorter subtree is inserted at its key. A taller one becomes the root and the old root is
    // reinserted beneath it. One of equal height has its children copied one by one and its node
    // released.
    if(destHeader.getHeight() > step.getHeight()) {
      insertShorter(destHeader, step, false);
    } else if(destHeader.getHeight() < step.getHeight()) {
      Step root = destHeader.descend(null);
      destHeader.setRoot(step);
      // The root is null when the destination tree is still empty.
      if(root != null) {
        insertShorter(destHeader, root, true);
      }
    } else {
      Step it = (Step)step.clone();
      chooseInsert(srcHeader, destHeader, it);
      while(!it.isLast()) {
        it.advance();
        chooseInsert(srcHeader, destHeader, it);
      }
      getReleaseStepVisitor().leave(step);
    }
  }
  // Insert a subtree shorter than the tree of destHeader at its key.
  void insertShorter(Header destHeader, Step step, boolean lower) throws IOException {
    Comparable key = step.getKey();
    // Insert this subtree before any already inserted entries.
    Iterator iter;
    if(destHeader.shouldInsertFirst(key)) {
      iter = destHeader.insertFirst(key, step);
    }
    // Insert this subtree in a parent node.
    else {
      iter = new Iterator(destHeader);
      // Descend to the level just above the subtree.
      if(iter.descend(key, lower, step.getHeight() + 1)) {
        iter.peekStep().advance();
      }
      iter.insert(key, step, lower);
    }
    // The whole subtree's entry count is added to the ancestors and to the tree size.
    iter.changeAggregateSizes(iter.peekStep().getAggregateSize());
  }  
}
