/*
 * A component with one "In" and one "Out" port that wraps a MultiFileOutputConfig and forwards
 * each of its own properties to it through setAttribute, which looks up a setter by reflection.
 * When the pipeline asks for a substitution, the component replaces itself with the wrapped
 * object. Its ports are remapped to that object's ports, and its inbound and outbound links are
 * redirected there. The wrapped object must be set before any setter runs, because every setter
 * forwards to it.
 */
package com.midadex.forge.components.output;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.GenericPipelineSubstitution;
import com.midadex.forge.base.Macro;
import com.midadex.forge.base.PipelineSubstitution;
import com.midadex.forge.base.PortReference;
import com.midadex.forge.util.xml.PreferredDocumentFactory;
import com.midadex.forge.util.xml.XPathHelper;

import java.lang.reflect.Method;
import java.util.Set;

import org.dom4j.XPath;

/**
 * A component used to write a single file.
 *
 */
public abstract class FileOutput
extends Component
implements Macro, FileOutputConfig {
    protected String filename = "data.xml";
    /**
     * Sets the filename to which records are written. The default is
     * <code>data.xml</code>.
     *
     * @ESDKDescription The filename to which records are written.
     * @ESDKRequired
     * @ESDKCategory Output
     */
    public void setFilename(String filename) {
        this.filename = filename;
        // Resolves to setFilename or setFilenameXPath on the wrapped object. With the XPath form,
        // the name is passed as a constant XPath rather than as a string.
        setAttribute("Filename", filename);
    }
    public String getFilename() {
        return filename;
    }

    boolean compressed = false;
    /**
     * Sets whether the data will be compressed. The default is <code>false</code>.
     *
     * @ESDKDescription Indicates whether data records are compressed
     *     (<code>true</code>) or not (<code>false</code>).
     * @ESDKRequired
     * @ESDKCategory Output
     */
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
        // The value is boxed so it can be passed reflectively. If the target is an XPath setter,
        // it becomes the constant text "true" or "false".
        setAttribute("Compressed", new Boolean(compressed));
    }
    public boolean getCompressed() {
        return compressed;
    }

    private MultiFileOutputConfig mfoc;

    protected FileOutput(MultiFileOutputConfig mfoc) {
        // Must be assigned before the default-pushing setter calls below, since setAttribute
        // reflects on this object.
        this.mfoc = mfoc;

        addInput("In");
        addOutput("Out");
        setShape(DATA_SHAPE);

        // Push the defaults through to the wrapped MultiFileOutputConfig.
        setFilename(filename);
        setCompressed(compressed);
    }

    protected void setAttribute(String name, Object value) {
        String methodName = "set" + name;
        Class mfocClass = mfoc.getClass();
        Method[] methods = mfocClass.getMethods();

        Method setter = null;
        boolean xpathMethod = false;
        for(int i = 0; i < methods.length; i++) {
            // A method named either "set"+name or "set"+name+"XPath" qualifies. Only the name is
            // matched, not the parameter types.
            if(methods[i].getName().equals(methodName) ||
               methods[i].getName().equals(methodName + "XPath"))
            {
                // Any second match throws, including a second overload of the same name, so
                // exactly one candidate may exist.
                if(setter != null)
                    throw new RuntimeException("There are two conflicting methods on" +
                                               "class " + mfocClass.getName() + ": " +
                                               methodName + " and " + methodName +
                                               "XPath.");
                setter = methods[i];

                if(setter.getName().endsWith("XPath")) xpathMethod = true;
            }
        }

        if(setter == null)
            throw new RuntimeException(new NoSuchMethodException("set" + name +
                                                                 "{XPath}"));

        Object[] params = new Object[1];
        // For example, value "data.xml" becomes an XPath whose result is always the string
        // "data.xml" for every record.
        if(xpathMethod)
            params[0] = XPathHelper.createConstantXPath(value.toString());
        else
            params[0] = value;

        try {
            setter.invoke(mfoc, params);
        }
        catch(Exception ex) {
            // Reflection and invocation failures, including exceptions thrown by the setter
            // itself, surface as unchecked exceptions.
            throw new RuntimeException(ex);
        }
    }

    public PipelineSubstitution getSubstitution(Set inboundLinks,
                                                Set outboundLinks)
    {
        return new Substitution(inboundLinks, outboundLinks);
    }

    protected class Substitution
    extends GenericPipelineSubstitution {
        protected Substitution(Set inboundLinks, Set outboundLinks) {
            // Either link set may be null, leaving that direction with nothing to redirect.
            if(outboundLinks != null)
                redirectedOutboundLinks.addAll(outboundLinks);
            if(inboundLinks != null)
                redirectedInboundLinks.addAll(inboundLinks);

            Component multiFileOutputConfig = makeMultiFileOutputConfig();

            // Traffic addressed to this component's ports is rerouted to the same-named ports of
            // the wrapped object.
            inboundPortMap.put(new PortReference(FileOutput.this, "In"),
                               new PortReference(multiFileOutputConfig, "In"));
            outboundPortMap.put(new PortReference(FileOutput.this, "Out"),
                                new PortReference(multiFileOutputConfig, "Out"));
        }

        /**
         * For example, a host named "out1" wrapping an object named "mfo" gives "out1/mfo".
         */
        Component makeMultiFileOutputConfig() {
            // Prefix the MFOC's name with the name of its host FileOutput so
            //   that its ID is specific to this FileOutput.
            mfoc.setName(FileOutput.this.getName() + "/" + mfoc.getName());
            components.add(mfoc);
            return (Component)mfoc;
        }
    }

    /**
     * Compiles the text with the preferred document factory, the same factory used for the
     * multi-file defaults.
     */
    protected XPath xpath(String text) {
        return PreferredDocumentFactory.getDocumentFactory().createXPath(text);
    }
}
