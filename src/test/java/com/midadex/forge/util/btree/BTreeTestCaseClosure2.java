/*
 * A thread that checks the test case's tree bounds against the observed TreeMap, then checks
 * positions from begin to end starting at 0, passing any Throwable to the catcher.
 */
package com.midadex.forge.util.btree;

import com.midadex.forge.util.Catcher;

import java.util.TreeMap;

class BTreeTestCaseClosure2 extends Thread {
  final TreeMap observed;
  final Catcher catcher;
  final BTreeTestCase btreeTestCase;
  BTreeTestCaseClosure2(BTreeTestCase btreeTestCase, ThreadGroup g, String n, TreeMap o, Catcher c) {
    super(g, n);
    this.btreeTestCase = btreeTestCase;
    observed = o;
    catcher = c;
  }
  public void run() {
    try {
      btreeTestCase.testBTreeBounds(observed);
      btreeTestCase.testPositions(btreeTestCase.btree.begin(), btreeTestCase.btree.end(), 0L);
    } catch(Throwable t) {
      catcher.handle(t);
    }
  }
}
