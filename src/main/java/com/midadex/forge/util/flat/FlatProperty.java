package com.midadex.forge.util.flat;

import org.dom4j.Element;

/** A flat property is a flattened representation of a Forge property. The flat
 *  property exposes Property-like methods to make using Properties easier.
 */
public class FlatProperty
{
    /**
     * The backing XML element. Every getter and setter works on it directly, so changes show in
     * the owning document.
     */
    Element property;

    public FlatProperty(Element property)
    {
        this.property = property;
    }

    /** Returns the name of this property.  Never returns null.  If the
     *  name has not been set, sets it to and returns the empty string.
     *  Otherwise returns the value of the name attribute.
     */
    public String getName()
    {
        String name = property.attributeValue("name");
        if (name == null) {
            name = "";
            // Reading the name of an unnamed property adds an empty name attribute to its element.
            property.addAttribute("name", name);
        }
        return name;
    }

    /** Returns the value of this property */
    public String getValue()
    {
        return property.getText();
    }

    /** Sets the name of this property to the given string */
    public void setName(String name)
    {
        property.addAttribute("name", name);
    }
    
    /** Sets the value of this property to the given string */
    public void setValue(String value)
    {
        property.setText(value);
    }

    public boolean equals(Object o)
    {
        // Two instances are equal when they wrap the same element or share both name and value.
        // Comparing may add an empty name attribute to either element, through getName.
        if (! (o instanceof FlatProperty)) return false;
        FlatProperty other = (FlatProperty) o;
        return property == other.property ||
            getName().equals(other.getName()) && getValue().equals(other.getValue());
    }
}
