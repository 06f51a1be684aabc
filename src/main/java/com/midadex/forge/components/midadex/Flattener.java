/*
 * Replaces each record's XML tree with a flat record element of property children, one per
 * attribute and per nested element, then emits the record.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.tree.DefaultElement;

public class Flattener extends Filter implements FlattenerConfig 
{
    boolean useXPathAsName = false;

    public void setUseXPathAsName(boolean useXPathAsName) { this.useXPathAsName = useXPathAsName; }
    public boolean getUseXPathAsName() { return useXPathAsName; }

    public Component.Engine getEngine(Pipeline.Engine pipelineEngine) { return new Engine(pipelineEngine); }

    protected class Engine extends Filter.Engine
    {
        protected Engine(Pipeline.Engine pipelineEngine) { super(pipelineEngine); }

        public void process(Record record)
        {
            Element root = record.getXML().getRootElement();
            root.detach();

            DefaultElement newRoot = new DefaultElement("record");

            String prefixString = "";
            // With useXPathAsName, names become paths from the root, such as /item/@id and
            // /item/name; otherwise they are bare, such as id and name.
            if (useXPathAsName) {
                prefixString = "/" + root.getName() + "/";
            }
            flatten( root, newRoot, prefixString);

            record.getXML().setRootElement(newRoot);

            emit(record);
        }

        /**
         * Attributes come first, then children. A child's own property follows those of its
         * descendants and holds only its direct text, not its children's. Existing property
         * elements are moved unchanged only while the prefix is empty, which never holds in path
         * mode, so there they are flattened like any other element.
         */
        void flatten(Element src, Element dst, String prefix) 
        {
            List attrs = src.attributes();
            for (Iterator it = attrs.iterator(); it.hasNext(); ) {
                Attribute attr = (Attribute) it.next();
                DefaultElement prop = new DefaultElement("property");
                if (useXPathAsName) {
                    prop.addAttribute("name", prefix+"@"+ attr.getName());
                } else {
                    prop.addAttribute("name", prefix+attr.getName());
                }
                prop.setText(attr.getValue());
                dst.add(prop);
            }

            List elmts = src.elements();
            for (Iterator it = elmts.iterator(); it.hasNext(); ) {
                Element e = (Element) it.next();

                if (prefix.length()==0 && e.getName().equals("property")) {
                    e.detach();
                    dst.add(e);
                } else {
                    if (useXPathAsName) {
                        flatten(e, dst, prefix + e.getName() + "/");
                    }
                    else {
                        flatten(e, dst, prefix);
                    }

                    DefaultElement prop = new DefaultElement("property");
                    prop.addAttribute("name", prefix + e.getName());
                    prop.setText(e.getText());
                    dst.add(prop);
                }
            }
        }
    }
}
