/*
 * Runs UTLFDBManager as a child process through Programs.manager and feeds records on its standard
 * input. It then checks the header and body of the output, and reads the database row and the
 * content files to see what regist and the adjust modes did. regist begins its output with a
 * Status header block: 200 on success, and 400 for a refused record or an unreachable database.
 * The adjust tests combine -update, -replicate and -archive with several adjusters, and check the
 * store as well as the summary written to standard error.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** UTLFDBManager, run as its users run it (jobs 1 to 5). */
class UTLFDBManagerTest {
  /**
   * The header block of a successful regist; every call of the regist helper must begin its output
   * with it.
   */
  private static final String HEADERS = "Status: 200\nContent-Type: text/plain; charset=utf-8\n\n";

  /**
   * Options must come before the command, so args holds the options followed by regist.
   */
  private static void regist(String record, String... options) throws Exception {
    String[] args = new String[options.length + 1];
    System.arraycopy(options, 0, args, 0, options.length);
    args[options.length] = "regist";
    Programs.Run run = Programs.manager(record, args);
    assertTrue(run.out().startsWith(HEADERS), run.out());
  }

  @Test
  void versionAndUsage() throws Exception {
    // -version needs no configuration and prints only the version.
    assertEquals("1.0\n", Programs.run("", "UTLFDBManager", "-version").out());
    // No arguments at all, or an unknown command, each print the usage and exit with 0.
    for (String[] args : new String[][] {{}, {"-conf", Programs.CONF, "frobnicate"}}) {
      Programs.Run run = Programs.run("", "UTLFDBManager", args);
      assertEquals(0, run.code());
      assertTrue(run.err().contains("Usage: UTLFDBManager regist"), run.err());
    }
  }

  @Test
  void registWritesVersionsIndexAndRow() throws Exception {
    String id = Programs.newId("regist");
    String fields = "<description>first</description><date>2026-12-18T09:00:00+09:00</date><registrant>alice</registrant>"
        + "<scope>public</scope><replaces>http://example.org/old</replaces>";
    String record = Programs.record(id, "One", fields + "<content><dict><entry key=\"k\"><string>v</string></entry></dict></content>");
    // -registrant replaces the record's own registrant in the row; a later regist without the
    // option stores the record's own again (429).
    regist(record, "-registrant", "bob");
    File first = Programs.contentFile(id, 1);
    assertTrue(first.isFile());
    // The index file is in the store's .index directory, under the content file's name with its
    // #version suffix removed.
    File index = new File(first.getParentFile(), ".index/" + first.getName().replaceAll("#.*", ""));
    assertEquals("00000001", Files.readAllLines(index.toPath()).get(0));
    // coalesce turns a null vo_deleted into an empty string so the list can be compared; r_index
    // is the version padded to eight digits.
    assertEquals(List.of("00000001", "One", "first", "2026-12-18T09:00:00+09:00", "bob", "http://example.org/old", "public", ""),
        Programs.row(id, "r_index", "vo_title", "vo_description", "vo_date", "vo_registrant", "vo_replaces", "vo_scope", "coalesce(vo_deleted,'')"));

    // Registering the same text again must not add version 2.
    regist(record);
    assertFalse(Programs.contentFile(id, 2).exists(), "an equivalent record writes no new version");

    // A changed title makes a real new version, 2, and the row then follows it.
    regist(record.replace("One", "Two"));
    assertTrue(Programs.contentFile(id, 2).isFile());
    assertEquals(List.of("00000002", "Two", "alice"), Programs.row(id, "r_index", "vo_title", "vo_registrant"));
  }

  @Test
  void registRefusesMalformedRecords() throws Exception {
    // Text that is not XML, a utlf element without about, and a root element other than utlf are
    // each answered with status 400 and the exception's name in the body.
    for (String bad : new String[] {"not a record", "<utlf><title>no about</title></utlf>", "<other about=\"http://example.org/x\"/>"}) {
      Programs.Run run = Programs.manager(bad, "regist");
      assertTrue(run.out().startsWith("Status: 400\nContent-Type: text/plain; charset=utf-8\n\n"), run.out());
      assertTrue(run.out().contains("UTLFException"), run.out());
    }
    File unreachable = File.createTempFile("unreachable", ".utlf");
    unreachable.deleteOnExit();
    // A copy of the configuration with the database port replaced by port 1; regist with it must
    // answer 400 as well.
    Files.writeString(unreachable.toPath(), Files.readString(new File(Programs.CONF).toPath()).replace(":5432/", ":1/"));
    Programs.Run run = Programs.run(Programs.record(Programs.newId("unreachable"), "U", ""), "UTLFDBManager", "-conf", unreachable.getPath(), "regist");
    assertTrue(run.out().startsWith("Status: 400\nContent-Type: text/plain; charset=utf-8\n\n"), run.out());
  }

  @Test
  void updateRestoresRowAndIndexFromNewestVersionThatParses() throws Exception {
    String id = Programs.newId("update");
    regist(Programs.record(id, "v1", ""));
    regist(Programs.record(id, "v2", ""));
    File second = Programs.contentFile(id, 2);
    // With the row deleted and version 2 overwritten with text that is not a record, adjust
    // -update must rebuild both from the store.
    Programs.deleteRow(id);
    Files.writeString(second.toPath(), "broken");
    Programs.Run run = Programs.manager("", "adjust", "-update", "-adjusters", "4", "-quiet");
    assertTrue(run.err().contains("Number of adjusted files: ") && run.err().contains("RDB(updates/checks): "), run.err());
    // Version 2 no longer parses, so the row is rebuilt from version 1.
    assertEquals(List.of("00000001", "v1"), Programs.row(id, "r_index", "vo_title"));
    List<String> index = Files.readAllLines(new File(second.getParentFile(), ".index/" + second.getName().replaceAll("#.*", "")).toPath());
    assertEquals("00000001", index.get(0));
    // The second line holds the digest. A SHA-512 digest has 64 bytes, so its text is longer than
    // 80 characters whether written in Base64 (88) or in hex (128).
    assertTrue(index.get(1).length() > 80, "the index carries the SHA-512 digest");
  }

  @Test
  void replicateCopiesEachRowIntoTheCache() throws Exception {
    String id = Programs.newId("replicate");
    regist(Programs.record(id, "v1", ""));
    File content = Programs.contentFile(id, 1);
    // The cache name is r_dir, a dot and the version, where the store uses '#'.
    File cache = new File("/UTLF/c-cache/" + Programs.row(id, "r_dir").get(0) + ".00000001");
    Programs.manager("", "adjust", "-replicate", "-adjusters", "4");
    assertArrayEquals(Files.readAllBytes(content.toPath()), Files.readAllBytes(cache.toPath()));
    // An emptied cache copy is copied again by a later adjust that has no -replicate, and that run
    // leaves the REPLICATE-full mark.
    Files.write(cache.toPath(), new byte[0]);
    Programs.manager("", "adjust", "-adjusters", "4");
    assertArrayEquals(Files.readAllBytes(content.toPath()), Files.readAllBytes(cache.toPath()), "an empty cache file is copied again");
    assertTrue(new File("/UTLF/c-cache/REPLICATE-full").exists());
  }

  @Test
  void archiveMovesOldVersionsIntoSQLite() throws Exception {
    String id = Programs.newId("archive");
    for (String title : new String[] {"v1", "v2", "v3"}) regist(Programs.record(id, title, ""));
    File first = Programs.contentFile(id, 1);
    byte[] bytes = Files.readAllBytes(first.toPath());
    // Backdating version 1 by one hour puts it before the archive cutoff, while versions 2 and 3
    // stay newer.
    assertTrue(first.setLastModified(System.currentTimeMillis() - 3600_000L));
    Programs.manager("", "adjust", "-archive", "-adjusters", "4");
    // Version 1 lies in the block that ends at 256, so its archive is #00000256.sqlite3.
    File archive = new File(first.getParentFile(), ".archive/" + first.getName().replace("#00000001", "#00000256.sqlite3"));
    try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + archive);
         ResultSet rs = conn.createStatement().executeQuery("SELECT name, sz, data FROM sqlar")) {
      assertTrue(rs.next());
      assertEquals("00000001", rs.getString(1));
      assertEquals(bytes.length, rs.getLong(2));
      assertArrayEquals(bytes, rs.getBytes(3));
      assertFalse(rs.next(), "the newest versions stay loose");
    }
    assertTrue(first.exists(), "the loose copy goes only once the archive is seen to hold it");
    // The second pass finds version 1 in the archive and deletes its loose file; the newest
    // version stays, and retrieve still returns v3.
    Programs.manager("", "adjust", "-archive", "-adjusters", "4");
    assertFalse(first.exists());
    assertTrue(Programs.contentFile(id, 3).exists());
    UTLFRepositoryDatabase repository = new UTLFRepositoryDatabase(new String[] {Programs.DATABASE});
    assertEquals("v3", repository.retrieve(id, false).getTitle());
    repository.close();
  }

  @Test
  void gridReportsItsUnreachableHostAndAdjustGoesOn() throws Exception {
    // The grid named Private includes a host that does not resolve; the run reports
    // UnknownHostException and still prints its count of adjusted files.
    Programs.Run run = Programs.manager("", "adjust", "-replicate", "-grid", "Private", "-adjusters", "2");
    assertTrue(run.err().contains("UnknownHostException: dist.example"), run.err());
    assertTrue(run.err().contains("Number of adjusted files: "), run.err());
  }
}
