/*
 * Runs the Xalan EnvironmentCheck once, caches whether it passed, and writes its report to the
 * XSLT logger: at severe level on failure, at fine level otherwise. A failing first check throws
 * RuntimeException.
 */
package com.midadex.forge.util.xml;

import org.apache.xalan.xslt.EnvironmentCheck;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.logging.Logger;

/**
 * Checks the environment to see that the XSLT libraries are available as expected.
 */
public class XSLTHelper {
    protected static Boolean environmentOK = null;
    
    public static boolean checkEnvironment() {
        if (environmentOK == null) {
            Logger logger = Logger.getLogger("XSLT");
            CharArrayWriter chars = new CharArrayWriter();
            PrintWriter envMsg = new PrintWriter(chars);
            boolean ok = new  EnvironmentCheck().checkEnvironment(envMsg); 

            // The result is cached before the throw, so after a failure later calls skip the check
            // and return false instead of throwing.
            environmentOK = new Boolean(ok);
            if (!ok) {
                logger.severe(chars.toString());
                throw new RuntimeException("Failed to initialize XSLT engine.");
            } else {
                logger.fine(chars.toString());
            }
        }
        
        return environmentOK.booleanValue();
    }

}
