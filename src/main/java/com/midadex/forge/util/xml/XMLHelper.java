/*
 * Copies and compares dom4j trees by structure. The Node-typed deepCopy and equals dispatch on
 * getNodeType() to the matching overload, which recurses through element and document content.
 * Copies are rebuilt through the shared preferred factory and keep names, values and text.
 * Equality compares the same parts node by node, in order.
 */
package com.midadex.forge.util.xml;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.CDATA;
import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.Entity;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;
import org.dom4j.Text;

public class XMLHelper {
    /**
     * The factory that creates every copied node.
     */
    static DocumentFactory df = PreferredDocumentFactory.getDocumentFactory();
    
    public static Node deepCopy(Node node) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                return deepCopy((Element)node);
            case Node.ATTRIBUTE_NODE:
                // An attribute cannot be copied on its own here; deepCopy(Attribute, Element)
                // needs the element that will own it.
                throw new IllegalArgumentException("Attributes can only be copied onto Elements");
            case Node.TEXT_NODE:
                return deepCopy((Text)node);
            case Node.CDATA_SECTION_NODE:
                return deepCopy((CDATA)node);
            case Node.ENTITY_REFERENCE_NODE:
                return deepCopy((Entity)node);
            case Node.PROCESSING_INSTRUCTION_NODE:
                return deepCopy((ProcessingInstruction)node);
            case Node.COMMENT_NODE:
                return deepCopy((Comment)node);
            case Node.DOCUMENT_NODE:
                return deepCopy((Document)node);
            case Node.DOCUMENT_TYPE_NODE:
                return deepCopy((DocumentType)node);
            // Node types not listed above, namespace nodes among them, reach this branch.
            default:
                throw new IllegalArgumentException("Unknown subtype of Node: " + node.getClass().getName());
        }
    }
    
    /**
     * Creates the attribute for owner and also adds it to owner, so callers must not add the
     * result again.
     */
    public static Attribute deepCopy(Attribute attr, Element owner) {
        Attribute ret = df.createAttribute(owner, attr.getQName(), attr.getValue());
        owner.add(ret);
        return ret;
    }
    public static Document deepCopy(Document document) {
        Document ret = df.createDocument();
        // The doctype is copied first and attached with setDocType. Then each top-level content
        // node is copied and appended in order.
        if (document.getDocType() != null) ret.setDocType(deepCopy(document.getDocType()));
        for (Iterator it = document.content().iterator(); it.hasNext(); ) {
            ret.add(deepCopy((Node)it.next()));
        }
        return ret;
    }
    public static DocumentType deepCopy(DocumentType doctype) {
        DocumentType ret = df.createDocType(doctype.getName(), doctype.getPublicID(), doctype.getSystemID());
        // The declaration lists are passed on as the original returns them; the declarations
        // themselves are not copied by this method.
        ret.setExternalDeclarations(doctype.getExternalDeclarations());
        ret.setInternalDeclarations(doctype.getInternalDeclarations());
        return ret;
    }
    public static Element deepCopy(Element element) {
        // Only the QName comes from the original. Attributes are attached to ret through the owner
        // overload, then each content node is copied recursively and appended, keeping order.
        Element ret = df.createElement(element.getQName());
        for (Iterator it = element.attributes().iterator(); it.hasNext(); ) {
            deepCopy((Attribute)it.next(), ret);
        }
        for (Iterator it = element.content().iterator(); it.hasNext(); ) {
            ret.add(deepCopy((Node)it.next()));
        }
        return ret;            
    }
    public static Entity deepCopy(Entity entity) {
        // An entity copy keeps only its name and text.
        return df.createEntity(entity.getName(), entity.getText());
    }
    public static CDATA deepCopy(CDATA cdata) {
        return df.createCDATA(cdata.getText());
    }
    public static ProcessingInstruction deepCopy(ProcessingInstruction instr) {
        return df.createProcessingInstruction(instr.getTarget(), instr.getText());
    }
    public static Text deepCopy(Text text) {
        return df.createText(text.getText());
    }
    public static Comment deepCopy(Comment comment) {
        return df.createComment(comment.getText());
    }
    
    /**
     * Two nulls are equal and a single null is unequal. Nodes with different getNodeType() are
     * unequal before any content is read.
     */
    public static boolean equals(Node node1, Node node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        
        short type1 = node1.getNodeType();
        short type2 = node2.getNodeType();
        if (type1 != type2) return false;
        switch (type1) {
            case Node.ELEMENT_NODE:
                return equals((Element)node1, (Element)node2);
            case Node.ATTRIBUTE_NODE:
                return equals((Attribute)node1, (Attribute)node2);
            case Node.TEXT_NODE:
                return equals((Text)node1, (Text)node2);
            case Node.CDATA_SECTION_NODE:
                return equals((CDATA)node1, (CDATA)node2);
            case Node.ENTITY_REFERENCE_NODE:
                return equals((Entity)node1, (Entity)node2);
            case Node.PROCESSING_INSTRUCTION_NODE:
                return equals((ProcessingInstruction)node1, (ProcessingInstruction)node2);
            case Node.COMMENT_NODE:
                return equals((Comment)node1, (Comment)node2);
            case Node.DOCUMENT_NODE:
                return equals((Document)node1, (Document)node2);
            case Node.DOCUMENT_TYPE_NODE:
                return equals((DocumentType)node1, (DocumentType)node2);
            default:
                throw new IllegalArgumentException("Unknown subtype of Node: " + node1.getClass().getName());
        }        
    }
    
    public static boolean equals(Attribute node1, Attribute node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        // Attributes match on QName and value only.
        return node1.getQName().equals(node2.getQName()) &&
            node1.getValue().equals(node2.getValue());
    }
    public static boolean equals(CDATA node1, CDATA node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        return node1.getText().equals(node2.getText());
    }
    public static boolean equals(Comment node1, Comment node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        return node1.getText().equals(node2.getText());
    }
    public static boolean equals(Document node1, Document node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        // Only the doctype and root element are compared. Other top-level nodes, such as comments
        // or processing instructions outside the root, do not affect the result.
        return equals(node1.getDocType(), node2.getDocType()) && 
            equals(node1.getRootElement(), node2.getRootElement());
    }
    public static boolean equals(DocumentType node1, DocumentType node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        // Public and system IDs and both declaration lists tolerate null through Objects.equals.
        // The element name is compared directly.
        return java.util.Objects.equals(node1.getPublicID(), node2.getPublicID()) &&
            java.util.Objects.equals(node1.getSystemID(), node2.getSystemID()) &&
            node1.getElementName().equals(node2.getElementName()) &&
            java.util.Objects.equals(node1.getInternalDeclarations(), node2.getInternalDeclarations()) &&
            java.util.Objects.equals(node1.getExternalDeclarations(), node2.getExternalDeclarations());
    }
    public static boolean equals(Element node1, Element node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        // Attributes are compared by position, so <a x="1" y="2"/> and <a y="2" x="1"/> are
        // unequal.
        if (!node1.getQName().equals(node2.getQName())) return false;
        java.util.List l1, l2;
        {
            l1 = node1.attributes();
            l2 = node2.attributes();
            // Checking sizes first lets the loop advance on i1 alone without running i2 past its
            // end.
            if (l1.size() != l2.size()) return false;
            Iterator i1, i2;
            for (i1 = l1.iterator(), i2 = l2.iterator(); i1.hasNext(); ) {
                if (!equals((Attribute)i1.next(), (Attribute)i2.next())) return false;
            }
        }
        {
            l1 = node1.content();
            l2 = node2.content();
            // Content is compared the same way, so whitespace text and comments count: one extra
            // indentation text node makes two elements unequal.
            if (l1.size() != l2.size()) return false;
            Iterator i1, i2;
            for (i1 = l1.iterator(), i2 = l2.iterator(); i1.hasNext(); ) {
                if (!equals((Node)i1.next(), (Node)i2.next())) return false;
            }
        }
        return true;
    }
    public static boolean equals(Entity node1, Entity node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        return node1.getName().equals(node2.getName()) && node1.getText().equals(node2.getText());
    }
    public static boolean equals(ProcessingInstruction node1, ProcessingInstruction node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        // Processing instructions match on getName() and text.
        return node1.getName().equals(node2.getName()) && node1.getText().equals(node2.getText());
    }
    public static boolean equals(Text node1, Text node2) {
        if (node1 == null || node2 == null) return node1 == node2;
        return node1.getText().equals(node2.getText());
    }
}
