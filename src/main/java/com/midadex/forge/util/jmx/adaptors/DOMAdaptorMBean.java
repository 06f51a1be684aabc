package com.midadex.forge.util.jmx.adaptors;

/**
 * The MBean interface for a DOMAdaptor
 * 
 * @see DOMAdaptor
 *
 */

public interface DOMAdaptorMBean {

}
