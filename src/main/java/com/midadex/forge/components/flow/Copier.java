package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.util.xml.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.dom4j.Document;

/**
 * Duplicates each record it receives as input onto each of its configured outputs.
 * <p>
 * This component is compatible with updating.  A delete at the input
 * deletes all of the output records derived from that input record.
 * <p>
 * @see com.midadex.forge.components.flow
 */
public class Copier extends Component
    implements CopierConfig
{
    /**
     * Sets the names of all output ports.
     * @param outputs An array containing the names of output ports.
     */
    public void setOutputs(String[] outputs)
    {
        // Existing outputs are removed first, so the array replaces the configured outputs rather
        // than adding to them.
        clearOutputs();
        for (int i = 0; i < outputs.length; i++)
            addOutput(outputs[i]);
    }
    
    /**
     * Constructor.
     */
    public Copier()
    {
        addInput("In");
        setShape(EXTRACT_SHAPE);
    }
    
    /**
     * The execution engine.
     */
    protected class Engine extends Component.Engine
    {
        /**
         * The next unused record ID sequence.
         */
        long sequence = 0;
        
        /**
         * The input port.
         */
        InputPort in;
        
        /**
         * The output ports.
         */
        OutputPort[] out;

        /**
         * Gets the next unused record ID sequence and increments.
         * @return The next unused record ID sequence.
         */
        synchronized long reserveSequence()
        {
            // Advances by the number of outputs, one ID per output. For example, with sequence at
            // 6 and 3 outputs, this returns 6, uses IDs 6, 7 and 8, and leaves 9.
            long result = sequence;
            sequence += out.length;
            return result;
        }

        /**
         * Constructor.
         * @param parent The parent pipeline engine.
         */
        protected Engine(Pipeline.Engine parent)
        {
            super(parent);

            // The number of outputs must stay the same across batches, since handleDelete rebuilds
            // the ID range from out.length.
            String[] outputs = getOutputs();
            out = new OutputPort[outputs.length];
            for (int i = 0; i < outputs.length; i++)
                out[i] = new OutputPort(outputs[i]);

            in = new InputPort()
            {
                protected void portClosed()
                {
                    for (Iterator i = getOutputPorts().iterator(); i.hasNext();)
                        ((OutputPort) i.next()).close();
                }
    
                protected void process(Record record)
                    throws IOException
                {
                    if (record.getIdentity() == null)
                    {
                        // Records without identity need no trace; emit a copy on every output.
                        for (Iterator i = getOutputPorts().iterator(); i.hasNext();)
                            ((OutputPort) i.next()).emit(Engine.this.createRecord(record.getXML()));
                    }
                    else
                    {
                        // Reserve one ID per output and record the start of that
                        // range as trace, so a later delete can reach every
                        // record derived from this one.
                        long nextId = reserveSequence();
                        
                        trace(record, traceBytes(nextId));
    
                        // The iteration order of the output ports decides which ID each output
                        // receives.
                        for (Iterator i = getOutputPorts().iterator(); i.hasNext(); ++nextId)
                            ((OutputPort) i.next()).emit(Engine.this.createRecord(nextId, record.getXML()));
                    }
                }
    
                protected void handleDelete(byte[] bytes)
                    throws IOException
                {
                    // Delete every output record derived from this input record.
                    // The IDs of the range are never reused in a later batch.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                    // The 8-byte start ID written by traceBytes.
                    long start = in.readLong();
                    for (int i = 0; i < out.length; ++i)
                        Engine.this.extractTrace(start + i).notifyDelete();
                }
            };
        }
        
        /**
         * Restores the sequence so that IDs keep increasing across batches.
         */
        protected void batchStarted()
            throws IOException
        {
            File file = new File(getStateDirectory(), "sequence");
            if (file.exists())
            {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                sequence = in.readLong();
                in.close();
            }
        }
    
        protected void batchEnded()
            throws IOException
        {
            // Written only once an ID has been reserved.
            if (sequence > 0)
            {
                DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(getStateDirectory(), "sequence")));
                out.writeLong(sequence);
                out.close();
            }
        }

        RecordFactory.Trace extractTrace(long id)
        {
            return getRecordFactory().extractTrace(String.valueOf(id), getPipelineEngine());
        }
        
        byte[] traceBytes(long start)
            throws IOException
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeLong(start);
            out.flush();
            return baos.toByteArray();
        }
        
        Record createRecord(Document document)
        {
            // Deep copy, so that each output receives its own document.
            return getRecordFactory().createRecord(XMLHelper.deepCopy(document));
        }
        
        Record createRecord(long id, Document document)
        {
            // Deep copy, so that each output receives its own document.
            return getRecordFactory().createRecord(String.valueOf(id), XMLHelper.deepCopy(document));
        }
    }
    
    protected Component.Engine getEngine(Pipeline.Engine parent)
    {
        return new Engine(parent);
    }
}
