// Stand-in for the maker's utility library (jp.ac.tokushima_u.db.common): PostgreSQL over JDBC.
package jp.ac.tokushima_u.db.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** One PostgreSQL connection, opened on first use and again when closed. */
public class PgRDB {
  private final String url;
  private Connection connection;

  public PgRDB(String url) {
    this.url = url;
  }

  /** The connection, or null when it cannot be opened. */
  public synchronized Connection getConnection() {
    try {
      if (connection == null || connection.isClosed()) connection = DriverManager.getConnection(url);
    } catch (SQLException ex) {
      System.err.println(ex);
      connection = null;
    }
    return connection;
  }

  synchronized void close() {
    try {
      if (connection != null) connection.close();
    } catch (SQLException ex) {
      System.err.println(ex);
    }
    connection = null;
  }

  public enum Logic { AND, OR }

  public static class Table {
    final String name;
    public Table(String name) { this.name = name; }
  }

  public static class Column {
    final String name;
    public Column(Table table, String name) { this.name = name; }
    /** The condition: this column = value. */
    public Value eq(String value) { return new Value(this, value); }
    public Value createValue(String value) { return new Value(this, value); }
  }

  /** A value for a column, or the condition that the column holds it. */
  public static class Value {
    final Column column;
    final String value;
    Value(Column column, String value) { this.column = column; this.value = value; }
  }

  public static class Where {
    final List<Value> conditions;
    final Logic logic;
    public Where(Logic logic, Value... conditions) { this.logic = logic; this.conditions = Arrays.asList(conditions); }
    public Where(Value condition) { this(Logic.AND, condition); }
    @Override public String toString() {
      return conditions.stream().map(c -> c.column.name + " = ?").collect(Collectors.joining(" " + logic + " "));
    }
  }

  public static class From {
    final Table table;
    public From(Table table) { this.table = table; }
  }

  public static class Fields {
    final List<Column> columns;
    public Fields(Column... columns) { this.columns = Arrays.asList(columns); }
  }

  /** Members that are handed out one caller at a time. */
  public static class Cluster<T extends PgRDB> extends ArrayList<T> {
    private final long waitMillis;
    private final LinkedBlockingQueue<T> free = new LinkedBlockingQueue<>();

    public Cluster(long waitMillis) {
      this.waitMillis = waitMillis;
    }

    public void start() {
      free.addAll(this);
    }

    /** Closes every member's connection. */
    public void terminate() {
      for (T rdb : this) rdb.close();
    }

    /** A free member, waiting for one at most the cluster's time. */
    public T reserveRDB() {
      try {
        T rdb = free.poll(waitMillis, TimeUnit.MILLISECONDS);
        if (rdb != null) return rdb;
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
      throw new IllegalStateException("no database connection free within " + waitMillis + " ms");
    }

    public void releaseRDB(T rdb) {
      free.add(rdb);
    }

    private static Connection connect(PgRDB rdb) throws SQLException {
      Connection conn = rdb.getConnection();
      if (conn == null) throw new SQLException("cannot connect to " + rdb.url);
      return conn;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Collection<Value> values) throws SQLException {
      PreparedStatement st = conn.prepareStatement(sql);
      int n = 0;
      for (Value v : values) st.setString(++n, v.value);
      return st;
    }

    /** One list per row, the values in the fields' order. */
    public List<List<String>> select(Fields fields, From from, Where where) throws SQLException {
      String columns = fields.columns.stream().map(c -> c.name).collect(Collectors.joining(","));
      T rdb = reserveRDB();
      try (PreparedStatement st = prepare(connect(rdb),
              "SELECT " + columns + " FROM " + from.table.name + " WHERE " + where, where.conditions);
           ResultSet rs = st.executeQuery()) {
        List<List<String>> rows = new ArrayList<>();
        while (rs.next()) {
          List<String> row = new ArrayList<>();
          for (int i = 1; i <= fields.columns.size(); ++i) row.add(rs.getString(i));
          rows.add(row);
        }
        return rows;
      } finally {
        releaseRDB(rdb);
      }
    }

    /** In one transaction: deletes the rows that match where, then inserts each row. */
    public void deleteAndMultipleInsert(Table table, Where where, List<Collection<Value>> rows) throws SQLException {
      T rdb = reserveRDB();
      try {
        Connection conn = connect(rdb);
        conn.setAutoCommit(false);
        try {
          try (PreparedStatement st = prepare(conn, "DELETE FROM " + table.name + " WHERE " + where, where.conditions)) {
            st.executeUpdate();
          }
          for (Collection<Value> row : rows) {
            String columns = row.stream().map(v -> v.column.name).collect(Collectors.joining(","));
            String marks = row.stream().map(v -> "?").collect(Collectors.joining(","));
            try (PreparedStatement st = prepare(conn, "INSERT INTO " + table.name + " (" + columns + ") VALUES (" + marks + ")", row)) {
              st.executeUpdate();
            }
          }
          conn.commit();
        } catch (SQLException ex) {
          conn.rollback();
          throw ex;
        } finally {
          conn.setAutoCommit(true);
        }
      } finally {
        releaseRDB(rdb);
      }
    }
  }
}
