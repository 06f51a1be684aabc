/*
 * Accessors for PropertyFilter's name set, its remove-or-keep switch and the switch that drops
 * dval reference properties.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.ComponentConfig;

public interface PropertyFilterConfig extends ComponentConfig 
{
    public String[] getProperties();
    public void setProperties(String[] properties);
    public boolean getRemoveProperties();
    public void setRemoveProperties(boolean removeProperties);
    public boolean getRemoveDVals();
    public void setRemoveDVals(boolean removeDVals);
}
