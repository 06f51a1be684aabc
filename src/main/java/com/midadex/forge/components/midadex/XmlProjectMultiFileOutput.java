/*
 * Expands into an inner pipeline that turns the filename properties of incoming record, dimension
 * and auto-propmap records into PROJECT XML documents. Each input first passes a TypeAssigner that
 * tags its filename properties with a type, and the three streams then meet in a funnel.
 * XPathEvaluator stamps each record with a project filename taken from filenameXPath, and a
 * combiner keyed on that filename gathers the records. FormatProject then builds a PROJECT
 * document from each combined record, and an XmlMultiFileOutput writes it. The partition fields
 * are read only by FormatProject, which copies them onto every binary INPUT it writes.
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
import com.midadex.forge.util.io.BinaryRecordHelper;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * 
 * XmlProjectMultiFileOutput writes PROJECT XML files that list the record,
 * dimension and auto-propmap files arriving on its inputs.
 * 
 **/
public class XmlProjectMultiFileOutput extends Component implements Macro, XmlProjectMultiFileOutputConfig {
	/**
	 * Evaluated against each whole record document; the default is an XPath string literal, so
	 * unless reconfigured every record gets the same project filename forge.xml.
	 */
	XPath filenameXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("\"forge.xml\"");
	public void setFilenameXPath(XPath filenameXPath) {
		this.filenameXPath = filenameXPath;
	}
	public XPath getFilenameXPath() {
		return filenameXPath;
	}
	
	/**
	 * Written verbatim as NUM_PARTITIONS on each binary record INPUT; nothing here checks it
	 * against partition.
	 */
	int partitionCount = 1;
	public int getPartitionCount() {
		return partitionCount;
	}
	public void setPartitionCount(int partitionCount) {
		this.partitionCount = partitionCount;
	}

	/**
	 * Written verbatim as PARTITION on each binary record INPUT.
	 */
	int partition = 0;
	public int getPartition() {
		return partition;
	}
	public void setPartition(int partition) {
		this.partition = partition;
	}
	
	/**
	 * Each input matches one of the type values that FormatProject later selects by: record,
	 * dimension and autoPropmap.
	 */
	public XmlProjectMultiFileOutput() {
		addInput("RecordFiles");
		addInput("DimensionFiles");
		addInput("AutoPropmapFiles");
		addOutput("Out");
		setShape(DATA_SHAPE);
	}
	
	/**
	 * Built by getSubstitution; the constructor wires the whole inner pipeline and maps this
	 * component's outer ports onto the first and last inner components.
	 */
	protected class Substitution extends GenericPipelineSubstitution {
		String filenamePrefix;
		protected Substitution(Set inboundLinks, Set outboundLinks) {
			if (null != inboundLinks)
				redirectedInboundLinks.addAll(inboundLinks);
			if (null != outboundLinks)
				redirectedOutboundLinks.addAll(outboundLinks);
			
			Component recordTypeAssigner = makeTypeAssigner("record");
			components.add(recordTypeAssigner);
			Component dimensionTypeAssigner = makeTypeAssigner("dimension");
			components.add(dimensionTypeAssigner);
			Component autoPropmapTypeAssigner = makeTypeAssigner("autoPropmap");
			components.add(autoPropmapTypeAssigner);
			// Links into each outer input are redirected to the matching TypeAssigner, so every
			// record carries its input's type after the streams merge.
			inboundPortMap.put(new PortReference(XmlProjectMultiFileOutput.this, "RecordFiles"), new PortReference(recordTypeAssigner, "In"));
			inboundPortMap.put(new PortReference(XmlProjectMultiFileOutput.this, "DimensionFiles"), new PortReference(dimensionTypeAssigner, "In"));
			inboundPortMap.put(new PortReference(XmlProjectMultiFileOutput.this, "AutoPropmapFiles"), new PortReference(autoPropmapTypeAssigner, "In"));
			
			Component funnel = makeFunnel();
			links.add(new Link(recordTypeAssigner, "Out", funnel, "Record"));
			links.add(new Link(dimensionTypeAssigner, "Out", funnel, "Dimension"));
			links.add(new Link(autoPropmapTypeAssigner, "Out", funnel, "AutoPropmap"));
			components.add(funnel);
			
			// The order of the chain matters: XPathEvaluator must set the filename attribute
			// before the combiner can key on it, and FormatProject reads the combined document.
			Component op;
			op = new XPathEvaluator();
			op.setName(XmlProjectMultiFileOutput.this.getName()+"/XPathEvaluator");
			links.add(new Link(funnel, "Out", op, "In"));
			components.add(op);
			
			Component combine = makeCombineRecords();
			links.add(new Link(op, "Out", combine, "In"));
			components.add(combine);

			op = new FormatProject();
			op.setName(XmlProjectMultiFileOutput.this.getName()+"/FormatProject");
			links.add(new Link(combine, "Out", op, "In"));
			components.add(op);

			Component xmlOut = makeFileOutput();
			links.add(new Link(op, "Out", xmlOut, "In"));
			components.add(xmlOut);
		
			outboundPortMap.put(new PortReference(XmlProjectMultiFileOutput.this,	"Out"), new PortReference(xmlOut,			"Out"));
		}
	
		Component makeTypeAssigner(String type) {
			Component manip;
			manip = new TypeAssigner(type);
			manip.setName(XmlProjectMultiFileOutput.this.getName()+"/"+type);
			return manip;
		}

		Component makeFunnel() {
			Funnel funnel = new Funnel();
			String[] inputs = {"Record", "Dimension", "AutoPropmap"};
			funnel.setInputs(inputs);
			funnel.setName(XmlProjectMultiFileOutput.this.getName()+"/Funnel");
			return funnel;
		}
		
		/**
		 * Keys on the root filename attribute added by XPathEvaluator, so records sharing a
		 * project filename are combined together.
		 */
		Component makeCombineRecords() {
			Combiner combiner = new Combiner();
			combiner.setName(XmlProjectMultiFileOutput.this.getName()+"/Combine");
			combiner.setKeyXPath(XmlProjectMultiFileOutput.this.xpath("/record/@filename"));
			return combiner;
		}
		
		/**
		 * The same XPath both picks the output file and names the nodes to remove, so the PROJECT
		 * filename attribute serves both roles; single-document mode is switched on.
		 */
		Component makeFileOutput() {
			XmlMultiFileOutput output = new XmlMultiFileOutput();
			output.setFilenameXPath(XmlProjectMultiFileOutput.this.xpath("/PROJECT/@filename"));
			output.setRemoveNodesXPath(XmlProjectMultiFileOutput.this.xpath("/PROJECT/@filename")); // match filename
			output.setSingleDocument(true);
			output.setName(XmlProjectMultiFileOutput.this.getName()+"/"+output.getClass().getSimpleName());
			return output;
		}
	}
	
	/**
	 * Adds a type attribute to every filename property of a record; records without such a
	 * property are emitted unchanged.
	 */
	public class TypeAssigner extends Filter {
		String type;
		
		public TypeAssigner(String type) {
			setShape(MERGE_SHAPE);
			this.type = type;
		}
	
		protected Component.Engine getEngine(Pipeline.Engine engine) {
			return new Engine(engine);
		}
		
		protected class Engine extends Filter.Engine {		
			protected Engine(Pipeline.Engine engine) {
				super(engine);
			}
			
			protected void process(Record record) {
				Document doc = record.getXML();
				XPath propertyFinder = XmlProjectMultiFileOutput.this.xpath("/record/property[@name='filename']");
				List properties = propertyFinder.selectNodes(doc);
				Iterator it = properties.iterator();
				for (; it.hasNext(); ) {
					Element prop = (Element)it.next();
					prop.addAttribute("type", TypeAssigner.this.type);
				}
				emit(record);
			}
		}
	}
		
	/**
	 * Stores the string result of the configured filenameXPath as a filename attribute on the
	 * record's root element.
	 */
	public class XPathEvaluator extends Filter {
		public XPathEvaluator() {
			setShape(MERGE_SHAPE);
		}
	
		protected Component.Engine getEngine(Pipeline.Engine engine) {
			return new Engine(engine);
		}
		
		protected class Engine extends Filter.Engine {		
			protected Engine(Pipeline.Engine engine) {
				super(engine);
			}
			
			protected void process(Record record) {
				Document doc = record.getXML();
				String filename = XmlProjectMultiFileOutput.this.filenameXPath.valueOf(doc);
				Element root = doc.getRootElement();
				root.addAttribute("filename", filename);
				emit(record);
			}
		}
	}
		
	public class FormatProject extends Filter {
		public FormatProject() {
			setShape(MERGE_SHAPE);
		}
	
		protected Component.Engine getEngine(Pipeline.Engine engine) {
			return new Engine(engine);
		}
		
		protected class Engine extends Filter.Engine {		
			protected Engine(Pipeline.Engine engine) {
				super(engine);
			}
			
			// Expects on its Input a Document with a 'combine' root element
			// holding the records that share one project filename.
			protected void process(Record record) throws IOException {
				Document doc, inDoc = record.getXML();
				DocumentFactory df = getDocumentFactory();
				doc = df.createDocument();
				doc.addDocType("PROJECT", "", "project.dtd");
				Element root = df.createElement("PROJECT");
				// The XPath string value of a node-set is that of its first node, so the project
				// filename comes from the first combined record; the combiner key makes all of
				// them equal.
				XPath filenameFinder = XmlProjectMultiFileOutput.this.xpath("/combine/record/@filename");
				String filename = filenameFinder.valueOf(inDoc);
				root.addAttribute("filename", filename);
				
				XPath propertyFinder;
				List properties;
				Iterator it;
				
				// At most one auto-propmap file is allowed: more than one throws, none simply
				// omits AUTO_PROPMAP. Only the last path component is kept, so /data/a.xml gives
				// a.xml.
				propertyFinder = XmlProjectMultiFileOutput.this.xpath("//property[@name='filename'and @type='autoPropmap']");
				properties = propertyFinder.selectNodes(inDoc);
				if (!properties.isEmpty()) {
					int sz = properties.size();
					if (sz > 1) throw new RuntimeException(
						"Expected 1 AutoPropmap File; found "+String.valueOf(properties.size()));
					Node propNode = (Node)properties.get(0);
					String autoPropmapFilename = (new File(propNode.getText())).getName();
					root.addAttribute("AUTO_PROPMAP", autoPropmapFilename);
				}
				
				doc.add(root);

				Element dims = df.createElement("DIMENSION_INPUTS");
				root.add(dims);
				// One XML INPUT per dimension file, its URL likewise reduced to the base name.
				propertyFinder = XmlProjectMultiFileOutput.this.xpath("//property[@name='filename'and @type='dimension']");
				properties = propertyFinder.selectNodes(inDoc);
				for (it = properties.iterator(); it.hasNext(); ) {
					Element input = df.createElement("INPUT");
					input.addAttribute("FORMAT", "XML");
					input.addAttribute("URL", (new File(((Node) it.next()).getText())).getName());
					dims.add(input);
				}
				
				Element recs = df.createElement("RECORD_INPUTS");
				root.add(recs);
				// Each record filename names a segments file; every file it lists becomes a BINARY
				// INPUT whose URL is kept exactly as read.
				propertyFinder = XmlProjectMultiFileOutput.this.xpath("//property[@name='filename'and @type='record']");
				properties = propertyFinder.selectNodes(inDoc);
				// The segment counter runs across all segments files: with two files listing 2 and
				// 3 entries, SEGMENT takes the values 0 to 4.
				int segment = 0;
				for (it = properties.iterator(); it.hasNext(); ) {
					String segFilename = ((Node) it.next()).getText();
					String[] filenames = BinaryRecordHelper.readSegmentsFile(new File(segFilename));
					for (int i = 0; i < filenames.length; i++) {
						Element input = df.createElement("INPUT");
						input.addAttribute("FORMAT", "BINARY");
						input.addAttribute("NUM_PARTITIONS", String.valueOf(XmlProjectMultiFileOutput.this.partitionCount));
						input.addAttribute("PARTITION", String.valueOf(XmlProjectMultiFileOutput.this.partition));
						input.addAttribute("SEGMENT", String.valueOf(segment));
						input.addAttribute("URL", filenames[i]);
						recs.add(input);
						segment++;
					}
				}
				
				// The same record object is reused to carry the new PROJECT document downstream.
				record.setXML(doc);
				emit(record);
			}
		}
	}
		
	/**
	 * Replaces this macro in a pipeline with the inner components built by Substitution.
	 */
	public PipelineSubstitution getSubstitution(Set inboundLinks, Set outboundLinks) {
		return new Substitution(inboundLinks, outboundLinks);
	}
	
	/**
	 * Compiles a new XPath through the preferred document factory on each call, so the engines
	 * compile their expressions once per record.
	 */
	public XPath xpath(String xpathString) {
		return PreferredDocumentFactory.getDocumentFactory().createXPath(xpathString);
	}
}
