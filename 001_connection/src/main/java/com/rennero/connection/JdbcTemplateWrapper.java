/*
 * Pairs a JdbcTemplate over one data source with an in-use flag: a new wrapper starts in use,
 * remit frees it, available reports that it is free, and markAsBeingUtilized claims it again.
 */
package com.rennero.connection;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcTemplateWrapper {
    private JdbcTemplate template;
    /**
     * Volatile so that a release made on one thread is seen by a pool thread scanning on another.
     */
    private volatile boolean utilized;

    private long timeAccessedMillis;

    public JdbcTemplateWrapper(DataSource dataSource) {
        this.template = new JdbcTemplate(dataSource);
        this.utilized = true;
    }

    public boolean available() {
        return !this.utilized;
    }

    public void remit() {
        this.utilized = false;
    }

    public Connection getConnection() throws SQLException {
        return template.getDataSource()
                .getConnection();
    }

    public void markAsBeingUtilized() {
        this.utilized = true;
    }

    public JdbcTemplate getTemplate() {
        return template;
    }

    public long getTimeAccessedMillis() {
        return timeAccessedMillis;
    }

    public void setTimeAccessedMillis(long timeAccessedMillis) {
        this.timeAccessedMillis = timeAccessedMillis;
    }
}
