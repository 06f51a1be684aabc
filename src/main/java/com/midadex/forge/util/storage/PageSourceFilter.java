/*
 * Forwards each PageSource call unchanged to the wrapped source, so subclasses override only the
 * calls they change and still reach that source through super.
 */
package com.midadex.forge.util.storage;

import java.io.IOException;

/*
 * A filter that passes calls directly to an underlying PageSource.
 */
public class PageSourceFilter implements PageSource {
	/**
	 * Set only by the constructor; subclasses also read this field directly to fetch pages from
	 * the wrapped source.
	 */
	PageSource underlier;
	
	public int getPageSize() {
		return underlier.getPageSize();
	}
	
	public PageSourceFilter(PageSource underlier) {
		this.underlier = underlier;
	}
	
	public Page getPage(long pagenum, boolean read) throws IOException {
    	return underlier.getPage(pagenum, read);
	}

	public void sync() throws IOException {
		underlier.sync();
	}
	
	public void close() throws IOException {
		underlier.close();
	}
}
