package cn.dradeno.database;

import android.database.Cursor;

import cn.dradeno.database.api.DbHelper;
import cn.dradeno.database.mysql.MySqlClient;
import cn.dradeno.database.mysql.MySqlHelper;

import org.robolectric.util.ReflectionHelpers;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/** Test fixture: MariaDB databases of a test's own at 127.0.0.1:3306 (root, empty password), and reads of any DbHelper. */
public final class DbFixture {

    public static String create() throws Exception {
        // A new name on each call, so tests on the same server never share a database.
        String name = "tdb_" + Long.toString(System.nanoTime(), 36);
        // The empty name connects with no default database, which CREATE and DROP need.
        exec("", "CREATE DATABASE " + name + " CHARACTER SET utf8mb4");
        return name;
    }

    /**
     * No error if the database is already gone.
     */
    public static void drop(String name) throws Exception {
        exec("", "DROP DATABASE IF EXISTS " + name);
    }

    private static Properties root() {
        Properties p = new Properties();
        p.setProperty("user", "root");
        p.setProperty("password", "");
        return p;
    }

    private static Connection connect(String db) throws Exception {
        return new com.mysql.jdbc.Driver().connect("jdbc:mysql://127.0.0.1:3306/" + db
                + "?useSSL=false&useUnicode=true&characterEncoding=utf8", root());
    }

    /**
     * Each call opens and closes its own connection. Statements run in order, and the first
     * failure stops the rest.
     */
    public static void exec(String db, String... sql) throws Exception {
        try (Connection c = connect(db); Statement st = c.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    /** Every row of a query, its columns joined by ' ', rows by ','. */
    public static String query(String db, String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection c = connect(db); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Example: rows (a, 1) and (b, 2) give "a 1,b 2". A NULL column appends
                    // "null".
                    rows.append(i == 1 ? (rows.length() > 0 ? "," : "") : " ").append(rs.getString(i));
                }
            }
        }
        return rows.toString();
    }

    public static MySqlHelper open(String db) throws Exception {
        // A new helper with its own connection on each call.
        return new MySqlHelper(new MySqlClient("127.0.0.1", root(), db, false));
    }

    /** Drops the connection under a MySqlHelper, as a lost link would. */
    public static void closeConnection(DbHelper helper) throws Exception {
        ((Connection) ReflectionHelpers.getField(ReflectionHelpers.getField(helper, "client"), "connection")).close();
    }

    /** Every row as its columns joined by ':', rows joined by ','. */
    public static String rows(DbHelper db, String sql, String... args) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Example: "a:7,b:5". A NULL column appends "null".
                    sb.append(i > 0 ? ":" : sb.length() > 0 ? "," : "").append(c.getString(i));
                }
            }
        }
        return sb.toString();
    }
}
