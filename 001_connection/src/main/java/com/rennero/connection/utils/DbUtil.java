/*
 * Each helper borrows a user's wrapper, runs the caller's operation with its template, and returns
 * any borrowed wrapper in finally. Failures surface as RuntimeException.
 */
package com.rennero.connection.utils;

import com.rennero.connection.JdbcTemplateWrapper;
import com.rennero.connection.RequestContext;
import com.rennero.connection.interceptors.DBConnectionProvider;
import com.rennero.connectplus.jdiscovery.Discovery;

import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;

public class DbUtil {

    public static <T> T executeWithResult(Function<JdbcTemplate, T> dbOperation, DBConnectionProvider provider, Discovery user) {
        JdbcTemplateWrapper wrapper = null;
        try {
            wrapper = provider.get(user);
            JdbcTemplate template = wrapper.getTemplate();
            // If the pool gave null because the bucket is full, getTemplate throws a
            // NullPointerException that is wrapped, and remit is skipped because wrapper stays
            // null.
            return dbOperation.apply(template);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (wrapper != null) {
                provider.remit(wrapper);
            }
        }
    }

    public static void execute(Consumer<JdbcTemplate> dbOperation, DBConnectionProvider provider, Discovery user) {
        JdbcTemplateWrapper wrapper = null;
        try {
            wrapper = provider.get(user);
            JdbcTemplate template = wrapper.getTemplate();
            dbOperation.accept(template);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (wrapper != null) {
                provider.remit(wrapper);
            }
        }
    }

    public static void withDbConnectionContext(Runnable runnable, DBConnectionProvider provider, Discovery user) {
        JdbcTemplateWrapper wrapper = null;
        try {
            wrapper = provider.get(user);
            JdbcTemplate template = wrapper.getTemplate();
            // Set before run so code deep inside the runnable can read the template from
            // RequestContext on this thread. The finally block clears it so a reused thread does
            // not keep a template whose wrapper was already handed back.
            RequestContext.setJdbcTemplate(template);
            runnable.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (wrapper != null) {
                provider.remit(wrapper);
                RequestContext.setJdbcTemplate(null);
            }
        }
    }
}
