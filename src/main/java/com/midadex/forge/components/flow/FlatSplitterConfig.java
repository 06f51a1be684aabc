package com.midadex.forge.components.flow;

import com.midadex.forge.base.ComponentConfig;

/**
 * 
 *  This component gets into play when particular properties in a record carry information which is
 *  repeated across multiple records.  Those properties are moved out of each record into special key
 *  records, one for each distinct value of the key property, so that they can be referred to by key instead.
 *  
 *  FlatSplitter supports three basic output modes, which configure how the properties matching the
 *  key property are handled.
 *  
 *  <table border=1>
 *  <tr><td>Mode</td><td>Description</td></tr>
 *  <tr><td>none</td><td>Write a key record using the split properties and the key property; the key property is removed from the input record.</td></tr>
 *  <tr><td>key</td><td>Write a key record using the split properties and the key property, preserving the key property in the input record.</td></tr>
 *  <tr><td>local</td><td>Write a key record with a new sequential ID assigned as a property, 'id'. Also, in the modified input record, replace the value of the key property with the key record's id.</td></tr>
 *  </table>
 *  
 *  This component emits records on two output ports.
 *  <ul><li><b>Original</b> - the input record, with the split properties removed.</li>
 *  	<li>Split - new records synthesized from the keys.</li>
 *  </ul>
 * 
 */
public interface FlatSplitterConfig extends ComponentConfig {
    /**
     * The key property can never be one of the split properties, and the setter rejects a set that
     * contains it.
     */
    public String[] getSplitProperties();
    public void setSplitProperties(String[] propName);

    public String getKeyProperty();
    /**
     * The value is compared with the name attribute of each top-level property, not treated as a
     * path.
     */
    public void setKeyProperty(String keyPath);

    /**
     * Accepts none, key or local, ignoring case. Any other value throws IllegalArgumentException.
     */
    public String getMode();
    public void setMode(String mode);
}
