/*
 * MultiMap.Entry for BTreeMultiMapTest with key 5 and value -5; setValue throws, and the test
 * reference is only stored.
 */
package com.midadex.forge.util.btree.collection;

import com.midadex.forge.util.MultiMap;

class BTreeMultiMapTestClosure implements MultiMap.Entry {
  final BTreeMultiMapTest test;

  BTreeMultiMapTestClosure(BTreeMultiMapTest test) {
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
