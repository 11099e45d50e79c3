/*
 * Runs RouteRegistrar against an in-process ZooKeeper test server, passing its settings through
 * system properties and checking the resulting znodes with a separate Curator client. Each test
 * gets a fresh server, and every property is cleared afterwards. The tests cover registering
 * routes on deploy and removing them on undeploy, placing them under a namespace, and failing the
 * deploy when the route list is missing or malformed.
 */
package com.ixsadex.proxy.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RouteRegistrarTest {
  final static private String API = "{\"id\":\"api\",\"path\":\"/api\",\"target\":\"http://localhost:8080/api\"}";
  final static private String ADMIN = "{\"id\":\"admin\",\"path\":\"/admin\",\"target\":\"http://localhost:8080/\"}";

  private TestingServer server;
  private CuratorFramework zk;

  @Before
  public void start() throws Exception {
    server = new TestingServer();
    System.setProperty("com.ixsadex.apollo.admin.zk.connect", server.getConnectString());
    // The route list is a JSON array of the two objects above, and the ids api and admin are the
    // znode names the tests check.
    System.setProperty("com.ixsadex.apollo.admin.routes", "[" + API + "," + ADMIN + "]");
    zk = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
    zk.start();
  }

  @After
  public void stop() throws Exception {
    System.clearProperty("com.ixsadex.apollo.admin.zk.connect");
    System.clearProperty("com.ixsadex.apollo.admin.routes");
    // Cleared even though only one test sets it, because system properties persist across tests in
    // the same JVM.
    System.clearProperty("com.ixsadex.apollo.admin.db.zk.namespace");
    zk.close();
    server.close();
  }

  @Test
  public void deployRegistersRoutesAndUndeployRemovesThem() throws Exception {
    RouteRegistrar registrar = new RouteRegistrar();
    registrar.contextInitialized(null);
    ObjectMapper mapper = new ObjectMapper();
    // Compares parsed trees rather than strings, so key order and spacing in the stored JSON do
    // not matter.
    assertEquals(mapper.readTree(API), mapper.readTree(zk.getData().forPath("/routes/api")));
    assertEquals(mapper.readTree(ADMIN), mapper.readTree(zk.getData().forPath("/routes/admin")));

    registrar.contextDestroyed(null);
    assertNull(zk.checkExists().forPath("/routes/api"));
    assertNull(zk.checkExists().forPath("/routes/admin"));
  }

  @Test
  public void namespacePutsRoutesUnderIt() throws Exception {
    System.setProperty("com.ixsadex.apollo.admin.db.zk.namespace", "proxy");
    RouteRegistrar registrar = new RouteRegistrar();
    registrar.contextInitialized(null);
    assertNotNull(zk.checkExists().forPath("/proxy/routes/api"));
    // With the namespace set, nothing may appear at the root /routes path.
    assertNull(zk.checkExists().forPath("/routes"));
    registrar.contextDestroyed(null);
  }

  @Test
  public void missingOrUnparsableRoutesFailTheDeploy() {
    System.clearProperty("com.ixsadex.apollo.admin.routes");
    assertThrows(IllegalStateException.class, () -> new RouteRegistrar().contextInitialized(null));
    // Truncated JSON, so parsing fails and the deploy must still end in IllegalStateException.
    System.setProperty("com.ixsadex.apollo.admin.routes", "[{\"id\":");
    assertThrows(IllegalStateException.class, () -> new RouteRegistrar().contextInitialized(null));
  }
}
