package com.midadex.forge.util.storage;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

/*
 * 
 * Provides page access through a page source/number, given a FileChannel and a page size.
 * Open pages are tracked by weak reference, so repeated requests for a page number share
 * one page object while it is still reachable.  If the page object is dirtied, its byte
 * buffer is written out to the file.
 */

public class PageFile implements PageSource {
	FileChannel	fileChannel;
	final int	pageSize;
	
	class FilePage implements Page {
		ByteBuffer byteBuffer;
		long pageNum;
		
		public FilePage(long pageNum) {
			this.byteBuffer = null;
			this.pageNum = pageNum;
		}
		
		public long getPageNum() {
			return pageNum;
		}
	
		public ByteBuffer getByteBuffer() {
			return byteBuffer;
		}
	
		public synchronized void setDirty(boolean dirty) throws IOException {
			if (!dirty)
				return;
			// clear() makes the whole page be written, not just up to the current limit.
			byteBuffer.clear();
			for (long pos = pageNum * pageSize;byteBuffer.hasRemaining();) {
				// A write may store fewer bytes than remain, so it loops at advancing offsets.
				pos += fileChannel.write(byteBuffer, pos);
			}
			// Reset the position so the buffer can be used again.
			byteBuffer.flip();
		}
	
		synchronized void get(boolean read) throws IOException {
			if (byteBuffer != null)
				return;
	
			long pos = pageNum * pageSize;
			// A fresh buffer is zero-filled, so unread pages and pages past end of file read as
			// zeros.
			byteBuffer = ByteBuffer.allocate(pageSize);
			if (!read || pos >= fileChannel.size()) 
				return;
	
			// If the file ends mid-page, the flip leaves the limit at the bytes actually read.
			for (int n;byteBuffer.hasRemaining() && (n = fileChannel.read(byteBuffer, pos)) != -1;) {
				pos += n;
			}
			// There's no flip() on read(), which means
			// that we have to call this to set up for
			// read-mode.
			byteBuffer.flip();
		}
	}

	/**
	 * Weak references let unused pages be collected; the reverse map finds the page number for a
	 * cleared reference.
	 */
	Map pageNumsByWeakRef = new HashMap();
	Map openPagesByPageNum = new HashMap();
	ReferenceQueue referenceQueue = new ReferenceQueue();
	
	synchronized void cleanup() {
		for (WeakReference ref;null != (ref = (WeakReference) referenceQueue.poll());) {
			// The two-argument remove leaves a newer reference for the same page number in place.
			openPagesByPageNum.remove(pageNumsByWeakRef.remove(ref), ref);
		}
	}
	
	public PageFile(FileChannel fileChannel, int pageSize) {
		this.fileChannel = fileChannel;
		this.pageSize = pageSize;
	}
	
	public int getPageSize() {
		return pageSize;
	}

	public Page getPage(long pageNum, boolean read) throws IOException {
		Long key = new Long(pageNum);
		FilePage page = null;
		
		// Lookup and creation under the lock give concurrent callers one shared FilePage; the read
		// itself happens outside it.
		synchronized (this) {
			cleanup();
			WeakReference ref = (WeakReference) openPagesByPageNum.get(key);
			if (ref != null) {
				page = (FilePage) ref.get();
			}
	    	if (page == null) {
	    		page = new FilePage(pageNum);
	    		ref = new WeakReference(page, referenceQueue);
	    		openPagesByPageNum.put(key, ref);
	    		pageNumsByWeakRef.put(ref, key);
	    	}
		}
		
		page.get(read);
		
		return page;
	}
	
	public synchronized void sync() throws IOException {
		cleanup();
		fileChannel.force(true);
	}
	
	public void close() throws IOException {
		cleanup();
		fileChannel.close();
	}
}
