/*
 * Keeps plugin classes grouped by category, each category a map from a plugin name to a ClassEntry
 * that loads its class lazily. scanJars fills the registry: for each jar in a directory it reads
 * the per-entry manifest sections that carry the category attribute and registers one entry per
 * class section. All entries from one jar share that jar's URLClassLoader. Category names are
 * lowercased on every lookup and insert, so "Filter" and "filter" reach the same map, and within a
 * category the first registration of a name wins.
 */
package com.midadex.forge.util.jmx;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClassRegistry {

  static Logger log = Logger.getLogger(ClassRegistry.class.getName());

  Map categories = new HashMap();

  /**
   * Creates the category on first use, so getCategory on an unknown name returns an empty view and
   * leaves an empty map registered under that name.
   */
  Map getOrMakeCategory(String categoryName) {
    categoryName = categoryName.toLowerCase();
    Map result = (Map)categories.get(categoryName);
    if (result == null)
      categories.put(categoryName, result = new HashMap());
    return result;
  }

  /**
   * Pairs a class name with the loader of the jar it was found in; the Class is resolved on the
   * first load call and cached in cclass.
   */
  public static class ClassEntry {
    String name;
    URLClassLoader urlClassLoader;
    Class cclass;

    public ClassEntry(String name, URLClassLoader urlClassLoader) {
      this.name = name;
      this.urlClassLoader = urlClassLoader;
    }

    public String getName() {
      return name;
    }

    public URLClassLoader getURLClassLoader() {
      return urlClassLoader;
    }

    public Class load() throws ClassNotFoundException {
      if (cclass == null)
        internalLoad();
      return cclass;
    }

    /**
     * Loads the class through the entry's loader, then checks whether its code source is one of
     * that loader's URLs. A match returns quietly; otherwise resource collects every URL checked
     * and a warning is logged. The class stays cached in either case.
     */
    void internalLoad() throws ClassNotFoundException {
      cclass = urlClassLoader.loadClass(name);
      CodeSource codeSource = cclass.getProtectionDomain().getCodeSource();
      String resource = "";
      URL[] urls = urlClassLoader.getURLs();
      for (int i = 0; i < urls.length; i++){
        if (codeSource != null) {
          URL codeSourceUrl = codeSource.getLocation();
          URL classpathUrl = urls[i];
          // File URLs are compared by canonical path, so two spellings of the same jar still
          // match; other protocols compare the URLs as they are. A failure to canonicalize is
          // rethrown unchecked.
          if (codeSourceUrl.getProtocol().equals("file") && classpathUrl.getProtocol().equals("file")) {
            File codeSourceFile = new File(codeSourceUrl.getFile());
            File classpathFile = new File(classpathUrl.getFile());
            try {
              if (codeSourceFile.getCanonicalFile().equals(classpathFile.getCanonicalFile())) {
                return;
              }
            } catch(IOException e) {
              throw new RuntimeException(e);
            }
          } else if (codeSourceUrl.equals(classpathUrl)) {
            return;
          }
        }
        // Builds a quoted, comma-separated list; two URLs a and b give "a", "b", each in quotes.
        resource += (i == 0 ? "" : ", ") + "\"" + urls[i] + "\"";
      }
	  
      if (codeSource != null){
        log.warning("\"" + name + "\" was defined in (" + resource + ")" + " but was found in \"" + codeSource.getLocation() + "\".");
      } else {
        log.warning("\"" + name + "\" was defined in (" + resource + ")" + " but was not found there.");
      }
    }
  }

  public Map getCategory(String categoryName){
    // The returned view shows later registrations but rejects changes made through it.
    return Collections.unmodifiableMap(getOrMakeCategory(categoryName));
  }

  public void register(String categoryName, String name, ClassEntry classEntry) {
    Map category = getOrMakeCategory(categoryName);
    // A duplicate name keeps the first entry and only logs a warning.
    if (category.containsKey(name))
      log.warning("Duplicate plugin definition: \"" + name + "\" was defined as "
                  + ((ClassEntry)category.get(name)).getName() + " and later as " + classEntry.getName() + ". "
                  + "The original definition will be retained.");
    else
      category.put(name, classEntry);
  }

  final static String manifestCategory = "Midadex-Plugin-Category";

  final static String manifestName = "Midadex-Plugin-Name";

  public void scanJars(File directory) {
    File[] jars = directory.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(".jar");
      }
    });
    // listFiles returns null when the path is not a readable directory; then nothing is
    // registered.
    if (jars == null)
      return;
    for (int j = 0; j < jars.length; j++) {
      try {
        log.fine("Scanning " + jars[j].toString());
        URL[] urls = new URL[1];
        urls[0] = jars[j].toURL();
        // One loader per jar, with only that jar on its path, shared by every entry registered
        // from it.
        URLClassLoader urlClassLoader = new URLClassLoader(urls);
        JarFile jarFile = new JarFile(jars[j]);
        Manifest manifest = jarFile.getManifest();
        // The manifest is already in memory, so the jar can be closed before its sections are
        // walked. A jar without a manifest is skipped.
        jarFile.close();
        if (manifest == null)
          continue;
        Map entries = manifest.getEntries();
        for (Iterator i = entries.entrySet().iterator(); i.hasNext();) {
          Map.Entry entry = (Map.Entry)i.next();
          Attributes attributes = (Attributes)entry.getValue();
          String category = attributes.getValue(manifestCategory);
          if (category != null) {
            String sectionName = (String)entry.getKey();
            // Example: section "com/x/Foo.class" gives class "com.x.Foo" and, with no name
            // attribute, plugin name "Foo"; a name attribute of "Bar.class" becomes "Bar".
            if (sectionName.endsWith(".class")) {
              String className
                  = sectionName.substring(0, sectionName.length() - 6).replace('/', '.');
              String name = attributes.getValue(manifestName);
              if (name == null)
                name = sectionName.replaceAll(".*/(.*)\\.class", "$1");
              name = name.replaceAll("(.*)\\.class", "$1");
              log.fine("Found component " + className);
              register(category, name, new ClassEntry(className, urlClassLoader));
            }
            else
              log.warning("manifest category \"" + manifestCategory + "\" in invalid section \"" + sectionName + "\"");
          }
        }
      }
      catch (IOException ioe) {
        // An IOException on one jar is logged, and scanning goes on with the next jar.
        log.log(Level.WARNING, "Exception while scanning plugin jars", ioe);
      }
    }
  }
}
