/*
 * Merges records from any number of named input ports onto the single Out port. Records with an
 * identity get a fresh numeric identity from a counter shared by all inputs. The counter is kept
 * in a state file between batches, and a trace of each number lets a later deletion be passed on.
 * Out closes only after the last input closes, counted down from the number of inputs set in
 * batchStarted.
 */
package com.midadex.forge.components.flow;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.base.RecordFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dom4j.Document;

/**
 * The funnel component takes multiple inputs and merges them into a
 * single output.  Records on the output port are re-identified to avoid
 * collisions since two input ports might have the same record identities.
 */
public class Funnel extends Component implements FunnelConfig {
    public Funnel() {
        addOutput("Out");
        setShape(MERGE_SHAPE);
    }

    public void setInputs(String[] inputs) {
        clearInputs();

        for (int i = 0; i < inputs.length; i++) {
            addInput(inputs[i]);
        }
    }

    public Component.Engine getEngine(Pipeline.Engine pipelineEngine) { return new Engine(pipelineEngine); }

    protected class Engine extends Component.Engine {
        long sequence = 0;

        /**
         * Synchronized so ids stay distinct across all input ports; the same Engine lock also
         * guards the count of open ports.
         */
        synchronized long nextSequence() { return sequence++; }

        InputPort[] in;
        OutputPort out = new OutputPort();

        int openInputPorts;

        protected Engine(Pipeline.Engine pipelineEngine) {
            super(pipelineEngine);

            String[] inputs = Funnel.this.getInputs();

            in = new InputPort[inputs.length];
            for (int i = 0; i < inputs.length; i++) {
                in[i] = new InputPort(inputs[i]) {
                    protected void process(Record record) {
                        // Records without an identity pass through unchanged and leave no trace.
                        if (record.getIdentity() == null) {
                            out.emit(record);
                        } else {
                            final long id = nextSequence();
                            trace(record, traceBytes(id));
                            out.emit(createRecord(id, record.getXML()));
                        }
                    }

                    // The bytes are the single long written by traceBytes, which names the
                    // identity whose trace is told of the delete.
                    protected void handleDelete(byte bytes[]) throws IOException {
                        DataInputStream in =
                                new DataInputStream(new ByteArrayInputStream(bytes));

                        extractTrace(in.readLong()).notifyDelete();
                    }

                    // With three inputs, the third call takes the count from 1 to 0 and closes
                    // Out.
                    protected void portClosed() {
                        synchronized (Engine.this) {
                            if (--openInputPorts == 0) {
                                out.close();
                            }
                        }
                    }
                };
            }
        }

        protected void batchStarted() throws IOException {
            openInputPorts = Funnel.this.getInputs().length;

            File file = new File(getStateDirectory(), "sequence");
            if (file.exists()) {
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                sequence = in.readLong();
                in.close();
            }

            // With no inputs, no port will ever close, so a queued task closes Out instead.
            if (openInputPorts == 0) {
                enqueueTask(new Runnable() { public void run() { out.close(); } });
            }
        }

        protected void batchEnded() throws IOException {
            // When the counter is still 0, no file is written.
            if (sequence > 0) {
                DataOutputStream out =
                        new DataOutputStream(
                                new FileOutputStream(new File(getStateDirectory(), "sequence")));

                out.writeLong(sequence);
                out.close();
            }
        }

        Record createRecord(long id, Document document) {
            return getRecordFactory().createRecord(String.valueOf(id), document);
        }

        /**
         * Encodes the id as eight big-endian bytes, the form handleDelete reads back.
         */
        byte[] traceBytes(long id) {
            try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final DataOutputStream out = new DataOutputStream(baos);
                out.writeLong(id);
                out.flush();
                return baos.toByteArray();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        RecordFactory.Trace extractTrace(long id) {
            return getRecordFactory().extractTrace(String.valueOf(id), getPipelineEngine());
        }
    }
}
