/*
 * Streams dimension XML files through a SAX parser and turns each DVAL element into a dom4j record
 * document that is emitted into the pipeline. The engine sets up one parser factory, and getReader
 * gives each file its own reader. That reader's read() parses the file with an event handler that
 * dispatches every element name to a small handler object. The handlers share state on the event
 * handler: stacks for element text, dimension value paths and dval ids, plus the record, bound and
 * property being built. When the record limit is hit during emit, the overflow is wrapped in a
 * SAXException so it can unwind the parser, and it ends reading of that file.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.components.input.MultiFileInput;
import com.midadex.forge.components.input.MultiInput;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML files containing dimensional hierarchies into a Forge pipeline,
 * emitting one record per dimension value.
 */
public class XmlDimensionMultiFileInput extends MultiFileInput implements XmlDimensionMultiFileInputConfig
{
    /**
     * Get the component engine
     */
    protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) 
    {
        return new Engine(pipelineEngine);
    }
	
	/**
	 * Holds the SAX factory, configured once per engine and reused for every file this engine
	 * reads.
	 */
	protected class Engine extends MultiFileInput.Engine 
	{
	    SAXParserFactory spf;

	    final String midadexRoot = System.getProperty("com.midadex.root");

	    
	    protected Engine(Pipeline.Engine pipelineEngine) 
	    {
	        super (pipelineEngine);
	        
            // The factory is non-validating, and external general and parameter entities are
            // turned off so parsed files do not pull in outside content.
            spf = SAXParserFactory.newInstance ();
            spf.setValidating (false);
            try {
                spf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // Parser does not support these features; keep its defaults
            }
	    }

	    /**
	     * Called once per input file; each file gets its own reader and therefore its own handler
	     * state.
	     */
	    protected MultiInput.Engine.Reader getReader (Record record, File file) 
	    {
	    	return new XMLDimensionReader (record, file);
	    }

	    protected class XMLDimensionReader extends MultiInput.Engine.Reader
	    {
	    	File file;
	    	
	    	protected XMLDimensionReader (Record record, File file) 
	    	{
	    		super (record);
	    		this.file = file;
	    	}
	    	
	    	
            /**
             * SAX callbacks may only throw SAXException, so this subclass carries the pipeline's
             * record-count overflow out through the parser to read(), where it can be told apart
             * from real parse failures.
             */
            class RecordCountOverflowSAXException extends SAXException
            {
            	RecordCountOverflowSAXException (Exception e)
            	{
            		super (e);
            	}
            }
            
            
	    	/**
	    	 * Creates a fresh parser on each call. The catch order matters: SAXParseException and
	    	 * the overflow wrapper both extend SAXException and must come first, or the generic
	    	 * clause would catch them and rethrow the overflow as an error.
	    	 */
	    	protected void read() 
	    	{
	            try {
	                SAXParser sp = spf.newSAXParser ();
	                DefaultHandler handler = new SAXEventHandler ();
	                
	            	sp.parse (new InputSource (getInputStream(file)), handler);
	            	
	            } catch (ParserConfigurationException pce) {
	                throw new RuntimeException (pce);
	                
	            } catch (FileNotFoundException fnfe) {
	                throw new RuntimeException (fnfe);
	                
	            } catch (IOException ioe) {
	                throw new RuntimeException (ioe);
	                
	            } catch (SAXParseException spe) {
	                // Fatal parse errors reach here with their location, so the wrapped message
	                // names the line, column and system id.
	                throw new RuntimeException ("Error at line " + spe.getLineNumber () +
	                                            ", column " + spe.getColumnNumber () +
	                                            " of " + spe.getSystemId (),
	                                            spe);    
	            } catch (RecordCountOverflowSAXException rcose) {
	                // Overflow is not an error: records already emitted stay in the pipeline, and
	                // the rest of this file is skipped with an info log.
	                getLogger().info ("MaxRecordCount (" + maxRecordCount + ") exceeded.  No more records will be read from XML file: \"" + file + ".\"");
	                                
	            } catch (SAXException sex) {
	                throw new RuntimeException (sex);
	            }
	    	} // read()
	    	
	    	
	        /**
	         * Routes each element to its handler by name. Each open element gets its own text
	         * buffer on characterStack, so the text given to a handler's end is only that
	         * element's direct text, not its children's.
	         */
	        class SAXEventHandler extends DefaultHandler 
	        {
	            /**
	             * Pushed by each DVAL_ID start and popped by each DIMENSION_NODE end.
	             */
	            Stack dvalIdStack = new Stack ();
	            Stack characterStack = new Stack ();
	            /**
	             * The top entry is the path prefix for the next dval. DIMENSIONS seeds it with
	             * "/", each DVAL end pushes its own path plus "/", and each DIMENSION_NODE end
	             * pops one entry.
	             */
	            Stack pathStack = new Stack ();

	            Document currentDocument = null;
	            /**
	             * Keys are exact, case-sensitive element names; any name not registered here stops
	             * the parse in startElement or endElement.
	             */
	            Map elementHandlers = new HashMap ();

	            SAXEventHandler () 
	            {
	                elementHandlers.put ("DIMENSIONS", new DimensionsHandler ());
	                elementHandlers.put ("NUM_DVALS", new NumDValsHandler ());
	                elementHandlers.put ("DIMENSION", new DimensionHandler ());
	                elementHandlers.put ("DIMENSION_ID", new DimensionIdHandler ());
	                elementHandlers.put ("DIMENSION_NODE", new DimensionNodeHandler ());
	                elementHandlers.put ("DVAL", new DValHandler ());
	                elementHandlers.put ("DVAL_ID", new DValIdHandler ());
	                elementHandlers.put ("SYN", new SynonymHandler ());
	                elementHandlers.put ("LBOUND", new LowerBoundHandler ());
	                elementHandlers.put ("UBOUND", new UpperBoundHandler ());
	                elementHandlers.put ("BOUND", new BoundHandler ());
	                elementHandlers.put ("PROP", new PropertyHandler ());
	                elementHandlers.put ("PVAL", new PropertyValueHandler ());
	            }

	            /**
	             * Appends to the buffer of the innermost open element, which startElement pushed.
	             */
	            public void characters (char[] chars, int start, int end) 
	            {
	                ((StringBuffer)characterStack.peek ()).append (chars, start, end);
	            }

	            /**
	             * Recoverable errors are only logged and parsing goes on; fatal errors still
	             * follow DefaultHandler's default of throwing.
	             */
	            public void error (SAXParseException spe) throws SAXException 
	            {
	                getLogger ().warning ("Recoverable parse error at line " + spe.getLineNumber () +
	                                      ", column " + spe.getColumnNumber () + 
	                                      " of " + spe.getSystemId () + 
	                                      ": " +  spe.getMessage ());
	            }

	            public InputSource resolveEntity (String publicId, String systemId) throws SAXException 
	            {
	                // Any system id ending in .dtd resolves to an empty stream, so DTD
	                // declarations are never read; returning null lets the parser resolve other
	                // entities its usual way.
	                if (systemId.endsWith (".dtd")) {
	                    return new InputSource (new ByteArrayInputStream (new byte[]{}));
	                } else {
	                    return null;
	                }
	            }

	            public void startElement (String namespaceURI, String sName,
	                                      String qName, Attributes attrs) 
	                    throws SAXException 
	            {
	                // When the parser is not namespace-aware the local name arrives empty, so the
	                // qualified name is used instead.
	                String name = sName;
	                if ("".equals(name)) name = qName;
	                
	                ElementHandler eh = (ElementHandler) elementHandlers.get(name);
	                
	                if (eh == null) {
	                    // Thrown from inside the parse, this reaches read() as a SAXException and
	                    // becomes a RuntimeException for the whole file.
	                    throw new SAXException ("Unknown element: " + name);
	                }
	                eh.start (attrs);

	                // Create a StringBuffer to collect text data
	                StringBuffer characters = new StringBuffer ();
	                // Pushed only after the handler's start has run, and popped again in
	                // endElement before the handler's end.
	                characterStack.push (characters);
	            }

	            public void endElement (String namespaceURI, String sName, String qName) 
	                    throws SAXException 
	            {
	                String name = sName;
	                if ("".equals(name)) name = qName;

	                ElementHandler eh = (ElementHandler) elementHandlers.get(name);
	                
	                if (eh == null) {
	                    throw new SAXException ("Unknown element: " + name);
	                }
	                StringBuffer characters = (StringBuffer) characterStack.pop ();
	                eh.end (characters.toString ());
	            }

	            /**
	             * Generic base class for element handlers.
	             *
	             */
	            class ElementHandler 
	            {
	                /**
	                 * Default no-ops, so elements such as NUM_DVALS and DIMENSION_ID only need to
	                 * be recognised and have no effect of their own.
	                 */
	                public void start (Attributes attrs) throws SAXException
	                {
	                }
	                
	                public void end(String text) throws SAXException
	                {
	                }
	            } // ElementHandler

	            class NumDValsHandler extends ElementHandler 
	            {
	            }

	            class DimensionsHandler extends ElementHandler
	            {
	                public void start(Attributes attrs) throws SAXException 
	                {
	                    // Clearing first means every DIMENSIONS element starts its paths again
	                    // from the root "/".
	                    pathStack.clear ();
	                    pathStack.push ("/");
	                }

	                public void end(String text) throws SAXException 
	                {
	                    pathStack.pop ();
	                }
	            }
	            
	            /**
	             * Set from the DIMENSION attributes and copied into each record by
	             * DValHandler.start; a missing attribute yields null.
	             */
	            String dimensionName = "";
	            String sourceType = "";
	            String sourceFile = "";

	            /**
	             * Keep track of the dimension name and source info.
	             */
	            class DimensionHandler extends ElementHandler
	            {
	                public void start(Attributes attrs) throws SAXException 
	                {
	                    dimensionName = attrs.getValue ("NAME");
	                    sourceType = attrs.getValue ("SRC_TYPE");
	                    sourceFile = attrs.getValue ("SRC_FILE");
	                }

	                public void end(String text) throws SAXException 
	                {
	                    // Clear out variables so they don't persist in
	                    // documents with no <dimension name=""> element
	                    dimensionName = null;
	                    sourceType = null;
	                    sourceFile = null;
	                }
	            }

	            class DimensionIdHandler extends ElementHandler
	            {
	            }

	            /**
	             * Pop the dimension id off of the dvalIds stack, and its path
	             * off of the path stack.
	             */
	            class DimensionNodeHandler extends ElementHandler
	            {
	                /**
	                 * Balances one DVAL end push and one DVAL_ID push, which assumes each node
	                 * holds exactly one DVAL that has one DVAL_ID. Once a node closes, its
	                 * siblings build their paths on the parent's prefix again.
	                 */
	                public void end(String text) throws SAXException 
	                {
	                    dvalIdStack.pop ();
	                    pathStack.pop ();
	                }
	            }

	            class DValHandler extends ElementHandler
	            {
	                public void start (Attributes attrs) throws SAXException 
	                {
	                    // Cleared so a path segment left over from the previous dval cannot carry
	                    // into this one.
	                    m_strPathNode = null;
	                    
	                    // A new document per dval. DVAL_ID, SYN, BOUND and PROP elements inside it
	                    // add properties to this document until the DVAL ends.
	                    currentDocument = PreferredDocumentFactory.getDocumentFactory ().createDocument ();
	                    Element record = currentDocument.addElement ("record");
	                    
                        // dimension_name is always written; source type and file appear only when
                        // the DIMENSION element carried them.
                        record.addElement ("property").addAttribute ("name", "dimension_name").setText (dimensionName);
	                    if (sourceType != null) {
	                        record.addElement ("property").addAttribute ("name", "dimension_source_type").setText(sourceType);
	                    }
	                    if (sourceFile != null) {
	                        record.addElement ("property").addAttribute ("name", "dimension_source_file").setText(sourceFile);
	                    }

	                    // Handle dval type as attribute rather
	                    // than child element
	                    String dval_type = attrs.getValue ("TYPE");
                        // The dval type comes from the TYPE attribute of DVAL itself.
                        record.addElement ("property").addAttribute ("name", "dval_type").setText (dval_type);
	                }

	                public void end (String text) throws SAXException 
	                {
                        // Set dimension value path.
	                    String strPath = pathStack.peek ().toString() + m_strPathNode;
                        // Consumed here so the next DVAL starts without a segment.
                        m_strPathNode = null;
                        // Pushing this dval's own path lets nested nodes build on it. For example,
                        // with "/" on top and the segment "Red", dval_path is "/Red" and "/Red/"
                        // is pushed, so a child "Dark" gets "/Red/Dark".
                        pathStack.push (strPath + "/");
                        
                        // Added only at end, because the path segment comes from SYN text that
                        // arrives after the DVAL has started.
                        currentDocument.getRootElement ().addElement ("property").addAttribute
                                ("name", "dval_path").setText(strPath);
	                    
	                    try {
	                        // emit passes the finished document on; an overflow is rewrapped so
	                        // the parser stops at once.
	                        emit(currentDocument);
	                    } catch (MultiInput.Engine.Reader.RecordCountOverflowException rcose) {
	                        throw new RecordCountOverflowSAXException (rcose);
	                    }                        

	                    currentDocument = null;
	                }
	            }

	            class DValIdHandler extends ElementHandler
	            {
	                public void start(Attributes attrs) throws SAXException 
	                {
	                    // The ID is stored both as a record property and on dvalIdStack.
	                    String dval_id = attrs.getValue ("ID");

                        currentDocument.getRootElement ().addElement ("property").
	                            addAttribute ("name", "dval_id").setText (dval_id);
	                    dvalIdStack.push (dval_id);
	                }
	            }

                /**
                 * Escaped display-synonym text for the current dval; set by SYN end and used up by
                 * DVAL end.
                 */
                String m_strPathNode;

	            class SynonymHandler extends ElementHandler
	            {
	                String display = null;  // Default: TRUE
	                String search = null;   // Default: TRUE
	                String classify = null; // Default: TRUE

	                /**
	                 * Flags are taken at start because attributes only arrive there, while the
	                 * synonym text only arrives at end.
	                 */
	                public void start(Attributes attrs) throws SAXException 
	                {
	                    display = attrs.getValue ("DISPLAY");
	                    search = attrs.getValue ("SEARCH");
	                    classify = attrs.getValue ("CLASSIFY");
	                }

	                public void end(String text) throws SAXException 
	                {
	                    Element record = currentDocument.getRootElement ();
	                
	                    // A missing flag counts as TRUE, and any value other than exactly "TRUE"
	                    // turns the flag off. With several display synonyms, each adds a name
	                    // property and the last one sets the path segment.
	                    if (display == null || display.equals ("TRUE")) {
	                        // A display synonym becomes the record name.
	                        record.addElement ("property").addAttribute ("name", "name").setText (text);
                            // Escape backslashes and slashes, since slashes separate
                            // the nodes of the dimension value path.
                            m_strPathNode = text.replaceAll( "\\\\", "\\\\\\\\" );
                            // Backslashes are doubled first so the backslashes added for slashes
                            // are not doubled again; for example A/B\C becomes A\/B\\C.
                            m_strPathNode = m_strPathNode.replaceAll( "/", "\\\\/" );
	                    }
	                    if (search == null || search.equals ("TRUE")) {
	                        record.addElement ("property").addAttribute ("name", "search_synonym").setText (text);
	                    }
	                    if (classify == null || classify.equals ("TRUE")) {
	                        record.addElement ("property").addAttribute ("name", "match_synonym").setText (text);
	                    }
	                    // Reset so the next SYN starts from the defaults.
	                    display = null;
	                    search = null;
	                    classify = null;
	                }
	            }

	            /**
	             * BoundHandler compares currentBound with == against these constants, which works
	             * because currentBound is only ever assigned one of them or null.
	             */
	            final static String LOWER = "lower";
	            final static String UPPER = "upper";

	            /**
	             * Set by the LBOUND or UBOUND start, it prefixes the property names BOUND writes,
	             * such as lower_closure or upper_bound.
	             */
	            String currentBound = null;

	            class LowerBoundHandler extends ElementHandler
	            {
	                public void start(Attributes attrs) throws SAXException 
	                {
	                    currentBound = LOWER;
	                }

	                public void end(String text) throws SAXException 
	                {
	                    currentBound = null;
	                }
	            }

	            class UpperBoundHandler extends ElementHandler
	            {
	                public void start(Attributes attrs) throws SAXException 
	                {
	                    currentBound = UPPER;
	                }

	                public void end(String text) throws SAXException 
	                {
	                    currentBound = null;
	                }
	            }

	            class BoundHandler extends ElementHandler
	            {
	                public void start(Attributes attrs) throws SAXException 
	                {
	                    // Expects to sit inside an LBOUND or UBOUND within a DVAL, since it needs
	                    // both currentDocument and currentBound.
	                    Element record = currentDocument.getRootElement ();

	                    String val = attrs.getValue ("TYPE");
	                    // A missing TYPE or STRING gives alpha, and any other type gives numeric.
	                    Element range_type = record.addElement ("property").addAttribute ("name", "range_type");
	                    if (val == null || val.equals ("STRING")) {
	                        range_type.setText ("alpha");
	                    } else {
	                        range_type.setText ("numeric");
	                    }

	                    // A missing CLOSURE or CLOSED gives closed, and any other value gives
	                    // open.
	                    val = attrs.getValue ("CLOSURE");
	                    Element closure = record.addElement ("property")
	                            .addAttribute ("name", currentBound + "_closure");
	                    if (val == null || val.equals ("CLOSED")) {
	                        closure.setText ("closed");
	                    } else {
	                        closure.setText ("open");
	                    }

	                    val = attrs.getValue ("VALUE");
	                    // && binds tighter than ||, so a missing VALUE means infinite in the
	                    // bound's own direction, and explicit NEG_INF or POS_INF works on either
	                    // side. Otherwise the value is stored as is; for example, UBOUND with
	                    // VALUE="10" gives upper_bound 10.
	                    if (val == null && currentBound == LOWER || val != null && val.equals ("NEG_INF")) {
	                        record.addElement ("property").addAttribute ("name", currentBound + "_infinite").setText ("negative");

	                    } else if (val == null && currentBound == UPPER || val != null && val.equals ("POS_INF")) {
	                        record.addElement ("property").addAttribute ("name", currentBound + "_infinite").setText ("positive");

	                    } else {
	                        record.addElement ("property").addAttribute ("name", currentBound + "_bound").setText (val);
	                    }
	                    // Cleared here as well as by the enclosing bound's end.
	                    currentBound = null;
	                }
	            }

	            // Custom properties start with a prop child element with an
	            // attribute of name and a pval child nested under it
	            Element currentProperty = null;

	            class PropertyHandler extends ElementHandler
	            {
	                public void start(Attributes attrs) throws SAXException 
	                {
	                    String name = attrs.getValue ("NAME");
	                    // The NAME attribute becomes the property name; its text is filled in
	                    // later by the nested PVAL.
	                    currentProperty = currentDocument.getRootElement ().addElement ("property").addAttribute ("name", name);
	                }

	                public void endProperty (String text) throws SAXException 
	                {
	                    currentProperty = null;
	                }
	            }

	            class PropertyValueHandler extends ElementHandler
	            {
	                public void end(String text) throws SAXException 
	                {
	                    // Writes the PVAL text onto the property created by the most recent PROP
	                    // start.
	                    currentProperty.setText (text);
	                }
	            }
			}		
	    } // XMLDimensionReader
	}// Engine
}
