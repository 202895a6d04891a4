package com.rennero.example;

import com.rennero.connection.interceptors.DBConnectionProvider;
import com.rennero.connection.utils.DbUtil;
import com.rennero.connection.utils.TransactionUtil;
import com.rennero.connectplus.jdiscovery.Discovery;
import com.rennero.connectplus.jdiscovery.JDiscovery;

import java.util.List;
import java.util.Map;

/**
 * Joins the two parts as a caller does: resolves a subdomain to its user's record in etcd, writes a
 * few rows into that user's database in one transaction and prints them back.
 * Arguments: etcd endpoint, product name, subdomain.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // A wrong argument count exits with 2, and an unknown subdomain exits with 1.
        if (args.length != 3) {
            System.err.println("usage: Example <etcd endpoint> <product> <subdomain>");
            System.exit(2);
        }
        // Null means either no subdomain key or no user record behind it.
        Discovery user = new JDiscovery(new String[] {args[0]}, args[1]).discoverKnownSubDomain(args[2]);
        if (user == null) {
            System.out.println("No user is known for subdomain " + args[2]);
            System.exit(1);
        }

        DBConnectionProvider provider = new DBConnectionProvider();
        // Creating the table and inserting commit together under the default isolation, since null
        // is passed. Each run adds three more rows.
        TransactionUtil.inTransactionWithoutResult(template -> {
            template.execute("create table if not exists example_notes (id serial primary key, note text not null)");
            for (String note : new String[] {"first", "second", "third"}) {
                template.update("insert into example_notes (note) values (?)", note);
            }
        }, provider, user, null);
        // This read is a separate call, made after the transaction has committed.
        List<Map<String, Object>> rows = DbUtil.executeWithResult(
                template -> template.queryForList("select id, note from example_notes order by id"), provider, user);
        System.out.println("Rows in user " + user.getUserId() + "'s database:");
        rows.forEach(System.out::println);
    }
}
