/*
 * Runs the per-user connection pool behind DBConnectionProvider against live etcd and PostgreSQL.
 * record writes a user's record to etcd and resolves it through JDiscovery, and user also
 * recreates a table named after that user. Each test then borrows and hands back
 * JdbcTemplateWrapper objects, either directly with get and remit or through DbUtil and
 * TransactionUtil. The tests check that a handed-back wrapper is reused, that failures come out as
 * a RuntimeException wrapping a DataAccessException, that RequestContext holds a template only
 * inside a context call, that transactions commit or roll back, that ten wrappers per user is the
 * limit, and that a closed connection is replaced.
 */
package com.rennero.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rennero.connection.interceptors.DBConnectionProvider;
import com.rennero.connection.utils.DbUtil;
import com.rennero.connection.utils.TransactionUtil;
import com.rennero.connectplus.jdiscovery.Discovery;
import com.rennero.connectplus.jdiscovery.JDiscovery;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import mousio.etcd4j.EtcdClient;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.annotation.Isolation;

/**
 * Runs against the etcd and PostgreSQL that start-servers.sh starts: each test writes its user's
 * record to etcd, reads it back through JDiscovery and works on its own table.
 */
class ConnectionJobsTest {

    private static final String ETCD = "http://127.0.0.1:2379";
    /**
     * The nanoTime suffix gives each run a new key prefix in etcd, so records left by earlier runs
     * are never read.
     */
    private static final String PRODUCT = "pool" + System.nanoTime();

    private final DBConnectionProvider provider = new DBConnectionProvider();

    /**
     * Writes a record pointing at a port of this machine and reads it back, leaving the user's bucket unmade.
     */
    private Discovery record(String userId, int port) throws Exception {
        try (EtcdClient etcd = new EtcdClient(URI.create(ETCD))) {
            // For user "job_lend" the key is "<PRODUCT>/users/<PRODUCT>_job_lend_db", and the JSON
            // fields match the getters of Discovery.
            etcd.put(String.format("%s/users/%s_%s_db", PRODUCT, PRODUCT, userId), String.format(
                    "{\"userId\":\"%s\",\"server\":\"127.0.0.1\",\"port\":%d,\"dbName\":\"postgres\","
                            + "\"user\":\"postgres\",\"password\":\"postgres\"}", userId, port)).send().get();
        }
        // send().get() above waits for etcd's reply, so the record exists before forUser reads it.
        return new JDiscovery(new String[] {ETCD}, PRODUCT).forUser(userId);
    }

    /**
     * A record on the local PostgreSQL, with a fresh table of the user's name.
     */
    private Discovery user(String userId) throws Exception {
        Discovery user = record(userId, 5432);
        // The tables live in the shared postgres database rather than under PRODUCT, so a table
        // from an earlier run is dropped to start empty.
        DbUtil.execute(t -> t.execute("drop table if exists " + userId), provider, user);
        DbUtil.execute(t -> t.execute("create table " + userId + " (n int)"), provider, user);
        return user;
    }

    private List<Integer> rows(Discovery user) {
        // The table name is the user id, as user creates it.
        return DbUtil.executeWithResult(t -> t.queryForList("select n from " + user.getUserId(), Integer.class), provider, user);
    }

    @Test
    void handedBackWrapperIsLentAgain() throws Exception {
        Discovery user = user("job_lend");
        JdbcTemplateWrapper wrapper = provider.get(user);
        provider.remit(wrapper);
        // The same instance comes back, so a remitted wrapper is lent again rather than replaced.
        assertSame(wrapper, provider.get(user));
        assertEquals(1, wrapper.getTemplate().queryForObject("select 1", Integer.class));
        provider.remit(wrapper);
    }

    @Test
    void queriesAndStatementsRunAndHandTheWrapperBack() throws Exception {
        Discovery user = user("job_query");
        JdbcTemplateWrapper wrapper = provider.get(user);
        // The wrapper is borrowed and returned first so the test knows which instance the pool
        // holds for this user.
        provider.remit(wrapper);
        DbUtil.execute(t -> t.update("insert into job_query values (?)", 7), provider, user);
        assertEquals(List.of(7), rows(user));
        // "select nothing" names a column that does not exist; DbUtil rethrows the resulting
        // DataAccessException as the cause of a RuntimeException.
        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> DbUtil.executeWithResult(t -> t.queryForObject("select nothing", Integer.class), provider, user));
        assertInstanceOf(DataAccessException.class, failure.getCause());
        // Getting the same wrapper back shows that both DbUtil calls returned it, including the
        // failing one.
        assertSame(wrapper, provider.get(user));
        provider.remit(wrapper);
    }

    @Test
    void contextHoldsTheUsersTemplateOnlyInside() throws Exception {
        Discovery user = user("job_context");
        DbUtil.withDbConnectionContext(() -> RequestContext.getJdbcTemplate()
                .update("insert into job_context values (?)", 1), provider, user);
        // After withDbConnectionContext returns, the template is cleared from RequestContext.
        assertNull(RequestContext.getJdbcTemplate());
        assertEquals(List.of(1), rows(user));
    }

    @Test
    void transactionCommitsWithItsIsolation() throws Exception {
        Discovery user = user("job_tx");
        // A one-element array, because the lambda cannot assign a local variable.
        String[] isolation = new String[1];
        TransactionUtil.inTransactionWithoutResult(t -> {
            t.update("insert into job_tx values (?)", 1);
            isolation[0] = t.queryForObject("show transaction_isolation", String.class);
        }, provider, user, Isolation.SERIALIZABLE);
        // PostgreSQL reports the level in lower case, so "serializable" shows the transaction
        // really ran at SERIALIZABLE.
        assertEquals("serializable", isolation[0]);
        assertEquals(List.of(1), rows(user));
    }

    @Test
    void transactionContextCommitsAndIsCleared() throws Exception {
        Discovery user = user("job_tx_context");
        TransactionUtil.inTransactionContextWithoutResult(() -> RequestContext.getJdbcTemplate()
                .update("insert into job_tx_context values (?)", 1), provider, user, null);
        // The context-based transaction clears RequestContext once it commits.
        assertNull(RequestContext.getJdbcTemplate());
        assertEquals(List.of(1), rows(user));
    }

    @Test
    void throwingOperationsAreRolledBack() throws Exception {
        Discovery user = user("job_rollback");
        assertThrows(RuntimeException.class, () -> TransactionUtil.inTransactionWithoutResult(t -> {
            t.update("insert into job_rollback values (?)", 1);
            throw new IllegalStateException("undo");
        }, provider, user, null));
        assertThrows(RuntimeException.class, () -> TransactionUtil.inTransactionContextWithoutResult(() -> {
            RequestContext.getJdbcTemplate().update("insert into job_rollback values (?)", 2);
            throw new IllegalStateException("undo");
        }, provider, user, null));
        // The template is cleared even when the operation throws.
        assertNull(RequestContext.getJdbcTemplate());
        // An empty table shows that both inserts were rolled back.
        assertEquals(List.of(), rows(user));
    }

    @Test
    void eleventhBorrowWhileTenAreOutGetsNull() throws Exception {
        Discovery user = user("job_full");
        List<JdbcTemplateWrapper> out = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            out.add(provider.get(user));
            assertNotNull(out.get(i));
        }
        // While ten wrappers are out, the eleventh borrow returns null instead of waiting or
        // throwing.
        assertNull(provider.get(user));
        out.forEach(provider::remit);
    }

    @Test
    void twoFirstBorrowsForOneUserBothStayInThePool() throws Exception {
        // Only the record is written, not a table, so this user has no bucket yet and both threads
        // take the first-borrow path.
        Discovery user = record("job_first", 5432);
        List<JdbcTemplateWrapper> raced = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = new ArrayList<>();
        // Both threads find no bucket; where the pool then waits on its own lock, both are held there together.
        synchronized (LRUConnectionPool.getInstance()) {
            for (int i = 0; i < 2; i++) {
                threads.add(new Thread(() -> raced.add(LRUConnectionPool.getInstance().connectionFor(user))));
                threads.get(i).start();
            }
            // Waits until each thread is either blocked on the pool's monitor or finished. A
            // thread that never needed the lock ends up TERMINATED.
            while (!threads.stream().allMatch(t -> t.getState() == Thread.State.BLOCKED
                    || t.getState() == Thread.State.TERMINATED)) {
                Thread.sleep(1);
            }
        }
        // The threads continue only once the synchronized block has released the monitor.
        for (Thread thread : threads) {
            thread.join();
        }
        raced.forEach(provider::remit);
        // Set.of throws on a duplicate or null element, so the two new borrows must return two
        // distinct wrappers, and together they must be exactly the raced pair. This means neither
        // thread's wrapper was lost.
        assertEquals(Set.copyOf(raced), Set.of(provider.get(user), provider.get(user)));
        // The two wrappers borrowed at 167 are the raced ones, so remitting the raced list returns
        // them.
        raced.forEach(provider::remit);
    }

    @Test
    void unreachableDatabaseFailsTheCallWhileAnotherWrapperIsOut() throws Exception {
        // The record points at port 1 of this machine, where the test expects no PostgreSQL to be
        // listening.
        Discovery user = record("job_down", 1);
        JdbcTemplateWrapper first = provider.get(user);
        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> DbUtil.execute(t -> t.execute("select 1"), provider, user));
        assertInstanceOf(DataAccessException.class, failure.getCause());
        provider.remit(first);
    }

    @Test
    void staleConnectionIsReplacedOnTheNextBorrow() throws Exception {
        Discovery user = user("job_stale");
        JdbcTemplateWrapper wrapper = provider.get(user);
        // The connection is closed while still on loan.
        wrapper.getConnection().close();
        provider.remit(wrapper);
        JdbcTemplateWrapper replacement = provider.get(user);
        // A different wrapper is lent that works, so a wrapper with a closed connection is not
        // lent again.
        assertNotSame(wrapper, replacement);
        assertEquals(1, replacement.getTemplate().queryForObject("select 1", Integer.class));
        provider.remit(replacement);
    }
}
