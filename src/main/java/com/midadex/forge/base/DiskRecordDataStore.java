package com.midadex.forge.base;

import com.midadex.forge.util.io.FileChannelManager;
import com.midadex.forge.util.io.InMemoryFreeSpaceManager;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/** A {@link RecordDataStore} that keeps {@link RecordData} in a file.
 *
 *  <p> Each stored object takes the space of its identity and its XML text
 *  in the file; its memo holds the position and the length of that space.
 *  The file keeps its contents when the store is closed, and a store opened
 *  on an existing file continues from them.
 */
public class DiskRecordDataStore implements RecordDataStore {
  File file;
  FileChannelManager channel;

  public DiskRecordDataStore(File file) throws IOException {
    this.file = file;
    FileChannel fileChannel = new RandomAccessFile(file, "rw").getChannel();
    channel = new FileChannelManager(new InMemoryFreeSpaceManager(0,
        fileChannel, fileChannel.size() > 0), fileChannel);
  }

  public int getMemoLength() {
    return 16;
  }

  public byte[] put(RecordData recordData) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    String identity = recordData.getIdentity();
    out.writeBoolean(identity != null);
    if (identity != null) {
      out.writeUTF(identity);
    }
    Document xml = recordData.getXML();
    out.writeBoolean(xml.getRootElement() != null);
    if (xml.getRootElement() != null) {
      out.write(xml.asXML().getBytes("UTF-8"));
    }
    out.flush();
    byte[] bytes = baos.toByteArray();

    long start = channel.allocateSpace(bytes.length);
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    while (buf.hasRemaining()) {
      channel.write(buf, start + buf.position());
    }

    byte[] memo = new byte[getMemoLength()];
    ByteBuffer.wrap(memo).putLong(start).putLong(bytes.length);
    return memo;
  }

  public RecordData get(byte[] memo) throws IOException {
    ByteBuffer memoBuf = ByteBuffer.wrap(memo);
    long start = memoBuf.getLong();
    byte[] bytes = new byte[(int) memoBuf.getLong()];
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    while (buf.hasRemaining()) {
      if (channel.read(buf, start + buf.position()) < 0) {
        throw new IOException("Record data beyond the end of " + file);
      }
    }

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    String identity = in.readBoolean() ? in.readUTF() : null;
    Document xml;
    if (in.readBoolean()) {
      try {
        xml = new SAXReader(PreferredDocumentFactory.getDocumentFactory())
            .read(in);
      } catch (DocumentException de) {
        throw new IOException("Unable to read record data from " + file, de);
      }
    } else {
      xml = PreferredDocumentFactory.getDocumentFactory().createDocument();
    }
    return new RecordData(identity, xml);
  }

  public void remove(byte[] memo) throws IOException {
    ByteBuffer memoBuf = ByteBuffer.wrap(memo);
    long start = memoBuf.getLong();
    channel.freeSpace(start, memoBuf.getLong());
  }

  public void clear() throws IOException {
    channel.clear();
  }

  /** Closes the store, keeping its file. */
  public void close() throws IOException {
    channel.close();
  }

  /** Closes the store and deletes its file. */
  public void destroy() throws IOException {
    channel.close();
    file.delete();
  }
}
