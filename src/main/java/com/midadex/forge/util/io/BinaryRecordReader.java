package com.midadex.forge.util.io;

import com.midadex.forge.util.flat.FlatProperty;
import com.midadex.forge.util.flat.FlatRecord;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * Reads records from a BinaryFormatInputStream and produces Documents which
 * represent the data.
 */
public class BinaryRecordReader
{
    /**
     * Bits of the per-record features word. Messages are bit 4 and group key descriptions are bit
     * 8.
     */
    static final int RECORD_HAS_PVALS = 1;
    static final int RECORD_HAS_DVALS = 2;
    static final int RECORD_HAS_GRP_KEY_DESC = 8;
    static final int RECORD_HAS_MSGS = 4;
    static final long MAX_UINT32 = 0xFFFFFFFFL;

    BinaryFormatInputStream in;
    /**
     * Maps name IDs to names across records. A name defined in one record is referred to by ID in
     * later ones, so one reader must read the whole stream in order.
     */
    Map propNameIDs;

    public BinaryRecordReader(BinaryFormatInputStream in)
    {
        this.in = in;
        propNameIDs = new HashMap();
    }

    public boolean hasNext()
        throws IOException
    {
        return in.available() > 0;
    }

    /** Returns the next record, or null at end of input **/
    public Document next()
        throws IOException
    {
        DocumentFactory docFactory;
        docFactory = PreferredDocumentFactory.getDocumentFactory();
        Document doc = docFactory.createDocument(docFactory.createElement ("record"));
        FlatRecord record = new FlatRecord(doc);

        int features = 0;
        boolean hasPvals;
        boolean hasDvals;

        try {
            // EOF exactly at a record boundary is the normal end and yields null. EOF anywhere
            // later in the record propagates.
            features = in.readInt();
            int pvals = features & RECORD_HAS_PVALS;
            hasPvals = pvals > 0;
            int dvals = features & RECORD_HAS_DVALS;
            hasDvals = dvals > 0;
        } catch (EOFException eofe) {
            return null;
        }

	    // Records carrying group key descriptions or messages are rejected, because their layout
	    // is not parsed here.
	    int test = features & RECORD_HAS_GRP_KEY_DESC;
        if (test > 0) {
            throw new IOException("Group key descriptions are not supported by this binary record reader");
        }
        test = features & RECORD_HAS_MSGS;
        if (test > 0) {
            throw new IOException("Messages are not supported by this binary record reader");
        }

        if (hasPvals) {
            int numPvals = in.readInt();

            for (int i = 0; i < numPvals; i++) {
                in.readInt(); // Read and ignore the property value id
                FlatProperty prop = null;
                String name;
                int propNameID = in.readInt();
                // ID 0 marks a name's first use: the name string and its new ID follow. Any
                // nonzero ID must have been defined earlier in this stream.
                if (propNameID == 0) {
                    /* At this point, we have come across a property name not yet
                     * encountered in the input.  The name is followed by the ID
                     * that later records use to refer to it; remember the pair. */

                    name = in.readString();
                    int value = in.readInt();
                    propNameIDs.put(new Integer(value), name);
                    prop = record.addProperty(name);
                } else {
                    name = (String) propNameIDs.get(new Integer(propNameID));
                    prop = record.addProperty(name);
                }
                prop.setValue(in.readString());
            }
        }

        if (hasDvals) {
            int numDvals = in.readInt();
            for (int i = 0; i < numDvals; i++) {
                int dval_id = in.readInt();
                // Each dval becomes a dval_id_ref property holding its ID as an unsigned decimal.
                String dval_id_str = dvalIdToString(dval_id);

                in.readInt(); // Read and ignore the following int

                FlatProperty prop = record.addProperty("dval_id_ref");
                prop.setValue(dval_id_str);
            }
        }

        return doc;
    }

    /** 
     *  This method converts a signed 4-byte int to a positive string.
     *  The input holds unsigned 32-bit ids, but Java reads them as signed
     *  ints, so ids of 2^31 and above appear as negative numbers.  This
     *  method converts each of the negative numbers back into the
     *  positive one.
     */

    static String dvalIdToString( int integer )
    {
        // For example, -1 gives 4294967295 and -2147483648 gives 2147483648.
        if( integer >= 0 ) {
            return String.valueOf( integer );
        } else {
            /* A negative int n stands for the unsigned value 2^32 + n */
            long positiveDvalID = MAX_UINT32 + integer + 1;
            return String.valueOf( positiveDvalID );
        }
    }
}
