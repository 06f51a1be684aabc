package com.midadex.forge.components.manipulation;

import com.midadex.forge.base.Filter;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.util.flat.FlatProperty;
import com.midadex.forge.util.flat.FlatRecord;

/**
 * The <code>PropertyRenamer</code> component alters the names of properties belonging 
 * to records as they pass through one or more pipelines. 
**/
public class PropertyRenamer 
  extends Filter
  implements PropertyRenamerConfig
{
  PropertyRenamerConfig.Mapping[] mappings=new PropertyRenamerConfig.Mapping[0];
  /** 
   * @getter{getMappings, Fetches the list of property renaming rules that must be followed on a current record. }
   *
   * @setter{setMappings, Sets the list of property renaming rules that must be followed on a current record.
   * @param mappings is the list of property renaming rules that must be followed on a current record. }
   * 
   */
  public PropertyRenamerConfig.Mapping[] getMappings(){ return mappings; };
  public void setMappings(PropertyRenamerConfig.Mapping[] mappings) { this.mappings = mappings; }

  //----------------------------------------------------------------------
  // Engine definition:
  //----------------------------------------------------------------------

  public com.midadex.forge.base.Component.Engine getEngine(Pipeline.Engine pipelineEngine){
    return new PropertyRenamer.Engine(pipelineEngine);
  }
  
  
  protected class Engine extends Filter.Engine {

    /**
     * Maps each old property name to its new name. It is built once when the engine is
     * constructed.
     */
    java.util.Map tx = new java.util.HashMap();

    protected Engine(Pipeline.Engine pipelineEngine){
      super(pipelineEngine);
      PropertyRenamerConfig.Mapping map;
      for (int i = 0; i < mappings.length; i++) {
        map = mappings[i];
        // put returns the earlier value for the same key. A non-null result means two mappings
        // share one source name.
        if (tx.put(map.from, map.to) != null) {
          throw 
            new java.lang.RuntimeException("PropertyRenamer "+getName()+" has multiple "+
                                  "mappings for property "+map.from);
        }
      }
    }

    public void process(Record record) {
      FlatRecord rec = new FlatRecord(record);
      java.util.Iterator it = rec.properties().iterator();
      FlatProperty prop;
      String newName;
      while(it.hasNext()) {
        prop = (FlatProperty)it.next();
        // Each property is looked up once, by its original name. So with a→b and b→c, a becomes b,
        // not c.
        newName = (String)tx.get(prop.getName());
        // Properties whose names are not in the map keep their names.
        if (newName != null) { prop.setName(newName); }
      }
      emit(record);
    }
  }

}
