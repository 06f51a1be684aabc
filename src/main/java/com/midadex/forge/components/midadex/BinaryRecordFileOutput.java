package com.midadex.forge.components.midadex;

import com.midadex.forge.components.output.FileOutput;

/**
 * <p>
 * This component writes records in the Midadex binary record format.
 * </p>
 *
 * <h2>Notes</h2>
 *
 * <p>
 * This component implements the <code>BinaryRecordFileOutputConfig</code> interface.
 * </p>
 *
 * @see com.midadex.forge.components.midadex.BinaryRecordMultiFileOutput
 */
public class BinaryRecordFileOutput extends FileOutput implements BinaryRecordFileOutputConfig {

  public BinaryRecordFileOutput() {
    // The single-file output is configured through a multi-file output component, which supplies
    // the binary record format.
    this(new BinaryRecordMultiFileOutput());
  }

  protected BinaryRecordFileOutput(BinaryRecordMultiFileOutputConfig config) {
    super(config);
  }

}
