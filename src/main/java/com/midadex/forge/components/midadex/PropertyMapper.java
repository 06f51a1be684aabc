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
import com.midadex.forge.components.flow.Copier;
import com.midadex.forge.components.flow.FlatCombiner;
import com.midadex.forge.components.flow.Funnel;
import com.midadex.forge.components.flow.Joiner;
import com.midadex.forge.components.flow.JoinerConfig;
import com.midadex.forge.components.flow.Separator;
import com.midadex.forge.components.flow.Switch;
import com.midadex.forge.components.flow.SwitchConfig;
import com.midadex.forge.components.flow.Uniquer;
import com.midadex.forge.util.xml.PreferredDocumentFactory;
import com.midadex.forge.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * A component which will map properties of a record to properties and/or
 * dimension values of that record, given a set of mapping configurations (see
 * PropertyMapperConfig). It has two inputs, "Records" and "Dimensions", and two
 * outputs, "Records" and "Dimensions", which function as follows:
 * <ul>
 * <li><b>Records In:</b> A stream of records whose values will be mapped</li>
 * <li><b>Records Out:</b> A stream of the same records, updated as per the
 * supplied mapping configuration (see PropertyMapperConfig), with any autogens
 * or failed matches failure logged.</li>
 * <li><b>Dimensions In:</b> Any destination dimensions that should be added to
 * the pipeline.</li>
 * <li><b>Dimensions Out:</b> The input dimensions, with any auto-generated
 * fallback dimensions added.</li>
 * </ul>
 */
public class PropertyMapper extends Component implements Macro, PropertyMapperConfig
{
    /**
     * Declares the two inputs and two outputs. Substitution's constructor maps these same port
     * names onto internal components, so the names here and there must stay in step.
     */
    public PropertyMapper()
    {
        addInput("Records");
        addInput("Dimensions");
        addOutput("Records");
        addOutput("Dimensions");
    }

    /**
     * Starts empty, so a mapper with no mappings treats every record property as unmapped. Each
     * such property is then dropped or copied under its own name, depending on
     * removeUnmappedProperties.
     */
    PropertyMapperConfig.Mapping mappings[] = new PropertyMapperConfig.Mapping[0];

    public PropertyMapperConfig.Mapping[] getMappings()
    {
        return mappings;
    }

    public void setMappings(Mapping[] mappings)
    {
        // Collects the targets of Property-mode mappings in one set, and the targets of every
        // other mode, which all name dimensions, in the other.
        Set properties = new HashSet();
        Set dimensions = new HashSet();
        for (int i = 0; i < mappings.length; i++)
        {
            // The comparison ignores case, so "Property" and "PROPERTY" both count. Any other
            // string lands in the dimension set, including a mode that createInstruction later
            // rejects.
            if ("property".compareToIgnoreCase(mappings[i].mode) == 0)
            {
                properties.add(mappings[i].getTo());
            }
            else
            {
                dimensions.add(mappings[i].getTo());
            }
        }
        // After retainAll, only names used both as a property target and as a dimension target
        // remain. For example, a→Color (Property) together with b→Color (Match) leaves {Color},
        // and the setter throws before assigning, so the previous mappings stay in place.
        properties.retainAll(dimensions);
        if (properties.size() != 0)
        {
            Iterator it = properties.iterator();
            String error =
                    "The following properties share a name with a dimension:";
            while (it.hasNext())
            {
                error += " " + (String)it.next();
            }
            error += ". A source property may not be mapped to both"
                    + " a dimension and a target property.";
            throw new IllegalArgumentException(error);
        }
        // The array is stored as given, so the caller's array and this component share it.
        this.mappings = mappings;
    }

    /**
     * Read by the record restructurer for every record, not captured when the substitution is
     * built. When true, properties without a mapping are dropped from the output record; when
     * false, they are kept under their own name.
     */
    boolean removeUnmappedProperties = true;

    public void setRemoveUnmappedProperties(boolean removeUnmappedProperties)
    {
        this.removeUnmappedProperties = removeUnmappedProperties;
    }

    public boolean getRemoveUnmappedProperties()
    {
        return removeUnmappedProperties;
    }

    /**
     * Holds the internal pipeline for one expansion of the macro. The inherited components, links
     * and port maps are filled by the constructor through the make* helpers, each of which also
     * registers the component it builds.
     */
    protected class Substitution extends GenericPipelineSubstitution
    {
        /**
         * Maps a source property name to its ordered list of Instruction objects. Several mappings
         * from one source give several instructions, applied in mapping order.
         */
        Map mappingInstructions = new HashMap();

        /**
         * Returns the list stored for the key, creating and storing an empty one on first use so
         * the caller can append directly.
         */
        List getOrCreateInstructionList(Object key)
        {
            List result = (List)mappingInstructions.get(key);
            if (result == null)
            {
                mappingInstructions.put(key, result = new ArrayList());
            }
            return result;
        }

        /**
         * Produces the XML instruction for a mapped property value.
         */
        abstract class Instruction
        {
            /**
             * Source is the record property the instruction reads. Target is the dimension name
             * for the match modes, or the output property name for Property mode.
             */
            String source;
            String target;

            public Instruction(String source, String target)
            {
                this.source = source;
                this.target = target;
            }

            public Instruction(Mapping mapping)
            {
                this.source = mapping.getFrom();
                this.target = mapping.getTo();
            }

            public String getSource()
            {
                return source;
            }

            public String getTarget()
            {
                return target;
            }

            /**
             * Builds a fresh element for one property value. It is called once for every
             * occurrence of the source property in each record.
             */
            public abstract Element make(String value);
        }

        class MatchInstruction extends Instruction
        {
            public MatchInstruction(Mapping mapping)
            {
                super(mapping);
            }

            public Element make(String value)
            {
                return configure("match", value);
            }

            /**
             * Shared by match and auto-gen elements. The key text is the serialized XML of a key
             * element: target Color with value Red gives <key name="Color">Red</key>. This must
             * equal the key built on the dimension side exactly, case included.
             */
            Element configure(String name, String value)
            {
                Element result = element(name);
                result.addAttribute("source", getSource());
                result.addAttribute("target", getTarget());
                result.addElement("value").setText(value);
                result.addElement("key").setText(makeKey(getTarget(), value));
                return result;
            }
        }

        class MatchOrWarnInstruction extends MatchInstruction
        {
            public MatchOrWarnInstruction(Mapping mapping)
            {
                super(mapping);
            }

            /**
             * Adds a fallback holding only a warn marker. On a failed match, MatchAnalysis logs a
             * warning and moves the marker into the instructions.
             */
            public Element make(String value)
            {
                Element result = super.make(value);
                result.addElement("fallback").addElement("warn");
                return result;
            }
        }

        class AutoGenInstruction extends MatchInstruction
        {
            public AutoGenInstruction(Mapping mapping)
            {
                super(mapping);
            }

            /**
             * The fallback holds a complete auto-gen element with its own source, target, value
             * and key. On a failed match, MatchAnalysis moves it into the instructions, where
             * makeAGDValPathGenerator picks it up.
             */
            public Element make(String value)
            {
                Element result = super.make(value);
                result.addElement("fallback").add(configure("auto-gen", value));
                return result;
            }
        }

        class PropertyInstruction extends Instruction
        {
            public PropertyInstruction(Mapping mapping)
            {
                super(mapping);
            }

            public PropertyInstruction(String source, String target)
            {
                super(source, target);
            }

            /**
             * Property-assign elements pass through MatchAnalysis untouched and are turned into
             * record properties by makePropertyAssigner.
             */
            public Element make(String value)
            {
                Element result = element("property-assign");
                result.addAttribute("source", getSource());
                result.addAttribute("target", getTarget());
                result.addElement("value").setText(value);
                return result;
            }
        }

        /**
         * Mode names compare case-insensitively. An unknown mode throws here, so a bad mode passes
         * setMappings and only fails when the substitution is built.
         */
        Instruction createInstruction(Mapping mapping)
        {
            if (mapping.mode.compareToIgnoreCase("Match") == 0)
            {
                return new MatchInstruction(mapping);
            }
            if (mapping.mode.compareToIgnoreCase("MatchOrWarn") == 0)
            {
                return new MatchOrWarnInstruction(mapping);
            }
            if (mapping.mode.compareToIgnoreCase("AutoGen") == 0)
            {
                return new AutoGenInstruction(mapping);
            }
            if (mapping.mode.compareToIgnoreCase("Property") == 0)
            {
                return new PropertyInstruction(mapping);
            }
            throw new IllegalArgumentException("Unknown mapping mode \""
                    + mapping.mode + "\" must" + " be one of \"Match\","
                    + " \"MatchOrWarn\", \"AutoGen\" or \"Property\".");
        }

        /**
         * Either link set may be null; when present, it is copied into the inherited redirect set.
         */
        Substitution(Set inboundLinks, Set outboundLinks)
        {
            if (inboundLinks != null)
            {
                redirectedInboundLinks.addAll(inboundLinks);
            }
            if (outboundLinks != null)
            {
                redirectedOutboundLinks.addAll(outboundLinks);
            }

            // Instructions are built once here from the current mappings, so later calls to
            // setMappings do not affect an existing substitution.
            for (int i = 0; i < mappings.length; i++)
            {
                getOrCreateInstructionList(mappings[i].from)
                        .add(createInstruction(mappings[i]));
            }

            // Dimensions enter a copier. Its Copy output feeds the match-key branch below, while
            // its Match output goes round to the final dimension join.
            Component matchDValCopier = makeMatchDValCopier();
            inboundPortMap.put(
                    new PortReference(getName(), "Dimensions"),
                    new PortReference(matchDValCopier, "In"));

            // Match-key branch: each dimension value is split into one record per match key,
            // combined on that key, and wrapped as a dval bundle for the right side of the match
            // join.
            Component restructure = makeRestructureMatchSyns();
            links.add(new Link(matchDValCopier, "Copy", restructure, "In"));

            Component separator = makeSeparateMatchSyns();
            links.add(new Link(restructure, "Out", separator, "In"));

            Component combine = makeCombineMatchSynonyms();
            links.add(new Link(separator, "Out", combine, "In"));

            // Record branch: each input record becomes a bundle of instructions for the left side
            // of the match join.
            Component recordRestructurer = makeRecordRestructurer();
            inboundPortMap.put(
                    new PortReference(getName(), "Records"),
                    new PortReference(recordRestructurer, "In"));

            Component dimensionMatchFormatter = makeDimensionMatchFormatter();
            links.add(new Link(combine, "Out", dimensionMatchFormatter, "In"));

            // The two branches meet here, and every later record-side stage works on what the join
            // emits.
            Component match = makeMatch();
            links.add(new Link(recordRestructurer, "Out", match, "Left"));
            links.add(new Link(dimensionMatchFormatter, "Out", match, "Right"));

            // MatchAnalysis must run before the auto-gen stages, because it moves auto-gen
            // fallbacks into the instructions they read. It also unwraps the join, so later XPaths
            // can start at /record-bundle.
            Component postMatch = makeMatchAnalysis();
            links.add(new Link(match, "Out", postMatch, "In"));

            Component propertyAssigner = makePropertyAssigner();
            links.add(new Link(postMatch, "Out", propertyAssigner, "In"));

            // By this point the record carries its dimension references and
            // assigned properties; any dimension values still to be generated
            // are listed in auto-gen instructions.
            Component agDValPathGenerator = makeAGDValPathGenerator();
            links.add(new Link(propertyAssigner, "Out", agDValPathGenerator, "In"));

            // This separator is set to select every child of the record bundle: the record, each
            // auto-gen element and the instructions element. The switch below then routes by root
            // element.
            Component agSeparator = makeAGSeparator("DValPath");
            links.add(new Link(agDValPathGenerator, "Out", agSeparator, "In"));

            // Sends auto-gen elements to the dimension branch and bare records to the Records
            // output. The switch's Records port is what the macro's Records output maps to.
            Component agSwitch = makeAGSwitch();
            links.add(new Link(agSeparator, "Out", agSwitch, "In"));

            Component agDValPathUniquer = makeAGUniquer("DValPath");
            links.add(new Link(agSwitch, "Dimensions", agDValPathUniquer, "In"));

            outboundPortMap.put(new PortReference(getName(), "Records"),
                    new PortReference(agSwitch, "Records"));

            // From here on only unique auto-generated dimension values.
            Component agRootGenerator = makeAGRootGenerator();
            links.add(new Link(agDValPathUniquer, "Out", agRootGenerator, "In"));

            // Second split. The bundle built by the root generator holds the original auto-gen
            // element plus one root-marked auto-gen element for each dval_path it contains.
            Component agRootSeparator = makeAGSeparator("AGRoot");
            links.add(new Link(agRootGenerator, "Out", agRootSeparator, "In"));

            Component agRootSwitch = makeAGRootSwitch();
            links.add(new Link(agRootSeparator, "Out", agRootSwitch, "In"));

            Component agRootUniquer = makeAGUniquer("AGRoot");
            links.add(new Link(agRootSwitch, "Roots", agRootUniquer, "In"));

            // Combine dimension roots and child values.
            // (The match stream goes right around for the join.)
            Component agFunnel = makeAGFunnel();
            links.add(new Link(agRootSwitch, "DVals", agFunnel, "DVals"));
            links.add(new Link(agRootUniquer, "Out", agFunnel, "Roots"));

            // Join the auto-generated dimension values with the input ones.
            Component dimensionJoiner = makeDimensionJoiner();
            links.add(new Link(agFunnel, "Out", dimensionJoiner, "Left"));
            links.add(new Link(matchDValCopier, "Match", dimensionJoiner, "Right"));

            // Unwrap the joined dimension records.
            Component dimensionCleanup = makeDimensionCleanup();
            links.add(new Link(dimensionJoiner, "Out", dimensionCleanup, "In"));

            outboundPortMap.put(
                    new PortReference(getName(), "Dimensions"),
                    new PortReference(dimensionCleanup, "Out"));
        }

        /**
         * Copies the incoming dimension stream, once for building match keys
         * and once for the final dimension join.
         */
        Component makeMatchDValCopier()
        {
            Copier matchDValCopier = new Copier();
            matchDValCopier.setName(getName() + "/MatchDValCopier");
            // These two output names must match the ports the constructor links: Copy goes to the
            // match-key branch and Match goes to the dimension joiner.
            matchDValCopier
                    .setOutputs(new String[] {"Match", "Copy"});
            components.add(matchDValCopier);
            return matchDValCopier;
        }

        Component makeSeparateMatchSyns()
        {
            // No XPath is set here, unlike makeAGSeparator. Its input is the records document
            // built by RestructureMatchSyns.
            Separator separate = new Separator();
            separate.setName(getName() + "/SeparateMatchSyns");
            components.add(separate);
            return separate;
        }

        Component makeRestructureMatchSyns()
        {
            // These XPaths are compiled once per component and shared by every record the engine
            // processes.
            final XPath dvalPathXPath = xpath("/record/property[@name='dval_path']");
            final XPath dvalIdXPath = xpath("/record/property[@name='dval_id']");
            final XPath msXPath = xpath("/record/property[@name='match_synonym']");
            final XPath dimNameXPath = xpath("/record/property[@name='dimension_name']");
            Filter result = new Filter()
            {
                class Engine extends Filter.Engine
                {
                    Engine(Pipeline.Engine pipelineEngine)
                    {
                        super(pipelineEngine);

                    }

                    /**
                     * Expects each dimension record to carry dval_path and dimension_name, plus
                     * name when it has no match synonym; dval_id is optional. A missing required
                     * property makes detach or getText throw a NullPointerException.
                     */
                    protected void process(Record record)
                    {
                        Document doc = record.getXML();

                        // Get dimension information from the stream,
                        // and delete it.
                        Element dvalPath = (Element)dvalPathXPath
                                .selectSingleNode(doc);
                        dvalPath.detach();
                        Element dvalId = (Element)dvalIdXPath
                                .selectSingleNode(doc);
                        if (dvalId != null)
                        {
                            dvalId.detach();
                        }
                        Element dimname = (Element)dimNameXPath
                                .selectSingleNode(doc);
                        dimname.detach();

                        // Get the dimension value name and the match synonyms.
                        Element name = (Element)xpath(
                                "/record/property[@name='name']").selectSingleNode(doc);
                        // The synonyms are read before the root is detached, because absolute
                        // XPaths no longer find anything once the document has no root.
                        List ms = msXPath.selectNodes(doc);

                        // Restructure into one record per match synonym.
                        Element root = doc.getRootElement();
                        // Replaces the single record root with a records root holding one new
                        // record per key. The original record is dropped once its properties have
                        // been read.
                        root.detach();
                        Element newRoot = doc.addElement("records");

                        Iterator it = ms.iterator();
                        // For example, value Red in dimension Color with synonyms Rouge and Rot
                        // yields two records, keyed <key name="Color">Rouge</key> and <key
                        // name="Color">Rot</key>. Without synonyms it yields one record keyed on
                        // Red. The name is not used as a key when synonyms exist.
                        if (ms.size() == 0)
                        {
                            // If there were no match synonyms,
                            // just use the dimension value name itself.
                            Element rec = newRoot.addElement("record");
                            // dval_id is preferred over dval_path as the reference. Whichever one
                            // is copied becomes dval_id_ref or dval_path_ref in MatchAnalysis.
                            rec.add(XMLHelper.deepCopy(dvalId != null ? dvalId : dvalPath));
                            Element key = rec.addElement("property").addAttribute(
                                    "name", "key");
                            key.setText(makeKey(dimname.getText(), name.getText()));
                        }
                        while (it.hasNext())
                        {
                            Element rec = newRoot.addElement("record");
                            Element msElement = (Element)it.next();
                            msElement.detach();
                            if (dvalId != null)
                            {
                                rec.add(XMLHelper.deepCopy(dvalId));
                            }
                            else
                            {
                                rec.add(XMLHelper.deepCopy(dvalPath));
                            }
                            Element key = rec.addElement("property").addAttribute(
                                    "name", "key");
                            key.setText(makeKey(dimname.getText(),
                                    msElement.getText()));
                        }
                        // Emits the same record object with its document now rooted at records.
                        emit(record);
                    }

                }

                protected Component.Engine getEngine(
                        Pipeline.Engine pipelineEngine)
                {
                    return new Engine(pipelineEngine);
                }

            };
            result.setName(getName() + "/RestructureMatchSynonyms");
            components.add(result);
            return result;
        }

        Component makeCombineMatchSynonyms()
        {
            FlatCombiner combine = new FlatCombiner();
            combine.setName(getName() + "/CombineMatchSynonyms");
            // Uses the key property written by RestructureMatchSyns, which is the same string the
            // record side puts in its match instructions.
            combine.setKeyProperty("key");
            components.add(combine);
            return combine;
        }

        /**
         * Restructures each record into a record bundle holding the mapping
         * instructions for its properties.
         */
        Component makeRecordRestructurer()
        {
            Component result = new Filter()
            {
                class Engine extends Filter.Engine
                {

                    /**
                     * Selects every property, so a property repeated within a record is processed
                     * once per occurrence.
                     */
                    XPath propsXPath = xpath("/record/property");

                    Engine(Pipeline.Engine pipelineEngine)
                    {
                        super(pipelineEngine);
                    }

                    protected void process(Record record)
                    {
                        Element instructions = element("instructions");
                        Iterator propIterator = propsXPath.selectNodes(
                                record.getXML()).iterator();
                        while (propIterator.hasNext())
                        {
                            Element property = (Element)propIterator.next();
                            String name = property.attributeValue("name");
                            String value = property.getText();
                            List mappings = (List)mappingInstructions
                                    .get(name);
                            // No mapping exists for this property name. It is copied under its own
                            // name only when removeUnmappedProperties is false; otherwise it is
                            // dropped.
                            if (mappings == null)
                            {
                                if (removeUnmappedProperties == false)
                                {
                                    instructions.add(new PropertyInstruction(name, name).make(value));
                                }
                            }
                            else
                            {
                                // Each mapping from this source adds one element. For example,
                                // Color=Red with a Property mapping Color→Colour and a Match
                                // mapping Color→Color gives a property-assign element and a match
                                // element.
                                Iterator instructionIterator = mappings.iterator();
                                while (instructionIterator.hasNext())
                                {
                                    instructions.add(((Instruction)instructionIterator.next()).make(value));
                                }
                            }
                        }
                        // The new bundle holds an empty record. The original properties survive
                        // only through the instructions, which MatchAnalysis and PropertyAssigner
                        // later turn back into record content.
                        Element recordBundle = element("record-bundle");
                        recordBundle.addElement("record");
                        recordBundle.add(instructions);
                        record.setXML(getDocumentFactory().createDocument(
                                recordBundle));
                        emit(record);
                    }
                }

                protected Component.Engine getEngine(
                        Pipeline.Engine pipelineEngine)
                {
                    return new Engine(pipelineEngine);
                }
            };
            result.setName(getName() + "/RecordRestructurer");
            components.add(result);
            return result;
        }

        Component makeDimensionMatchFormatter()
        {
            Filter result = new Filter()
            {
                class Engine extends Filter.Engine
                {
                    Engine(Pipeline.Engine pipelineEngine)
                    {
                        super(pipelineEngine);
                    }

                    XPath keyXPath = xpath("/record/property[@name='key']");

                    protected void process(Record record)
                    {
                        Document document = record.getXML();
                        // Expects the combined record to carry a key property. Its text becomes
                        // the dval bundle's key, which the match join's right side reads.
                        Element key = (Element)keyXPath.selectSingleNode(document);

                        // Embed the dimension record in a dval bundle.
                        Element dvalElement = document.getRootElement();
                        dvalElement.detach();

                        Element root = document.addElement("dval-bundle");
                        root.add(dvalElement);
                        root.addElement("key").setText(key.getText());
                        emit(record);
                    }
                }

                protected Component.Engine getEngine(
                        Pipeline.Engine pipelineEngine)
                {
                    return new Engine(pipelineEngine);
                }
            };
            result.setName(getName() + "/DimensionMatchFormatter");
            components.add(result);
            return result;
        }

        /**
         * Left join the two streams.
         */
        Component makeMatch()
        {
            Joiner joiner = new Joiner();
            joiner.setName(getName() + "/Match");
            JoinerConfig.InputConfig leftConfig = new JoinerConfig.InputConfig();
            leftConfig.setKeyXPath(xpath("/record-bundle/instructions/match/key"));
            // Multi-key because one record bundle carries a key for every match instruction it
            // holds, and possibly none at all.
            leftConfig.setMultiKey(true);
            // Left records are not required to match; MatchAnalysis deals with the keys that found
            // no dval bundle.
            leftConfig.setMustMatch(false);
            joiner.setLeftInputConfig(leftConfig);
            JoinerConfig.InputConfig rightConfig = new JoinerConfig.InputConfig();
            rightConfig.setKeyXPath(xpath("/dval-bundle/key"));
            rightConfig.setMultiKey(false);
            rightConfig.setMustMatch(true);
            joiner.setRightInputConfig(rightConfig);
            components.add(joiner);
            return joiner;
        }

        /**
         * Copies the matched dimension references into the record, applies the
         * fallbacks of failed matches and unwraps the record bundle from the
         * join.
         */
        Component makeMatchAnalysis()
        {
            Component result = new Filter()
            {
                // These paths start at /join, the root this component expects in the match join's
                // output.
                XPath recordXPath = xpath("/join/record-bundle/record");

                XPath dvalXPath = xpath("/join/dval-bundle/record" +
                        "/property[@name='dval_id' or @name='dval_path']");

                XPath dvalBundleKeyXPath = xpath("/join/dval-bundle/key");

                XPath matchXPath = xpath("/join/record-bundle/instructions/match");

                class Engine extends Filter.Engine
                {
                    Engine(Pipeline.Engine pipelineEngine)
                    {
                        super(pipelineEngine);
                    }

                    protected void process(Record record)
                    {
                        // Move the matched dimension references into the
                        // record as *_ref properties.
                        Element recordXml = (Element)recordXPath.selectSingleNode(record.getXML());
                        // Every dval_id or dval_path in every joined dval bundle is moved, so a
                        // record matching several values gets several *_ref properties; for
                        // example, dval_id becomes dval_id_ref.
                        Iterator dvalIterator = dvalXPath.selectNodes(record.getXML()).iterator();
                        while (dvalIterator.hasNext())
                        {
                            Element ref = (Element)((Element)dvalIterator.next()).detach();
                            ref.addAttribute("name", ref.attribute("name").getValue() + "_ref");
                            recordXml.add(ref);
                        }

                        // Map all the dvalBundle keys.
                        Map map = new HashMap();
                        Iterator keyIterator = dvalBundleKeyXPath.selectNodes(
                                record.getXML()).iterator();
                        while (keyIterator.hasNext())
                        {
                            Element keyElement = (Element)keyIterator.next();
                            map.put(keyElement.getText(), keyElement);
                        }

                        // For each match instruction, check if its key is
                        // present in the map.
                        // If yes, remove the matched key.
                        // If no, execute the fallback instruction.
                        Iterator matchIterator = matchXPath.selectNodes(
                                record.getXML()).iterator();
                        while (matchIterator.hasNext())
                        {
                            Element match = (Element)matchIterator.next();
                            String keyString = match.element("key").getText();
                            // A found key is detached from its bundle, but the map keeps the
                            // entry, so a second instruction with the same key also counts as
                            // matched.
                            if (map.containsKey(keyString))
                            {
                                ((Element)map.get(keyString)).detach();
                            }
                            else
                            {
                                // A failed instruction in plain Match mode has no fallback and is
                                // simply dropped, leaving no reference for that value.
                                Element fallback = match.element("fallback");
                                if (fallback != null)
                                {
                                    if (fallback.element("warn") != null)
                                    {
                                        getLogger().warning(
                                                "Failed match. Property: "
                                                        + match.attributeValue("target")
                                                        + " Value: "
                                                        + match.element("value").getText());
                                    }
                                    // Move the fallback instructions to the
                                    // instructions element of the record
                                    // bundle.
                                    Element instructions = fallback.getParent().getParent();
                                    Iterator childIterator = fallback.elements().iterator();
                                    while (childIterator.hasNext())
                                    {
                                        // For MatchOrWarn this moves the warn marker; for AutoGen
                                        // it moves the auto-gen element that
                                        // makeAGDValPathGenerator selects.
                                        instructions.add(((Element)childIterator.next()).detach());
                                    }
                                }
                            }
                            // Every match instruction is removed whether it matched or not, so
                            // none reaches the later stages.
                            match.detach();
                        }

                        // Promote the record bundle to the document root.
                        Element root = (Element)record.getXML().getRootElement().element(
                                "record-bundle").detach();
                        // The dval bundles are discarded along with the join root, and later
                        // stages see /record-bundle as the root.
                        record.setXML(getDocumentFactory().createDocument(root));
                        emit(record);
                    }
                }

                protected Component.Engine getEngine(
                        Pipeline.Engine pipelineEngine)
                {
                    return new Engine(pipelineEngine);
                }
            };
            result.setName(getName() + "/MatchAnalysis");
            components.add(result);
            return result;
        }

        /**
         * Turn property assignment instructions into properties of the record.
         */
        Component makePropertyAssigner()
        {
            Component result = new Filter()
            {
                XPath propertyAssignXPath = xpath("/record-bundle/instructions/property-assign");

                class Engine extends Filter.Engine
                {

                    Engine(Pipeline.Engine pipelineEngine)
                    {
                        super(pipelineEngine);
                    }

                    protected void process(Record record)
                    {

                        // Assigned properties are appended after any *_ref properties that
                        // MatchAnalysis added.
                        Element recordXml = record.getXML().getRootElement().element(
                                "record");
                        Iterator assignIterator = propertyAssignXPath.selectNodes(
                                record.getXML()).iterator();

                        while (assignIterator.hasNext())
                        {
                            final Element assign = (Element)assignIterator.next();
                            recordXml.addElement("property").addAttribute(
                                    "name", assign.attributeValue("target")).setText(
                                    assign.element("value").getText());
                            // Detaching each assign leaves only auto-gen elements and any warn
                            // markers in the instructions.
                            assign.detach();
                        }

                         emit(record);
                    }
                }

                protected Component.Engine getEngine(
                        Pipeline.Engine pipelineEngine)
                {
                    return new Engine(pipelineEngine);
                }
            };
            result.setName(getName() + "/PropertyAssigner");
            components.add(result);
            return result;
        }

        /**
         * Add a dval_path_ref to the record for each auto-gen instruction, and
         * add the auto-generated dimension value to the record bundle.
         */
        Component makeAGDValPathGenerator()
        {
            Component result = new Filter()
            {

                XPath autogenXPath = xpath("/record-bundle/instructions/auto-gen");

                class Engine extends Filter.Engine
                {

                    Engine(Pipeline.Engine pipelineEngine)
                    {
                        super(pipelineEngine);
                    }

                    protected void process(Record record)
                    {

                        // The root here is the record bundle that MatchAnalysis promoted and
                        // PropertyAssigner filled.
                        Element recordBundle = record.getXML().getRootElement();
                        Element recordXml = recordBundle.element("record");
                        Iterator autogenIterator = autogenXPath.selectNodes(
                                record.getXML()).iterator();

                        while (autogenIterator.hasNext())
                        {
                            // Add the dval_path reference:
                            Element autogen = (Element)autogenIterator.next();
                            String target = autogen.attributeValue("target");
                            String value = autogen.element("value").getText();
                            // For example, target Size with value 1/2 gives /Size/1\/2: each part
                            // has its backslashes doubled and its slashes escaped before the parts
                            // are joined.
                            String path = createPath(target, value);
                            recordXml.addElement("property").addAttribute("name",
                                    "dval_path_ref").setText(
                                    path);

                            // Add the actual autogen dval.
                            Element dval = recordBundle.addElement(
                                    "auto-gen").addElement("record");
                            dval.addElement("property").addAttribute(
                                    "name", "dimension_name").setText(target);
                            dval.addElement("property").addAttribute(
                                    "name", "dval_type").setText("EXACT");
                            dval.addElement("property").addAttribute(
                                    "name", "name").setText(value);
                            dval.addElement("property").addAttribute(
                                    "name", "search_synonym").setText(value);
                            dval.addElement("property").addAttribute(
                                    "name", "match_synonym").setText(value);
                            dval.addElement("property").addAttribute(
                                    "name", "dval_path").setText(
                                    createPath(target, value));
                            autogen.detach();
                        }
                        emit(record);
                    }
                }

                protected Component.Engine getEngine(
                        Pipeline.Engine pipelineEngine)
                {
                    return new Engine(pipelineEngine);
                }
            };
            result.setName(getName() + "/AutoGen/DValPathGenerator");
            components.add(result);
            return result;
        }

        /**
         * Generate a root dimension value, marked with a root element, for
         * each auto-generated dimension value.
         */
        Component makeAGRootGenerator()
        {
            Component result = new Filter()
            {
                XPath autogenXPath = xpath("/record-bundle/auto-gen/record/property[@name='dval_path']");

                class Engine extends Filter.Engine
                {

                    Engine(Pipeline.Engine pipelineEngine)
                    {
                        super(pipelineEngine);
                    }

                    protected void process(Record record)
                    {

                        // Restructure the incoming dimension stream, and
                        // generate a dimension root record based on each
                        // auto-gen dimension record seen.
                        Element autogen = record.getXML().getRootElement();
                        // The input is a lone auto-gen element from the dimension branch. It is
                        // rewrapped in a record bundle so that the root records can sit beside it
                        // for the next separator.
                        autogen.detach();
                        Element recordBundle = record.getXML().addElement("record-bundle");
                        recordBundle.add(autogen);
                        Iterator autogenIterator = autogenXPath.selectNodes(
                                recordBundle).iterator();

                        while (autogenIterator.hasNext())
                        {
                            Element autogenDvalPath = (Element)autogenIterator.next();
                            String dvalpath = autogenDvalPath.getText();
                            // Find the last unescaped '/' to get the
                            // dimension name (see createPath for escaping).

                            int slashIndex = -1;
                            // Finds the last unescaped slash, skipping the character after each
                            // backslash. For /Size/1\/2 it stops at index 5, because the slash at
                            // index 8 follows a backslash, so the target is Size. For paths built
                            // by createPath(dimension, value), the slash found is the one placed
                            // before the value.
                            for (int j = 0; j < dvalpath.length() - 1; j++)
                            {
                                if (dvalpath.charAt(j) == '/')
                                {
                                    slashIndex = j;
                                }
                                if (dvalpath.charAt(j) == '\\')
                                {
                                    j++; // skip the next character.
                                }
                            }
                            // The target keeps the escaping that createPath applied to the
                            // dimension name.
                            String target = dvalpath.substring(1, slashIndex);
                            Element autogenElement = recordBundle.addElement(
                                    "auto-gen");
                            Element dvalRoot = autogenElement.addElement("record");
                            // Mark this as a root for the root switch.
                            autogenElement.addElement("root");
                            dvalRoot.addElement("property").addAttribute("name",
                                    "dimension_name").setText(target);
                            dvalRoot.addElement("property").addAttribute("name",
                                    "dval_type").setText("EXACT");
                            dvalRoot.addElement("property").addAttribute("name",
                                    "name").setText(target);
                            dvalRoot.addElement("property").addAttribute("name",
                                    "dimension_source_type").setText("PROPMAPPER");
                            // The root's dval_path is the dimension part alone, such as /Size,
                            // which is the prefix of its values' paths.
                            dvalRoot.addElement("property").addAttribute("name",
                                    "dval_path").setText(createPath(target));
                        }
                        emit(record);
                    }
                }

                protected Component.Engine getEngine(
                        Pipeline.Engine pipelineEngine)
                {
                    return new Engine(pipelineEngine);
                }
            };
            result.setName(getName() + "/AutoGen/RootGenerator");
            components.add(result);
            return result;
        }

        Component makeAGSeparator(String stage)
        {
            Separator separate = new Separator();
            separate.setName(getName() + "/AutoGen/" + stage + "Separator");
            // Selects every child element of the record bundle. Both auto-gen stages use this, one
            // on the bundles MatchAnalysis produced and one on the root generator's bundles.
            separate.setXPath(xpath("/record-bundle/*"));
            components.add(separate);
            return separate;
        }

        Component makeAGSwitch()
        {
            Switch agSwitch = new Switch();
            agSwitch.setName(getName() + "/AutoGen/Switch");
            agSwitch.setOutputs(new String[] {"Dimensions", "Records"});
            SwitchConfig.Selector[] selectors = new SwitchConfig.Selector[2];
            selectors[0] = new SwitchConfig.Selector();
            selectors[0].setOutput("Dimensions");
            // Routes on the root element name: documents rooted at auto-gen go to Dimensions, and
            // those rooted at record go to Records.
            XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("/auto-gen");
            selectors[0].setXPath(xpath);
            selectors[1] = new SwitchConfig.Selector();
            selectors[1].setOutput("Records");
            xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("/record");
            selectors[1].setXPath(xpath);
            agSwitch.setSelectors(selectors);
            components.add(agSwitch);
            return agSwitch;
        }

        Component makeAGRootSwitch()
        {
            Switch agSwitch = new Switch();
            agSwitch.setName(getName() + "/AutoGen/RootSwitch");
            agSwitch.setOutputs(new String[] {"DVals", "Roots"});
            SwitchConfig.Selector[] selectors = new SwitchConfig.Selector[2];
            selectors[0] = new SwitchConfig.Selector();
            selectors[0].setOutput("Roots");
            XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("/auto-gen/root");
            selectors[0].setXPath(xpath);
            selectors[1] = new SwitchConfig.Selector();
            selectors[1].setOutput("DVals");
            // This XPath is the constant number 1, which does not depend on the document. The
            // selector therefore stands for values without a root marker and is listed after the
            // Roots selector.
            xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("1");
            selectors[1].setXPath(xpath);
            agSwitch.setSelectors(selectors);
            components.add(agSwitch);
            return agSwitch;
        }

        Component makeAGUniquer(String stage)
        {
            Uniquer uniq = new Uniquer();
            uniq.setName(getName() + "/AutoGen/" + stage + "Uniquer");
            components.add(uniq);
            return uniq;
        }

        Component makeAGFunnel()
        {
            Funnel funnel = new Funnel();
            funnel.setName(getName() + "/AutoGen/Funnel");
            // These input names must match the ports linked in the constructor: DVals from the
            // root switch and Roots from the root uniquer.
            funnel.setInputs(new String[] { "DVals", "Roots" });
            components.add(funnel);
            return funnel;
        }

        Component makeDimensionJoiner()
        {
            Joiner joiner = new Joiner();
            joiner.setName(getName() + "/DimensionJoiner");
            JoinerConfig.InputConfig leftConfig = new JoinerConfig.InputConfig();
            leftConfig.setKeyXPath(xpath("/auto-gen/record/property" +
                    "[@name='dval_path']"));
            leftConfig.setMultiKey(false);
            leftConfig.setMustMatch(false);
            joiner.setLeftInputConfig(leftConfig);
            JoinerConfig.InputConfig rightConfig = new JoinerConfig.InputConfig();
            rightConfig.setKeyXPath(xpath("/record/property[@name='dval_path']"));
            rightConfig.setMultiKey(false);
            rightConfig.setMustMatch(false);
            joiner.setRightInputConfig(rightConfig);
            components.add(joiner);
            return joiner;
        }

        /**
         * Bring the dimension record to the root of the document.
         */
        Component makeDimensionCleanup()
        {
            Component result = new Filter()
            {
                class Engine extends Filter.Engine
                {

                    Engine(Pipeline.Engine pipelineEngine)
                    {
                        super(pipelineEngine);
                    }

                    protected void process(Record record)
                    {
                        Document doc = record.getXML();
                        Element rec = doc.getRootElement().element("record");
                        if (rec != null)
                        {
                            // Input dimension value.
                            doc.setRootElement(rec);
                        }
                        else
                        {
                            // Auto-generated dimension value only.
                            Element newroot = (Element)doc.getRootElement().detach();
                            // Otherwise the auto-gen wrapper is unwrapped to its record, which
                            // drops the root marker if there is one.
                            newroot = newroot.element("auto-gen").element("record");
                            doc.setRootElement(newroot);

                        }
                        emit(record);
                    }

                }

                protected Component.Engine getEngine(
                        Pipeline.Engine pipelineEngine)
                {
                    return new Engine(pipelineEngine);
                }

            };
            result.setName(getName() + "/DimensionCleanup");
            components.add(result);
            return result;
        }

    }

    /**
     * Builds a new substitution on every call from the mappings current at that moment; an unknown
     * mapping mode throws here.
     */
    public PipelineSubstitution getSubstitution(Set inboundLinks,
            Set outboundLinks)
    {
        return new Substitution(inboundLinks, outboundLinks);
    }

    static String createPath(String dimension, String value)
    {
        // For example, createPath("Color", "Red") gives /Color/Red; makeAGRootGenerator relies on
        // this shape to recover the dimension name.
        return createPath(dimension) + createPath(value);
    }

    static String createPath(String value)
    {
        // Backslashes are doubled before slashes are escaped, so the backslashes added for slashes
        // are not doubled again; for example, a\b/c becomes /a\\b\/c.
        return "/" + value.replaceAll("\\\\", "\\\\\\\\").replaceAll("/", "\\\\/");
    }

    /**
     * Encodes both the name and the value in one string, so a record and a dimension value match
     * only when both agree. The same helper builds the keys on each side of the match join.
     */
    static String makeKey(String name, String value)
    {
        Element key = element("key");
        key.addAttribute("name", name);
        key.setText(value);
        return key.asXML();
    }

    static Element element(String name)
    {
        // Every element built here comes from the same preferred document factory that the xpath
        // helper below uses.
        return PreferredDocumentFactory.getDocumentFactory().createElement(name);
    }

    static XPath xpath(String string)
    {
        return PreferredDocumentFactory.getDocumentFactory().createXPath(string);
    }

}
