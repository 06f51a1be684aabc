package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;

import java.util.Collection;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Joins the records coming from two input ports (the "left" port and the
 * "right" port) on a common key.  Join keys are selected from each input
 * record using the key XPath of the port configuration.<p>
 *
 * The resulting joined document has the form:
 *
 * <pre>&lt;join name="[component name]"&gt;
 * &lt;record&gt;
 *     &lt;document&gt;...&lt;/document&gt;
 * &lt;/record&gt;
 * &lt;record&gt;
 *     &lt;document&gt;...&lt;/document&gt;
 * &lt;/record&gt;
 * &lt;/join&gt;</pre>
 *
 */
public class Joiner extends AbstractJoiner implements JoinerConfig {
    JoinerConfig.InputConfig leftInputConfig = new JoinerConfig.InputConfig();
    public JoinerConfig.InputConfig getLeftInputConfig() { return leftInputConfig; }
    public void setLeftInputConfig(JoinerConfig.InputConfig leftInputConfig) { this.leftInputConfig = leftInputConfig; }

    JoinerConfig.InputConfig rightInputConfig = new JoinerConfig.InputConfig();
    public JoinerConfig.InputConfig getRightInputConfig() { return rightInputConfig; }
    public void setRightInputConfig(JoinerConfig.InputConfig rightInputConfig) { this.rightInputConfig = rightInputConfig; }

    /**
     * Left documents always come before right documents under the join root. Each root element is
     * detached from its source document and moved into the new one.
     */
    protected class Engine extends AbstractJoiner.Engine {
        /**
         * This overload handles several left documents combined with one right document.
         */
        protected Document combine(Collection left, Document right) {
            final Document document = getDocumentFactory().createDocument();

            final Element root = document.addElement("join").addAttribute("name", getName());

            for (final Iterator i = left.iterator(); i.hasNext();) {
                root.add(((Document) i.next()).getRootElement().detach());
            }

            root.add(right.getRootElement().detach());

            return document;
        }

        /**
         * This overload handles one left document combined with several right documents.
         */
        protected Document combine(Document left, Collection right) {
            final Document document = getDocumentFactory().createDocument();

            final Element root = document.addElement("join").addAttribute("name", getName());

            root.add(left.getRootElement().detach());

            for (final Iterator i = right.iterator(); i.hasNext();) {
                root.add(((Document) i.next()).getRootElement().detach());
            }

            return document;
        }

        /**
         * The Engine holds the config objects current at construction, so a later call to
         * set...InputConfig does not reach an Engine that already exists.
         */
        Engine(Pipeline.Engine pipelineEngine) { super(pipelineEngine, Joiner.this.leftInputConfig, Joiner.this.rightInputConfig); }
    }

    protected Component.Engine getEngine(Pipeline.Engine pipelineEngine) { return new Engine(pipelineEngine); }
}
