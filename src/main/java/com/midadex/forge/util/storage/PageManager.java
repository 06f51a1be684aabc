package com.midadex.forge.util.storage;

import java.io.IOException;

/*
 * Provides a page source that keeps track of page allocations and deallocations
 * by way of an internal PageNumManager.
 */
public class PageManager extends PageSourceFilter {
	PageNumManager pageNumManager;
	
	public PageManager(PageSource pageSource, PageNumManager pageNumManager) {
		super(pageSource);
		this.pageNumManager = pageNumManager;
	}
	
	/**
	 * The page is requested with read false, so its old contents are not loaded.
	 */
	public Page allocatePage() throws IOException {
		return getPage(pageNumManager.allocatePageNum(), false);
	}
	
	public void freePage(Page page) throws IOException {
		page.setDirty(false);  // Throw out what's accumulated
		pageNumManager.freePageNum(page.getPageNum());  // And free the page
	}
	
	public void sync() throws IOException {
		// The number manager writes its state through the page source, so it syncs before the
		// layers below.
		pageNumManager.sync();
		super.sync();
	}
	
	public void close() throws IOException {
		pageNumManager.sync();
		super.close();
	}

	public static interface PageNumManager {
		void sync() throws IOException;
		long allocatePageNum();
		void freePageNum(long pageNum);
	}
}
