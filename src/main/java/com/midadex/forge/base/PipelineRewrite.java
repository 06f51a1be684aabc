package com.midadex.forge.base;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Provides a mechanism for matching and substituting portions of a
 *  {@link Pipeline}.
 */
public abstract class PipelineRewrite {
  Pipeline original;

  /** Create an instance of <code>PipelineRewrite</code> to
   *  operate on the passed in pipeline.
   *
   *  @param pipeline on which the rewrite will operate.
   */
  public PipelineRewrite(Pipeline pipeline) {
    this.original = pipeline;
  }

  /** Gets the pipeline to rewrite.
   *
   *  @return the pipeline to rewrite.
   */
  public Pipeline getOriginal() {
    return original;
  }

  /** Returns the substitutions that the rewrite has for the original
   *  pipeline.
   *
   *  @return the substitutions that the rewrite has for the original
   *          pipeline.
   */
  public abstract Set substitutions();

  /** Creates a {@link Pipeline} based on the original Pipeline, using
   *  all of the substitutions of this rewrite.
   *
   *  @return new pipeline.
   */
  public Pipeline materialize() {
    // Copies name, thread count and state directory. Reading the original's state directory may
    // fix it to the original's name as a side effect.
    Pipeline result = new Pipeline();

    result.setName(original.getName());
    result.setThreadCount(original.getThreadCount());
    result.setStateDirectory(original.getStateDirectory());

    // Each map sends a redirected link to the substitution that claimed that end. If two
    // substitutions claim the same end, the one iterated last wins, and HashSet order decides
    // which that is.
    Map inboundLinkHandlers = new HashMap();
    Map outboundLinkHandlers = new HashMap();
    Iterator subIt = substitutions().iterator();
    while (subIt.hasNext()) {
      PipelineSubstitution ps = (PipelineSubstitution) subIt.next();

      Set inbound = ps.getRedirectedInboundLinks();
      Iterator inboundIt = inbound.iterator();
      while (inboundIt.hasNext()) {
        Link l = (Link) inboundIt.next();
        inboundLinkHandlers.put(l, ps);
      }

      Set outbound = ps.getRedirectedOutboundLinks();
      Iterator outboundIt = outbound.iterator();
      while (outboundIt.hasNext()) {
        Link l = (Link) outboundIt.next();
        outboundLinkHandlers.put(l, ps);
      }

      Iterator componentIt = ps.getComponents().iterator();
      while (componentIt.hasNext()) {
        result.add((Component) componentIt.next());
      }

      Iterator linkIt = ps.getLinks().iterator();
      while (linkIt.hasNext()) {
        result.add((Link) linkIt.next());
      }
    }

    // A union, so a link redirected at both ends is rebuilt once, with both ends replaced.
    Set rewrittenLinks = new HashSet();
    rewrittenLinks.addAll(inboundLinkHandlers.keySet());
    rewrittenLinks.addAll(outboundLinkHandlers.keySet());
    Iterator rewrittenIt = rewrittenLinks.iterator();
    while (rewrittenIt.hasNext()) {
      Link original = (Link) rewrittenIt.next();
      // Only redirected links are rebuilt here. Every other link reaches the result only through
      // some substitution's getLinks.
      Link link = new Link();

      PipelineSubstitution ps =
          (PipelineSubstitution) inboundLinkHandlers.get(original);
      if (ps == null) {
        // The end that is not redirected keeps the original link's endpoint.
        link.setTo(original.getTo());
      }
      else {
        link.setTo(ps.getReplacementForInput(original.getTo()));
      }

      ps = (PipelineSubstitution) outboundLinkHandlers.get(original);
      if (ps == null) {
        link.setFrom(original.getFrom());
      }
      else {
        link.setFrom(ps.getReplacementForOutput(original.getFrom()));
      }

      result.add(link);
    }

    return result;
  }
}
