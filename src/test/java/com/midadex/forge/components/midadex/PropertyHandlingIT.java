/*
 * Runs Forge pipelines built from XML strings and checks what the PropertyFilter, Flattener and
 * PropertyMapper components write. Small helpers make a file output and a link element, and read
 * an output file back as sorted "name=value" lists, so the assertions ignore record and property
 * order. Each pipeline writes its results as XML files named after output components under the
 * temporary directory. The mapper tests share a Fruit dimension file that `mapperPipeline` writes
 * before each run. The mapper tests also check the generated dimension records and the errors for
 * bad settings.
 */
package com.midadex.forge.components.midadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Filters, flattens and maps record properties through Forge. */
public class PropertyHandlingIT {
  @TempDir File dir;

  String output(String name) {
    // Writes to dir/name.xml, where `read` and `records` look for it.
    return "  <XmlFileOutput name='" + name + "' filename='" + new File(dir, name + ".xml") + "'/>\n";
  }

  static String link(String from, String fromPort, String to, String toPort) {
    return "  <link><from component='" + from + "' port='" + fromPort + "'/><to component='" + to +
        "' port='" + toPort + "'/></link>\n";
  }

  Document read(String name) throws Exception {
    return new SAXReader(PreferredDocumentFactory.getDocumentFactory()).read(new File(dir, name + ".xml"));
  }

  /** Each record of an output file as its sorted "name=value" properties. */
  List records(String name) throws Exception {
    List result = new ArrayList();
    List records = read(name).getRootElement().elements();
    for (int i = 0; i < records.size(); i++) {
      List properties = ((Element) records.get(i)).elements("property");
      List record = new ArrayList();
      for (int j = 0; j < properties.size(); j++) {
        Element property = (Element) properties.get(j);
        record.add(property.attributeValue("name") + "=" + property.getText());
      }
      Collections.sort(record);
      result.add(record.toString());
    }
    Collections.sort(result);
    return result;
  }

  /**
   * The filter is configured with a and b. Settings are added as extra attributes, and the
   * Properties port sends the affected names to a second output.
   */
  String filterPipeline(String settings) {
    return "<pipeline>\n" +
        "  <Constant name='Records'><records>" +
        "<i><record><property name='a'>1</property><property name='b'>2</property><property name='c'>3</property>" +
        "<property name='dval_id_ref'>10</property></record></i>" +
        "<i><record><property name='a'>4</property><property name='d'>5</property></record></i>" +
        "<i><record><property name='b'>6</property></record></i></records></Constant>\n" +
        "  <PropertyFilter name='Filter' " + settings + "><properties><p>a</p><p>b</p></properties></PropertyFilter>\n" +
        output("Kept") + output("Names") +
        link("Records", "Out", "Filter", "In") + link("Filter", "Out", "Kept", "In") +
        link("Filter", "Properties", "Names", "In") + "</pipeline>";
  }

  @Test
  public void propertyFilterKeepsOnlyTheConfiguredProperties() throws Exception {
    ForgeRun.run(dir, filterPipeline(""));
    // By default c and d are dropped, and dval_id_ref is kept although it is not listed.
    assertEquals(ForgeRun.sorted(new String[] { "[a=1, b=2, dval_id_ref=10]", "[a=4]", "[b=6]" }), records("Kept"));
    // The names come as one record with a repeated property_name property.
    assertEquals(ForgeRun.sorted(new String[] { "[property_name=a, property_name=b]" }), records("Names"));
  }

  @Test
  public void propertyFilterCanDropTheConfiguredPropertiesAndTheDimensionReferences() throws Exception {
    ForgeRun.run(dir, filterPipeline("removeProperties='true' removeDVals='true'"));
    // Reversed: a, b and dval_id_ref are removed, so the third record, which held only b, becomes
    // "[]".
    assertEquals(ForgeRun.sorted(new String[] { "[]", "[c=3]", "[d=5]" }), records("Kept"));
    // The names reported are the removed ones, c and d, again as one record.
    assertEquals(ForgeRun.sorted(new String[] { "[property_name=c, property_name=d]" }), records("Names"));
  }

  String flattenerPipeline(boolean useXPathAsName) {
    return "<pipeline>\n" +
        "  <Constant name='Nested'><records><i><order id='7'><property name='kept'>yes</property>" +
        "<customer><name>Ann</name></customer><total>12</total></order></i></records></Constant>\n" +
        "  <Flattener name='Flattener' useXPathAsName='" + useXPathAsName + "'/>\n" + output("Flat") +
        link("Nested", "Out", "Flattener", "In") + link("Flattener", "Out", "Flat", "In") + "</pipeline>";
  }

  @Test
  public void flattenerTurnsANestedRecordIntoProperties() throws Exception {
    ForgeRun.run(dir, flattenerPipeline(false));
    // Attributes and leaf elements become properties named by their local names. Customer has only
    // an element child, so it gets an empty value; the property element's own name attribute names
    // its value ("kept").
    assertEquals(ForgeRun.sorted(new String[] { "[customer=, id=7, kept=yes, name=Ann, total=12]" }), records("Flat"));
    // A separate work directory, but output still writes dir/Flat.xml, so this run overwrites the
    // first result.
    ForgeRun.run(new File(dir, "paths"), flattenerPipeline(true));
    // With useXPathAsName, each name is the full path of its attribute or element instead.
    assertEquals(ForgeRun.sorted(new String[] { "[/order/@id=7, /order/customer/name=Ann, /order/customer=, " +
        "/order/property/@name=kept, /order/property=yes, /order/total=12]" }), records("Flat"));
  }

  static final String DIMENSIONS =
      "<DIMENSIONS><DIMENSION NAME='Fruit'><DIMENSION_ID ID='10'/>" +
      "<DIMENSION_NODE><DVAL TYPE='EXACT'><DVAL_ID ID='10'/><SYN>Fruit</SYN></DVAL>" +
      "<DIMENSION_NODE><DVAL TYPE='EXACT'><DVAL_ID ID='11'/><SYN>Apple</SYN></DVAL></DIMENSION_NODE>" +
      "<DIMENSION_NODE><DVAL TYPE='EXACT'><DVAL_ID ID='12'/><SYN>Pear</SYN></DVAL></DIMENSION_NODE>" +
      "</DIMENSION_NODE></DIMENSION></DIMENSIONS>";

  /**
   * Colour always becomes shade; fruit goes to the given dimension under the given mode. Junk has
   * no mapping and is expected to be dropped.
   */
  String mapperPipeline(String dimension, String mode) throws Exception {
    File dimensions = ForgeRun.write(new File(dir, "dimensions.xml"), DIMENSIONS);
    return "<pipeline>\n" +
        "  <Constant name='Records'><records>" +
        "<i><record><property name='colour'>red</property><property name='fruit'>Apple</property>" +
        "<property name='junk'>x</property></record></i>" +
        "<i><record><property name='colour'>purple</property><property name='fruit'>Plum</property></record></i>" +
        "</records></Constant>\n" +
        "  <XmlDimensionFileInput name='Dimensions' filename='" + dimensions + "'/>\n" +
        "  <PropertyMapper name='Mapper'><mappings>" +
        "<m><from>colour</from><to>shade</to><mode>Property</mode></m>" +
        "<m><from>fruit</from><to>" + dimension + "</to><mode>" + mode + "</mode></m></mappings></PropertyMapper>\n" +
        output("MappedRecords") + output("MappedDimensions") +
        link("Records", "Out", "Mapper", "Records") + link("Dimensions", "Out", "Mapper", "Dimensions") +
        link("Mapper", "Records", "MappedRecords", "In") + link("Mapper", "Dimensions", "MappedDimensions", "In") +
        "</pipeline>";
  }

  /**
   * The dval_path of each dimension record the mapper sends out, sorted.
   */
  List dimensionPaths() throws Exception {
    List paths = new ArrayList();
    List nodes = read("MappedDimensions").selectNodes("/records/record/property[@name='dval_path']");
    for (int i = 0; i < nodes.size(); i++) {
      paths.add(((Element) nodes.get(i)).getText());
    }
    Collections.sort(paths);
    return paths;
  }

  @Test
  public void propertyMapperMapsToPropertiesAndDimensionValuesAndAutoGeneratesTheMissing() throws Exception {
    ForgeRun.run(dir, mapperPipeline("Fruit", "AutoGen"));
    // Apple matches the existing value 11. Plum has none, so it gets a path reference to a newly
    // generated value instead of an id.
    assertEquals(ForgeRun.sorted(new String[] { "[dval_id_ref=11, shade=red]", "[dval_path_ref=/Fruit/Plum, shade=purple]" }),
                 records("MappedRecords"));
    assertEquals(ForgeRun.sorted(new String[] { "/Fruit", "/Fruit/Apple", "/Fruit/Pear", "/Fruit/Plum" }), dimensionPaths());
  }

  @Test
  public void anUnmatchedValueIsDroppedOrLoggedAsItsModeSays() throws Exception {
    ForgeRun.run(dir, mapperPipeline("Fruit", "MatchOrWarn"));
    // MatchOrWarn leaves Plum unmapped and generates no new value.
    assertEquals(ForgeRun.sorted(new String[] { "[dval_id_ref=11, shade=red]", "[shade=purple]" }), records("MappedRecords"));
    assertEquals(ForgeRun.sorted(new String[] { "/Fruit", "/Fruit/Apple", "/Fruit/Pear" }), dimensionPaths());
  }

  @Test
  public void aValueWithOnlySearchSynonymsMatchesByItsName() throws Exception {
    String pipeline = mapperPipeline("Fruit", "MatchOrWarn");
    // Must come after mapperPipeline, which writes the unchanged dimension file; this overwrites
    // it so Apple has only a non-classifying synonym.
    ForgeRun.write(new File(dir, "dimensions.xml"), DIMENSIONS.replace("<SYN>Apple</SYN>", "<SYN CLASSIFY='FALSE'>Apple</SYN>"));
    ForgeRun.run(dir, pipeline);
    // Apple still matches 11 by its name.
    assertEquals(ForgeRun.sorted(new String[] { "[dval_id_ref=11, shade=red]", "[shade=purple]" }), records("MappedRecords"));
  }

  @Test
  public void anUnknownTargetDimensionIsAutoGeneratedOrLeftUnmatched() throws Exception {
    // The Veg dimension does not exist, so AutoGen creates it, and both fruits, Apple included,
    // get path references.
    ForgeRun.run(dir, mapperPipeline("Veg", "AutoGen"));
    assertEquals(ForgeRun.sorted(new String[] { "[dval_path_ref=/Veg/Apple, shade=red]", "[dval_path_ref=/Veg/Plum, shade=purple]" }),
                 records("MappedRecords"));
    assertTrue(dimensionPaths().containsAll(ForgeRun.sorted(new String[] { "/Veg", "/Veg/Apple", "/Veg/Plum" })));
    // Generated dimension records are tagged with the source type PROPMAPPER.
    assertEquals("PROPMAPPER", read("MappedDimensions").valueOf(
        "/records/record[property[@name='dval_path'] = '/Veg']/property[@name='dimension_source_type']"));

    // Plain Match finds no Veg dimension, so neither record gets a dimension reference.
    ForgeRun.run(new File(dir, "match"), mapperPipeline("Veg", "Match"));
    assertEquals(ForgeRun.sorted(new String[] { "[shade=purple]", "[shade=red]" }), records("MappedRecords"));
  }

  @Test
  public void badMappingsAreRefused() throws Exception {
    String mode = ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> ForgeRun.run(dir, mapperPipeline("Fruit", "Guess"))));
    // An unrecognised mode is refused, and the error names the mode.
    assertTrue(mode.startsWith("Unknown mapping mode \"Guess\""), mode);
    String shared = ForgeRun.rootMessage(assertThrows(Exception.class,
        () -> ForgeRun.run(dir, mapperPipeline("shade", "Match"))));
    assertTrue(shared.contains("The following properties share a name with a dimension: shade."), shared);
  }
}
