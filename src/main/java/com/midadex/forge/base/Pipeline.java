package com.midadex.forge.base;

import com.midadex.forge.util.Catcher;
import com.midadex.forge.util.DirectedGraph;
import com.midadex.forge.util.ThunkQueue;
import com.midadex.forge.util.xml.XPathHelper;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Logger;

/** A series of components, each of which applies some transformation to
 *  data in the pipeline.
 *
 *  <p> A pipeline can be
 *  {@link PipelineConfig#add(com.midadex.forge.base.Component) configured}
 *  so that it encodes a particular transformation.  The transformed data
 *  can then be read out of its output once it has been executed.
 *  This is accomplished, among other things, by creating and running its
 *  {@link #getEngine() engine}.
 *
 *  <p> Executing a pipeline involves specifying the degree of parallelism.
 *  More threads does not necessarily mean faster execution; it depends on the
 *  resources available to execute the pipeline.  A single thread may perform
 *  best in a machine with few resources and high contention, whereas more
 *  resources and less contention increases the likelihood that multiple
 *  threads will contribute to faster performance for a given pipeline.
 *
 *  Actual execution time for a pipeline depends on many factors, such as the
 *  pipeline's size, its complexity, and the level of parallelism specified.
 *
 */
public class Pipeline implements PipelineConfig {
  static Logger log = Logger.getLogger(Pipeline.class.getName());

  //////////////////////////////////////////////////////////////////////
  //
  // Configuration.
  //
  //////////////////////////////////////////////////////////////////////

  /** @see com.midadex.forge.base.PipelineConfig#getName() */
  String name = "pipeline";

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** @see com.midadex.forge.base.PipelineConfig#add(com.midadex.forge.base.Component) */
  ArrayList components = new ArrayList();

  /**
   * No duplicate check here. Repeated names are rejected only when validate runs.
   */
  public void add(Component component) {
    components.add(component);
  }

  /** @see com.midadex.forge.base.PipelineConfig#getComponents() */
  public Component[] getComponents() {
    return (Component[]) components.toArray(new Component[0]);
  }

  Map componentMap = null;

  /** @see com.midadex.forge.base.PipelineConfig#add(com.midadex.forge.base.Link) */
  Set links = new HashSet();

  public void add(Link link) {
    links.add(link);
  }

  /** @see com.midadex.forge.base.PipelineConfig#getLinks() */
  public Link[] getLinks() {
    return (Link[]) links.toArray(new Link[0]);
  }

  /** @see com.midadex.forge.base.PipelineConfig#setThreadCount(int) */
  int threadCount = 4;

  /**
   * Rejects values below 1. Engine.setThreadCount accepts 0, which run uses to stop the workers.
   */
  public void setThreadCount(int threadCount) {
    if (threadCount <1) {
      throw new IllegalArgumentException
          ("Number of threads must be at least 1");
    }

    this.threadCount = threadCount;
  }

  /** @see com.midadex.forge.base.PipelineConfig#getThreadCount() */
  public int getThreadCount() {
    return threadCount;
  }

  /**
   * Read from the system property once, when the pipeline is created. It is null when the property
   * is unset.
   */
  String stateDirectory = System.getProperty("com.midadex.forge.state");

  public void setStateDirectory(String stateDirectory) {
    this.stateDirectory = stateDirectory;
  }

  /** Returns the state directory, defaulting to the pipeline name. */
  public String getStateDirectory() {
    // The first call without a directory stores the current name. A later setName then no longer
    // changes the state directory.
    if (stateDirectory == null) {
      stateDirectory = getName();
    }

    return stateDirectory;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Validation / compilation
  //
  //////////////////////////////////////////////////////////////////////

  /** Verifies the consistency of the components and links that
   *  make up a pipeline.  This method causes the default input and output
   *  ports of components to be identified.  It also causes
   *  link endpoints that omit port names to be filled in.
   *
   *  <p> Conditions checked:
   *
   *  <ul>
   *  <li> Component names are unique
   *  <li> Port names are unique on each component
   *  <li> Links are between known components
   *  <li> Each input is used by at most one link
   *  <li> Each output is used by at most one link
   *  <li> Links form no cycles
   *  </ul>
   *
   *  <p> Before a pipeline has been validated, its default input or output
   *  cannot be determined.  Consequently, links will have null endpoint
   *  ports.
   *
   *  @throws RuntimeException if validation fails
   */
  public void validate() {
    // Construct pipeline graph.
    // Also fill in default ports on link endpoints.
    Map componentMap = new HashMap();
    // This local componentMap hides the field of the same name.
    DirectedGraph dgraph = new DirectedGraph();
    Map nodeMap = new HashMap();
    Map nameMap = new HashMap();
    Map inputMap = new HashMap();
    Map outputMap = new HashMap();
    Iterator componentIt = components.iterator();
    while (componentIt.hasNext()) {
      Component c = (Component) componentIt.next();
      String name = c.getName();
      // Every component gets an inputMap entry, so inputMap's keys double as the set of names seen
      // so far.
      if (inputMap.keySet().contains(name)) {
        throw new RuntimeException("Multiple components named " + name);
      }
      componentMap.put(name, c);
      DirectedGraph.Node node = dgraph.createNode();
      nodeMap.put(name, node);
      nameMap.put(node, name);

      // save the node's real input names, so that we can detect names
      // that are not real
      Map inputs = new HashMap();
      inputMap.put(name, inputs);
      String[] ports = c.getInputs();
      for (int i = 0; i < ports.length; i++) {
        if (inputs.get(ports[i]) != null) {
          throw new RuntimeException("Multiple inputs named " +
                                     ports[i] + " on component " + name);
        }
        // Each port maps to the number of links attached to it, 0 or 1. A second link to the same
        // port is rejected below.
        inputs.put(ports[i], new Integer(0));
      }

      // save the node's real output names, so that we can detect names
      // that are not real
      Map outputs = new HashMap();
      outputMap.put(name, outputs);
      ports = c.getOutputs();
      for (int i = 0; i < ports.length; i++) {
        if (outputs.get(ports[i]) != null) {
          throw new RuntimeException("Multiple outputs named " +
                                     ports[i] + " on component " + name);
        }
        outputs.put(ports[i], new Integer(0));
      }
    }

    Iterator linkIt = links.iterator();
    while (linkIt.hasNext()) {
      Link l = (Link) linkIt.next();

      PortReference endpoint = l.getTo();
      if (endpoint == null) {
        throw new RuntimeException("Link to null");
      }
      String target = endpoint.getComponent();
      if (target == null) {
        throw new RuntimeException("Link to null component");
      }

      Map inputPorts = (Map) inputMap.get(target);
      if (inputPorts == null) {
        throw new RuntimeException("Link to unknown component " +
                                   target);
      }

      String port = endpoint.getPort();
      if (port == null) {
        // Fills in the component's default input and writes it back into the Link. After validate,
        // links carry explicit ports, and Engine.link relies on those names.
        port = ((Component) componentMap.get(target)).defaultInput;
        if (port == null) {
          throw new RuntimeException("Link to default input of component " +
                                     target + ", which has no inputs");
        }
        endpoint.setPort(port);
      }
      // Checked only after the default port is filled in, so an unknown default name is reported
      // like any other unknown port.
      Integer count = (Integer) inputPorts.get(port);
      if (count == null) {
        throw new RuntimeException("Link to unknown input " +
                                   port + " of component " + target);
      }
      if (count.intValue() != 0) {
        throw new RuntimeException("Multiple links to input " +
                                   port + " of component " + target);
      }
      count = new Integer(1);
      inputPorts.put(port, count);

      endpoint = l.getFrom();
      if (endpoint == null) {
        throw new RuntimeException("Link from null");
      }
      String origin = endpoint.getComponent();
      if (origin == null) {
        throw new RuntimeException("Link from null component");
      }
      // Self-links are rejected here. The cycle check below only reports strongly connected
      // components with two or more nodes, so it would not catch them.
      if (origin.equals(target)) {
        throw new RuntimeException("Link to and from component " +
                                   origin);
      }

      Map outputPorts = (Map) outputMap.get(origin);
      if (outputPorts == null) {
        throw new RuntimeException("Link from unknown component " +
                                   origin);
      }

      port = endpoint.getPort();
      if (port == null) {
        port = ((Component) componentMap.get(origin)).defaultOutput;
        if (port == null) {
          throw new RuntimeException("Link from default output of component " +
                                     origin + ", which has no outputs");
        }
        endpoint.setPort(port);
      }
      count = (Integer) outputPorts.get(port);
      if (count == null) {
        throw new RuntimeException("Link from unknown output " +
                                   port + " of component " + origin);
      }
      if (count.intValue() != 0) {
        throw new RuntimeException("Multiple links from output " +
                                   port + " of component " + origin);
      }
      count = new Integer(1);
      outputPorts.put(port, count);

      // The edge runs from target to origin, against the data flow. Only acyclicity is tested on
      // this graph, so the direction does not matter.
      dgraph.link((DirectedGraph.Node) nodeMap.get(target),
                  (DirectedGraph.Node) nodeMap.get(origin));
    }

    // check for acyclicity
    Set sccs = dgraph.getStronglyConnectedComponents();
    // An acyclic graph has exactly one SCC per node, so fewer SCCs than components means a cycle
    // exists. For example, with A, B and C and links A to B and B to A, there are 2 SCCs for 3
    // components.
    if (sccs.size() != components.size()) {
      // report the first scc with a cycle (2 or more nodes)
      Iterator sccIt = sccs.iterator();
      while (sccIt.hasNext()) {
        DirectedGraph.StronglyConnectedComponent scc =
            (DirectedGraph.StronglyConnectedComponent) sccIt.next();
        Set nodes = scc.getNodes();
        if (nodes.size() > 1) {
          StringBuffer msg =
              new StringBuffer("The following components form a cycle " +
                               "in the pipeline: ");
          Iterator nodeIt = nodes.iterator();
          String name = (String) nameMap.get(nodeIt.next());
          msg.append(name);
          while (nodeIt.hasNext()) {
            msg.append(", ");
            name = (String) nameMap.get(nodeIt.next());
            msg.append(name);
          }
          throw new RuntimeException(msg.toString());
        }
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  //
  // Engine
  //
  //////////////////////////////////////////////////////////////////////

  /** Returns an instance of the
   *  {@link Engine} associated with this pipeline.  The engine
   *  is not the pipeline, but is responsible for managing
   *  the execution of the
   *  {@link Component}s contained in the pipeline.
   *
   * @return an execution engine representing the execution
   * of this pipeline
   */
  public Engine getEngine() {
    return new Engine();
  }
  /** Represents the execution of a pipeline.
   * 
   * This is the object that actually starts the pipeline and
   * synchronizes components as they are processed.
   */
  public class Engine {
    Logger log;
    ThreadGroup threadGroup;
    /**
     * One node per component engine. Edges are added in link(), in data direction, and the graph's
     * topological order is handed to the ThunkQueue as its comparator.
     */
    DirectedGraph flow = new DirectedGraph();
    ThunkQueue thunkQueue;

    Map componentEngines = new HashMap();
    Map flowNodes = new HashMap();

    /**
     * Creates the component's directory, state/components/<engine name>, on disk while the engine
     * is being built.
     */
    void add(Component.Engine engine) {
      DirectedGraph.Node flowNode = flow.createNode();
      flowNodes.put(engine, flowNode);
      engine.setPriority(flowNode);
      engine.setComponentDirectory(new File(getComponentDirectory(),
                                            engine.getName()));

      // Keyed by engine name. Two engines with the same name would leave only the last one
      // reachable here.
      componentEngines.put(engine.getName(), engine);
    }

    Component.Engine getComponentEngine(String componentName) {
      return (Component.Engine) componentEngines.get(componentName);
    }

    Set links = new HashSet();

    /** Adds a link to this engine.
     *  @param link link to add
     */
    public void add(Link link) {
      links.add(link);
    }

    /**
     * The result of mkdirs is not used. The isDirectory check covers both a directory that already
     * existed and one that could not be created.
     */
    File ensureDirectory(File dir) {
      dir.mkdirs();
      if (! dir.isDirectory()) {
        throw new RuntimeException("Unable to create directory: " +
                                   dir);
      }

      return dir;
    }

    File stateDirectory = null;

    File getStateDirectory() {
      if (stateDirectory == null) {
        stateDirectory =
            ensureDirectory(new File(Pipeline.this.getStateDirectory()));
      }
      return stateDirectory;
    }

    File componentDirectory = null;

    File getComponentDirectory() {
      if (componentDirectory == null) {
        componentDirectory = ensureDirectory(new File(getStateDirectory(),
                                                      "components"));
      }
      return componentDirectory;
    }

    Catcher catcher;
    Throwable thrown = null;

    /**
     * Created as a daemon timer, so it does not keep the JVM alive. run cancels it on every exit
     * path.
     */
    Timer timer = new Timer(true);

    ///////////////////////////// Constructor

    // called when the engine is created
    public Engine() {
      log = Logger.getLogger("Pipeline." + getName());
      threadGroup = new ThreadGroup("execution engine");
      // Invoked from any thread of this engine. It logs the error, interrupts the whole thread
      // group, and keeps only the first non-null throwable. A null argument interrupts the group
      // but records nothing.
      catcher = new Catcher() {
          public void handle(Throwable throwable) {
            synchronized (Engine.this) {
              if (throwable != null) {
                Engine.this.log.warning("Error in pipeline: " + throwable.getMessage() +
                            (throwable.getCause() == null? "" :
                             ("\n" + throwable.getCause())));
              }

              // stop the other threads of this engine; only the first
              // error is kept
              Engine.this.threadGroup.interrupt();
              if (Engine.this.thrown == null) {
                Engine.this.thrown = throwable;
              }
            }
          }
        };

      // The comparator is taken from flow before any node exists. Nodes are added below, and edges
      // are added when run calls link().
      thunkQueue = new ThunkQueue(threadGroup, flow.getTopologicalSortComparator(),
                                  catcher);

      XPathHelper.registerExtensions();

      // Each component builds its engine with this Engine as its pipeline engine, and add then
      // registers it under its name.
      Iterator componentIt = Pipeline.this.components.iterator();
      while (componentIt.hasNext()) {
        add(((Component) componentIt.next()).getEngine(this));
      }

      Iterator linkIt = Pipeline.this.links.iterator();
      while (linkIt.hasNext()) {
        add((Link) linkIt.next());
      }
    }

    /** Sets the maximum number of concurrent worker threads for
     *  the engine currently running.
     * @param n number of worker threads
     */
    public void setThreadCount(int n) {
      try {
        thunkQueue.setNumWorkers(n);
      }
      catch (InterruptedException ie) {
        log.severe("Unexpected interruption setting worker thread count");
      }
    }

    /** Causes the links to create connections between components in
     * this pipeline.
     */
    void link() {
      // Requires explicit port names on every endpoint, which validate fills in for defaults. A
      // link naming an unknown component leaves from or to null, and the port lookup then throws
      // NullPointerException.
      Iterator linkIt = links.iterator();
      while (linkIt.hasNext()) {
        Link link = (Link) linkIt.next();

        Component.Engine from =
            getComponentEngine(link.getFrom().getComponent());
        Component.Engine to =
            getComponentEngine(link.getTo().getComponent());
        Component.Engine.OutputPort outputPort =
            from.getOutputPort(link.getFrom().getPort());
        Component.Engine.InputPort inputPort =
            to.getInputPort(link.getTo().getPort());

        // Peers are set in both directions, so either side of the connection can reach the other.
        outputPort.setPeer(inputPort);
        inputPort.setPeer(outputPort);
        flow.link((DirectedGraph.Node) flowNodes.get(from),
                  (DirectedGraph.Node) flowNodes.get(to));
      }
    }

    /** Executes a pipeline.
     */
    public void run() {
      // Connect up pipes.
      link();

      // Begin processing components.
      Batch batch = new Batch(componentEngines.values(),
                              threadGroup, catcher);

      // Runs inside threadGroup, so the catcher's interrupt also reaches the batch thread.
      Thread batchThread = new Thread(threadGroup, batch, "Batch run");

      // Start.
      batch.doBatchStarted();
      synchronized (this) {
        if (thrown != null) {
          timer.cancel();
          throw new PipelineInterruptionException(thrown);
        }
      }

      // Run until it's done.
      try {
        batchThread.start();
        // Workers start only after the batch thread is running.
        setThreadCount(Pipeline.this.getThreadCount());
        batchThread.join();
      }
      catch (InterruptedException ie) {
        // stops the batch; reported through thrown below
        catcher.handle(ie);
      }
      finally {
        // Dropping to zero workers in finally stops the queue's threads on both normal and
        // interrupted exit.
        setThreadCount(0);
        timer.cancel();
      }
      // Surfaces the first error from any engine thread during the run.
      synchronized (this) {
        if (thrown != null) {
          throw new PipelineInterruptionException(thrown);
        }
      }
    }

    /** Thrown when pipeline execution is interrupted by an exception.
     */
    public class PipelineInterruptionException extends RuntimeException {
      public PipelineInterruptionException(Throwable t) {
        super("Pipeline execution interrupted by exception", t);
      }

      @Override
      public String getMessage() {
        // Appends the cause's message on a new line after the fixed text.
        return super.getMessage() + "\n" + getCause().getMessage();
      }

      @Override
      public void printStackTrace(PrintStream s) {
        getCause().printStackTrace(s);
      }

      @Override
      public void printStackTrace(PrintWriter s) {
        getCause().printStackTrace(s);
      }
    }
  }
}
