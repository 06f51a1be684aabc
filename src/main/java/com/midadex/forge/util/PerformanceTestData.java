package com.midadex.forge.util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * This class collects the data that makes up a performance test result
 * and writes it as XML.
 */
public class PerformanceTestData
{
    /**
     * If the test adds a root element here, it is placed under the result root when written.
     */
    Document other = DocumentHelper.createDocument();
    long iterations = 0;
    String testName;
    String description = new String();
    /**
     * Start defaults to construction time. Stop stays null until set, and without it no actual
     * time is written.
     */
    Date startDate = new Date();
    Date stopDate = null;
    int expectedTime;

    public PerformanceTestData(String testName, int expectedTime)
    {
        this.testName = testName;
        this.expectedTime = expectedTime;
    }
    
    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }
    
    public void setStopDate(Date stopDate)
    {
        this.stopDate = stopDate;
    }
    
    /**
     * A convenience method to assist in populating the OTHER section
     * by providing a Document to add data to.
     */
    public Document getOther()
    {
        return other;
    }

    /**
     * The description to be written to the performance result
     * <p>
     * This feature can be used to provide more insight into the test.
     */
    public void setDescription(String description)
    {
      this.description = description;
    }

    /**
     * This function allows the test to set the number of 
     * iterations performed during the test so that it can be included
     * within the XML document produced.
     */
   public void setNumIterations(long iterations)
    {
        this.iterations = iterations;
    }

    /**
     * Writes the test result as an XML document to the given writer.
     */
    public void write(XMLWriter xmlWriter)
            throws IOException
    {
    	Document document = DocumentHelper.createDocument();
        // testName becomes the root element name, so it must be a legal XML name.
        Element root = document.addElement(testName);
    	Element time = root.addElement("time");
    	time.addAttribute("expected_ms", String.valueOf(expectedTime));

        if (startDate != null && stopDate != null)
        {
        	// Elapsed milliseconds, narrowed to int.
        	int actual = (int) (stopDate.getTime() - startDate.getTime());
            time.addAttribute("actual_ms", String.valueOf(actual));

            // Positive when the test ran faster than expected. Expected 200 and actual 150 give
            // 0.25, written as 25%. An expected time of 0 gives Infinity or NaN, not an exception.
            double percent = ((double) (expectedTime-actual)) / ((double) expectedTime);
            time.addAttribute("percentDifference", NumberFormat.getPercentInstance().format(percent));
        }

        if (startDate != null)
        {
        	Element date = root.addElement("date");
        	DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        	date.addAttribute("humanReadable", dateFormat.format(startDate));
        	date.addAttribute("millisecond", String.valueOf(startDate.getTime()));
        }

        Element metrics = root.addElement("metrics");
        metrics.addAttribute("iterations", String.valueOf(iterations));
        
        if (other.getRootElement() != null)
        {
            root.add(other.getRootElement());
        }
        
        // The default empty description writes no description element.
        if (description.length() > 0)
        {
        	root.addElement("description").addText(description);
        }

        // Platform specific data about the run
        Element user = root.addElement("user");
        user.addAttribute("name", System.getProperty("user.name"));

        Element host = root.addElement("host");
        // The JVM does not set hostname itself, so it is only present when it is given at launch.
        host.addAttribute("name", System.getProperty("hostname"));

        Element jvm = root.addElement("jvm");
        jvm.addAttribute("name", System.getProperty("java.vm.name"));
        jvm.addAttribute("vendor", System.getProperty("java.vm.vendor"));
        jvm.addAttribute("version", System.getProperty("java.vm.version"));

        Element os = root.addElement("os");
        os.addAttribute("name", System.getProperty("os.name"));
        os.addAttribute("arch", System.getProperty("os.arch"));
        os.addAttribute("version", System.getProperty("os.version"));

        xmlWriter.write(document);
    }
}
