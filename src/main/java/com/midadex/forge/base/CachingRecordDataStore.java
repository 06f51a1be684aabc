package com.midadex.forge.base;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <code>CachingRecordDataStore</code> extends the
 * {@link DiskRecordDataStore}
 * by adding support for in-memory caching of frequently accessed
 * <code>RecordData</code>.
 * <p>
 * The size of the cache is controlled by the parameter <code>cacheSize</code>
 * passed in the constructor. If this value is set to 50000, for example, the
 * <code>RecordData</code> for the 50,000 most recently accessed records will
 * be held in memory; older entries in the cache will be replaced with newer
 * ones if <code>cacheSize</code> is exceeded.
 * <p>
 * The <code>RecordData</code> cache uses an LRU (Least Recently Used)
 * strategy when old entries are replaced in the cache.
 *
 */
public class CachingRecordDataStore
extends DiskRecordDataStore
{
  Map lruCache;

  long hits;
  long misses;

  public CachingRecordDataStore(File f, int cacheSize) throws IOException
  {
    super(f);

    if (cacheSize < 1)
    {
      throw new IllegalArgumentException("Illegal cache size " + cacheSize +
        ", the value must be greater than 0.");
    }

    hits = 0;
    misses = 0;

    // Create an LRU cache with specified size
    lruCache = new LinkedHashMap(cacheSize, 1.0f, true)
    {
      // Override removeEldestEntry(Map.Entry eldest)
      // to specify eviction criteria
      protected boolean removeEldestEntry(Map.Entry eldest)
      {
        // Access order makes the eldest entry the least recently used one. With cacheSize 2,
        // putting a third key drops whichever of the first two was touched least recently.
        return size() > cacheSize;
      }
    };
  }

  public byte[] put(RecordData data) throws IOException {
    byte[] memo = super.put(data);
    // Keys are wrapped in ByteBuffer because byte arrays compare by identity, while ByteBuffers
    // compare by content.
    synchronized (this) { lruCache.put(ByteBuffer.wrap(memo),data); }
    return memo;
  }

  public RecordData get(byte[] key)
  throws IOException
  {
    RecordData result;

    ByteBuffer byteBufferKey = ByteBuffer.wrap(key);

    // Get the result from cache. If data is not there, get it from disk
    // and add to cache
    synchronized (this)
    {
      // In an access-ordered map, get also marks the entry as most recently used.
      result = (RecordData) lruCache.get(byteBufferKey);
      if (result == null)
      {
        // A miss is counted before the disk read, even if that read then fails.
        misses++;
      }
      else
      {
        hits++;
      }
    }

    if (result == null)
    {
      synchronized (this)
      {
        result = super.get(key);
        lruCache.put(byteBufferKey, result);
      }
    }

    // Callers receive a new RecordData built from the cached one, never the cached instance.
    return new RecordData(result);
  }

  public synchronized void remove(byte key[]) throws IOException
  {
    // The disk record is removed first. If that throws, the cache entry stays.
    super.remove(key);
    lruCache.remove(ByteBuffer.wrap(key));
  }

  public synchronized void clear() throws IOException
  {
    lruCache.clear();
    super.clear();
  }

  public synchronized void destroy() throws IOException
  {
    lruCache.clear();
    super.destroy();
  }

  public synchronized long getHitCount()
  {
    return hits;
  }

  public synchronized long getMissCount()
  {
    return misses;
  }

  public synchronized long getCacheSize()
  {
    return lruCache.size();
  }
}
