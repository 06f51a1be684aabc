package com.midadex.forge.base;

import java.util.Set;

/** A component that is expanded into a fragment of pipeline when the
 *  pipeline is compiled (see {@link MacroRewrite}).
 */
public interface Macro {
  /** Returns the substitution that takes the place of this component.
   *
   *  @param inboundLinks links to this component, or null if there are none
   *  @param outboundLinks links from this component, or null if there are none
   *  @return the replacement components and links
   */
  public PipelineSubstitution getSubstitution(Set inboundLinks,
                                              Set outboundLinks);
}
