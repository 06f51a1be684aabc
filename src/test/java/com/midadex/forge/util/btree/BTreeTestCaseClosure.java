/*
 * Reports a failure from a worker by interrupting the whole thread group and recording the
 * Throwable on the test case.
 */
package com.midadex.forge.util.btree;

import com.midadex.forge.util.Catcher;

class BTreeTestCaseClosure implements Catcher {
  final ThreadGroup threadGroup;
  final BTreeTestCase btreeTestCase;
  BTreeTestCaseClosure(BTreeTestCase btreeTestCase, ThreadGroup tg) {
    this.btreeTestCase = btreeTestCase;
    threadGroup = tg;
  }
  public void handle(Throwable t) {
    synchronized(btreeTestCase) {
      threadGroup.interrupt();
      // Only the first Throwable is kept; later ones, handled under the same lock, are dropped.
      if(btreeTestCase.thrown == null) btreeTestCase.thrown = t;
    }
  }
}
