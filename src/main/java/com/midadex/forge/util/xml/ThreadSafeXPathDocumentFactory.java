/*
 * Hands out XPath objects that keep a separate underlying XPath for each thread, so one compiled
 * expression can be shared across threads. createXPath returns a wrapper that stores the
 * expression and any contexts or namespace map set on it. A thread's first use builds its own
 * parent-factory XPath from those stored settings through a ThreadLocal initializer. Every setter
 * stores its value and then replaces the ThreadLocal, so each thread's next call rebuilds with all
 * settings applied. Query methods forward to the calling thread's XPath.
 */
package com.midadex.forge.util.xml;

import java.util.List;
import java.util.Map;

import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.util.NonLazyDocumentFactory;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.VariableContext;

/**
 * This is a simple extension to NonLazyDocumentFactory that creates per-thread
 * XPath objects.
 */
class ThreadSafeXPathDocumentFactory extends NonLazyDocumentFactory
{
    /**
     * Each call returns a new wrapper, so two XPaths made from the same string share no per-thread
     * state.
     */
    public XPath createXPath(String xpathExpression)
    {
        return new ThreadSafeXPath(xpathExpression);
    }

    /**
     * Create a plain XPath instance using the parent factory.
     */
    private XPath createInternalXPath(String xpathExpression)
    {
        // Gives the inner class the parent factory's createXPath, because createXPath is
        // overridden here to return the wrapper. Calling the overridden method would build
        // wrappers endlessly.
        return super.createXPath(xpathExpression);
    }

    /**
     * Stores a single XPath object in a thread-local.
     */
    class ThreadSafeXPath implements XPath
    {
        String path;
        Map namespaceURIs;
        FunctionContext functionContext;
        NamespaceContext namespaceContext;
        VariableContext variableContext;
        /**
         * Replaced as a whole by put(), so per-thread XPaths built from an older ThreadLocal are
         * no longer reached.
         */
        ThreadLocal threadLocal;

        /**
         * Synchronized on the wrapper, the same lock the setters hold, so a thread sees the latest
         * ThreadLocal. The first get() on a thread runs initialValue.
         */
        synchronized XPath get()
        {
            return (XPath) threadLocal.get();
        }

        void put()
        {
            threadLocal = new ThreadLocal() {
                public Object initialValue() {
                    // If this is the first time this method is called from
                    // this thread, create a new XPath object stored in the
                    // ThreadLocal.
                    synchronized (ThreadSafeXPath.this) {
                        // Holding the wrapper's lock while copying keeps the stored expression,
                        // contexts and namespace map consistent against a setter running at the
                        // same moment.
                        XPath xPath = createInternalXPath(path);
                        // Settings still null are skipped, so the new XPath keeps the parent
                        // implementation's defaults for them.
                        if (functionContext != null)
                            xPath.setFunctionContext(functionContext);
                        if (variableContext != null)
                            xPath.setVariableContext(variableContext);
                        if (namespaceContext != null)
                            xPath.setNamespaceContext(namespaceContext);
                        if (namespaceURIs != null)
                            xPath.setNamespaceURIs(namespaceURIs);

                        return xPath;
                    }
                }
            };
        }

        /**
         * Reports what the calling thread's XPath holds, not the stored field, and builds that
         * XPath if this thread has none yet.
         */
        public FunctionContext getFunctionContext() {
            return get().getFunctionContext();
        }
        
        /**
         * Stores the value first, then calls put(), so the replacement ThreadLocal's initializer
         * sees it.
         */
        public synchronized void setFunctionContext(FunctionContext functionContext) {
            this.functionContext = functionContext;
            put();
        }

        public NamespaceContext getNamespaceContext() {
            return get().getNamespaceContext();
        }
        
        public synchronized void setNamespaceContext(NamespaceContext namespaceContext)
        {
            this.namespaceContext = namespaceContext;
            put();
        }

        public VariableContext getVariableContext() {
            return get().getVariableContext();
        }

        public synchronized void setVariableContext(VariableContext variableContext) {
            this.variableContext = variableContext;
            put();
        }

        /**
         * put() must run here so get() has a ThreadLocal before any query or getter is called.
         */
        public ThreadSafeXPath(String xpathExpression)
        {
            path = xpathExpression;
            put();
        }

        public Object evaluate(Object context) {  return get().evaluate(context); }

        public String getText() {  return get().getText(); }

        public boolean matches(Node node) { return get().matches(node); }

        public Number numberValueOf(Object object) { return get().numberValueOf(object); }

        public boolean booleanValueOf(Object object) { return get().booleanValueOf(object); }

        public List selectNodes(Object object) { return get().selectNodes(object); }

        public List selectNodes(Object context, XPath comparator) { return get().selectNodes(context, comparator); }

        public List selectNodes(Object context, XPath comparator, boolean preserveOrder) {
            return get().selectNodes(context, comparator, preserveOrder);
        }

        public Object selectObject(Object context) { return get().selectObject(context); }

        public Node selectSingleNode(Object context) { return get().selectSingleNode(context); }

        public synchronized void setNamespaceURIs(Map map) {
            namespaceURIs = map;
            put();
        }

        public void sort(List list) { get().sort(list); }

        public void sort(List list, boolean preserveOrder) { get().sort(list, preserveOrder); }

        /**
         * Forwards like the queries, so it too may build this thread's XPath.
         */
        public String toString() { return get().toString(); }

        public String valueOf(Object object) { return get().valueOf(object); }

        /**
         * Equality and hash are by identity, so two wrappers for the same expression are unequal.
         */
        public boolean equals(Object obj) { return obj == this; }

        public int hashCode() { return System.identityHashCode(this); }
        
    }
}
