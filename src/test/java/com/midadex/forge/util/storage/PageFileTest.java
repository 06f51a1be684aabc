/*
 * Checks that PageFile.getPage gives back the same page object for page 1 even after a dead weak
 * reference mapped to page 1 has been placed on the reference queue.
 */
package com.midadex.forge.util.storage;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tests that a page number has one page object while it is reachable. */
public class PageFileTest {
  @TempDir File dir;

  @Test
  public void aStaleReferenceLeavesTheLivePageInPlace() throws Exception {
    RandomAccessFile file = new RandomAccessFile(new File(dir, "pages"), "rw");
    PageFile pages = new PageFile(file.getChannel(), 16);
    // Holding live keeps page 1 reachable for the whole test.
    Page live = pages.getPage(1, false);
    WeakReference stale = new WeakReference(new Object(), pages.referenceQueue);
    // Fakes a cleared reference: a weak reference on the page file's queue, mapped to page 1 and
    // enqueued by hand, so it sits on the queue when getPage is next called.
    pages.pageNumsByWeakRef.put(stale, Long.valueOf(1));
    stale.enqueue();
    // The stale entry must neither replace nor drop the live page, so the same object comes back.
    assertSame(live, pages.getPage(1, false));
    pages.close();
  }
}
