package com.midadex.forge.components.input;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.GenericPipelineSubstitution;
import com.midadex.forge.base.Link;
import com.midadex.forge.base.Macro;
import com.midadex.forge.base.PipelineSubstitution;
import com.midadex.forge.base.PortReference;
import com.midadex.forge.components.misc.Constant;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Abstract {@link Macro} for input components. Each Input wraps an underlying
 * multiple-input component. The attribute values set on the Input are stored
 * in a constant <code>XML</code> tree, and the underlying component is given
 * <code>XPath</code>s into that tree.
 * 
 * <p>
 * When the macro is substituted, a Constant {@link Component} is created that
 * yields the constant tree as its single record, and it is linked to the
 * "In" port of the underlying multiple-input component, whose "Out" port takes
 * the place of this Input's "Out" port.
 * </p>
 * 
 * @see InputConfig
 * @see DelimitedFileInput
 * @see DelimitedMultiFileInput
 * @see DelimitedMultiFileInputConfig
 * @see Component
 * @see MultiInputConfig
 */
public abstract class Input extends Component implements Macro, InputConfig {
  /**
   * Maximum number of records the input can create.
   */
  private long maxRecordCount = -1;

  /**
   * Sets the maximum number of records to be read from this input.
   *
   * @param maxRecordCount the maximum number of records to be read from this input
   */
  public void setMaxRecordCount(long maxRecordCount) {
    this.maxRecordCount = maxRecordCount;
    setAttribute("MaxRecordCount", new Long(maxRecordCount));
  }

  /**
   * Gets the maximum number of records to be read from this input.
   *
   * @return the maximum number of records to be read from this input
   */
  public long getMaxRecordCount() {
    return maxRecordCount;
  }

	/**
	 * A multiple-file input
	 */
	private MultiInputConfig mic;

	/**
	 * An <code>XML</code> tree to be used to generate a Constant
	 * {@link Component}
	 */
	private Element constantXml;

	/**
	 * Constructor
	 * 
	 * @param mic
	 *            <code>MultiInputConfig</code> to base this component's
	 *            configuration
	 */
	protected Input(MultiInputConfig mic) {
		this.mic = mic;
		// The root element is named "input" to match the "/input/..." default XPaths of the
		// underlying components.
		constantXml = PreferredDocumentFactory.getDocumentFactory().createElement("input");
		addOutput("Out");
		setShape(DATA_SHAPE);
    // This runs after mic and constantXml are assigned, because setAttribute writes to both. The
    // call is virtual, so subclass overrides run before the subclass's own fields are initialized.
    setMaxRecordCount(maxRecordCount);
	}

	/**
	 * Remove a prior insertion into the constant <code>XML</code> tree if it
	 * exists.
	 * 
	 * @param name
	 *            the name of an insertion
	 */
	protected void removePriorInsertion(String name) {
		// The name is the lowercased element name. It is resolved relative to constantXml, so it
		// selects a direct child.
		XPath insertionXPath = xpath(name);
		Node n = insertionXPath.selectSingleNode(constantXml);
		if (n != null) {
			// Detaching first makes setting an attribute again replace the old element instead of
			// adding a second one. The new element is appended at the end.
			n.detach();
		}
	}

	/**
	 * <p>
	 * Stores the value in the constant <code>XML</code> tree (see
	 * {@link #setAttributeConstant}) and passes the <code>XPath</code> to it
	 * along to the underlying {@link MultiInputConfig} via
	 * {@link #setAttributeXPath}.
	 * </p>
	 */
	protected void setAttribute(String name, Object value) {
		setAttributeXPath(name, setAttributeConstant(name, value));
	}

	/**
	 * Generate a constant attribute as opposed to an
	 * <code>XPATH</code>-referencing attribute. The element name is
	 * <code>name.toLowerCase()</code>; if the value is an array, each element
	 * becomes a <code>string</code> child.
	 * 
	 * @param name
	 *            attribute name
	 * @param value
	 *            attribute value
	 * @return <code>XPATH</code> to the constant attribute within the constructed
	 *         known constant <code>XML</code> tree
	 */
	protected XPath setAttributeConstant(String name, Object value) {
		// Always want to be able to override a prior insertion.
		removePriorInsertion(name.toLowerCase());
		// The name is lowercased, for example "ColumnDelimiter" becomes "columndelimiter". The
		// setter name in setAttributeXPath keeps the original case.
		Element element = PreferredDocumentFactory.getDocumentFactory().createElement(name.toLowerCase());
		constantXml.add(element);
		// The path is taken after adding the element to the tree, so it includes the parent.
		String path = element.getPath();
		// A null value fails here with a NullPointerException.
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				element.addElement("string").setText(Array.get(value, i).toString());
			}
			// The XPath selects every string child. For example, {"a","b"} gives two children, and
			// an empty array gives none.
			path += "/string";
		} else {
			element.setText(value.toString());
		}
		return xpath(path);
	}

	/**
	 * Set the <code>XPATH</code> argument for the appropriate parameter of the
	 * underlying multiple-file input by calling its
	 * <code>set&lt;name&gt;XPath</code> method reflectively.
	 * 
	 * @param name
	 *            attribute name
	 * @param xpath
	 *            <code>XPATH</code> to the parameter value for the underlying
	 *            multiple-file input
	 */
	protected void setAttributeXPath(String name, XPath xpath) {
		// For example, "Header" becomes setHeaderXPath. The case must match the Java method name.
		String methodName = "set" + name + "XPath";
		Class micClass = mic.getClass();
		try {
			Class[] args = new Class[1];
			args[0] = Class.forName("org.dom4j.XPath");
			// getMethod finds only public methods whose single parameter is exactly XPath.
			Method setter = micClass.getMethod(methodName, args);
			Object[] params = new Object[1];
			params[0] = xpath;
			setter.invoke(mic, params);
		} catch (Exception e) {
			// A misnamed attribute therefore fails while the component is being configured.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Construct a substitution for this component type.
	 * <p>
	 * The strategy of the substitution will be to create a constant holding the
	 * attribute values, link it to the underlying multiple-input component, and
	 * have that component's "Out" port take the place of this input's "Out" port.
	 */
	public PipelineSubstitution getSubstitution(Set inboundLinks, Set outboundLinks) {
		return new Substitution(inboundLinks, outboundLinks);
	}

	/**
	 * An implementation of a <code>GenericPipelineSubstitution</code> in which
	 * a Constant {@link Component} passes its single record to the underlying
	 * multiple-input component.
	 */
	protected class Substitution extends GenericPipelineSubstitution {
		/**
		 * Constructor that generates a Constant generating a single input XML
		 * record. This Constant will then be connected to the corresponding
		 * multiple-input component.
		 * 
		 * @param inboundLinks
		 *            <code>Set</code> of inbound {@link Link}s to the
		 *            <code>Component</code> that we want to substitute (not used)
		 * @param outboundLinks
		 *            <code>Set</code> of outbound {@link Link}s from the
		 *            <code>Component</code> that we want to substitute.
		 */
		protected Substitution(Set inboundLinks, Set outboundLinks) {
		  // Inbound links are ignored because an Input has only an Out port.
		  if (outboundLinks != null) {
		    redirectedOutboundLinks.addAll(outboundLinks);
		  }
			Component constant = makeConstant();
			Component multiInputConfig = makeMultiInputConfig();
			// The constant's single record becomes the configuration record read by the underlying
			// component's In port.
			links.add(new Link(constant, "Out", multiInputConfig, "In"));
			// Any outbound links from the original component should be assigned to
			// multiInputConfig's <code>Out</code>.
			outboundPortMap.put(new PortReference(Input.this, "Out"), new PortReference(
					multiInputConfig, "Out"));
		}

		/**
		 * Make a Constant that specifies the initialization parameters of the underlying
		 * multiple-file input.
		 * 
		 * @return Constant which has the constant <code>XML</code> tree as its
		 *         single record
		 */
		Component makeConstant() {
			Constant constant = new Constant();
			constant.setName(Input.this.getName() + "/Constant");
			Element[] records = new Element[1];
			records[0] = constantXml;
			constant.setRecords(records);
			components.add(constant);
			return constant;
		}

		/**
		 * Names the underlying {@link MultiInputConfig} after this
		 * <code>Input</code> and adds it to the substitution's components.
		 * 
		 * @return the underlying multiple-input component
		 */
		Component makeMultiInputConfig() {
			// The name uses the fully qualified class name, for example
			// "Name/com.midadex.forge.components.input.DelimitedMultiFileInput".
			mic.setName(Input.this.getName() + "/" + mic.getClass().getName());
			components.add(mic);
			// This assumes mic is also a Component.
			return (Component) mic;
		}
	}
	  
  /**
   * A convenience method for coercing a string to an XPath.  
   */
  protected XPath xpath(String text) {
    return PreferredDocumentFactory.getDocumentFactory().createXPath(text);
  }
}
