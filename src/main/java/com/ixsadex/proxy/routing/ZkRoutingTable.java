/*
 * Stores each route as JSON in ZooKeeper through a Curator client passed in by the caller, one
 * znode per route named by its id under /routes. Only the id locates the node, so delete needs
 * just a Route with a matching id. Any failure comes back as IllegalStateException.
 */
package com.ixsadex.proxy.routing;

import org.apache.curator.framework.CuratorFramework;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkRoutingTable implements RoutingTable {
  final static private Logger LOG = LoggerFactory.getLogger(ZkRoutingTable.class);

  final static private ObjectMapper mapper = new ObjectMapper();

  final static private String ROUTES_PATH = "/routes/";

  private final CuratorFramework curator;

  public ZkRoutingTable(CuratorFramework curator) {
    this.curator = curator;
  }

  @Override
  public void add(Route route) {
    try {
      // orSetData makes add an upsert: adding the same id twice overwrites the stored JSON, and a
      // missing /routes parent is created first.
      curator.create().orSetData().creatingParentContainersIfNeeded()
        .forPath(ROUTES_PATH + route.getId(), mapper.writeValueAsBytes(route));
      LOG.debug("Stored route {}", route.getId());
    } catch (Exception e) {
      throw new IllegalStateException("Could not add route " + route.getId(), e);
    }
  }

  @Override
  public void delete(Route route) {
    try {
      // Curator throws if the node does not exist, so deleting an unknown id ends in
      // IllegalStateException.
      curator.delete().forPath(ROUTES_PATH + route.getId());
      LOG.debug("Removed route {}", route.getId());
    } catch (Exception e) {
      throw new IllegalStateException("Could not delete route " + route.getId(), e);
    }
  }

  @Override
  public void close() {
    // the table holds nothing of its own: the registrar closes the curator client
  }
}
