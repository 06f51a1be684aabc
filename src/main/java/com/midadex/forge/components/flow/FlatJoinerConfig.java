package com.midadex.forge.components.flow;

import com.midadex.forge.util.flat.FlatProperty;
import com.midadex.forge.util.flat.FlatRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;

/**
 * Configuration interface for {@link FlatJoiner}.
 * <p>
 * @see com.midadex.forge.components.flow
 */
public interface FlatJoinerConfig
    extends AbstractJoinerConfig
{
    /**
     * Obtains the configuration for the input 0 port.
     * @return The input 0 port configuration.
     */
    FlatJoinerConfig.InputConfig getLeftInputConfig();

    /**
     * Sets the configuration for the input 0 port.
     * @param config The input 0 port configuration.
     */
    void setLeftInputConfig(FlatJoinerConfig.InputConfig config);

    /**
     * Obtains the configuration for the input 1 port.
     * @return The input 1 port configuration.
     */
    FlatJoinerConfig.InputConfig getRightInputConfig();

    /**
     * Sets the configuration for the input 1 port.
     * @param config The input 1 port configuration.
     */
    void setRightInputConfig(FlatJoinerConfig.InputConfig config);
    
    /**
     * Configuration side for the left or right input of a Joiner.
     */
    public static class InputConfig extends AbstractJoinerConfig.InputConfig
    {
        /**
         * The name of the property used to pull out the Key used
         * to join records.
         */
        String keyProperty = "key";
        
        /**
         * Obtains the name of the property used to pull out the Key used to join records.
         * @return The property name.
         */
        public String getKeyProperty()
        {
            return keyProperty;
        }
    
        /**
         * Sets the name of the property used to pull out the Key used to join records.
         * @param value The property name.
         */
        public void setKeyProperty(String value)
        {
            keyProperty = value;
        }
        
        /**
         * Extract the keys for a {@link Document} as Strings.
         * 
         * @param document the {@link Document} to inspect
         *  
         * @return a {@link List} of the key values as Strings
         */
        public List/*<String>*/ selectKeys(Document document)
        {
            // Collects every property with the configured name, in record order, keeping
            // duplicates. A record with no such property yields an empty list.
            ArrayList result = new ArrayList();
            FlatRecord rec = new FlatRecord(document);
            for (Iterator i = rec.properties().iterator(); i.hasNext();)
            {
                FlatProperty prop = (FlatProperty) i.next();
                // Exact, case-sensitive match. A null keyProperty matches nothing.
                if (prop.getName().equals(keyProperty))
                    result.add(prop.getValue());
            }
            
            return result;
        }
    }
}
