/*
 * Declares a route store that callers add Route entries to, delete them from, and close when done;
 * each Route holds an id, a path and a target.
 */
package com.ixsadex.proxy.routing;

import java.io.Closeable;

public interface RoutingTable extends Closeable {
  void add(Route route);

  void delete(Route route);

  class Route {
    private String id;
    private String path;
    private String target;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }
  }
}
