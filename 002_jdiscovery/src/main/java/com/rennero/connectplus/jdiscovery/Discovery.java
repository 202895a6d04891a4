package com.rennero.connectplus.jdiscovery;

/**
 * One user's database record, filled by Jackson from the JSON stored in etcd at
 * "<product>/users/<product>_<userId>_db".
 */
public class Discovery {

  private String userId;
  private String server;
  private int port;
  private String dbName;
  private String user;
  private String password;

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getDbName() {
    return dbName;
  }

  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
