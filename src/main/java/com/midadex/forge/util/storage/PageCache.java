package com.midadex.forge.util.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/*
 * Caches pages from an underlying page source.  Repeated get calls return the cached
 * page.  It is declared "dirty" by the consumer when dirtying is required.  When it
 * is evicted from the cache or synced, the underlier gets the accumulated dirty state.  The set of
 * pages is limited by evicting the least recently touched pages when the size exceeds a certain limit.
 */
public class PageCache extends PageSourceFilter {
	int	maxEntries;
	Map pagesByNum = new HashMap();
	/**
	 * Keys are ages taken from nextAge, so the first key is the least recently touched page.
	 */
	SortedMap pagesByAge = new TreeMap();  // Sorted by age
	long nextAge = 0;
	
	class CachePage implements Page {
		Page underlier;
		Long age;
		boolean dirty;
		long pageNum;
		
		public CachePage(long pageNum) {
			this.pageNum = pageNum;
			this.underlier = null;
			this.age = null;
			this.dirty = false;
		}
		
		/**
		 * Moves this page to the newest age and registers it; past maxEntries the oldest page is
		 * unlinked and returned so the caller can flush it outside the cache lock.
		 */
		CachePage touch() throws IOException {
			CachePage dropPage = null;
			synchronized (PageCache.this) {
				if (age != null)
					pagesByAge.remove(age);
				pagesByAge.put(age = new Long(nextAge++), this);
				pagesByNum.put(new Long(pageNum), this);
				if (pagesByAge.size() > maxEntries) {
					Object dropKey = pagesByAge.firstKey();
					dropPage = (CachePage) pagesByAge.remove(dropKey);
					pagesByNum.remove(new Long(dropPage.getPageNum()));
				}
			}
			return dropPage;
		}

		public long getPageNum() {
			return pageNum;
		}
	
		public ByteBuffer getByteBuffer() throws IOException {
			return underlier.getByteBuffer();
		}
		
		/**
		 * Dirtying also counts as a use and may evict another page.
		 */
		public void setDirty(boolean dirty) throws IOException {
			synchronized (this) {
				this.dirty = dirty;
			}
			CachePage dropPage = touch();
			if (dropPage != null)
				dropPage.flush();
		}
		
		/**
		 * Pages never fetched have nothing to pass down.
		 */
		synchronized void flush() throws IOException {
			if (underlier != null) {
				underlier.setDirty(dirty);
				dirty = false;
			}
		}
		
		/**
		 * Only the first call fetches, so its read flag decides whether contents were loaded.
		 */
		synchronized void get(boolean read) throws IOException {
			if (underlier != null)
				return;
			underlier = PageCache.this.underlier.getPage(pageNum, read);
		}
	}

	public Page getPage(long pageNum, boolean read) throws IOException {
		Long key = new Long(pageNum);
		CachePage page = null;
		CachePage dropPage = null;
		synchronized (this) {
			page = (CachePage) pagesByNum.get(key);
			if (page == null) {
				page = new CachePage(pageNum);
			}
			dropPage = page.touch();
		}
		
		// Flushed after the cache lock is released so the underlier's I/O does not hold it.
		if (dropPage != null)
			dropPage.flush();
		page.get(read);
		
		return page;
	}

	public PageCache(PageSource pageSource, int maxEntries) {
		super(pageSource);
		this.maxEntries = maxEntries;
	}
	
	/**
	 * Only pages still cached are flushed here; evicted ones were flushed when dropped.
	 */
	public synchronized void sync() throws IOException {
		for (Iterator i = pagesByNum.values().iterator();i.hasNext();) {
			((CachePage) i.next()).flush();
		}
		super.sync();
	}

	public synchronized void close() throws IOException {
		sync();
		super.close();
	}
}
