/*
 * Runs a caller's operation inside a Spring transaction on a borrowed wrapper, then hands the
 * wrapper back. A new transaction manager is built for each call over the wrapper's
 * single-connection data source, so the transaction and the template's statements share that one
 * connection. A null isolation leaves the default level in place.
 */
package com.rennero.connection.utils;

import com.rennero.connection.JdbcTemplateWrapper;
import com.rennero.connection.RequestContext;
import com.rennero.connection.interceptors.DBConnectionProvider;
import com.rennero.connectplus.jdiscovery.Discovery;

import java.util.function.Consumer;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class TransactionUtil {

    public static void inTransactionWithoutResult(Consumer<JdbcTemplate> dbOperation, DBConnectionProvider provider, Discovery user, Isolation isolation) {
        JdbcTemplateWrapper wrapper = null;
        try {
            wrapper = provider.get(user);
            JdbcTemplate template = wrapper.getTemplate();

            TransactionTemplate transactionTemplate = transactionTemplate(template);
            if (isolation != null) {
                transactionTemplate.setIsolationLevel(isolation.value());
            }
            // TransactionTemplate commits when the callback returns and rolls back when it throws
            // a runtime exception, which then reaches the catch below and is wrapped again.
            transactionTemplate.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    dbOperation.accept(template);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (wrapper != null) {
                provider.remit(wrapper);
            }
        }
    }

    public static void inTransactionContextWithoutResult(Runnable runnable, DBConnectionProvider provider, Discovery user, Isolation isolation) {
        JdbcTemplateWrapper wrapper = null;
        try {
            wrapper = provider.get(user);
            JdbcTemplate template = wrapper.getTemplate();

            TransactionTemplate transactionTemplate = transactionTemplate(template);
            if (isolation != null) {
                transactionTemplate.setIsolationLevel(isolation.value());
            }
            transactionTemplate.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    // Set inside the callback so the runnable reads the template while the
                    // transaction is open; the finally block below clears it.
                    RequestContext.setJdbcTemplate(template);
                    runnable.run();
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (wrapper != null) {
                provider.remit(wrapper);
                RequestContext.setJdbcTemplate(null);
            }
        }
    }

    /**
     * DataSourceTransactionManager takes the connection from this data source, switches off
     * autocommit for the transaction and restores it afterwards.
     */
    private static TransactionTemplate transactionTemplate(JdbcTemplate template) {
        return new TransactionTemplate(new DataSourceTransactionManager(template.getDataSource()));
    }

}
