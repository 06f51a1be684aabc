/*
 * Builds XPath objects through the preferred thread-safe factory, turns their results into
 * booleans or lists of strings, and adds extension functions. createConstantXPath builds an
 * expression that evaluates to a given literal string whatever quotes it contains. booleanValue
 * and stringValues evaluate an XPath and map each result kind to their own output.
 * registerExtensions installs system-property, relative-location, as-xml and hash-code into the
 * function context of a factory-made XPath, guarded by a static flag so repeat calls do nothing.
 */
package com.midadex.forge.util.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.SimpleFunctionContext;
import org.jaxen.function.StringFunction;

public class XPathHelper {
    public static  XPath createXPath(String s) throws InvalidXPathException {
        return PreferredDocumentFactory.getDocumentFactory().createXPath(s);
    }
    
    /**
     * Create an XPath object for a constant string, regardless of its content. In other words, use all
     * appropriate escaping to avoid causing an InvalidXPathException under any conditions.
     * 
     * This is achieved by creating a fragment like this:
     *   concat("piece of the constant", 
     *          apostrophe-or-double-quote,
     *          "next piece of the constant",
     *          apostrophe-or-double-quote,
     *          "last piece of the constant")
     */
    public static XPath createConstantXPath(String s) throws InvalidXPathException {
        // A string with either quote character goes through concat, where each quote is passed as
        // its own literal in the other kind of quotes.
        if (s.indexOf("'") != -1 || s.indexOf("\"") != -1) {
            // Trace for He said "hi": the text is copied into a double-quoted piece, and each "
            // closes it, adds ,'"', and reopens it. The result is concat("He said
            // ",'"',"hi",'"',""), which evaluates back to the input.
            StringBuffer result = new StringBuffer("concat(\"");
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"')
                    result.append("\",'\"',\"");
                else if (c == '\'')
                    result.append("\",\"'\",\"");
                else
                    result.append(c);
            }
            result.append("\")");
            return createXPath(result.toString());
        } else {
            // With no quote characters, plain double quotes form a valid literal: abc becomes
            // "abc".
            return createXPath("\"" + s + "\"");
        }
    }
    
    public static boolean booleanValue(XPath xpath, Object context) {
        Object o = xpath.evaluate(context);
        // Follows XPath boolean conversion. An empty string, 0, NaN or an empty list is false. Any
        // node is true, a Boolean is used as is, and null or any other type is false.
        if (o instanceof String)
            return ((String)o).length() > 0;
        else if (o instanceof Number)
        {
            double d = ((Number) o).doubleValue();
            return d != 0.0 && !Double.isNaN(d);
        }
        else if (o instanceof java.util.List)
            return ((java.util.List)o).size() > 0;
        else if (o instanceof Node)
            return true;
        else if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        else
            return false;
    }

      
    public static java.util.List stringValues(XPath xpath, Object context) {
        java.util.List result = new ArrayList();
        Object o = xpath.evaluate(context);
        // Null gives an empty list. A string or number gives one entry; a number uses
        // Double.toString style, so 2 becomes "2.0".
        if (o instanceof String) {
            result.add(o);
        } else if (o instanceof Number) {
            result.add(o.toString());
        } else if (o instanceof Node) {
            result.add(((Node) o).getStringValue());
        } else if (o instanceof java.util.List) {
            // Each list element is cast to Node, so a list holding anything else fails with
            // ClassCastException.
            for (Iterator i = ((java.util.List) o).iterator(); i.hasNext(); )
                result.add(((Node) i.next()).getStringValue());
        } else if (o != null) {
            // Reached by a Boolean result, among others: boolean expressions cannot be listed as
            // strings here.
            throw new IllegalArgumentException("Unsupported xpath result: " + o.getClass().getName());
        }
        return result;
    }
    
    static boolean extensionsRegistered = false;
    
    public static void registerExtensions() {
        if (extensionsRegistered) return;
        XPath randomXPath = PreferredDocumentFactory.getDocumentFactory().createXPath(".");
        // The functions are added to the context object this XPath returns, so they reach other
        // XPaths only if those use the same context object.
        SimpleFunctionContext ctx = (SimpleFunctionContext)randomXPath.getFunctionContext();
        ctx.registerFunction(null, "system-property", new Function() {
            public Object call(Context context, java.util.List args) throws FunctionCallException {
                if (args.size() != 1) throw new FunctionCallException("The system-property function requires a single argument");
                // The argument's toString() names the system property; an unset property returns
                // null.
                return System.getProperty(args.get(0).toString());                
            }
        });
        ctx.registerFunction(null, "relative-location", new Function() {
            public Object call(Context context, java.util.List args) throws FunctionCallException {
                if (args.size() != 2) throw new FunctionCallException("The relative-location function requires two arguments");
                String base;
                {
                    Object o = args.get(0);
                    // Each argument becomes a string: a node gives its string value, and a list of
                    // nodes gives their string values joined with nothing between them.
                    if (o instanceof Node) base = ((Node) o).getStringValue();
                    else if (o instanceof java.util.List) {
                        base = "";
                        for (Iterator it = ((java.util.List)o).iterator(); it.hasNext(); ) 
                            base += ((Node)it.next()).getStringValue();
                    }
                    else base = o.toString();
                }
                String rel;
                {
                    Object o = args.get(1);
                    if (o instanceof Node) rel = ((Node) o).getStringValue();
                    else if (o instanceof java.util.List) {
                        rel = "";
                        for (Iterator it = ((java.util.List)o).iterator(); it.hasNext(); ) 
                            rel += ((Node)it.next()).getStringValue();
                    }
                    else rel = o.toString();
                }
                // The first argument is a key: the base directory is the system property
                // com.midadex.forge.<key>.
                base = System.getProperty("com.midadex.forge." + base);
                String abs;
                // An unset or empty base, or an absolute rel, resolves rel on its own against the
                // working directory. Otherwise rel is joined to base; with the property set to
                // /opt/x, rel conf/a.xml gives /opt/x/conf/a.xml.
                if (base == null || base.length() == 0 || new File(rel).isAbsolute())
                    abs = new File(rel).getAbsolutePath();
                else
                    abs = new File(new File(base), rel).getAbsolutePath();
                return abs;
            }
        });
        ctx.registerFunction(null, "as-xml", new Function() {
            public Object call(Context context, java.util.List args) throws FunctionCallException {
                if (args.size() != 1) throw new FunctionCallException("The as-xml function requires a single argument");
                // Null and an empty list both give "". A node gives its serialized XML, and a list
                // gives its nodes' XML concatenated. Any other value gets XPath string()
                // conversion through StringFunction.
                Object o = args.get(0);
                if (o == null) {
                    return "";
                } else {
                    if (o instanceof Node) return ((Node)o).asXML();
                    else if (o instanceof java.util.List) {
                        if (((java.util.List)o).isEmpty()) {
                            return "";
                        } else {
                            String xml = "";
                            for (Iterator it = ((java.util.List)o).iterator(); it.hasNext(); )
                                xml += ((Node)it.next()).asXML();
                            return xml;
                        }
                    }
                    else return new StringFunction().call(context, args);
                }
            }
        });
        ctx.registerFunction(null, "hash-code", new Function() {
            public Object call(Context context, java.util.List args) throws FunctionCallException
            {
                // Rolling hash with multiplier 31: each argument first multiplies the total, then
                // adds its own hash. Args with hashes 1 and 2 give (0*31+1)*31+2 = 33.
                int result = 0;
                for (Iterator it = args.iterator(); it.hasNext(); )
                {
                    Object o = it.next();
                    result *= 31;
                    // Null still shifts the total by the multiply but adds nothing. A nested list
                    // is hashed by calling this function on its elements. Overflow wraps as int
                    // arithmetic does.
                    if (o == null)
                        continue;
                    else if (o instanceof Node)
                        result += ((Node)o).getStringValue().hashCode();
                    else if (o instanceof java.util.List)
                        result += ((Integer)call(context, (java.util.List)o)).intValue();
                    else
                        result += o.hashCode();
                }
                return new Integer(result);                
            }
        });
        
        extensionsRegistered = true;
    }
}
