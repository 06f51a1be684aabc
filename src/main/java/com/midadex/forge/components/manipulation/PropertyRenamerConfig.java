package com.midadex.forge.components.manipulation;

import com.midadex.forge.base.FilterConfig;

/**
 * Configuration of a {@link PropertyRenamer}: the list of mappings from a
 * property name to the name it is given.
 */
public interface PropertyRenamerConfig
  extends FilterConfig
{
  /**
   * Renames the properties named <code>from</code> to <code>to</code>.
   */
  public static class Mapping
  {
    String from = "";
    String to = "";

    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }

    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
  }

  void setMappings(Mapping[] mappings);
  Mapping[] getMappings();
}
