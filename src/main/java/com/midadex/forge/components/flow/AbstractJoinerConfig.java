package com.midadex.forge.components.flow;

import com.midadex.forge.base.ComponentConfig;

import java.util.List;

import org.dom4j.Document;

/**
 * Configuration interface for all {@link AbstractJoiner} implementations.
 * <p>
 * @see com.midadex.forge.components.flow
 */
public interface AbstractJoinerConfig
    extends ComponentConfig
{
    /**
     * Configuration side for the left or right input of an {@link AbstractJoiner}
     * implementation.
     */
    abstract static public class InputConfig
    {
        /**
         * Whether or not this input can produce multiple keys per record.
         */
        boolean multiKey = false;
    
        /**
         * Obtains the multiKey setting for this input.
         * @return The multiKey setting.
         */
        public boolean getMultiKey()
        {
            // Defaults to false until setMultiKey is called.
            return multiKey;
        }
    
        /**
         * Sets the multiKey setting for this input.
         * @param value The new multiKey setting.
         */
        public void setMultiKey(boolean value)
        {
            multiKey = value;
        }
    
        /**
         * Whether or not this input MUST have a corresponding record on the opposite input.
         */
        boolean mustMatch = false;
    
        /**
         * Obtains the mustMatch setting for this input.
         * @return The mustMatch setting.
         */
        public boolean getMustMatch()
        {
            // Defaults to false until setMustMatch is called.
            return mustMatch;
        }
    
        /**
         * Sets the mustMatch setting for this input.
         * @param value The new mustMatch setting.
         */
        public void setMustMatch(boolean value)
        {
            mustMatch = value;
        }
    
        /**
         * Extract the string keys from a record for this input.
         * @param document The source document.
         * @return A list of String objects, containing the keys.
         */
        public abstract List/*<String>*/ selectKeys(Document document);
    }
}
