package com.midadex.forge.base;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A {@link PipelineSubstitution} whose subclasses fill in the
 *  replacement components and links, the links to redirect, and the maps
 *  from the replaced ports to their replacements.
 */
public class GenericPipelineSubstitution implements PipelineSubstitution {
  protected Set components = new HashSet();
  protected Set links = new HashSet();
  protected Set redirectedInboundLinks = new HashSet();
  protected Set redirectedOutboundLinks = new HashSet();
  /** Maps each replaced input {@link PortReference} to its replacement. */
  protected Map inboundPortMap = new HashMap();
  /** Maps each replaced output {@link PortReference} to its replacement. */
  protected Map outboundPortMap = new HashMap();

  public Set getComponents() {
    return components;
  }

  public Set getLinks() {
    return links;
  }

  public Set getRedirectedInboundLinks() {
    return redirectedInboundLinks;
  }

  public PortReference getReplacementForInput(PortReference original) {
    return (PortReference) inboundPortMap.get(original);
  }

  public Set getRedirectedOutboundLinks() {
    return redirectedOutboundLinks;
  }

  public PortReference getReplacementForOutput(PortReference original) {
    return (PortReference) outboundPortMap.get(original);
  }
}
