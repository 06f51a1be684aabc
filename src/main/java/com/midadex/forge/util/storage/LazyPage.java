package com.midadex.forge.util.storage;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 
 * Provides page access through a page source/number without actually faulting the page in
 * until one of the access methods is called.
 */

public class LazyPage implements Page {
	PageSource pageSource;
	long pageNum;
	boolean read;
	Page underlier;
	
	/**
	 * Nothing is fetched here; the read flag is kept for the first access.
	 */
	public LazyPage(PageSource pageSource, long pageNum, boolean read) throws IOException {
		this.pageSource = pageSource;
		this.pageNum = pageNum;
		this.read = read;
	}
	
	public long getPageNum() {
		return pageNum;
	}

	public ByteBuffer getByteBuffer() throws IOException {
		return getUnderlier().getByteBuffer();
	}

	public void setDirty(boolean dirty) throws IOException {
		getUnderlier().setDirty(dirty);
	}

	/**
	 * Synchronized so the page is fetched from the source at most once.
	 */
	synchronized Page getUnderlier() throws IOException {
		if (underlier == null)
			underlier = pageSource.getPage(pageNum, read);
		return underlier;
	}
}
