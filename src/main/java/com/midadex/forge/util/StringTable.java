/*
 * Maps strings to int ids and back; add returns a string's id.
 */
package com.midadex.forge.util;

public interface StringTable
{
  int add(String string);

  String get(int id);
}
