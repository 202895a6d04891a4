/*
 * Looks up per-user Discovery records stored as JSON in etcd. Each public method opens its own
 * EtcdClient on the configured endpoints and closes it with try-with-resources. forUser lets
 * exceptions propagate, while the other methods catch them and return null. Server names and
 * subdomains first resolve to a user id through "subdomains/<labels>" keys, and that id then
 * selects the user's record, which the shared Jackson mapper parses.
 */
package com.rennero.connectplus.jdiscovery;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import mousio.etcd4j.EtcdClient;
import mousio.etcd4j.responses.EtcdAuthenticationException;
import mousio.etcd4j.responses.EtcdException;
import mousio.etcd4j.responses.EtcdKeysResponse;

public class JDiscovery {

  /**
   * Filled once by the constructor and copied into a fresh array for every client.
   */
  private final List<URI> endpoints = new ArrayList<>();
  private final String productName;
  private final ObjectMapper mapper = new ObjectMapper();

  public JDiscovery(String[] endpts, String pName)
      throws InstantiationException, URISyntaxException {
    // Individual endpoint strings are not checked here; a malformed one makes URI.create throw an
    // unchecked IllegalArgumentException.
    if (endpts == null || endpts.length == 0 || pName == null) {
      throw new InstantiationException("Both endpoints and pName are mandatory");
    }
    this.productName = pName;
    Arrays.asList(endpts).stream().forEach(e -> endpoints.add(URI.create(e)));
  }


  public Discovery forUser(String userId)
      throws EtcdAuthenticationException, TimeoutException, EtcdException,
      IOException {
    try (EtcdClient etcdClient = new EtcdClient(this.endpoints.toArray(new URI[this.endpoints.size()]))) {
      return userToDiscovery(userId, etcdClient);
    }
  }

  public Discovery discoverKnownServerName(String serverName) {
    try (EtcdClient etcdClient = new EtcdClient(this.endpoints.toArray(new URI[this.endpoints.size()]))) {
      String userId = serverName2User(serverName, etcdClient);
      // Null here means the name had fewer than three labels.
      if (userId == null) {
        return null;
      }
      return userToDiscovery(userId, etcdClient);
    } catch (Exception ex) {
      return null;
    }
  }

  public Discovery discoverKnownSubDomain(
      String subdomain) {
    try (EtcdClient etcdClient = new EtcdClient(this.endpoints.toArray(new URI[this.endpoints.size()]))) {
      // Any lookup or parse failure in this block is caught below and yields null.
      String userId = subDomain2User(subdomain, etcdClient);
      return userToDiscovery(userId, etcdClient);
    } catch (Exception ex) {
      return null;
    }
  }

  public List<String> usersFor() {
    List<Discovery> users = users();
    // A failed users() call gives null rather than an empty list.
    return users == null ? null : users.stream().map(Discovery::getUserId).collect(Collectors.toList());
  }

  public List<Discovery> users() {
    try (EtcdClient etcdClient = new EtcdClient(this.endpoints.toArray(new URI[this.endpoints.size()]))) {
      // Reads the children of "<productName>/users" and drops any child whose value fails to
      // parse, so one bad record does not fail the whole list.
      return etcdClient.get(String.format("%s/users", this.productName)).send().get().node.nodes
          .stream().map(m -> {
            try {
              return mapper.readValue(m.value, Discovery.class);
            } catch (IOException e) {
              return null;
            }
          }).filter(c -> c != null).collect(Collectors.toList());
    } catch (Exception ex) {
      return null;
    }
  }

  public String getMinimumVersion(String productName, String platform) {
    try (EtcdClient etcdClient = new EtcdClient(this.endpoints.toArray(new URI[this.endpoints.size()]))) {
      // Uses the argument, not the field, so productName "app" and platform "ios" read
      // "app/ios/minVersion".
      return etcdClient.get(String.format("%s/%s/minVersion", productName, platform)).send().get().node.value;
    } catch (Exception ex) {
      return null;
    }
  }

  private String serverName2User(String serverName, EtcdClient etcdClient)
      throws IOException, EtcdAuthenticationException, TimeoutException, EtcdException {
    // For "a.b.example.com" the split gives four labels; the last two are dropped, leaving "a.b"
    // and the key "subdomains/a.b".
    String[] split = serverName.split("\\.");
    // Names such as "example.com" have no subdomain labels to look up.
    if (split.length <= 2) {
      return null;
    }
    // Drop the last two labels (domain and top-level domain), keeping only the subdomain part
    String[] subDomains = Arrays.copyOfRange(split, 0, split.length - 2);
    return getUser(etcdClient, subDomains);
  }

  private String getUser(EtcdClient etcdClient, String[] subDomains)
      throws IOException, EtcdException, EtcdAuthenticationException,
      TimeoutException {
    return etcdClient.get(String.format("subdomains/%s", String.join(".", subDomains))).send()
        .get().node.value;
  }

  private String subDomain2User(String subdomain, EtcdClient etcdClient)
      throws EtcdAuthenticationException, TimeoutException, EtcdException,
      IOException {
    return getUser(etcdClient, new String[] {subdomain});
  }

  private Discovery userToDiscovery(String userId, EtcdClient etcdClient)
      throws IOException, EtcdAuthenticationException, TimeoutException, EtcdException {
    // With productName "p" and userId "u" the key is "p/users/p_u_db".
    String dbValue = etcdClient.get(String.format("%s/users/%s_%s_db", productName, productName, userId))
        .send()
        .get().node.value;
    return mapper.readValue(dbValue, Discovery.class);
  }
}
