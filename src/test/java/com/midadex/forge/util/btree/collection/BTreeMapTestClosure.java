/*
 * Map.Entry for BTreeMapTest with key 5 and value -5; setValue throws, and the test reference is
 * only stored.
 */
package com.midadex.forge.util.btree.collection;

import java.util.Map;

class BTreeMapTestClosure implements Map.Entry {
  final BTreeMapTest test;

  BTreeMapTestClosure(BTreeMapTest test) {
    this.test = test;
  }

  public Object getKey() {
    return new Long(5);
  }

  public Object getValue() {
    return new Long(-5);
  }

  public Object setValue(Object object) {
    throw new UnsupportedOperationException();
  }

}
