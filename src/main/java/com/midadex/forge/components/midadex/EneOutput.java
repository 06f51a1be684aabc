/*
 * Builds the dataflow sub-graph that turns incoming records and dimensions into output files:
 * dimensions, binary records, an automatic property map and a project file, optionally split
 * across several partitions. The outer component takes Records, Dimensions and
 * PreservedDimensions. Its substitution joins generated dimension value ids back into the records
 * and dimensions, then feeds both into one InnerEneOutput. That inner component substitutes either
 * a single-partition writer or a fan-out that hashes records into partitionCount child
 * InnerEneOutputs. All configuration lives on the inner instance; the outer setters and getters
 * only forward to it.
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
import com.midadex.forge.components.flow.Copier;
import com.midadex.forge.components.flow.FlatJoiner;
import com.midadex.forge.components.flow.FlatJoinerConfig;
import com.midadex.forge.components.flow.FlatSplitter;
import com.midadex.forge.components.flow.Funnel;
import com.midadex.forge.components.flow.MinMax;
import com.midadex.forge.components.flow.Switch;
import com.midadex.forge.components.flow.SwitchConfig;
import com.midadex.forge.components.manipulation.PropertyRenamer;
import com.midadex.forge.components.manipulation.PropertyRenamerConfig;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * Macro to output dimension groups, records, and project files.
 * 
 * The macro inputs are Records, Dimensions and PreservedDimensions.
 * 
 * It offers the following configurable properties:
 * 
 * <ul>
 * <li>projectName: The midadex project name. [default: "midadex"]</li>
 * <li>partitionCount: controls number of midadex partitions
 * that are generated. This value must be greater then zero.</li>
 * <li> partitionProperties: used to assign property keys that should be used to
 * determine proper bucketing across midadex partitions. This is designed to
 * prevent the seperation of records that may be related semantically. For
 * example pet records that may contain multiple values for the property pet:dog
 * should be assigned to the same partition. So it is best to assign
 * the property pet to this config setting to prevent these records from being
 * seperated into multiple buckets. NOTE: use of this feature can lead to
 * unbalance partitions. [default None]</li>
 * </ul>
 * 
 * Records relationship to dimensions is determined by a property on the records
 * called "dval_path_ref". Auto generated dimension value ids are automatically
 * merged back into the dimension hierarchy and values by this macro. The
 * following properties are considered to be special inputs to this macro:
 * <ul>
 * <li>dval_id</li>
 * <li>dval_path</li>
 * <li>dval_path_ref</li>
 * <li>dval_id_ref</li>
 * </ul>
 */

public class EneOutput extends Component implements Macro, EneOutputConfig {
  /**
   * Single holder of all configuration, because the outer class has no fields of its own.
   * AutogenMatchSubstitution adds this same instance to its pipeline, so whatever was set through
   * the outer setters is what the inner substitution later reads.
   */
  InnerEneOutput inner = new InnerEneOutput();

  public void setPartitionCount(int partitionCount) {
    // Zero and negative counts are refused here. A count of 1 makes the inner component choose the
    // single-partition layout.
    if (partitionCount < 1) throw new RuntimeException("numPartitions must be >= 1");
    inner.partitionCount = partitionCount;
  }
  public int getPartitionCount() {
    return inner.partitionCount;
  }
  
  public void setProjectName(String projectName) {
    inner.projectName = projectName;
  }
  public String getProjectName() {
    return inner.projectName;
  }

  /**
   * The array is stored by reference. It must not be null by the time the multi-partition
   * substitution runs, since makeRecordSwitch and makePartitionRecords read its length.
   */
  public void setPartitionProperties(String[] partitionProperties) {
    inner.partitionProperties = partitionProperties;
  }
  public String[] getPartitionProperties() {
    return inner.partitionProperties;
  }

  /**
   * PreservedDimensions exists only on the outer component; AutogenMatchSubstitution consumes it
   * before anything reaches the inner component, which declares just Records and Dimensions.
   */
  public EneOutput() {
    addInput("Records");
    addInput("Dimensions");
    addInput("PreservedDimensions");
    addOutput("Out");
    setShape(DATA_SHAPE);
  }

  /**
   * Does the actual writing. getSubstitution picks SinglePartitionSubstitution when partitionCount
   * is 1. Otherwise it picks MultiPartitionSubstitution, which builds partitionCount further
   * InnerEneOutput instances, each set to a count of 1, so the recursion is always one level deep.
   */
  public class InnerEneOutput extends Component implements Macro, EneOutputConfig {
    
    public void setPartitionCount(int partitionCount) {
      if (partitionCount < 1) throw new RuntimeException("partitionCount must be >= 1");
      this.partitionCount = partitionCount;
    }
    public int getPartitionCount() {
      return partitionCount;
    }
    
    public void setProjectName(String projectName) {
      this.projectName = projectName;
    }
    public String getProjectName() {
      return projectName;
    }

    public void setPartitionProperties(String[] partitionProperties) {
      this.partitionProperties = partitionProperties;
    }
    public String[] getPartitionProperties() {
      return partitionProperties;
    }

    /**
     * The default of 1 selects the single-partition substitution unless a setter raises it.
     */
    int partitionCount = 1;
    String projectName = "midadex";
    String[] partitionProperties = new String[0];
    /**
     * True only on the per-partition children made by makeInnerENEOutput; it stops
     * SinglePartitionSubstitution from replacing their "-partN" name with the system property.
     */
    boolean projectNameSet = false;
    /**
     * Recorded into the project file by makeProjectOutput. The defaults describe a standalone
     * output as partition 0 of 1, while children receive the parent's count and their own index.
     */
    int originalNumPartitions = 1;
    int originalMyPartition = 0;

    public InnerEneOutput() {
      addInput("Records");
      addInput("Dimensions");
      addOutput("Out");
      setShape(DATA_SHAPE);
    }

    /**
     * Wires Dimensions and Records into four writers whose results all meet at the project output.
     * The constructor fixes filenamePrefix first, because every make* method that builds a
     * filename reads it.
     */
    protected class SinglePartitionSubstitution extends GenericPipelineSubstitution {
      String filenamePrefix;
      
      protected SinglePartitionSubstitution(Set inboundLinks, Set outboundLinks) {
        if (inboundLinks != null)
          redirectedInboundLinks.addAll(inboundLinks);
        if (outboundLinks != null)
          redirectedOutboundLinks.addAll(outboundLinks);

        // The filenamePrefix is the prefix used on the output ENE files,
        // e.g. "<filenamePrefix>.xml".
        if (!InnerEneOutput.this.projectNameSet && System.getProperty("com.midadex.project_name") != null) {
          filenamePrefix = System.getProperty("com.midadex.project_name");
        } else {
          // Reached when projectNameSet is true or the system property is absent, so a partition
          // child keeps a name such as "midadex-part1" even when the system property is present.
          filenamePrefix = InnerEneOutput.this.projectName;
        }

        // Find the dimensions.
        Component findDimensions = makeFindDimensions();
        // Redirects anything linked to this component's Dimensions port onto the splitter's In
        // port inside the substituted graph.
        inboundPortMap.put(new PortReference(InnerEneOutput.this, "Dimensions"), new PortReference(findDimensions, "In"));

        // Create the dimension output.
        Component dimensionOutput = makeDimensionOutput();
        // The Original output carries the dimensions on to the dimension file; the Split output is
        // used separately for the property map.
        links.add(new Link(findDimensions, "Original", dimensionOutput, "In"));

        // Find the properties.
        Component findProperties = makeFindProperties();
        // Records enter through the property filter; its Properties output feeds the property map
        // while its Out output continues toward the record file.
        inboundPortMap.put(new PortReference(InnerEneOutput.this, "Records"), new PortReference(findProperties, "In"));

        // Create the record output.
        Component removeDvalPath = makeDvalPathTrimmer();
        Component recordOutput = makeRecordOutput();
        // The trimmer sits between the filter and the binary writer, so dval_path_ref properties
        // are stripped before records are written.
        links.add(new Link(findProperties, "Out", removeDvalPath, "In"));
        links.add(new Link(removeDvalPath, "Out", recordOutput, "In"));

        // Create the automatic property mapping data.
        Component autoPropmapOutput = makeAutoPropmapOutput();
        // The auto property map needs both the split dimensions and the properties found on the
        // records, so it depends on both upstream branches.
        links.add(new Link(findDimensions, "Split", autoPropmapOutput, "Dimensions"));
        links.add(new Link(findProperties, "Properties", autoPropmapOutput, "Properties"));
        
        // Create the project output.
        Component projectOutput = makeProjectOutput();
        // The project output takes the file outputs of all three writers, and its Out becomes this
        // component's Out.
        links.add(new Link(dimensionOutput, "Out", projectOutput, "DimensionFiles"));
        links.add(new Link(recordOutput, "Out", projectOutput, "RecordFiles"));
        links.add(new Link(autoPropmapOutput, "Out", projectOutput, "AutoPropmapFiles"));
        outboundPortMap.put(new PortReference(InnerEneOutput.this, "Out"), new PortReference(projectOutput, "Out"));
      }

      /**
       * Splits on dimension_name with mode "none" and an empty split-property list.
       */
      Component makeFindDimensions() {
        FlatSplitter findDimensions = new FlatSplitter();
        findDimensions.setName(InnerEneOutput.this.getName() + "/FindDimensions");
        findDimensions.setMode("none");
        findDimensions.setKeyProperty("dimension_name");
        String[] splitProperties = new String[0];
        findDimensions.setSplitProperties(splitProperties);
        components.add(findDimensions);
        return findDimensions;
      }

      Component makeDimensionOutput() {
        XmlDimensionMultiFileOutput dimensionOutput = new XmlDimensionMultiFileOutput();
        dimensionOutput.setName(InnerEneOutput.this.getName() + "/DimensionOutput");
        // The expression is the quoted XPath string literal 'true', so it yields the same value
        // for every dimension rather than reading a property.
        dimensionOutput.setCompressedXPath(xpath("'true'"));
        // With prefix "midadex" the expression is relative-location('output',
        // 'midadex.dimensions.xml.gz').
        XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("relative-location('output', '" + filenamePrefix
            + ".dimensions.xml.gz')");
        dimensionOutput.setFilenameXPath(xpath);
        components.add(dimensionOutput);
        return dimensionOutput;
      }
      
      Component makeFindProperties() {
        PropertyFilter findProperties = new PropertyFilter();
        findProperties.setName(InnerEneOutput.this.getName() + "/FindProperties");
        // Paired with an empty property list and removeDVals false; its Properties output is what
        // the property map reads.
        findProperties.setRemoveProperties(true);
        findProperties.setRemoveDVals(false);
        String[] properties = new String[0];
        findProperties.setProperties(properties);
        components.add(findProperties);
        return findProperties;
      }

      Component makeRecordOutput() {
        BinaryRecordMultiFileOutput recordOutput = new BinaryRecordMultiFileOutput();
        recordOutput.setName(InnerEneOutput.this.getName() + "/RecordOutput");
        // Compression uses the same constant 'true' expression as the dimension file; only the
        // auto property map and the project file are given no compressed expression.
        recordOutput.setCompressedXPath(xpath("'true'"));
        XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("relative-location('output', '" + filenamePrefix
            + ".records.binary.gz')");
        recordOutput.setFilenameXPath(xpath);
        components.add(recordOutput);
        return recordOutput;
      }

      Component makeAutoPropmapOutput() {
        XmlAutoPropmapMultiFileOutput autoPropmapOutput = new XmlAutoPropmapMultiFileOutput();
        autoPropmapOutput.setName(InnerEneOutput.this.getName() + "/AutoPropmapOutput");
        XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("relative-location('output', '" + filenamePrefix
            + ".auto_propmap.xml')");
        autoPropmapOutput.setFilenameXPath(xpath);
        components.add(autoPropmapOutput);
        return autoPropmapOutput;
      }

      Component makeProjectOutput() {
        XmlProjectMultiFileOutput projectOutput = new XmlProjectMultiFileOutput();
        projectOutput.setName(InnerEneOutput.this.getName() + "/ProjectOutput");
        XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath(
            "relative-location('output', '" + filenamePrefix + ".xml')");
        projectOutput.setFilenameXPath(xpath);
        // Passes the partition layout of the parent, not this instance's own count, which is
        // always 1 on a child.
        projectOutput.setPartitionCount(originalNumPartitions);
        projectOutput.setPartition(originalMyPartition);
        components.add(projectOutput);
        return projectOutput;
      }

      Component makeDvalPathTrimmer() {
        // Compiled once when the filter is built and shared by every record the engine processes.
        final XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='dval_path_ref']");
        Filter result = new Filter() {
          class Engine extends Filter.Engine {

            Engine(Pipeline.Engine pipelineEngine) {
              super(pipelineEngine);
            }

            /**
             * Detaches every dval_path_ref property, not just the first one. A record without any
             * is still emitted unchanged, so no record is ever dropped here.
             */
            protected void process(Record record) {
              List nodes = xpath.selectNodes(record.getXML());
              for (Iterator it = nodes.iterator(); it.hasNext();) {
                Element node = (Element) it.next();
                node.detach();
              }
              emit(record);
            }

          }

          // The anonymous filter provides its per-run behaviour by returning an instance of the
          // local Engine.
          protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
            return new Engine(pipelineEngine);
          }

        };
        result.setName(InnerEneOutput.this.getName() + "/DValPathTrimmer");
        components.add(result);
        return result;
      }
    }

    /**
     * Fans out to partitionCount children. Dimensions are copied whole to every child plus one
     * shared dimension file. Records are split by a Switch into Partition (hashed to one child) or
     * Copy (sent to all), then merged per child by a funnel, and the children's project files are
     * funnelled into one output.
     */
    protected class MultiPartitionSubstitution extends GenericPipelineSubstitution {

      protected MultiPartitionSubstitution(Set inboundLinks, Set outboundLinks) {
        if (inboundLinks != null)
          redirectedInboundLinks.addAll(inboundLinks);
        if (outboundLinks != null)
          redirectedOutboundLinks.addAll(outboundLinks);

        // Copy the dimensions.
        Component copyDimensions = makeCopyDimensions();
        // The Copier receives the raw dimensions; its numbered outputs serve the children and its
        // WebStudio output serves the shared file.
        inboundPortMap.put(new PortReference(InnerEneOutput.this, "Dimensions"), new PortReference(copyDimensions, "In"));

        // Create the dimension output.
        Component dimensionOutput = makeDimensionOutput();
        links.add(new Link(copyDimensions, "WebStudio", dimensionOutput, "In"));

        // Select and partition the records.
        Component recordSwitch = makeRecordSwitch();
        // Records first hit the selector switch, which decides between hashing and copying.
        inboundPortMap.put(new PortReference(InnerEneOutput.this, "Records"), new PortReference(recordSwitch, "In"));
        Component copyRecords = makeCopyRecords();
        links.add(new Link(recordSwitch, "Copy", copyRecords, "In"));
        Component partitionRecords = makePartitionRecords();
        links.add(new Link(recordSwitch, "Partition", partitionRecords, "In"));

        // Create the record funnel.
        Component[] recordFunnel = makeRecordFunnel();

        // Create the embedded ENE outputs.
        Component[] eneOutput = makeInnerENEOutput();

        // Create the project file funnel.
        Component projectFileFunnel = makeProjectFileFunnel();

        // Link up all the parallel records together.
        for (int i = 0; i < partitionCount; i++) {
          // Port names are the decimal index strings that the Copier, Switch and Funnel builders
          // below assign, so the loop index must match their output and input names exactly.
          String thisPort = String.valueOf(i);
          links.add(new Link(partitionRecords, thisPort, recordFunnel[i], "Partition"));
          links.add(new Link(copyRecords, thisPort, recordFunnel[i], "Copy"));
          links.add(new Link(recordFunnel[i], "Out", eneOutput[i], "Records"));
          // Every child receives the complete dimension set, while records reach a child only
          // through its funnel.
          links.add(new Link(copyDimensions, thisPort, eneOutput[i], "Dimensions"));
          links.add(new Link(eneOutput[i], "Out", projectFileFunnel, thisPort));
        }

        // Link the outputs.
        outboundPortMap.put(new PortReference(InnerEneOutput.this, "Out"), new PortReference(projectFileFunnel, "Out"));
      }

      Component makeCopyDimensions() {
        Copier copyDimensions = new Copier();
        copyDimensions.setName(InnerEneOutput.this.getName() + "/CopyDimensions");
        // The array holds one slot more than the partitions. For partitionCount 2 it becomes {"0",
        // "1", "WebStudio"}.
        String[] outputs = new String[partitionCount + 1];
        for (int i = 0; i < partitionCount; i++)
          outputs[i] = String.valueOf(i);
        outputs[partitionCount] = "WebStudio";
        copyDimensions.setOutputs(outputs);
        components.add(copyDimensions);
        return copyDimensions;
      }

      Component makeDimensionOutput() {
        XmlDimensionMultiFileOutput dimensionOutput = new XmlDimensionMultiFileOutput();
        dimensionOutput.setName(InnerEneOutput.this.getName() + "/DimensionOutput");
        String filename;
        // Unlike the single-partition prefix, this check ignores projectNameSet. The shared
        // dimension file takes the unsuffixed name, for example midadex.dimensions.xml.gz, beside
        // the children's "-partN" files.
        if (System.getProperty("com.midadex.project_name") != null)
          filename = System.getProperty("com.midadex.project_name");
        else
          filename = InnerEneOutput.this.getProjectName();
        filename += ".dimensions.xml.gz";
        XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("relative-location('output', '" + filename + "')");
        dimensionOutput.setFilenameXPath(xpath);
        dimensionOutput.setCompressedXPath(xpath("'true'"));
        components.add(dimensionOutput);
        return dimensionOutput;
      }
      
      Component makeRecordSwitch() {
        Switch recordSwitch = new Switch();
        recordSwitch.setName(InnerEneOutput.this.getName() + "/RecordSwitch");
        String[] outputs = { "Partition", "Copy" };
        recordSwitch.setOutputs(outputs);
        // One selector per partition property plus a final catch-all. With no partition properties
        // the array has a single Copy selector.
        SwitchConfig.Selector[] selectors = new SwitchConfig.Selector[partitionProperties.length + 1];
        int i;
        for (i = 0; i < partitionProperties.length; i++) {
          selectors[i] = new SwitchConfig.Selector();
          selectors[i].setOutput("Partition");
          // Each selector tests only whether the record carries a property with that name; its
          // value is not examined here.
          String path = "/record/property[@name='" + partitionProperties[i] + "']";
          XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath(path);
          selectors[i].setXPath(xpath);
        }
        // After the loop, i equals partitionProperties.length, so this fills the extra last slot.
        selectors[i] = new SwitchConfig.Selector();
        selectors[i].setOutput("Copy");
        // The constant expression "1" holds for every record, so this Copy selector matches
        // regardless of the record's properties.
        XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("1");
        selectors[i].setXPath(xpath);
        recordSwitch.setSelectors(selectors);
        components.add(recordSwitch);
        return recordSwitch;
      }

      Component makeCopyRecords() {
        Copier copyRecords = new Copier();
        copyRecords.setName(InnerEneOutput.this.getName() + "/CopyRecords");
        // One output per partition, named "0" through partitionCount-1 to match the funnel links.
        String[] outputs = new String[partitionCount];
        for (int i = 0; i < partitionCount; i++)
          outputs[i] = String.valueOf(i);
        copyRecords.setOutputs(outputs);
        components.add(copyRecords);
        return copyRecords;
      }
      
      Component makePartitionRecords() {
        Switch partitionRecords = new Switch();
        partitionRecords.setName(InnerEneOutput.this.getName() + "/PartitionRecords");
        String[] outputs = new String[partitionCount];
        for (int i = 0; i < partitionCount; i++)
          outputs[i] = String.valueOf(i);
        partitionRecords.setOutputs(outputs);
        // With properties {"pet","color"} and a count of 3, the finished prefix is
        // "(hash-code(/record/property[@name='pet' or @name='color']) mod 3 + 3) mod 3=". With no
        // properties the predicate is omitted and all properties are hashed.
        StringBuffer path = new StringBuffer("(hash-code(/record/property");
        boolean first = true;
        for (int i = 0; i < partitionProperties.length; i++) {
          if (first) {
            first = false;
            path.append('[');
          } else
            path.append(" or ");
          path.append("@name='");
          path.append(partitionProperties[i]);
          path.append('\'');
        }
        if (!first)
          path.append(']');
        path.append(") mod ");
        path.append(partitionCount);
        // Adding partitionCount before the second mod maps a negative remainder into
        // 0..partitionCount-1. For example, -2 mod 3 gives -2, then -2 + 3 = 1, and 1 mod 3 = 1,
        // so the selector ending "=1" matches.
        path.append(" + " + partitionCount + ") mod " + partitionCount);
        path.append("=");
        SwitchConfig.Selector[] selectors = new SwitchConfig.Selector[partitionCount];
        for (int i = 0; i < partitionCount; i++) {
          selectors[i] = new SwitchConfig.Selector();
          selectors[i].setOutput(String.valueOf(i));
          // Each selector appends its own index to the shared prefix, so the selector for output
          // "2" tests whether the expression equals 2.
          String myPath = path.toString() + String.valueOf(i);
          XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath(myPath);
          selectors[i].setXPath(xpath);
        }
        partitionRecords.setSelectors(selectors);
        components.add(partitionRecords);
        return partitionRecords;
      }

      Component[] makeRecordFunnel() {
        // One funnel per partition merges that partition's hashed records with the records copied
        // to every partition.
        Funnel[] recordFunnel = new Funnel[partitionCount];
        for (int i = 0; i < partitionCount; i++) {
          recordFunnel[i] = new Funnel();
          recordFunnel[i].setName(InnerEneOutput.this.getName() + "/RecordFunnel/Partition" + String.valueOf(i));
          String[] inputs = { "Partition", "Copy" };
          recordFunnel[i].setInputs(inputs);
          components.add(recordFunnel[i]);
        }
        return recordFunnel;
      }

      Component[] makeInnerENEOutput() {
        InnerEneOutput[] eneOutput = new InnerEneOutput[partitionCount];
        for (int i = 0; i < partitionCount; i++) {
          // Each child keeps a partitionCount of 1, so its own getSubstitution takes the
          // single-partition path.
          eneOutput[i] = new InnerEneOutput();
          eneOutput[i].setName(InnerEneOutput.this.getName() + "/ENEOutput/Partition" + String.valueOf(i));
          eneOutput[i].setPartitionCount(1);
          String projectName = System.getProperty("com.midadex.project_name");
          if (projectName == null)
            projectName = InnerEneOutput.this.getProjectName();
          // For project "midadex" and 2 partitions, the children are named "midadex-part0" and
          // "midadex-part1", and their files are prefixed the same way.
          eneOutput[i].setProjectName(projectName + "-part" + String.valueOf(i));
          // Set directly, after setProjectName, because the setter does not touch this flag;
          // without it the child would fall back to the system property name.
          eneOutput[i].projectNameSet = true;
          eneOutput[i].originalNumPartitions = partitionCount;
          eneOutput[i].originalMyPartition = i;
          components.add(eneOutput[i]);
        }
        return eneOutput;
      }

      /**
       * Collects one project output per child, on inputs "0" through partitionCount-1, into the
       * single Out port.
       */
      Component makeProjectFileFunnel() {
        Funnel projectFileFunnel = new Funnel();
        projectFileFunnel.setName(InnerEneOutput.this.getName() + "/ProjectFileFunnel");
        String[] inputs = new String[partitionCount];
        for (int i = 0; i < partitionCount; i++)
          inputs[i] = String.valueOf(i);
        projectFileFunnel.setInputs(inputs);
        components.add(projectFileFunnel);
        return projectFileFunnel;
      }

    }

    /**
     * Reads partitionCount at substitution time, so only its value when the pipeline is expanded
     * matters.
     */
    public PipelineSubstitution getSubstitution(Set inboundLinks, Set outboundLinks) {
      if (partitionCount == 1)
        return new SinglePartitionSubstitution(inboundLinks, outboundLinks);
      else
        return new MultiPartitionSubstitution(inboundLinks, outboundLinks);
    }

  }

  /**
   * Builds the outer graph. PreservedDimensions with large dval_id values fix a range; MinMax
   * derives its bounds. Dimensions are joined against the preserved ones on dval_path and trimmed.
   * DValIdGenerator, given those dimensions and the range, produces dimensions that go both to the
   * inner writer and, reduced to id and path, back into a join that attaches them to records
   * through dval_path_ref.
   */
  protected class AutogenMatchSubstitution extends GenericPipelineSubstitution {

    protected AutogenMatchSubstitution(Set inboundLinks, Set outboundLinks) {
      if (inboundLinks != null)
        redirectedInboundLinks.addAll(inboundLinks);
      if (outboundLinks != null)
        redirectedOutboundLinks.addAll(outboundLinks);

      Component dvalJoinRecords = makeDValPathRecordJoin();
      // Records enter as the left side of the join. The right side arrives at the end of the
      // constructor from the renamed dimension values.
      inboundPortMap.put(new PortReference(EneOutput.this, "Records"), new PortReference(dvalJoinRecords, "Left"));
      Component innerENEOut = EneOutput.this.inner;
      // The inner component is renamed under this component's name and added as a member of this
      // substitution's graph.
      EneOutput.this.inner.setName(EneOutput.this.getName() + "/InnerEneOutput");
      components.add(EneOutput.this.inner);
      links.add(new Link(dvalJoinRecords, "Out", innerENEOut, "Records"));
      outboundPortMap.put(new PortReference(EneOutput.this, "Out"), new PortReference(innerENEOut, "Out"));

      // create special switch to extract the dval nodes given dvals
      Component switchDValId = makeDValIdSwitch();
      // Only preserved dimension records selected by DValIdSwitch continue past it; the switch
      // declares no other output.
      inboundPortMap.put(new PortReference(EneOutput.this, "PreservedDimensions"), new PortReference(switchDValId, "In"));
      Component agcopier = makeCopy("copyPreservedDimensions");
      links.add(new Link(switchDValId, "AgRange", agcopier, "In"));
      Component minmax = makeMinMax();
      links.add(new Link(agcopier, "Out1", minmax, "In"));
      Component dvalJoinDimensions = makeDValPathDimensionJoin();
      inboundPortMap.put(new PortReference(EneOutput.this, "Dimensions"), new PortReference(dvalJoinDimensions, "Left"));
      // The same preserved dimensions serve two purposes: bounds for MinMax, and the right side of
      // the dimension join.
      links.add(new Link(agcopier, "Out2", dvalJoinDimensions, "Right"));
      Component trimmer = makeDvalPathTrimmer();
      links.add(new Link(dvalJoinDimensions, "Out", trimmer, "In"));
      Component autogen = makeAutoGen();
      // The generator receives the trimmed dimensions on Dimensions and the MinMax result on
      // Range.
      links.add(new Link(trimmer, "Out", autogen, "Dimensions"));
      links.add(new Link(minmax, "Out", autogen, "Range"));
      Component dimCopier = makeCopy("copyDims");
      links.add(new Link(autogen, "Out", dimCopier, "In"));
      // The first copy of the generated dimensions is what the inner component writes out.
      links.add(new Link(dimCopier, "Out1", innerENEOut, "Dimensions"));

      Component nonDValPropRemover = makeRemoveNonDValProps("RemoveNonDValProps");
      // The second copy is reduced and renamed so that its keys line up with the records'
      // dval_path_ref.
      links.add(new Link(dimCopier, "Out2", nonDValPropRemover, "In"));
      Component dvalToRefRenamer = makeDValToRefRenamer();
      links.add(new Link(nonDValPropRemover, "Out", dvalToRefRenamer, "In"));

      // Closes the loop: generated dval_id and dval_path values, now named dval_id_ref and
      // dval_path_ref, feed the record join.
      links.add(new Link(dvalToRefRenamer, "Out", dvalJoinRecords, "Right"));
    }

    Component makeDValIdSwitch() {
      String[] outputs = { "AgRange" };
      Switch switchDValId = new Switch();
      switchDValId.setName(EneOutput.this.getName() + "/DValIdSwitch");
      switchDValId.setOutputs(outputs);
      SwitchConfig.Selector selectors[] = new SwitchConfig.Selector[1];
      selectors[0] = new SwitchConfig.Selector();
      selectors[0].setOutput("AgRange");
      // 2147483647 equals Integer.MAX_VALUE, so only preserved dimensions whose dval_id exceeds
      // the int range are selected.
      XPath xpathSelect = PreferredDocumentFactory.getDocumentFactory().createXPath(
          "/record[property[./@name='dval_id' and . > 2147483647]]");
      selectors[0].setXPath(xpathSelect);
      switchDValId.setSelectors(selectors);
      components.add(switchDValId);
      return switchDValId;
    }

    Component makeMinMax() {
      MinMax minmax = new MinMax();
      minmax.setName(EneOutput.this.getName() + "/minmax");
      // MinMax evaluates this path on each selected preserved dimension, so the range comes from
      // their dval_id values.
      XPath xpathProp = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='dval_id']");
      minmax.setPropXPath(xpathProp);
      components.add(minmax);
      return minmax;
    }

    /**
     * Both sides key on dval_path_ref. The records carry it already, and the renamer produces it
     * on the dimension side. The left side is multi-key and need not match; the right side is
     * single-key and must match.
     */
    Component makeDValPathRecordJoin() {
      FlatJoiner joinDimensions = new FlatJoiner();
      joinDimensions.setName(EneOutput.this.getName() + "/DvalPathJoin_Records");
      FlatJoinerConfig.InputConfig lconfig = new FlatJoinerConfig.InputConfig();
      lconfig.setKeyProperty("dval_path_ref");
      lconfig.setMultiKey(true);
      lconfig.setMustMatch(false);
      joinDimensions.setLeftInputConfig(lconfig);
      FlatJoinerConfig.InputConfig rconfig = new FlatJoinerConfig.InputConfig();
      rconfig.setKeyProperty("dval_path_ref");
      rconfig.setMultiKey(false);
      rconfig.setMustMatch(true);
      joinDimensions.setRightInputConfig(rconfig);
      components.add(joinDimensions);
      return joinDimensions;
    }

    /**
     * Both sides key on dval_path; neither side is multi-key, and neither is required to match.
     */
    Component makeDValPathDimensionJoin() {
      FlatJoiner joinDimensions = new FlatJoiner();
      joinDimensions.setName(EneOutput.this.getName() + "/DvalPathJoin_Dimensions");
      FlatJoinerConfig.InputConfig lconfig = new FlatJoinerConfig.InputConfig();
      lconfig.setKeyProperty("dval_path");
      lconfig.setMultiKey(false);
      lconfig.setMustMatch(false);
      joinDimensions.setLeftInputConfig(lconfig);
      FlatJoinerConfig.InputConfig rconfig = new FlatJoinerConfig.InputConfig();
      rconfig.setKeyProperty("dval_path");
      rconfig.setMultiKey(false);
      rconfig.setMustMatch(false);
      joinDimensions.setRightInputConfig(rconfig);
      components.add(joinDimensions);
      return joinDimensions;
    }

    /**
     * The two mappings turn the generated identifiers into the reference names that the records
     * use, so the record join can key on dval_path_ref.
     */
    Component makeDValToRefRenamer() {
      PropertyRenamer renameDValToDValRef = new PropertyRenamer();
      renameDValToDValRef.setName(EneOutput.this.getName() + "/DValIdToDValRefRenamer");
      PropertyRenamerConfig.Mapping[] mappings = new PropertyRenamerConfig.Mapping[2];
      mappings[0] = new PropertyRenamerConfig.Mapping();
      mappings[0].setFrom("dval_id");
      mappings[0].setTo("dval_id_ref");
      mappings[1] = new PropertyRenamerConfig.Mapping();
      mappings[1].setFrom("dval_path");
      mappings[1].setTo("dval_path_ref");
      renameDValToDValRef.setMappings(mappings);
      components.add(renameDValToDValRef);
      return renameDValToDValRef;
    }

    /**
     * Uses removeProperties false with the list dval_id and dval_path, the reverse of
     * FindProperties, which uses true with an empty list; the two names listed are exactly those
     * the renamer maps next.
     */
    Component makeRemoveNonDValProps(String strName) {
      PropertyFilter removeNonMatchProps = new PropertyFilter();
      removeNonMatchProps.setName(EneOutput.this.getName() + "/" + strName);
      removeNonMatchProps.setRemoveProperties(false);
      String[] props = { "dval_id", "dval_path" };
      removeNonMatchProps.setProperties(props);
      components.add(removeNonMatchProps);
      return removeNonMatchProps;
    }

    /**
     * Gives every Copier outputs Out1 and Out2; the graph links these two names explicitly.
     */
    Component makeCopy(String name) {
      Copier copy = new Copier();
      copy.setName(EneOutput.this.getName() + "/" + name);
      String[] copyNames = { "Out1", "Out2" };
      copy.setOutputs(copyNames);
      components.add(copy);
      return copy;
    }

    Component makeFunnel(String name) {
      Funnel funneler = new Funnel();
      funneler.setName(EneOutput.this.getName() + "/Funnel");
      String[] inputNames = { "In1", "In2" };
      funneler.setInputs(inputNames);
      components.add(funneler);
      return funneler;
    }

    /**
     * Uses the generator with its default settings; only its name is set here.
     */
    Component makeAutoGen() {
      DValIdGenerator dvGen = new DValIdGenerator();
      dvGen.setName(EneOutput.this.getName() + "/AutoGen");
      components.add(dvGen);
      return dvGen;
    }

    Component makeDvalPathTrimmer() {
      // Targets dval_path, unlike the inner trimmer's dval_path_ref.
      final XPath xpath = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='dval_path']");
      Filter result = new Filter() {
        class Engine extends Filter.Engine {

          Engine(Pipeline.Engine pipelineEngine) {
            super(pipelineEngine);
          }

          // Keeps the first dval_path property and detaches the rest.
          protected void process(Record record) {
            List nodes = xpath.selectNodes(record.getXML());
            Iterator it = nodes.iterator();
            // The first dval_path in document order is skipped and kept; each later one is
            // detached, and a record with none passes through untouched.
            if (it.hasNext())
              it.next();
            while (it.hasNext()) {
              Element node = (Element) it.next();
              node.detach();
            }
            emit(record);
          }

        }

        protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
          return new Engine(pipelineEngine);
        }

      };
      result.setName(EneOutput.this.getName() + "/DValPathTrimmer");
      components.add(result);
      return result;
    }

  }

  /**
   * Always uses the autogen-matching layout; the choice between single and multiple partitions is
   * left to the inner component.
   */
  public PipelineSubstitution getSubstitution(Set inboundLinks, Set outboundLinks) {
    return new AutogenMatchSubstitution(inboundLinks, outboundLinks);
  }

  /**
   * Compiles the expression with the same document factory used by every other path in this class.
   */
  XPath xpath(String text) {
    return PreferredDocumentFactory.getDocumentFactory().createXPath(text);
  }

}
