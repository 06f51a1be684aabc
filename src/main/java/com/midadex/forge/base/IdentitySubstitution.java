/*
 * Holds the given sets by reference, so later changes to them show through the getters;
 * EndCapRewrite uses it to hand back its extended component and link sets.
 */
package com.midadex.forge.base;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Logger;

/** A {@link PipelineSubstitution} that keeps the given components and
 *  links as they are.
 */
public class IdentitySubstitution implements PipelineSubstitution {
  Set components;
  Set links;

  public IdentitySubstitution(Set components, Set links, Logger log) {
    this.components = components;
    this.links = links;
    // The counts are logged at construction.
    log.fine("Keeping " + components.size() + " components and " +
             links.size() + " links");
  }

  public Set getComponents() {
    return components;
  }

  public Set getLinks() {
    return links;
  }

  public Set getRedirectedInboundLinks() {
    return Collections.EMPTY_SET;
  }

  /**
   * Each port is its own replacement, for inputs and outputs alike.
   */
  public PortReference getReplacementForInput(PortReference original) {
    return original;
  }

  public Set getRedirectedOutboundLinks() {
    return Collections.EMPTY_SET;
  }

  public PortReference getReplacementForOutput(PortReference original) {
    return original;
  }
}
