package com.midadex.forge.util.btree;

import com.midadex.forge.util.PerformanceTestData;

import org.dom4j.Element;

class BTreePerformanceTestData extends PerformanceTestData {
  Element otherData = getOther().addElement("btree");
  BTreePerformanceTestData(String testName, int expectedTime) {
    super(testName, expectedTime);
    setPageSize(pageManager.getPageSize());
    setCacheMaxEntries(cacheMaxEntries);
    setMaxFileSize(maxFileSize);
  }
  void setPageSize(int pageSize) {
    otherData.addAttribute("pageSize", String.valueOf(pageSize));
  }
  void setCacheMaxEntries(int cacheMaxEntries) {
    otherData.addAttribute("cacheMaxEntries", String.valueOf(cacheMaxEntries));
  }
  void setMaxFileSize(long maxFileSize) {
    otherData.addAttribute("maxFileSize", String.valueOf(maxFileSize));
  }
}
