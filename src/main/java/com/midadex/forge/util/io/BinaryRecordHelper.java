/*
 * Writes an XML file with a segments root holding one segment element per given file, and reads
 * such a file back into an array of those names. The writer opens and closes the root through
 * SAX-style calls and writes each segment element on its own in between. The reader parses without
 * validation and without loading external DTDs or entities, then collects the text of every
 * /segments/segment element in document order.
 */
package com.midadex.forge.util.io;

import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class BinaryRecordHelper
{
    public static void writeSegmentsFile(File output, String[] filenames) throws IOException
    {
        OutputFormat outputFormat = OutputFormat.createPrettyPrint();
        // Text is not trimmed, so a name with leading or trailing spaces is written as it stands.
        outputFormat.setTrimText(false);
        OutputStream os = new BufferedOutputStream(new FileOutputStream(output));
        XMLWriter writer = new XMLWriter(os, outputFormat);

        try {
            writer.startDocument();
            // Opening the root with an event call lets the loop below emit each segment separately
            // instead of building a whole document first.
            writer.startElement("", "", "segments", new AttributesImpl());
        } catch (SAXException se) {
            throw new RuntimeException("Error starting " + output.getName(), se);
        }
        // Set only after startDocument has already written the declaration at the top.
        outputFormat.setSuppressDeclaration(true);
        for (int i = 0; i < filenames.length; i++) {
            Element e = PreferredDocumentFactory.getDocumentFactory().createElement("segment");
            File f = new File(filenames[i]);
            // Only the last path element is stored, so "dir/a.bin" is written as "a.bin" and any
            // directory is lost on the way back in.
            e.setText(f.getName());
            writer.write(e);
        }

        try {
            writer.endElement("", "", "segments");
            writer.endDocument();
        } catch (SAXException sex) {
            throw new RuntimeException("Error finishing XML file", sex);
        } finally {
            // Closing in finally releases the file even when ending the document fails.
            writer.close();
        }
    }

    public static String[] readSegmentsFile(File input) throws IOException
    {
        SAXReader saxReader =
            new SAXReader(PreferredDocumentFactory.getDocumentFactory(), false);

        // A parser that does not recognize one of these feature names throws SAXException, which
        // surfaces here as a RuntimeException.
        try {
            // Disable loading of external DTD in the absence of validation
            saxReader.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Do not resolve external entities
            saxReader.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            throw new RuntimeException("Error configuring SAXReader ", e);
        }
            
        Document doc;
        try {
            doc = saxReader.read(input);
        } catch (DocumentException de) {
            throw new RuntimeException("Error parsing XML file: \"" + input + "\"", de);
        }
        // For a file written from {"x/a.bin", "b.bin"} this returns {"a.bin", "b.bin"}; a segments
        // element with no children gives an empty array.
        XPath filenamesXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/segments/segment");
        List list = filenamesXPath.selectNodes(doc);
        String[] filenames = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            filenames[i] = ((Node) list.get(i)).getText();
        }
        return filenames;
    }
}
