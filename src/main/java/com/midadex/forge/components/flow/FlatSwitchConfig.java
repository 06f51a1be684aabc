/*
 * Holds the settings FlatSwitch reads: output port names, the property whose value is tested, and
 * an ordered list of selectors.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.ComponentConfig;

public interface FlatSwitchConfig extends ComponentConfig {
    public void setOutputs(String[] outputs);
    
    public void setKeyProperty(String keyProperty);
    public String getKeyProperty();

    public void setSelectors(Selector[] selectors);
    public Selector[] getSelectors();
    
    /**
     * Each selector pairs a regex with an output name, and FlatSwitch reads both fields directly.
     */
    public static class Selector {
    	String output;
    	String regex;

    	/**
    	 * Name of output port to which to direct the record
    	 */
    	public void setOutput(String output) { this.output = output; }
    	public String getOutput() { return output; }

    	public void setRegex(String regex) { this.regex = regex; }
    	public String getRegex() { return regex; }
    }
}
