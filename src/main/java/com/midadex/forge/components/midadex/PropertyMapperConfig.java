package com.midadex.forge.components.midadex;

import com.midadex.forge.base.ComponentConfig;

/**
 * The configuration attributes for the {@link PropertyMapper} component
 */
public interface PropertyMapperConfig extends ComponentConfig {
    /**
     * Each mapping names a source property, a target and a mode; the array is returned and stored
     * as given.
     */
    Mapping[] getMappings();
    void setMappings(Mapping[] mappings);
    void setRemoveUnmappedProperties(boolean removeUnmappedProperties);
    boolean getRemoveUnmappedProperties();

    /**
     * Specifies a mapping from a source property to a target.
     */
    public static class Mapping {

        /**
         * The from property
         */
        String from = "from";

        /**
         * The name of the source property.
         */
        public String getFrom() {
            return from;
        }
        public void setFrom(String from) {
            this.from = from;
        }

        /**
         * The to property
         */
        String to = "target";

        /**
         * The mapping mode.
         */
        String mode = "Property";

        public String getTo() {
            return to;
        }
        public void setTo(String to) {
            this.to = to;
        }

        /**
         * Defaults are from "from", to "target" and mode "Property", so a Mapping that is never
         * configured still carries non-null values.
         */
        public String getMode() {
            return mode;
        }
        public void setMode(String mode) {
            this.mode = mode;
        }
    }
}
