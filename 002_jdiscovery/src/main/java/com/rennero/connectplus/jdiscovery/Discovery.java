package com.rennero.connectplus.jdiscovery;

/**
 * One user's database record, filled by Jackson from the JSON stored in etcd at
 * "<product>/users/<product>_<userId>_db"; Jackson sets the fields behind the getters.
 */
public class Discovery {

  private String userId;
  private String server;
  /**
   * A port missing from the JSON leaves 0 here, since an int field cannot be null.
   */
  private int port;
  private String dbName;
  private String user;
  private String password;

  public String getUserId() {
    return userId;
  }

  public String getServer() {
    return server;
  }

  public int getPort() {
    return port;
  }

  public String getDbName() {
    return dbName;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }
}
