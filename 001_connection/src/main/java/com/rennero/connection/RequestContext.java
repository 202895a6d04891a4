/*
 * Holds one JdbcTemplate per thread so code running inside the db helpers can fetch it without it
 * being passed in; the value is null when unset.
 */
package com.rennero.connection;

import org.springframework.jdbc.core.JdbcTemplate;

public class RequestContext {

    private final static ThreadLocal<JdbcTemplate> connectionThreadLocal = new ThreadLocal<>();

    public static void setJdbcTemplate(JdbcTemplate context) {
        connectionThreadLocal.set(context);
    }

    public static JdbcTemplate getJdbcTemplate() {
        return connectionThreadLocal.get();
    }
}
