/*
 * Adds a dval_id property to each record on the Dimensions port, drawing ids from an IdManager
 * that exists only once the Range port has closed and its largest maximum is known. Records that
 * already carry dval_id pass straight through. Records arriving before that point are parked in a
 * disk store with their keys kept in order. They get ids and are emitted once every input port has
 * closed, after which Out is closed. The range bounds persist in a state file between batches, so
 * the id sequence keeps rising across runs.
 */
package com.midadex.forge.components.midadex;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.DiskRecordDataStore;
import com.midadex.forge.base.IdManager;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordData;
import com.midadex.forge.base.RecordFactory;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public class DValIdGenerator extends Component implements DValIdGeneratorConfig
{
    IdManager idMgr = null;
        
    public DValIdGenerator()
    {
        addInput("Dimensions");
        addInput("Range");		
        addOutput("Out");
        setShape(DATA_SHAPE);
    }	

    protected Component.Engine getEngine(Pipeline.Engine pipelineEngine)
    {
        return new Engine(pipelineEngine);
    }

    protected class Engine extends Component.Engine
    {
        protected Engine(Pipeline.Engine pipelineEngine)
        {

            super(pipelineEngine);

            // range input port is used to set idmgr's lowest usable value

            range = new InputPort("Range")  
            {

                // Sentinels: minimum only falls, and maximum only rises above Integer.MAX_VALUE. A
                // maximum of 100 is therefore ignored, and with no range data ids begin at
                // Integer.MAX_VALUE + 1.
                long minimum = Long.MAX_VALUE;
                long maximum = Integer.MAX_VALUE;
                boolean processedrecord = false;

                // Each record may carry minimum and maximum properties; updates lock the port so
                // concurrent records cannot lose a smaller or larger value. Non-numeric text
                // throws NumberFormatException.
                protected void process(Record record) throws IOException 
                {
                    XPath minXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='minimum']");
                    XPath maxXPath =  PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='maximum']");
                    Element min = (Element) minXPath.selectSingleNode(record.getXML().getRootElement());
                    Element max = (Element) maxXPath.selectSingleNode(record.getXML().getRootElement()); 
                    processedrecord = true;
                    long temp = 0;
                    if (min!=null) { 
                        temp = ((Long.valueOf(min.getText())).longValue());
                        synchronized(this) {
                            if(temp<minimum) {
                                minimum=temp;
                            }
                        }
                    }
                    if (max!=null) {
                        temp = ((Long.valueOf(max.getText())).longValue());
                        synchronized(this) {
                            if (temp>maximum) {
                                maximum=temp;
                            }
                        }
                    }
                }

                // Restores the bounds saved by an earlier batch in place of the sentinels.
                protected void batchStarted() throws IOException 
                {
                    File file = new File(getStateDirectory(),"sequence");
                    if (file.exists()) {
                        DataInputStream in = new DataInputStream(new FileInputStream(file));
                        minimum = in.readLong();
                        maximum = in.readLong();
                        in.close();
                    }			
                }
                protected void batchEnded() throws IOException 
                {	
                    // Writes only when a bound has moved off its sentinel, so a batch without
                    // range data leaves an earlier file as it was.
                    if ((minimum < Long.MAX_VALUE) || (maximum > Integer.MAX_VALUE)) {
                        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(getStateDirectory(),"sequence")));
                        out.writeLong(minimum);
                        out.writeLong(maximum);
                        out.close();
                    }			
                }

                protected void portClosed() throws IOException {

                    // Ids begin one above the largest maximum: with maximum 5000000000 the first
                    // id is 5000000001, and the minimum plays no part. idMgr must be set before
                    // inputPortClosed so the parked records can be numbered.
                    idMgr = new IdManager(new File(getStateDirectory(),"LocalIdManager"),maximum+1);

                    super.portClosed();
                    inputPortClosed();		
                }			

            };

            out = new OutputPort("Out");

            in = new InputPort("Dimensions")  
            {

                // Reassigned for every stored record, so it reflects only the last one; when true
                // the store is closed and kept at batch end, otherwise destroyed.
                boolean updates = false;

                protected void batchStarted() throws IOException 
                {
                    // A fresh store in the state directory each batch holds records parked until
                    // ids can be assigned.
                    storage = new DiskRecordDataStore(new File(getStateDirectory(),"records")); 
                }
                protected void batchEnded() throws IOException 
                {	
                    if (updates)
                        storage.close();
                    else
                        storage.destroy();
                }

                protected void process(Record record) throws IOException 
                {
                    XPath xpathDvalId = PreferredDocumentFactory.getDocumentFactory().createXPath("/record/property[@name='dval_id']");
                    Node node = xpathDvalId.selectSingleNode(record.getXML().getRootElement());	
                    if(null != node) {
                        out.emit(record);
                    }
                    else if (idMgr == null)
                    {
                        updates = record.getIdentity() != null;
                        // The key goes into stored so the record can be fetched, numbered and
                        // emitted once all ports close.
                        byte[] b = storage.put(new RecordData(record));
                        if (updates) {
                            trace(record, b);
                        }
                        stored.add(b);				
                    }
                    else
                    {
                        Element element = record.getXML().getRootElement();
                        element.addElement("property").addAttribute("name", "dval_id").setText(Long.toString(idMgr.getId()));
                        out.emit(record);
                    }

                }   
                // Looks up the parked record's identity, notifies its trace of the deletion when
                // the record factory finds one, then drops the record from the store.
                protected synchronized void handleDelete(byte[] bytes) throws IOException 
                {
                    String id = storage.get(bytes).getIdentity();
                    RecordFactory.Trace trace = getRecordFactory().extractTrace(id,getPipelineEngine());
                    if (trace != null) trace.notifyDelete();
                    storage.remove(bytes);
                }

                protected void portClosed() throws IOException {
                    super.portClosed();
                    inputPortClosed();
                }

            };

        }

        DiskRecordDataStore storage;
        List stored = new ArrayList();

        Engine.InputPort range;
        Engine.InputPort in;
        Engine.OutputPort out;
        int numClosed = 0;

        /**
         * Counts closed ports under the engine lock; only the call that closes the last declared
         * input drains the parked records, so they are emitted once.
         */
        protected void inputPortClosed()  {
            boolean allClosed = false;
            synchronized(this) {
                numClosed++;
                allClosed = (numClosed == getInputs().length);
            }
            if (allClosed) {
                for (Iterator it = stored.iterator(); it.hasNext();) {
                    byte[] b = (byte[])it.next();
                    try {
                        RecordData rd = storage.get(b);
                        Element element = rd.getXML().getRootElement();
                        element.addElement("property").addAttribute("name", "dval_id").setText(Long.toString(idMgr.getId()));
                        out.emit(getRecordFactory().createRecord(rd.getIdentity(),rd.getXML()));
                    }
                    catch(IOException ie) {
                        // Rethrown unchecked because this method declares no IOException.
                        throw new RuntimeException("IO Error",ie);
                    }				
                }
                out.close();
            }
        }

    }
}
