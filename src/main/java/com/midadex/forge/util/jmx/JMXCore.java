package com.midadex.forge.util.jmx;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import mx4j.tools.adaptor.http.HttpAdaptor;
import mx4j.tools.adaptor.http.XSLTProcessor;

/**
 * A specialization of MBeanServer that sits at the core of a JMX 
 * application. This is an MX4J implementation.
 * 
 */
public class JMXCore extends ConfigOpenMBeanServer {
  public JMXCore(ClassRegistry classRegistry) {
    super(classRegistry);
  }

  /**
   * Publishes the MBean server over RMI under the name "jmxcore" in the registry on localhost port
   * 1099. The connector is registered as an MBean before it starts, so it can be managed like any
   * other bean.
   */
  public void addRMIConnectorServer() throws RemoteException, IOException, JMException {

    // unbind any previous binding; nothing to do if there isn't one
    try {
      // A bare name targets the registry on the local host at the default port 1099, the same one
      // named in the URL below. Clearing it first keeps a leftover binding under that name from
      // blocking the new connector.
      Naming.unbind("jmxcore");
    } catch (NotBoundException nbe) {
    }

    // The part before /jndi/ is the connector's own endpoint. The part after it is the registry
    // entry that clients look up.
    JMXServiceURL jmxServiceURL = new JMXServiceURL("service:jmx:rmi://localhost/jndi/rmi://localhost:1099/jmxcore");
    // the exported object takes connections from this machine only
    Map environment = new HashMap();
    environment.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new RMIServerSocketFactory() {
        public ServerSocket createServerSocket(int port) throws IOException {
          // A backlog of 0 asks for the default queue length. Binding to the loopback address
          // keeps remote hosts out even if they can reach the registry.
          return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
        }
      });
    JMXConnectorServer jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxServiceURL, environment, mbeanServer);
    mbeanServer.registerMBean(jmxConnectorServer, new ObjectName("connectors:protocol=rmi"));
    jmxConnectorServer.start();
  }

  /**
   * Adds an HTTPAdaptor to this JMXCore. It starts on port 8085 and uses the XLST engine
   * provided by MX4J. The hostname is localhost because MX4J's HTTPAdaptor does not allow for secure
   * connections and thus enough authentication to prevent access from external machines, so it
   * should be used only for diagnostics and from the local machine.
   * <p>
   * Should you wish to access this JMX service via an MBean console, then either tunnel/redirect the port
   * to some other host/port or connect an application directly to port:8085 on the localhost.
   * @throws IOException  if the adaptor cannot start
   * @throws JMException  if the adaptor cannot listen on the port, probably because it's in use
   */
  public void addHTTPAdaptor() throws IOException, JMException {
    HttpAdaptor httpAdaptor = new HttpAdaptor();
    httpAdaptor.setHost("localhost");
    httpAdaptor.setPort(8085);

    XSLTProcessor xsltProcessor = new XSLTProcessor();
    xsltProcessor.setPathInJar("mx4j/tools/adaptor/http/xsl");
    httpAdaptor.setProcessor(xsltProcessor);

    // make the adaptor accessible from JMX
    mbeanServer.registerMBean(httpAdaptor, ObjectName.getInstance("servers:protocol=http"));

    // Started last, once host, port and processor are all configured.
    httpAdaptor.start();
  }

}
