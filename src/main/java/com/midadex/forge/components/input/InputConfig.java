package com.midadex.forge.components.input;

import com.midadex.forge.base.ComponentConfig;

/**
 * An interface used to configure FORGE Input components.  This configuration
 * includes a maximum record count, which if set will cause an input component
 * to stop reading input if that count is exceeded.
 */
public interface InputConfig extends ComponentConfig {
  /**
   * Sets the maximum number of records to be read from this input.
   *
   * @param maxRecordCount the maximum number of records to be read from this input
   */
  public void setMaxRecordCount(long maxRecordCount);

  /**
   * Gets the maximum number of records to be read from this input.
   *
   * @return the maximum number of records to be read from this input
   */
  public long getMaxRecordCount();
}
