/*
 * Registers a fixed set of proxy routes in a ZooKeeper-backed routing table for as long as the web
 * application runs. On startup, contextInitialized parses the routes from a JSON system property,
 * builds and starts a Curator client from further system properties, waits for a connection, then
 * adds each route. On shutdown, contextDestroyed deletes those same routes and closes the table
 * and then the client. The three instance fields carry this state from the first callback to the
 * second.
 */
package com.ixsadex.proxy.routing;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class RouteRegistrar implements ServletContextListener {
  final static private Logger LOG = LoggerFactory.getLogger(RouteRegistrar.class);

  /**
   * Shared by both callbacks, to parse the route list and to render each route for the log.
   */
  final static private ObjectMapper mapper = new ObjectMapper();

  final static private String CURATOR_ZK_CONNECT = "com.ixsadex.apollo.admin.zk.connect";
  final static private String CURATOR_NAMESPACE = "com.ixsadex.apollo.admin.db.zk.namespace";
  final static private String CURATOR_SESSION_TIMEOUT = "com.ixsadex.apollo.admin.zk.timeout";
  final static private String CURATOR_CONNECT_TIMEOUT = "com.ixsadex.apollo.admin.zk.connect.timeout";
  final static private String CURATOR_BASE_SLEEP = "com.ixsadex.apollo.admin.zk.base.sleep";
  final static private String CURATOR_MAX_SLEEP = "com.ixsadex.apollo.admin.zk.max.sleep";
  final static private String CURATOR_MAX_RETRIES = "com.ixsadex.apollo.admin.zk.max.retries";

  final static private String ROUTES_PROPERTY = "com.ixsadex.apollo.admin.routes";

  private CuratorFramework curator;
  private ZkRoutingTable routingTable;
  private List<RoutingTable.Route> routes;

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    String routesJson = System.getProperty(ROUTES_PROPERTY);
    // Fails before any client is created, so contextDestroyed later finds every field null and
    // does nothing.
    if (routesJson == null) throw new IllegalStateException("System property " + ROUTES_PROPERTY + " is not defined");

    LOG.info("Routes JSON: "+routesJson);
    try {
      routes = mapper.readValue(routesJson, new TypeReference<List<RoutingTable.Route>>(){});
    } catch (IOException e) {
      throw new IllegalStateException("Could not parse system property " + ROUTES_PROPERTY, e);
    }

    // Unset properties fall back to a 60000 ms session timeout, a 15000 ms connection timeout and
    // retries that start at a 1000 ms sleep, grow exponentially up to 30000 ms, and stop after 29
    // retries; a non-numeric value makes Integer.parseInt throw.
    CuratorFrameworkFactory.Builder cfb = CuratorFrameworkFactory.builder()
      .connectString(System.getProperty(CURATOR_ZK_CONNECT))
      .sessionTimeoutMs(Integer.parseInt(System.getProperty(CURATOR_SESSION_TIMEOUT, "60000")))
      .connectionTimeoutMs(Integer.parseInt(System.getProperty(CURATOR_CONNECT_TIMEOUT, "15000")))
      .retryPolicy(new BoundedExponentialBackoffRetry(
        Integer.parseInt(System.getProperty(CURATOR_BASE_SLEEP, "1000")),
        Integer.parseInt(System.getProperty(CURATOR_MAX_SLEEP, "30000")),
        Integer.parseInt(System.getProperty(CURATOR_MAX_RETRIES, "29"))
      ));
    String namespace = System.getProperty(CURATOR_NAMESPACE);
    // Without a namespace, Curator paths are used as given, relative to the ZooKeeper root.
    if (namespace != null) {
      cfb = cfb.namespace(namespace);
    }
    curator = cfb.build();

    LOG.debug("Starting "+curator);
    curator.start();
    boolean ready;
    try {
      LOG.info("Waiting for zk connection");
      // Returns false if no connection is made within 20 seconds; an interrupt is treated the same
      // way.
      ready = curator.blockUntilConnected(20, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      LOG.warn("Interrupted curator.blockUntilConnected");
      ready = false;
    }
    if (ready) {
      LOG.info("zk connection acquired");
    } else {
      LOG.error("Zookeeper is not available");
      // The started client is already stored in the field, so contextDestroyed can still close it.
      throw new IllegalStateException("Zookeeper is not available");
    }
    try {
      routingTable = new ZkRoutingTable(curator);
    } catch (Exception e) {
      LOG.error("Could not initialize routing table");
      throw new IllegalStateException("Could not initialize routing table", e);
    }

    // A route that cannot be serialized for logging is still added; only the log line is lost.
    for (RoutingTable.Route route : routes) {
      try {
        LOG.info("Registering route {}", mapper.writeValueAsString(route));
      } catch (IOException e) {
        LOG.warn("Could not serialize route "+route.getId(), e);
      }
      routingTable.add(route);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    // Deletes exactly the routes parsed at startup, and only if the table was built.
    if (routingTable != null && routes != null) {
      for (RoutingTable.Route route : routes) {
        try {
          LOG.info("Unregistering route {}", mapper.writeValueAsString(route));
        } catch (IOException e) {
          LOG.warn("Could not serialize route "+route.getId(), e);
        }
        routingTable.delete(route);
      }
    }
    // The table is closed before the client it was built on; closeQuietly discards any IOException
    // from close.
    if (routingTable != null) IOUtils.closeQuietly(routingTable);
    if (curator != null) IOUtils.closeQuietly(curator);
  }
}
