/*
 * Keeps a bucket of wrappers for each user id, each wrapper around its own single-connection
 * PostgreSQL data source built from the Discovery fields. connectionFor reuses the first free
 * wrapper once a "select 1" check passes. Otherwise it creates a new wrapper while the bucket has
 * room. Callers return a wrapper by clearing its flag. The lazily built singleton starts a daemon
 * timer that scans the buckets. Wrappers are picked, added or removed in a bucket only under a
 * lock on that bucket's list.
 */
package com.rennero.connection;

import com.rennero.connectplus.jdiscovery.Discovery;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class LRUConnectionPool {
    /**
     * The map is concurrent, but each bucket is a plain ArrayList, so access to a list relies on
     * synchronizing on that list.
     */
    private final static Map<String, List<JdbcTemplateWrapper>> connectionIndex = new ConcurrentHashMap<>();
    private static final int MAX_CONNECTIONS_PER_BUCKET = 10;

    private static LRUConnectionPool lruConnectionPool;

    private static final Logger logger = Logger.getLogger(LRUConnectionPool.class);

    private LRUConnectionPool() {
        startTimerTask();
    }

    /**
     * Synchronized so two first callers cannot both build the pool and start two timers.
     */
    public synchronized static LRUConnectionPool getInstance() {
        if (lruConnectionPool == null) {
            lruConnectionPool = new LRUConnectionPool();
        }

        return lruConnectionPool;
    }

    public JdbcTemplateWrapper connectionFor(Discovery user) {
        List<JdbcTemplateWrapper> connectionPoolForUser = connectionIndex.get(user.getUserId());
        if (connectionPoolForUser != null && !connectionPoolForUser.isEmpty()) {
            // Finding and claiming a free wrapper happen under one lock, so two threads cannot
            // claim the same one.
            synchronized (connectionPoolForUser) {
                Optional<JdbcTemplateWrapper> connectionWrapper = connectionPoolForUser.stream()
                        .filter(JdbcTemplateWrapper::available)
                        .findFirst();
                if (connectionWrapper.isPresent()) {
                    JdbcTemplateWrapper jdbcTemplateWrapper = connectionWrapper.get();
                    jdbcTemplateWrapper.markAsBeingUtilized();
                    // Only reused wrappers are checked; a newly created wrapper is returned
                    // without running the query.
                    return validate(user, jdbcTemplateWrapper);
                } else {
                    // When all wrappers are busy, a bucket of 9 gets a tenth wrapper, but a bucket
                    // of 10 gives the caller null.
                    return connectionPoolForUser.size() >= MAX_CONNECTIONS_PER_BUCKET
                            ? null : createAndAddToPool(user, connectionPoolForUser, (discovery, templateWrapper) -> templateWrapper);
                }
            }
        } else {
            JdbcTemplateWrapper returnConnection;
            // Two first calls for one user share the one list, and add to it under its lock.
            connectionPoolForUser = connectionIndex.computeIfAbsent(user.getUserId(), userId -> new ArrayList<>());
            synchronized (connectionPoolForUser) {
                returnConnection = createAndAddToPool(user, connectionPoolForUser, (discovery, templateWrapper) -> templateWrapper);
            }

            return returnConnection;
        }
    }

    private JdbcTemplateWrapper createAndAddToPool(Discovery discovery, List<JdbcTemplateWrapper> connectionPoolForUser, BiFunction<Discovery, JdbcTemplateWrapper, JdbcTemplateWrapper> postConstruct) {
        // The final false is suppressClose, so closing a connection from this data source really
        // closes it.
        DataSource dataSource = new SingleConnectionDataSource(
                String.format("jdbc:postgresql://%s:%s/%s", discovery.getServer(),
                        discovery.getPort(),
                        discovery.getDbName()),
                discovery.getUser(), discovery.getPassword(), false);

        JdbcTemplateWrapper returnConnection = postConstruct.apply(discovery, new JdbcTemplateWrapper(dataSource));
        connectionPoolForUser.add(returnConnection);
        return returnConnection;
    }

    private JdbcTemplateWrapper validate(Discovery user, JdbcTemplateWrapper returnConnection) {
        try {
            // If this query fails, the wrapper is dropped and the whole lookup runs again; the
            // retry may reuse another wrapper, create one or return null.
            returnConnection.getTemplate()
                    .query("select 1", ResultSet::next);
            return returnConnection;
        } catch (Exception e) {
            // This runs while connectionFor holds the lock on the same list, and Java locks are
            // reentrant, so the recursive connectionFor can take that lock again.
            prune(user, returnConnection);
            return connectionFor(user);
        }
    }

    private void prune(Discovery user, JdbcTemplateWrapper returnConnection) {
        connectionIndex.get(user.getUserId())
                .remove(returnConnection);
        ((SingleConnectionDataSource) returnConnection.getTemplate().getDataSource()).destroy();
    }

    private void startTimerTask() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    prune();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        };

        // The daemon thread does not keep the JVM alive. It first runs after 120000 ms and then
        // every 120000 ms. run catches exceptions because an uncaught one would end the Timer
        // thread.
        new Timer("JdbcConnectionPruner", true)
                .schedule(timerTask, 120000L, 120000L);

    }

    private void prune() {
        connectionIndex.entrySet()
                .parallelStream()
                .forEach(entry -> {
                    List<JdbcTemplateWrapper> connectionPoolForUser = entry.getValue();
                    // Only buckets holding more than 10 wrappers are pruned, and then only
                    // idle wrappers are closed and removed.
                    if (connectionPoolForUser.size() > MAX_CONNECTIONS_PER_BUCKET) {
                        synchronized (connectionPoolForUser) {
                            // Iterates over a copy because wrappers are removed from the live list
                            // inside the loop.
                            new ArrayList<>(connectionPoolForUser).forEach(templateWrapper -> {
                                if (templateWrapper.available()) {
                                    try {
                                        templateWrapper.getTemplate()
                                                .getDataSource()
                                                .getConnection()
                                                .close();
                                    } catch (Exception e) {
                                        // This return only leaves the lambda. The finally block
                                        // still removes the wrapper, so a wrapper whose close
                                        // fails is dropped too.
                                        return;
                                    } finally {
                                        connectionPoolForUser.remove(templateWrapper);
                                    }
                                }
                            });
                        }
                    }
                });
    }
}
