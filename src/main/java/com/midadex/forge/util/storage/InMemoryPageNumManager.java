package com.midadex.forge.util.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Free page numbers are kept as ranges keyed by exclusive top, with the inclusive bottom as value;
 * {10 -> 7} means pages 7, 8 and 9 are free.
 */
public class InMemoryPageNumManager implements PageManager.PageNumManager {
	SortedMap freeRanges = new TreeMap();
	long statePageNum;
	PageSource pageSource;

	public InMemoryPageNumManager(long pageNum, PageSource pageSource, boolean reconstitute) throws IOException {
		this.pageSource = pageSource;
		this.statePageNum = pageNum;

		if (reconstitute)
			reconstitute();
		else {
			// Create a range of pages that is, initially, the full range of
			// available page numbers starting from page zero, minus one more
			// page for the state page (because the pool will have to be saved
			// on a page, and that page will have to be allocated from
			// the pool).
			freeRanges.put(new Long(Long.MAX_VALUE), new Long(0));
			// The state page is taken out of the pool so no allocation can ever hand it out.
			allocatePageNum(this.statePageNum);
		}
	}

	/**
	 * Each reserved page number is removed from the pool after the state page.
	 */
	public InMemoryPageNumManager(long pageNum, PageSource pageSource, long[] reserves) throws IOException {
		this(pageNum, pageSource, false);

		for (int i = 0; i < reserves.length; i++) {
			allocatePageNum(reserves[i]);
		}
	}
	
	/**
	 * Reads the chain written by sync; the total range count comes only from the first page, and
	 * reading stops once that many ranges are loaded.
	 */
	void reconstitute() throws IOException {
		int ranges = 0;
		for (long nextPage = statePageNum;;) {
			ByteBuffer buffer = pageSource.getPage(nextPage, true).getByteBuffer().duplicate();
			if (ranges == 0) {
				ranges = buffer.getInt();
			}
			
			int rangesThisPage = buffer.getInt();
			for (int i = 0;i < rangesThisPage;i++) {
				freeRanges.put(new Long(buffer.getLong()), new Long(buffer.getLong()));
			}
			if (ranges == freeRanges.size())
				break;
			nextPage = buffer.getLong();
		}
	}

	/**
	 * Walks free page numbers in ascending order without allocating them; sync uses it to pick
	 * continuation pages.
	 */
	class FreePageIterator {
		Iterator iter;
		long page;
		long top;
		
		FreePageIterator() {
			this.iter = freeRanges.entrySet().iterator();
			moveNext();
		}
		
		void moveNext() {
			Map.Entry entry = (Map.Entry) iter.next();
			this.page = ((Long)entry.getValue()).longValue();
			this.top = ((Long)entry.getKey()).longValue();
		}
		
		long next() {
			if (page == top)
				moveNext();
			return page++;
		}
	}
	
	// Each range takes two longs.  Each page also holds an int with the
	// number of ranges on it and a long with the number of the next page.
	public synchronized void sync() throws IOException {
		// With 4096-byte pages, a page holds (4096 - 4 - 8) / 16 = 255 ranges; the first page's
		// extra count int still leaves 255.
		final int sizeOfInt = 4;
		final int sizeOfLong = 8;

		FreePageIterator freePageIter = new FreePageIterator();
		long nextPage = statePageNum;
		int written = 0;
		Iterator iter = freeRanges.entrySet().iterator();
		
		for (;;) {
			Page page = pageSource.getPage(nextPage, false);
			// The buffer is duplicated so these puts do not move the shared buffer's position.
			ByteBuffer buffer = page.getByteBuffer().duplicate();
			if (written == 0)
				buffer.putInt(freeRanges.size());
			
			int byteCount = buffer.limit() - buffer.position();
			int maxRanges = (byteCount - sizeOfInt - sizeOfLong) / (sizeOfLong * 2);
			int requiredRanges = freeRanges.size() - written;
			int rangesThisPage = Math.min(maxRanges, requiredRanges);
			buffer.putInt(rangesThisPage);
			
			for (int i = 0;i < rangesThisPage;i++) {
				Map.Entry entry = (Map.Entry) iter.next();
				buffer.putLong(((Long)entry.getKey()).longValue());
				buffer.putLong(((Long)entry.getValue()).longValue());
				written++;
			}
			
			// The last page gets no next-page link; reconstitute stops by count instead.
			if (freeRanges.size() == written) {
				page.setDirty(true);
				return;
			}
			// The continuation page is a free page that stays in the pool.
			nextPage = freePageIter.next();
			buffer.putLong(nextPage);
			page.setDirty(true);
		}
	}
	
	/**
	 * Takes the bottom of the lowest range, so the smallest free number is returned; {10 -> 7}
	 * yields 7 and becomes {10 -> 8}, and a one-page range is removed.
	 */
	public synchronized long allocatePageNum() {
		Long firstTop = (Long) freeRanges.firstKey();
		long result = ((Long) freeRanges.get(firstTop)).longValue();
		if (firstTop.longValue() == result + 1)
			freeRanges.remove(firstTop);
		else
			freeRanges.put(firstTop, new Long(result + 1));
		return result;
	}
	
	/**
	 * Splits the range found at or above pageNum into [bottom, pageNum) and [pageNum + 1, top),
	 * dropping either part when it is empty.
	 */
	synchronized void allocatePageNum(long pageNum) {
		Long n = new Long(pageNum);
		Long top = (Long) freeRanges.tailMap(n).firstKey();
		Long bot = (Long) freeRanges.remove(top);
		
		Long topDiv = new Long(n.longValue() + 1);
		Long botDiv = n;
		
		if (top.longValue() > topDiv.longValue())
			freeRanges.put(top, topDiv);
		if (botDiv.longValue() > bot.longValue())
			freeRanges.put(botDiv, bot);
	}
	
	public synchronized void freePageNum(long pageNum) {
		Long n = new Long(pageNum);

		// Merge with a free range that ends just below pageNum (its top key equals n), if any.
		// "bot" becomes the bottom of that range, or n itself if there is none.
		Long bot = (Long) freeRanges.remove(n);
		if (bot == null)
			bot = n;

		// Locate a range whose bottom equals pageNum + 1.  If one is found, then "top" will be the
		// top of that range, and that range will be removed from the list of ranges.
		Long aboveTop = (Long) freeRanges.tailMap(n).firstKey();
		Long aboveBot = (Long) freeRanges.get(aboveTop);
		Long top;
		if (aboveBot.longValue() == pageNum + 1) {
			top = aboveTop;
			freeRanges.remove(aboveTop);
		} else {
			top = new Long(pageNum + 1);
		}
		
		// The page number to free is now contained in a free range whose top is "top" and whose bottom is
		// "bot", with keys that equal, respectively, those two values.
		
		freeRanges.put(top, bot);
	}
}
