package com.midadex.forge.util.storage;

import java.io.IOException;

/*
 * The abstract source of numbered pages.
 */
public interface PageSource {
    int getPageSize();
    void sync() throws IOException;
    /**
     * With read false, a page is returned without loading its stored contents.
     */
    Page getPage(long pagenum, boolean read) throws IOException;
    void close() throws IOException;
}
