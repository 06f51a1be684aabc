/*
 * Checks that HashMultiMap.containsValue finds a stored null as well as a non-null value, and
 * reports false for a value that was never stored.
 */
package com.midadex.forge.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Tests the values a HashMultiMap holds. */
public class HashMultiMapTest {
  @Test
  public void aNullValueIsFoundAndOthersAreNot() {
    HashMultiMap map = new HashMultiMap();
    // Key a holds both null and x, so the search must look past a null entry.
    map.put("a", null);
    map.put("a", "x");
    assertTrue(map.containsValue(null));
    assertTrue(map.containsValue("x"));
    assertFalse(map.containsValue("y"));
  }
}
