package com.midadex.forge.components.input;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.zip.GZIPInputStream;

import org.dom4j.XPath;

/**
 * Abstract class providing basic functionality for MultiFileInputs.  Cannot be used as a standalone Component.  The subclass should provide 
 * the type of reader to read each file found. 
 */
public abstract class MultiFileInput
	extends MultiInput
	implements MultiFileInputConfig
{
	/**
	 * The default takes the filename attribute of the input element through
	 * relative-location('input', ...). If it selects nothing or an empty string, getReader throws.
	 */
	protected XPath filenameXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("relative-location('input',/input/@filename)");
	
	public void setFilenameXPath(XPath filenameXPath)
	{
		this.filenameXPath = filenameXPath;
	}
	
	public XPath getFilenameXPath()
	{
		return filenameXPath;
	}

  protected XPath m_xpathMissingFileAllowed = PreferredDocumentFactory.getDocumentFactory().createXPath("/input/@missing-file-allowed");

  /**  Set the XPath to select a flag indicating whether missing input files are allowed.
   * If the selected value is true, a missing file indicated by the <code>filenameXPath</code>
   * is logged and skipped; otherwise a warning is logged and reading is attempted anyway.
   * If no value is selected for a missing file, an exception is thrown.
   * 
   * @param  in_xpathMfa  the XPath to select the missing-file-allowed value
   */
  public void setMissingFileAllowedXPath(XPath in_xpathMfa)
  {
    m_xpathMissingFileAllowed = in_xpathMfa;
  }
  
  public XPath getMissingFileAllowedXPath()
  {
    return m_xpathMissingFileAllowed;
  }
	
	protected abstract class Engine
		extends MultiInput.Engine
	{
		protected Engine(Pipeline.Engine pipelineEngine)
		{
			super(pipelineEngine);
		}
	
		/**
		 * An empty filename throws. For a missing file, an empty flag throws, "true" gives a
		 * NullReader, and any other value logs a warning and still opens the file through the
		 * subclass.
		 */
		protected MultiInput.Engine.Reader getReader(Record record)
		{
			String selected = filenameXPath.valueOf(record.getXML());
			if (selected != null && !("".equals(selected)))
			{
				File file = new File(selected);
				if (!file.exists())
				{
		      String strMissingFileAllowed = m_xpathMissingFileAllowed.valueOf(record.getXML());
		      if (null == strMissingFileAllowed || "".equals(strMissingFileAllowed))
		      {
		        throw new RuntimeException("The XPath " + m_xpathMissingFileAllowed.getText() + " did not select a value" +
		            " from the record " + record.getXML().asXML());
		      }
		      
		      // Boolean.valueOf accepts "true" in any case. Other text such as "yes" or "1" counts
		      // as false.
		      if (Boolean.valueOf(strMissingFileAllowed).booleanValue()) // are we allowed to have missing input files
		      {
		        getLogger().fine("The optional file '" + selected + "' is missing.");
		        // Emits no records. processReader still traces a count of zero when the record has
		        // an identity.
		        return new NullReader(record);
		      }
		      else
		      {
		        getLogger().warning(new StringBuilder("The required file '").append(selected)
		            .append("' is missing.  The filename ").
		            append("was selected from the record ").append(record.getXML().asXML()).toString());
		      }
				}
				// Reached both for existing files and for required files that are missing, so the
				// subclass's open reports the failure.
				return getReader(record, file);
			}
			else
				throw new RuntimeException("The XPath " + filenameXPath.getText() + " did not select a filename from the record " + record.getXML().asXML());
		}
		
		protected abstract MultiInput.Engine.Reader getReader(Record record, File file);
    
    protected class NullReader extends MultiInput.Engine.Reader
    {
      protected NullReader(Record record)
      {
        super(record);
      }
      
      protected void read() {} // null reader, null read method!
    }
		
    /**
     * Reports progress summed over every file opened by getInputStream. Entries stay in
     * channelInfo after their channel closes.
     */
    protected class Statistics
      extends Component.Engine.Statistics
    {
      protected Statistics(Timer timer, long granularity, int capacity)
      {
        super(timer, granularity, capacity);
      }

      /**
       * Once set, later calls log only the base statistics.
       */
      boolean done = false;
      
      protected void log()
      {
        super.log();
        
        if (done) return;
        long timeNow = System.currentTimeMillis();
        long totalWork = 0, timeLeft = 0, progress = 0;
        // Same lock as getInputStream, which adds entries while files are opened.
        synchronized (channelInfo)
        {
          if (channelInfo.size() == 0)
            return;
          for (Iterator it = channelInfo.iterator(); it.hasNext();)
          {
            ChannelInfo ci = (ChannelInfo) it.next();
            long timeDelta = timeNow - ci.startTime;
            // A file opened in the same millisecond is treated as open for one second.
            if (timeDelta == 0)
              timeDelta = 1000L;
            totalWork += ci.size;
            // A closed channel counts as fully read.
            if (ci.channel.isOpen())
            {
              try 
              { 
                long pos = ci.channel.position();
                // Projects total time from the fraction read. For example, 10 s to reach byte 25
                // of 100 gives 40 s in total, so 30 s remain. Position 0 adds no estimate.
                long remaining = pos == 0 ? 0 : (long)( timeDelta*ci.size / (double)pos) -timeDelta;
                progress += pos;
                timeLeft += remaining;
              }
              catch (IOException ioe)
              {
              }
            }
            else
            {
              progress += ci.size;
            }
          }
        }
        // Example: 250 of 1000 bytes gives 25.
        final int percent = (int) ((100L * progress) / (double) totalWork);
        // Rounds milliseconds up to whole seconds, so 1500 ms becomes 2.
        timeLeft = (timeLeft/1000) + ((timeLeft % 1000L) == 0 ? 0 : 1);
        // The order must match the {0},{1},{2} slots in the pattern. For example, 3725 s prints as
        // 1:02:05.
        Object[] remaining = {
          new Long(timeLeft % 60L), // seconds
          new Long((timeLeft / 60L) % 60L), // minutes
          new Long((timeLeft / 60L / 60L)) // hours
        };
        String remainingMsg = MessageFormat.format(
          "{2,number,integer}:{1,number,00}:{0,number,00} remaining"
          , remaining);
        MultiFileInput.Engine.this.getLogger().info(MultiFileInput.Engine.this.getName() + ": Progress: " + String.valueOf(progress) + "/" + String.valueOf(totalWork) + " (" + String.valueOf(percent) + "%), " + remainingMsg);
        if (progress == totalWork)
        {
          done = true;
        }
      }
      
    }
    
    protected Component.Engine.Statistics makeStatistics(Timer timer, long granularity, int capacity)
    {
      return new Statistics(timer, granularity, capacity);
    }
	}  
  
  /**Creates a java.io.Reader for the given file as passed in.  It is expected that the
   * encoding should match what the file is encoded in.
   * 
   * @param file The java.io.File object
   * @param encoding The encoding it is encoded into
   * @return A created Reader
   * @throws IOException If file not found or if its encoding was not supported.
   */
  protected java.io.Reader getFileReader(File file, String encoding) throws IOException
  {
    // With a gzipped file, the encoding applies to the decompressed bytes.
    return new InputStreamReader(getInputStream(file),encoding);
  }
  
  /**
   * size is the length on disk, which is the compressed length for gzipped files.
   */
  class ChannelInfo 
  {
    FileChannel channel;
    long size;
    long startTime;
  }
  
  ArrayList channelInfo = new ArrayList();
  
  /**
   * Get an inputstream for a file. Transparently detects if it is gzipped.
   */
  protected InputStream getInputStream(File file) throws IOException
  {
    // assume that the specified file might be GZIPPED; fall back to a plain stream if not.
    FileInputStream fis = new FileInputStream(file);
    InputStream is = null;

    // The GZIPInputStream constructor reads the header, and an IOException there is taken to mean
    // the file is not gzipped.
    boolean compressed = true;
    try
    {
      is = new GZIPInputStream(new BufferedInputStream(fis));
    }
    catch (IOException e)
    {
      compressed = false;
    }

    if (!compressed)
    {
      // The failed gzip attempt already consumed bytes, so the file is reopened to read from its
      // start.
      fis.close();
      fis = new FileInputStream(file);
      is = new BufferedInputStream(fis);
    }
    // The channel belongs to the stream actually used. Its position counts raw bytes pulled
    // through the buffer, which are compressed offsets for gzip.
    FileChannel fc = fis.getChannel();
    
    ChannelInfo ci = new ChannelInfo();
    ci.channel = fc;
    ci.size = fc.size();
    ci.startTime = System.currentTimeMillis();
    synchronized (channelInfo)
    {
      // Every call adds an entry, and nothing here removes it.
      channelInfo.add(ci);
    }
    
    return is;
  }
	
}
