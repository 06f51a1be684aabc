/*
 * Configuration contract for the switch: output port names and ordered selectors, each pairing an
 * XPath test with the output that receives matching records.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.ComponentConfig;

import org.dom4j.XPath;

public interface SwitchConfig extends ComponentConfig {
  void setOutputs(String[] outputs);
  void setSelectors(Selector[] selectors);
  Selector[] getSelectors();
  static class Selector {
    String output;
    XPath xpath;
    public void setOutput(String output) { this.output = output; }
    public String getOutput() { return output; }
    public void setXPath(XPath xpath) { this.xpath = xpath; }
    public XPath getXPath() { return xpath; }
  }
}
