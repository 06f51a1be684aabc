/*
 * Counts the pages allocated and freed through the underlying PageManager, so a test can measure
 * how many pages it still holds.
 */
package com.midadex.forge.util.btree;

import com.midadex.forge.util.storage.Page;
import com.midadex.forge.util.storage.PageManager;
import com.midadex.forge.util.storage.PageSource;

import java.io.IOException;

class AccountingPageManager extends PageManager {
  long pagesAllocated = 0;
  long pagesFreed = 0;
  AccountingPageManager(PageSource pageSource, PageNumManager pageNumManager) {
    super(pageSource, pageNumManager);
  }
  public Page allocatePage() throws IOException {
    ++pagesAllocated;
    return super.allocatePage();
  }
  public void freePage(Page page) throws IOException {
    ++pagesFreed;
    super.freePage(page);
  }
  /**
   * The count covers only calls made through this manager, and it goes negative if more pages are
   * freed than allocated.
   */
  long getUnreleasedPageCount() {
    return pagesAllocated - pagesFreed;
  }
}
