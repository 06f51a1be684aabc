package com.midadex.forge.util.flat;

import com.midadex.forge.base.Record;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/** A flat record is a flattened representation of a Forge record.  The
  * flat record exposes Property-like methods to make using Records easier.
  */
public class FlatRecord
{
    /**
     * Root element of the record. Each property is a child element named property.
     */
    Element root;

    public FlatRecord(Record record)
    {
        root = record.getXML().getRootElement();
    }

    public FlatRecord(Document doc)
    {
        root = doc.getRootElement();
    }

    /** Adds a property to this record with the given name */
    public FlatProperty addProperty(String name)
    {
        // Always appends a new element, even when a property of this name already exists. Use
        // getProperty to reuse an existing one.
        FlatProperty property = new FlatProperty(root.addElement("property"));
        property.setName(name);
        return property;
    }

    /** Returns the named property from this record, or null if no such property is found */
    public FlatProperty findProperty(String name)
    {
        Element property = null;
        // Linear scan in which the first match wins. Elements without a name are skipped, and a
        // null name matches nothing.
        Iterator it = root.elements("property").iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            String n = e.attributeValue("name");
            if (n != null && n.equals(name)) {
		        property = e;
		        break;
            }
        }
        if (property == null) return null;
        return new FlatProperty(property);
    }

    /** Returns the named property from this record, creating the
     *  property if it doesn't already exist
     */
    public FlatProperty getProperty(String name)
    {
        FlatProperty prop = findProperty(name);
        if (prop != null) return prop;
        return addProperty(name);
    }

    /** Returns true if the named property is found in this record */
    public boolean hasProperty(String name)
    {
        return findProperty(name) != null;
    }

    /** Returns all properties from this record as a list of FlatProperty objects */
    public List properties()
    {
        // Changes made through this list reach the XML. Elements added to root afterwards, for
        // example by addProperty, are not seen by an existing list.
        return new FlatPropertyList(root);
    }

    class FlatPropertyList extends AbstractList
    {
        List elements;

        FlatPropertyList(Element root)
        {
            elements = root.elements("property");
        }

        public void add(int index, Object element)
        {
            // Only FlatProperty is accepted. A null element throws NullPointerException from
            // getClass.
            if (! (element instanceof FlatProperty)) {
                throw new IllegalArgumentException("Expected instance of " +
                                                   FlatProperty.class.getName() +
                                                   "; got " +
                                                   element.getClass().getName());
            }
            // The list stores the wrapped element, not the wrapper. get returns a new FlatProperty
            // on each call.
            element = ((FlatProperty) element).property;
            elements.add(index, element);
        }

        public Object get(int index)
        {
            Object o = elements.get(index);
            if (o == null) return null;
            return new FlatProperty((Element) o);
        }

        public Object remove(int index)
        {
            Object element = elements.remove(index);
            if (element == null) return null;
            return new FlatProperty((Element) element);
        }

        public Object set(int index, Object element)
        {
            if (! (element instanceof FlatProperty)) {
                throw new IllegalArgumentException("Expected instance of " +
                                                   FlatProperty.class.getName() +
                                                   "; got " +
                                                   element.getClass().getName());
            }
            element = ((FlatProperty) element).property;
            element = elements.set(index, element);
            if (element == null) return null;
            return new FlatProperty((Element) element);
        }

        public int size()
        {
            return elements.size();
        }
    }
}
