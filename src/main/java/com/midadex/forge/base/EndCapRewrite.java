/*
 * Builds the extended pipeline once, in the constructor, and offers it through substitutions() as
 * a single IdentitySubstitution holding all the original components and links plus one end cap and
 * one link per unlinked output.
 */
package com.midadex.forge.base;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/** A {@link PipelineRewrite} that links every output that no link uses to
 *  an {@link OutputEndCap}, so that what is emitted there is discarded.
 */
public class EndCapRewrite extends PipelineRewrite {
  Set substitutions = new HashSet();

  public EndCapRewrite(Pipeline pipeline, Logger log) {
    super(pipeline);

    // Copies of the pipeline's arrays, so the added caps and links never reach the pipeline's own
    // arrays.
    Set components = new HashSet(Arrays.asList(pipeline.getComponents()));
    Set links = new HashSet(Arrays.asList(pipeline.getLinks()));

    // Outputs are compared by PortReference equality, meaning component name and port name; an
    // output counts as linked when any link starts from it.
    Set linkedOutputs = new HashSet();
    Link[] pipelineLinks = pipeline.getLinks();
    for (int i = 0; i < pipelineLinks.length; i++) {
      linkedOutputs.add(pipelineLinks[i].getFrom());
    }

    Component[] pipelineComponents = pipeline.getComponents();
    for (int i = 0; i < pipelineComponents.length; i++) {
      Component component = pipelineComponents[i];
      String[] outputs = component.getOutputs();
      for (int j = 0; j < outputs.length; j++) {
        if (!linkedOutputs.contains(new PortReference(component, outputs[j]))) {
          OutputEndCap endCap = new OutputEndCap();
          // For example, output "Out" of component "Parse" gets a cap named "Parse/Out/EndCap",
          // fed through its "In" input.
          endCap.setName(component.getName() + "/" + outputs[j] + "/EndCap");
          components.add(endCap);
          links.add(new Link(component, outputs[j], endCap, "In"));
          log.fine("Output " + outputs[j] + " of component " +
                   component.getName() + " is capped");
        }
      }
    }

    // The set holds exactly one substitution.
    substitutions.add(new IdentitySubstitution(components, links, log));
  }

  @Override
  public Set substitutions() {
    return substitutions;
  }
}
