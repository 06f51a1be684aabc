/*
 * Sends each record, whole, to one output port chosen by regular expressions tested on the value
 * of a named property in the record's flat view. Output port names come from setOutputs and the
 * selectors from setSelectors. The engine compiles each selector's pattern and finds its port
 * once, when the engine is built. A record that no selector matches is not emitted anywhere.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.util.flat.FlatProperty;
import com.midadex.forge.util.flat.FlatRecord;

import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * This component provides conditional routing of records based on the flat
 * view.  The component contains three attributes, <i>selectors</i>, <i>keyProperty</i>
 * and <i>outputs</i>.
 * For each input record a key property with the name given in <i>keyProperty</i> 
 * is extracted.  The property is matched to each 
 * selector's regex in the order the selectors appear in the configuration.
 * The record is then sent to the output of the first matching selector.
 */
public class FlatSwitch extends Component implements FlatSwitchConfig {
    /**
     * Replaces all outputs, so every output name a selector uses must be in this list, or building
     * the engine fails.
     */
    public void setOutputs(String[] outputs) {
        clearOutputs();

        for (int i = 0; i < outputs.length; i++) {
            addOutput(outputs[i]);
        }
    }

	Selector[] selectors = new Selector[0];
    public void setSelectors(Selector[] selectors) { this.selectors = selectors; }
    public Selector[] getSelectors() { return selectors; }

    String keyProperty = "key";
    public void setKeyProperty(String keyProperty) { this.keyProperty = keyProperty; }
    public String getKeyProperty() { return keyProperty; }

    public FlatSwitch() {
        addInput("In");

        setShape(EXTRACT_SHAPE);
    }

    protected class Engine extends Component.Engine {
        InputPort in;

        class InputPort extends Component.Engine.InputPort {
        	/**
        	 * Properties are scanned in order, and each one named keyProperty is tried against
        	 * every selector in turn. A later property with that name is tried only if the earlier
        	 * ones matched nothing. The pattern must match the whole value: the regex "a.*"
        	 * matches "abc" but not "bac".
        	 */
        	public void process(Record record) {
                final FlatRecord rec = new FlatRecord(record);

                boolean emitted = false;
                Iterator it = rec.properties().iterator();
                while (!emitted && it.hasNext()) {
                    final FlatProperty prop = (FlatProperty) it.next();
                    if ( prop.getName().equals( keyProperty ) ) {
                    	String value = prop.getValue();
                    	for ( int i=0; i < compiledSelectors.length; i++ ) {
                        	if ( compiledSelectors[i].matches( value ) ) {
                        		compiledSelectors[i].output.emit(record);
                        		emitted = true;
                        		break;
                        	}
                    	}
                    }
                }
        	}
			/**
			 * Closes every output once the input closes.
			 */
			protected void portClosed() {
                for (int i = 0; i < outs.length; i++) {
                    outs[i].close();
                }
			}
        }

        
        class CompiledSelector {
        	Pattern pattern;
        	OutputPort output;
        	
        	CompiledSelector(Selector selector) {
        		pattern = Pattern.compile(selector.regex);
        		output = getOutputPort(selector.output);
        		if ( output == null ) {
        			throw new RuntimeException( "Selector refers to non-existent output port: " + selector.output );
        		}
        	}
        	boolean matches(String value) {
        		return pattern.matcher(value).matches();
        	}
        }
        
        OutputPort[] outs;
        CompiledSelector[] compiledSelectors;

        /**
         * Output ports are made before the selectors are compiled. Each CompiledSelector looks up
         * its port by name and throws if none is returned, and a bad regex also fails here, in
         * Pattern.compile.
         */
        protected Engine(Pipeline.Engine pipelineEngine) {
            super(pipelineEngine);

            in = new InputPort();

            outs = new OutputPort[FlatSwitch.this.getOutputs().length];
            compiledSelectors = new CompiledSelector[selectors.length];

            String[] outputs = FlatSwitch.this.getOutputs();
            for ( int i = 0; i < outputs.length; i++ ) {
            	outs[i] = new OutputPort(outputs[i]); 
            }
            for ( int i = 0; i < selectors.length; i++ ) {
            	compiledSelectors[i] = new CompiledSelector( selectors[i] );
            }
        }

    }

    public Component.Engine getEngine(Pipeline.Engine pipelineEngine) {
        return new Engine(pipelineEngine);
    }
}
