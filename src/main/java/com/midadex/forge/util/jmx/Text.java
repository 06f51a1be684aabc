package com.midadex.forge.util.jmx;

/**
 * A block of text, such as source code, given as an attribute of a config
 * (see {@link ReflectedTextType}).
 */
public class Text {
  String string;

  public Text(String string) {
    this.string = string;
  }

  public String getString() {
    return string;
  }
}
