package com.midadex.forge.base;

/**
 * Public interface to a component's configuration.
 */
public interface ComponentConfig {
    /**
     * Set the name of this component.
     */
    public void setName(String name);
    /**
     * Returns the name of this component.
     */
    public String getName();

    /**
     * Returns this component's shape, which should be set to one of
     * Component's <code>*_SHAPE</code> static constants.
     */
    public String getShape();

    /**
     * Returns the names of the input ports of this component.
     */
    public String[] getInputs();

    /**
     * Returns the names of the output ports of this component.
     */
    public String[] getOutputs();
}
