/*
 * Expands every Macro in a pipeline into its fragment. The constructor indexes each link by its
 * source and target component names. It hands each Macro its inbound and outbound links and
 * collects the PipelineSubstitution it returns. All non-macro components and every link no macro
 * redirected go into one IdentitySubstitution. materialize builds the new pipeline through the
 * superclass and repeats the rewrite while the result still holds a Macro.
 */
package com.midadex.forge.base;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/** A {@link PipelineRewrite} that expands {@link Macro}s into their
 *  pipeline fragments.
 */
public class MacroRewrite extends PipelineRewrite {
  Set substitutions = new HashSet();

  Logger log;

  /** Creates a new instance of <code>MacroRewrite</code> to
   *  materialize the pipeline which was passed in.
   *
   *  @param pipeline that contains <code>Macro</code>
   *         components that need to be expanded.
   *  @param log used for logging.
   */
  public MacroRewrite(Pipeline pipeline, Logger log) {
    super(pipeline);
    this.log = log;

    // Map a component name to the set of links leaving it (linksFrom) or entering it (linksTo); a
    // component with no links has no entry, so a macro may receive null sets.
    Map linksFrom = new HashMap();
    Map linksTo = new HashMap();
    // Starts with every link; each link a macro's substitution redirects is removed, leaving the
    // links that pass through unchanged.
    Set notReDirected = new HashSet();
    Link[] links = pipeline.getLinks();

    for (int i = 0; i < links.length; i++) {
      notReDirected.add(links[i]);
      String component = links[i].getFrom().getComponent();
      Set linkSet = (Set) linksFrom.get(component);
      if (linkSet == null) {
        linkSet = new HashSet();
        linksFrom.put(component, linkSet);
      }
      linkSet.add(links[i]);

      component = links[i].getTo().getComponent();
      linkSet = (Set) linksTo.get(component);
      if (linkSet == null) {
        linkSet = new HashSet();
        linksTo.put(component, linkSet);
      }
      linkSet.add(links[i]);
    }

    Set notMacro = new HashSet();
    Component[] components = pipeline.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof Macro) {
        Macro macro = (Macro) components[i];
        Set inboundLinks = (Set) linksTo.get(components[i].getName());
        Set outboundLinks =
            (Set) linksFrom.get(components[i].getName());

        PipelineSubstitution substitution =
            macro.getSubstitution(inboundLinks, outboundLinks);

        Iterator inboundIt = substitution.getRedirectedInboundLinks().
            iterator();
        while (inboundIt.hasNext()) {
          notReDirected.remove(inboundIt.next());
        }

        Iterator outboundIt = substitution.getRedirectedOutboundLinks().
            iterator();
        while (outboundIt.hasNext()) {
          notReDirected.remove(outboundIt.next());
        }

        substitutions.add(substitution);
      } else {
        notMacro.add(components[i]);
      }
    }

    // Must come after the loop, once every macro has removed its redirected links from
    // notReDirected.
    substitutions.add(new IdentitySubstitution(notMacro, notReDirected, log));
  }

  @Override
  public Set substitutions() {
    return substitutions;
  }

  @Override
  public Pipeline materialize() {
    Pipeline result = super.materialize();

    // hack; if this was a nested macro it may have introduced a new macro
    Component[] components = result.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] instanceof Macro) {
        // Runs a fresh rewrite on the whole result, which expands all of its macros, so scanning
        // stops at the first one found.
        result = new MacroRewrite(result, log).materialize();
        break;
      }
    }

    return result;
  }
}
