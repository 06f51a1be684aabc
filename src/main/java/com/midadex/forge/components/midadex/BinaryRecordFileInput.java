package com.midadex.forge.components.midadex;

import com.midadex.forge.components.input.FileInput;

/**
 * Reads records in the Midadex binary record format.
 *
 * @see com.midadex.forge.components.midadex.BinaryRecordMultiFileInput
 *
 */
public class BinaryRecordFileInput extends FileInput implements BinaryRecordFileInputConfig {

  public BinaryRecordFileInput() {
    // The single-file input is configured through a multi-file input component.
    this(new BinaryRecordMultiFileInput());
  }

  protected BinaryRecordFileInput(BinaryRecordMultiFileInputConfig config) {
    super(config);
  }
}
