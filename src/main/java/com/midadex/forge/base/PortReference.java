package com.midadex.forge.base;

/** Names a port of a component: the component's name and the port's name.
 *  Two references to the same port of the same component are equal.
 */
public class PortReference {
  String component;
  String port;

  public PortReference() {
  }

  public PortReference(ComponentConfig component, String port) {
    this(component.getName(), port);
  }

  public PortReference(String component, String port) {
    this.component = component;
    this.port = port;
  }

  /** Returns the name of the component. */
  public String getComponent() {
    return component;
  }

  public void setComponent(String component) {
    this.component = component;
  }

  /** Returns the name of the port, or null for the component's default port. */
  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public boolean equals(Object o) {
    if (!(o instanceof PortReference)) {
      return false;
    }
    PortReference other = (PortReference) o;
    return (component == null ? other.component == null
                              : component.equals(other.component))
        && (port == null ? other.port == null : port.equals(other.port));
  }

  public int hashCode() {
    return (component == null ? 0 : component.hashCode()) * 31
        + (port == null ? 0 : port.hashCode());
  }
}
