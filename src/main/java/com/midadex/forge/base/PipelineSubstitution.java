package com.midadex.forge.base;

import java.util.Set;

/** Represents a substitution for a portion of
 * a {@link Pipeline}. Implementations of this interface
 *  are responsible for the details of allocating replacement
 *  components and links.
 */
public interface PipelineSubstitution {
  /** Gets the replacement components for
   * the substitution.
   * @return replacement components
   */
  public Set getComponents();

  /** Gets the replacement links for
   * the substitution.
   * @return replacement links
   */
  public Set getLinks();

  /** Gets any links from another endpoint
   * that need to be redirected.
   * @return links to redirect
   */
  public Set getRedirectedInboundLinks();

  /** Gets the replacement for an input endpoint
   * of a redirected inbound link.
   * @param original endpoint to replace
   * @return replacement endpoint
   */
  public PortReference getReplacementForInput(PortReference original);

  /** Gets any links to another endpoint
   * that need to be redirected.
   * @return links to redirect
   */
  public Set getRedirectedOutboundLinks();

  /** Gets the replacement for an output endpoint
   * of a redirected outbound link.
   * @param original endpoint to replace
   * @return replacement endpoint
   */
  public PortReference getReplacementForOutput(PortReference original);
}
