package com.midadex.forge.util.compiler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Logger;

/** Calls javac in a subprocess.
 *
 *  Sample usage:
 *
<pre>
       JavacWrapper compiler = new JavacWrapper();
       compiler.log = Logger.getLogger("compiler");  // optional -- by default, no logging!
       File sourceFile = new File("My.java");
       URL[] classpath = compiler.compile(sourceFile);
       Class myClass = new URLClassLoader(classpath).loadClass("My");
</pre>
 *
 *  Throws {@link JavacException} on compiler errors.
 */
public class JavacWrapper
{
    /// Where to write .java files on the compile(String, String) method
    public File   classDirectory = new File(".");

    /** Logger used when compiling files.  null == no logging, the
     *  compiler will be silent.
     */
    public Logger log = null;

    // Data members for javac.exe switches; can be tweaked by caller

    // One of the DEBUG_* constants
    public int     debug           = DEBUG_ALL;

    public boolean nowarn          = false;

    public boolean verbose         = false;

    public boolean deprecation     = false;

    // Switch values; empty strings are left off the command line
    public String  classpath       = new String();
    public String  sourcepath      = new String();
    public String  bootclasspath   = new String();
    public String  extdirs         = new String();

    public String  directory       = new String();

    public String  encoding        = new String();

    public String  sourceRelease   = new String();

    public String  targetRelease   = new String();


    /** Compiles a String containing the Java source for the named class.
     *
     *  JavacWrapper only compiles new versions of classes to the extent
     *  that it prevents recompiling identical classes.  If new source is
     *  compiled and it's not the same as what's in the source file,
     *  JavacWrapper silently recompiles the class.  If the source is the
     *  same the class is not recompiled and a classpath matching the
     *  compiled class is returned.
     *
     *  @returns a classpath matching the compiled class, whether it was
     *  just compiled or was already up-to-date.
     *
     *  @throws JavacException on compiler error
     */
    public URL[] compile(String src, String className)
        throws JavacException
    {
        // Skips javac when the .class file is readable and the .java file on disk already holds
        // exactly src. The rules are in needToCompile.
        if (needToCompile(src, className)) {
            try {
                File javaFile = new File(classDirectory, className + ".java");
                // The old .class file is removed before compiling. If javac then fails,
                // needToCompile finds no class file and compiles again on the next call, even
                // though the .java file already matches src.
                new File(classDirectory, className + ".class").delete();
                if (log != null) { log.info("Compiling " + javaFile.toString()); }
                // This writes in the platform default charset, which is also the charset
                // FileReader uses when needToCompile reads the file back.
                OutputStreamWriter out =
                    new OutputStreamWriter(new FileOutputStream(javaFile));
                try {
                    out.write(src, 0, src.length());
                } finally {
                    out.close();
                }

                URL[] ret = compile(javaFile);
                if (log != null) { log.info("Done compiling " + javaFile.toString()); }
                return ret;
            } catch (IOException e) {
                throw new JavacException(e);
            }
        } else {
            if (log != null) log.fine("Class file for " + className + " is up-to-date; not re-compiling.");
            // The returned classpath is the absolute path of classDirectory.
            return getClasspathFor(new File(classDirectory, className + ".class"));
        }
    }

    // Examines existing files to see if we need to compile this class.
    boolean needToCompile(String src, String className)
    {
        // If we don't have a class file at all, assume we need to compile.
        File classFile = new File(classDirectory, className + ".class");
        if (! classFile.canRead()) return true;

        // If we can't read the existing .java file, need to compile.
        File javaFile = new File(classDirectory, className + ".java");
        if (! javaFile.canRead()) return true;

        // If the existing .java file is different length, need to compile.
        long length = javaFile.length();   // alas, this is a long
        // This is a cheap early exit that compares the file's length in bytes with the char count
        // of src. Any mismatch, such as one caused by multi-byte characters, means recompile.
        if (length != src.length()) return true;

        // The new string is the same size as the existing file.  Maybe it's
        // the same source code?  Read the existing .java file, and compare.
        if (length > Integer.MAX_VALUE) {
            throw new RuntimeException("Can't handle java source larger than "
                                       + Integer.MAX_VALUE + " bytes");
        }
        int intLength = (int) length;  // StringReaders, et al, don't do long.
        try {
            FileReader srcReader = new FileReader(javaFile);
            char[] buf = new char[intLength];
            srcReader.read(buf);  // no more than 2G characters sorry
            srcReader.close();
            String read = new String(buf);
            return  (! read.equals(src));
        } catch (IOException ioe) {
            // A source file that cannot be read is treated as changed, so the call compiles
            // instead of failing.
            return true;
        }
    }

    /** Compiles the named file or throws a JavacException.  This method
     *  calls the Java SDK javac.exe in a subprocess.  This may be too slow
     *  for your needs or otherwise feel un-optimal.
     *
     *  @throws JavacException upon compiler error
     *
     *  @return the classpath used to find the classes we just compiled.
     */
    public URL[] compile(File src) throws JavacException
    {
        try {
            ArrayList command = new ArrayList();

            // Create command line options
            // First, which javac to use?
            File javac;
            // com.midadex.root may be unset. A null parent makes new File(parent, child) resolve
            // the child path against the working directory.
            String midadexRoot = System.getProperty("com.midadex.root");

            // A ';' path separator means Windows, where the executable needs the .exe suffix.
            if (System.getProperty("path.separator").equals(";")) {
                javac = new File(midadexRoot, "j2sdk/bin/javac.exe");
            } else {
                javac = new File(midadexRoot, "j2sdk/bin/javac");
            }
            if (javac.exists()) {
                command.add(javac.toString());
            } else {
                if (log != null) {
                    log.info(javac.toString() + " doesn't exist; using javac in your PATH");
                }
                command.add("javac");
            }

            // Other options -- behavior tweaks
            command.add("-g" + debugToString(debug));
            if (nowarn) command.add("-nowarn");
            if (verbose) command.add("-verbose");
            if (deprecation) command.add("-deprecation");

            addIfNotEmpty(command, "-classpath", classpath);
            addIfNotEmpty(command, "-sourcepath", sourcepath);
            addIfNotEmpty(command, "-bootclasspath", bootclasspath);
            addIfNotEmpty(command, "-extdirs", extdirs);
            // Passed as -d. The classpath returned below is also derived from it, so it must name
            // the folder javac writes to.
            addIfNotEmpty(command, "-d", directory);
            addIfNotEmpty(command, "-encoding", encoding);
            addIfNotEmpty(command, "-source", sourceRelease);
            addIfNotEmpty(command, "-target", targetRelease);

            // The source file must come after all switches.
            command.add(src.toString());  // last parameter should be the file we're compiling.
            if (log != null) {
                log.fine("Compiler command: " + command.toString());
            }

            // Done creating command line.  Convert to an array for exec.
            String[] commandArray = new String[0];
            commandArray = (String[]) command.toArray(commandArray);

            // exec with an array passes each element as one argument, so paths containing spaces
            // need no quoting.
            Process compileProcess = Runtime.getRuntime().exec(commandArray);

            // Wrap some buffers around the process's output streams.
            InputStreamReader inputStream =
                    new InputStreamReader(new BufferedInputStream(compileProcess.getInputStream()));
            InputStreamReader errorStream =
                    new InputStreamReader(new BufferedInputStream(compileProcess.getErrorStream()));

            // Capture any output: stdout goes to javacOutput, stderr is
            // kept for the exception message.
            int bufsize = 512;
            char[] ibuf = new char[bufsize];
            char[] ebuf = new char[bufsize];
            // Reset on each run, so getJavacOutput reflects only the latest compile.
            javacOutput = new String();
            String errorString = new String();

            int iread = 0;
            int eread = 0;
            // Because of the short-circuit ||, stderr is read until EOF before stdout is read at
            // all.
            while ((eread != -1 && (eread = errorStream.read(ebuf, 0, bufsize)) != -1) ||
                   (iread != -1 && (iread = inputStream.read(ibuf, 0, bufsize)) != -1)) {
                if (iread > 0) javacOutput += new String(ibuf, 0, iread);
                if (eread > 0) errorString += new String(ebuf, 0, eread);
            }

            // When we get here, we've read EOF on both streams.
            // Wait for the process to complete and suck in exit status
            try {
                compileProcess.waitFor();
            } catch (InterruptedException ie) {
                throw new RuntimeException("Operation interrupted", ie);
            }
            // A nonzero exit status means javac failed. The captured stderr becomes the exception
            // message.
            if (compileProcess.exitValue() != 0) {
                throw new JavacException(errorString);
            }
            // When directory is set, the classpath is that folder. Otherwise it is the folder
            // holding the source file.
            return getClasspathFor(directory.length() != 0 ? new File(directory, src.getName()) : src);

        } catch (IOException ioe) {
            throw new JavacException(ioe);
        }
    }

    /** @returns output from the last compiler run to stdout,
     *           or an empty string if none
     */
    public String getJavacOutput()
    {
        // Null until a compile(File) call has started javac.
        return javacOutput;
    }
    private String javacOutput;

    URL[] getClasspathFor(File classFile)
    {
        // Returns a one-entry classpath: the absolute parent folder of classFile. The file itself
        // need not exist.
        URL[] result = null;
        try {
            // Dig out the directory that class file lives in and create a URL to represent it.
            result = new URL[] { classFile.getAbsoluteFile().getParentFile().toURL() };
        } catch (MalformedURLException murle) {
            throw new RuntimeException("Can't create a URL from File " + classFile.getAbsoluteFile().getParentFile().toString(), murle);
        }
        return result;
    }

    // set what the compiler will produce.  By default we say "-g".
    public static final int DEBUG_NONE = 0;
    public static final int DEBUG_ALL  = 1;
    public static final int DEBUG_LINES = 2;
    public static final int DEBUG_VARS = 3;
    public static final int DEBUG_SOURCE = 4;

    /**
     * Maps a DEBUG_* constant to the suffix after -g. Any other value throws
     * IllegalArgumentException.
     */
    private static String debugToString(int debug)
    {
        switch (debug) {
        case DEBUG_NONE:    return ":none";
        case DEBUG_ALL:     return "";
        case DEBUG_LINES:   return ":lines";
        case DEBUG_VARS:    return ":vars";
        case DEBUG_SOURCE:  return ":source";
        }
        throw new IllegalArgumentException("Unknown debug value " + debug);
    }

    /**
     * Adds the switch and its value as two separate arguments, or adds nothing when value is
     * empty. A null value throws NullPointerException.
     */
    private static void addIfNotEmpty(ArrayList array, String name, String value)
    {
        if (value.length() != 0) {
            array.add(name);
            array.add(value);
        }
    }
}
