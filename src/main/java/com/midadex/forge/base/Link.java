package com.midadex.forge.base;

/** Connects an output port of one component to an input port of another.
 *
 *  <p> In a pipeline XML a link is written as
 *  <code>&lt;link&gt;&lt;from component=".." port=".."/&gt;&lt;to component=".." port=".."/&gt;&lt;/link&gt;</code>.
 */
public class Link {
  PortReference from;
  PortReference to;

  public Link() {
  }

  public Link(ComponentConfig from, String fromPort,
              ComponentConfig to, String toPort) {
    this.from = new PortReference(from, fromPort);
    this.to = new PortReference(to, toPort);
  }

  /** Returns the output port the link starts from. */
  public PortReference getFrom() {
    return from;
  }

  public void setFrom(PortReference from) {
    this.from = from;
  }

  /** Returns the input port the link leads to. */
  public PortReference getTo() {
    return to;
  }

  public void setTo(PortReference to) {
    this.to = to;
  }
}
