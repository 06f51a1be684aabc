/*
 * Filters each record's properties by a configured name set, then, when input ends, sends one
 * summary record to the Properties port. In remove mode, listed names are dropped and the
 * surviving names are collected. In keep mode, only listed names stay, and the summary lists the
 * configured set. dval_path_ref and dval_id_ref follow only the removeDVals switch.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.util.flat.FlatProperty;
import com.midadex.forge.util.flat.FlatRecord;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class PropertyFilter extends Component implements PropertyFilterConfig 
{
    public PropertyFilter() 
    {
        addInput("In");
        addOutput("Out");
        addOutput("Properties");
    }

    Set properties = new HashSet();
    public String[] getProperties() { return (String[])properties.toArray(new String[0]); }
    /**
     * Replaces the whole set and collapses duplicates; in keep mode an empty array strips every
     * property except dval references.
     */
    public void setProperties(String[] properties)
    {
        this.properties.clear();
        for (int i=0; i < properties.length; i++) {
            this.properties.add(properties[i]);
        }
    }
    
    boolean removeProperties = false;
    public boolean getRemoveProperties() { return removeProperties; }
    public void setRemoveProperties(boolean removeProperties) { this.removeProperties = removeProperties; }
    
    boolean removeDVals = false;
    public boolean getRemoveDVals() { return removeDVals; }
    public void setRemoveDVals(boolean removeDVals) { this.removeDVals = removeDVals; }
    
    public Component.Engine getEngine(Pipeline.Engine pipelineEngine) 
    { 
        return new Engine(pipelineEngine); 
    }

    protected class Engine extends Component.Engine
    {
        protected class InputPort extends Component.Engine.InputPort
        {
            protected InputPort(String name) { super(name); }

            /**
             * Removals go through the FlatRecord's property iterator, and the record is emitted on
             * Out whatever was removed.
             */
            public void process(Record record)
            {
                FlatRecord rec = new FlatRecord(record);
                for (Iterator it = rec.properties().iterator(); it.hasNext(); ) {
                    FlatProperty prop = (FlatProperty)it.next();
                    String name = prop.getName();
                    // These two names ignore the name set in both modes.
                    if (name.equals("dval_path_ref") || name.equals("dval_id_ref")) {
                        if (removeDVals) it.remove();
                    } else if (removeProperties) {
                        if (properties.contains(name)) {
                            it.remove();
                        } else {
                            // props_seen is shared by concurrent process calls, hence the lock.
                            synchronized(props_seen) {
                                props_seen.add(name);
                            }
                        }
                    } else {
                        if (!properties.contains(name)) {
                            it.remove();
                        }
                    }
                }
                out.emit(record);
            }

            /**
             * Out is closed before the summary is built. The summary holds one property_name
             * property per name, in HashSet iteration order, which is unspecified. Properties is
             * closed after that single record.
             */
            public void portClosed() 
            {
                out.close();
                Document doc = getDocumentFactory().createDocument();
                Element root = doc.addElement("record");
                Iterator it;
                if (removeProperties) {
                    it = props_seen.iterator();
                } else {
                    it = properties.iterator();
                }
                while (it.hasNext()) {
                    String name = (String)it.next();
                    root.addElement("property").addAttribute("name", "property_name").setText(name);
                }
                Record rec = getRecordFactory().createRecord(doc);
                prop_out.emit(rec);
                prop_out.close();
            }
        }
        
        protected Engine(Pipeline.Engine pipelineEngine) { super(pipelineEngine); }
        
        InputPort in = new InputPort("In");
        OutputPort out = new OutputPort("Out");
        OutputPort prop_out = new OutputPort("Properties");
        /**
         * Names kept in remove mode, gathered across all records for the summary.
         */
        Set props_seen = new HashSet();
        
    }
}
