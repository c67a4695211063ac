import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the programs as the README does, and reads the store and the database as a user would. */
final class Programs {
  static final String DATABASE = "jdbc:postgresql://localhost:5432/repository?user=utlf&password=";
  static final String CONF = "src/main/config/repository.utlf";
  static final String CLASSPATH = "target/classes" + File.pathSeparator + "target/lib/*";

  record Run(int code, String out, String err) {}

  private Programs() {}

  static ProcessBuilder java(String classpath, List<String> options, String main, String... args) {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classpath));
    command.addAll(options);
    command.add(main);
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command);
  }

  /** Runs the program to its end with input on its standard input. */
  static Run run(String input, String main, String... args) throws IOException, InterruptedException {
    File err = File.createTempFile("stderr", ".txt");
    Process p = java(CLASSPATH, List.of(), main, args).redirectError(err).start();
    p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().close();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (!p.waitFor(5, TimeUnit.MINUTES)) p.destroyForcibly();
    return new Run(p.exitValue(), out, Files.readString(err.toPath()));
  }

  static Run manager(String input, String... args) throws IOException, InterruptedException {
    List<String> all = new ArrayList<>(List.of("-conf", CONF));
    all.addAll(Arrays.asList(args));
    return run(input, "UTLFDBManager", all.toArray(new String[0]));
  }

  /** A new id, unused so far. */
  static String newId(String name) {
    return "http://example.org/test/" + System.nanoTime() + "/" + name;
  }

  /** A record: id, title, then further XML elements (fields and content). */
  static String record(String id, String title, String more) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<utlf about=\"" + id + "\"><title>" + title + "</title>" + more + "</utlf>\n";
  }

  /** The utlf_meta row of id: the columns asked for, or null when there is none. */
  static List<String> row(String id, String... columns) throws SQLException {
    try (Connection conn = DriverManager.getConnection(DATABASE);
         PreparedStatement st = conn.prepareStatement("SELECT " + String.join(",", columns) + " FROM utlf_meta WHERE utlf_id = ?")) {
      st.setString(1, id);
      try (ResultSet rs = st.executeQuery()) {
        if (!rs.next()) return null;
        List<String> values = new ArrayList<>();
        for (int i = 1; i <= columns.length; ++i) values.add(rs.getString(i));
        return values;
      }
    }
  }

  static void deleteRow(String id) throws SQLException {
    try (Connection conn = DriverManager.getConnection(DATABASE);
         PreparedStatement st = conn.prepareStatement("DELETE FROM utlf_meta WHERE utlf_id = ?")) {
      st.setString(1, id);
      st.executeUpdate();
    }
  }

  /** The content file of id's version n in the store. */
  static File contentFile(String id, int n) throws SQLException {
    return new File("/UTLF/content/" + row(id, "r_dir").get(0) + "#" + String.format("%08d", n));
  }
}
