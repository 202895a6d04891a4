/*
 * Checks JDiscovery's etcd lookups. writeKeys stores two user records under this run's product,
 * three subdomain keys and a minimum-version key, and one shared JDiscovery then serves every
 * test. The tests cover reading a record, resolving server names and subdomains, listing user ids,
 * reading a version, and the null results or exceptions for missing input.
 */
package com.rennero.connectplus.jdiscovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import mousio.etcd4j.EtcdClient;
import mousio.etcd4j.responses.EtcdException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the etcd that start-servers.sh starts; every key is written under names of this
 * run's own, so runs do not see each other's records.
 */
class JDiscoveryTest {

  private static final String ETCD = "http://127.0.0.1:2379";
  /**
   * The subdomain keys sit outside the product prefix, so RUN is also put into every subdomain
   * name.
   */
  private static final String RUN = Long.toString(System.nanoTime());
  private static final String PRODUCT = "jobs" + RUN;

  private static JDiscovery jDiscovery;

  @BeforeAll
  static void writeKeys() throws Exception {
    try (EtcdClient etcd = new EtcdClient(URI.create(ETCD))) {
      for (String userId : new String[] {"7", "8"}) {
        etcd.put(String.format("%s/users/%s_%s_db", PRODUCT, PRODUCT, userId), String.format(
            "{\"userId\":\"%s\",\"server\":\"127.0.0.1\",\"port\":5432,\"dbName\":\"postgres\","
                + "\"user\":\"postgres\",\"password\":\"postgres\"}", userId)).send().get();
      }
      // The key holds the subdomain "shop<RUN>.eu", and its value is the user id "7".
      etcd.put("subdomains/shop" + RUN + ".eu", "7").send().get();
      etcd.put("subdomains/acme" + RUN, "8").send().get();
      // User 9 gets no record, so 315 expects this subdomain to give null.
      etcd.put("subdomains/gone" + RUN, "9").send().get();
      // Only ios gets a version, so 316 expects null for android.
      etcd.put(PRODUCT + "/ios/minVersion", "2.1.0").send().get();
    }
    jDiscovery = new JDiscovery(new String[] {ETCD}, PRODUCT);
  }

  @Test
  void forUserReadsTheUsersRecord() throws Exception {
    Discovery discovery = jDiscovery.forUser("7");
    assertEquals("7", discovery.getUserId());
    assertEquals("127.0.0.1", discovery.getServer());
    assertEquals(5432, discovery.getPort());
    assertEquals("postgres", discovery.getDbName());
  }

  @Test
  void serverNameResolvesThroughItsSubdomains() {
    // The test expects "shop<RUN>.eu.example.com" to match the key "shop<RUN>.eu", the part before
    // "example.com".
    assertEquals("7", jDiscovery.discoverKnownServerName("shop" + RUN + ".eu.example.com").getUserId());
  }

  @Test
  void subDomainResolvesToItsUser() {
    assertEquals("8", jDiscovery.discoverKnownSubDomain("acme" + RUN).getUserId());
  }

  @Test
  void usersListsEveryRecordOfTheProduct() {
    // Compared as sets, so the order usersFor returns does not matter.
    assertEquals(Set.of("7", "8"), new HashSet<>(jDiscovery.usersFor()));
  }

  @Test
  void minimumVersionIsReadPerProductAndPlatform() {
    assertEquals("2.1.0", jDiscovery.getMinimumVersion(PRODUCT, "ios"));
  }

  @Test
  void missingNamesAndRecordsGiveNullOrFail() throws Exception {
    // A null or empty endpoint array, or a null product, makes the constructor throw
    // InstantiationException.
    assertThrows(InstantiationException.class, () -> new JDiscovery(null, PRODUCT));
    assertThrows(InstantiationException.class, () -> new JDiscovery(new String[0], PRODUCT));
    assertThrows(InstantiationException.class, () -> new JDiscovery(new String[] {ETCD}, null));
    // A missing user record throws instead of giving null.
    assertThrows(EtcdException.class, () -> jDiscovery.forUser("404"));
    assertNull(jDiscovery.discoverKnownServerName("example.com"));
    assertNull(jDiscovery.discoverKnownServerName("nowhere" + RUN + ".example.com"));
    assertNull(jDiscovery.discoverKnownSubDomain("nowhere" + RUN));
    assertNull(jDiscovery.discoverKnownSubDomain("gone" + RUN));
    assertNull(jDiscovery.getMinimumVersion(PRODUCT, "android"));
    // A product with no records gives null, not an empty list.
    assertNull(new JDiscovery(new String[] {ETCD}, "none" + PRODUCT).usersFor());
  }
}
