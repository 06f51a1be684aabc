package com.midadex.forge.components.midadex;

import com.midadex.forge.base.ComponentConfig;

/**
 * Defines configuration attributes for the EneOutput
 * component.
 */
public interface EneOutputConfig extends ComponentConfig
{
    /**
     * Returns the number of partitions to write out.
     */
    public int getPartitionCount();

    /**
     * Sets the number of partitions to write out.
     */
    public void setPartitionCount( int n );

    /**
     * Returns the project name.
     */
    public String getProjectName();

    /**
     * Sets the project name.
     */
    public void setProjectName( String s );

    /**
     * Returns the names of the properties to partition 
     * records on.
     */ 
    public String[] getPartitionProperties();

    /**
     * Sets the names of the properties to partition 
     * records on.
     */
    public void setPartitionProperties( String[] properties );
}
