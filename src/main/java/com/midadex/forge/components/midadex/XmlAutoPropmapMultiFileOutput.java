/*
 * A macro component that writes auto-propmap XML files from dimension and property records, and
 * does so only through the pipeline it substitutes for itself. Records from both inputs are
 * merged, tagged with a filename taken from filenameXPath, grouped by that filename, and rebuilt
 * as one AUTO_PROPMAP document per group. Each document is then written to the file its filename
 * attribute names. The inner filters read the outer instance's filenameXPath and xpath helper, so
 * they belong to one macro.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Filter;
import com.midadex.forge.base.GenericPipelineSubstitution;
import com.midadex.forge.base.Link;
import com.midadex.forge.base.Macro;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.PipelineSubstitution;
import com.midadex.forge.base.PortReference;
import com.midadex.forge.base.Record;
import com.midadex.forge.components.flow.Combiner;
import com.midadex.forge.components.flow.Funnel;
import com.midadex.forge.components.output.XmlMultiFileOutput;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Outputs XML auto-propmaps from XML dimensions and properties
 */
public class XmlAutoPropmapMultiFileOutput extends Component implements Macro, XmlAutoPropmapMultiFileOutputConfig {

    /**
     * A quoted string literal as an XPath: every record yields the same filename, so all output
     * goes to one file unless this is replaced.
     */
    XPath filenameXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("\"forge.auto_propmap.xml\"");
    /**
     * XPath used to fetch the target filename from
     * the dimension or property record
     *
     * @param filenameXPath XPath to filename
     */
    public void setFilenameXPath(XPath filenameXPath) {
        this.filenameXPath = filenameXPath;
    }
    /**
     * XPath used to fetch the target filename from
     * the dimension or property xml record
     * @return The XPath
     */
    public XPath getFilenameXPath() {
        return filenameXPath;
    }

    /**
     * These port names must match the keys the Substitution puts in inboundPortMap and
     * outboundPortMap.
     */
    public XmlAutoPropmapMultiFileOutput() {
        addInput("Properties");
        addInput("Dimensions");
        addOutput("Out");
        setShape(DATA_SHAPE);
    }

    /**
     * Builds the inner chain funnel, XPathEvaluator, combiner, FormatAutoPropmap, file output, and
     * takes over the macro's external links.
     */
    protected class Substitution extends GenericPipelineSubstitution {
        String filenamePrefix;

        protected Substitution(Set inboundLinks, Set outboundLinks) {
            if (inboundLinks != null)
                redirectedInboundLinks.addAll(inboundLinks);
            if (outboundLinks != null)
                redirectedOutboundLinks.addAll(outboundLinks);

            Component funnel = makeFunnel();
            // Each external input maps to the funnel input of the same name, which makeFunnel must
            // declare.
            inboundPortMap.put(new PortReference(XmlAutoPropmapMultiFileOutput.this, "Dimensions"),
                new PortReference(funnel, "Dimensions"));
            inboundPortMap.put(new PortReference(XmlAutoPropmapMultiFileOutput.this, "Properties"),
                new PortReference(funnel, "Properties"));
            components.add(funnel);

            Component xPathEvaluator = new XPathEvaluator();
            // Inner names are prefixed with the macro's name so that two macros in one pipeline
            // give distinct component names.
            xPathEvaluator.setName(XmlAutoPropmapMultiFileOutput.this.getName() + "/XPathEvaluator");
            links.add(new Link(funnel, "Out", xPathEvaluator, "In"));
            components.add(xPathEvaluator);

            // The evaluator must run before the combiner, because the combiner's key is the
            // filename attribute the evaluator adds.
            Component combiner = makeCombineRecords();
            links.add(new Link(xPathEvaluator, "Out", combiner, "In"));
            components.add(combiner);

            Component formatAutoPropmap = new FormatAutoPropmap();
            formatAutoPropmap.setName(XmlAutoPropmapMultiFileOutput
                    .this.getName() + "/FormatAutoPropmap");
            links.add(new Link(combiner, "Out", formatAutoPropmap, "In"));
            components.add(formatAutoPropmap);

            Component fileOutput = makeFileOutput();
            links.add(new Link(formatAutoPropmap, "Out", fileOutput, "In"));
            components.add(fileOutput);

            // The macro's Out port becomes the file output's Out port.
            outboundPortMap.put(new PortReference(XmlAutoPropmapMultiFileOutput.this, "Out"),
                        new PortReference(fileOutput, "Out"));
        }

        Component makeFunnel() {
            Funnel funnel = new Funnel();
            String[] inputs = {"Dimensions", "Properties"};
            funnel.setInputs(inputs);
            funnel.setName(XmlAutoPropmapMultiFileOutput.this.getName() + "/Funnel");
            return funnel;
        }

        Component makeCombineRecords() {
            Combiner combiner = new Combiner();
            combiner.setName(XmlAutoPropmapMultiFileOutput.this.getName() + "/CombineDimensions");
            // Records with equal filename values share a key; e.g. records giving "a.xml",
            // "b.xml", "a.xml" give two keys. Assumes each record's root element is named record.
            combiner.setKeyXPath(xpath("/record/@filename"));
            return combiner;
        }
        Component makeFileOutput() {
            XmlMultiFileOutput fileOutput = new XmlMultiFileOutput();
            // The same XPath is also given as the nodes to remove, so the attribute used to pick
            // the file is the one handed to setRemoveNodesXPath.
            fileOutput.setFilenameXPath(xpath("/AUTO_PROPMAP/@filename"));
            fileOutput.setRemoveNodesXPath(xpath("/AUTO_PROPMAP/@filename"));
            fileOutput.setSingleDocument(true);
            fileOutput.setName(XmlAutoPropmapMultiFileOutput.this.getName() + "/XmlMultiFileOutput");
            return fileOutput;
        }
    }

    /**
     * An inner class, so it reads the macro's current filenameXPath whenever a record is
     * processed.
     */
    public class XPathEvaluator extends Filter {

        public XPathEvaluator() {
            setShape(MERGE_SHAPE);
        }

        protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
            return new Engine(pipelineEngine);
        }

        protected class Engine extends Filter.Engine {

            protected Engine(Pipeline.Engine pipelineEngine) {
                super(pipelineEngine);
            }

            protected void process(Record record) {
                Document doc = record.getXML();
                // valueOf returns the XPath result as a string, evaluated against the whole record
                // document.
                String filename = XmlAutoPropmapMultiFileOutput.this.filenameXPath.valueOf(doc);
                Element root = doc.getRootElement();
                // The record's own document is changed in place and the same record is emitted.
                root.addAttribute("filename", filename);
                emit(record);
            }
        }
    }

    public class FormatAutoPropmap extends Filter {

        public FormatAutoPropmap() {
            setShape(MERGE_SHAPE);
        }

        protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
            return new Engine(pipelineEngine);
        }

        protected class Engine extends Filter.Engine {

            protected Engine(Pipeline.Engine pipelineEngine) {
                super(pipelineEngine);
            }

            protected void process(Record record) {
                Document doc = record.getXML();

                Element root = doc.getRootElement();
                List elements = root.elements();
                // Every record in a combined group has the same filename, so the first child is
                // enough; an empty group makes get(0) throw.
                Element firstElement = (Element)elements.get(0);
                String filename = firstElement.attributeValue("filename");

                DocumentFactory factory = getDocumentFactory();

                Document outDoc = factory.createDocument();
                // Empty public id, system id auto_propmap.dtd.
                outDoc.addDocType("AUTO_PROPMAP", "", "auto_propmap.dtd");
                Element outRoot = factory.createElement("AUTO_PROPMAP");
                outRoot.addAttribute("AUTO_PRIMARY_DIMENSION", "TRUE");
                // Keeps the filename on the new root for the file output's
                // /AUTO_PROPMAP/@filename.
                outRoot.addAttribute("filename", filename);
                outDoc.add(outRoot);

                // Each dimension_name property in any combined record gives one
                // AUTO_PRECEDENCE_RULE whose NAME is that property's text. These come before all
                // PROPNAME elements.
                XPath dimFinder = xpath("/combine/record/property[@name='dimension_name']");
                List dimensions = dimFinder.selectNodes(doc);
                Iterator it = dimensions.iterator();
                while (it.hasNext()) {
                    Element precRule = factory.createElement("AUTO_PRECEDENCE_RULE");
                    Element el = (Element)it.next();
                    precRule.addAttribute("NAME", el.getText());
                    outRoot.add(precRule);
                }

                // Each property_name property becomes a PROPNAME element holding its text.
                XPath propFinder = xpath("/combine/record/property[@name='property_name']");
                List properties = propFinder.selectNodes(doc);
                it = properties.iterator();
                while (it.hasNext()) {
                    Element propName = factory.createElement("PROPNAME");
                    Element el = (Element)it.next();
                    propName.setText(el.getText());
                    outRoot.add(propName);
                }

                // Replaces the record's document rather than creating a new record.
                record.setXML(outDoc);
                emit(record);
            }
        }
    }

    public PipelineSubstitution getSubstitution(Set inboundLinks, Set outboundLinks) {
        // Builds a new substitution on each call, with fresh inner components.
        return new Substitution(inboundLinks, outboundLinks);
    }

    /**
     * Compiles XPaths with the preferred document factory; the inner components use it for their
     * fixed paths.
     */
    public XPath xpath(String xpathString) {
        return PreferredDocumentFactory.getDocumentFactory().createXPath(xpathString);
    }

}
