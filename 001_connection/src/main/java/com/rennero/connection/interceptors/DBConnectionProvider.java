/*
 * Spring component that borrows a user's wrapper from the singleton pool and hands it back by
 * clearing its in-use flag.
 */
package com.rennero.connection.interceptors;

import com.rennero.connection.JdbcTemplateWrapper;
import com.rennero.connection.LRUConnectionPool;
import com.rennero.connectplus.jdiscovery.Discovery;

import org.springframework.stereotype.Component;

@Component
public class DBConnectionProvider {

    /**
     * Returns null when the user's bucket is full.
     */
    public JdbcTemplateWrapper get(Discovery user) throws Exception {
        return LRUConnectionPool.getInstance()
                .connectionFor(user);
    }

    public void remit(JdbcTemplateWrapper templateWrapper) {
        templateWrapper.remit();
    }

}
