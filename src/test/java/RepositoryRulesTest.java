/*
 * Tests the content store's file rules directly against UTLFRepositoryDatabase, its IndexInfo and
 * Archive, inside a temporary directory that JUnit gives each test. It also runs one adjust
 * through the manager program. Content files sit flat beside a record directory as base#NNNNNNNN.
 * An index moves from the record's INDEX file into a sibling .index directory, together with a
 * digest. Old versions go into SQLite files under .archive, and each file is named by the upper
 * end of a block of 256 versions.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the content store that regist and adjust rest on. */
class RepositoryRulesTest {
  /**
   * A fresh directory per test, so names such as rec and rec#00000001 never meet files from
   * another test.
   */
  @TempDir
  Path store;

  @Test
  void flatFileNamesGiveTheirRecordDirectory() {
    File dir = store.toFile();
    // A base, '#' and exactly eight digits map to the sibling directory named by the base:
    // x#00000003 gives x.
    assertEquals(new File(dir, "x"), UTLFRepositoryDatabase.getDirectoryFromFlatFile(new File(dir, "x#00000003")));
    // An empty base (113), only four digits (114) or a non-digit (115) each give null, not a
    // directory.
    assertNull(UTLFRepositoryDatabase.getDirectoryFromFlatFile(new File(dir, "#00000003")));
    assertNull(UTLFRepositoryDatabase.getDirectoryFromFlatFile(new File(dir, "x#0003")));
    assertNull(UTLFRepositoryDatabase.getDirectoryFromFlatFile(new File(dir, "x#0000000a")));
  }

  @Test
  void indexFilesMoveIntoDotIndexAndKeepTheirDigest() throws Exception {
    File dir = store.resolve("rec").toFile();
    assertTrue(dir.mkdir());
    // An index kept inside the record directory, which load reads as 7.
    Files.writeString(dir.toPath().resolve("INDEX"), "00000007\n");
    UTLFRepositoryDatabase.IndexInfo info = new UTLFRepositoryDatabase.IndexInfo(dir);
    info.load();
    assertEquals(7, info.getIndex());
    // The flat content file lies beside the directory, not inside it: store/rec#00000007.
    assertEquals(new File(store.toFile(), "rec#00000007"), info.getContentFileFlat());
    info.incrementIndex();
    info.update();
    // update writes the incremented index, 8, into store/.index/rec and removes the INDEX file
    // inside the directory.
    assertFalse(new File(dir, "INDEX").exists());
    assertEquals(List.of("00000008"), Files.readAllLines(store.resolve(".index/rec")));
    // The copy is taken before the digest is set, so equals can show that mdSet changed the state
    // that update must write.
    UTLFRepositoryDatabase.IndexInfo stored = info.duplicate();
    info.mdSet("bytes".getBytes());
    assertFalse(info.equals(stored), "a new digest rewrites the index file");
    info.update();
    // Reloading the copy from disk reads the digest written by the second update, so mdMatch
    // compares against stored bytes.
    stored.load();
    assertTrue(stored.mdMatch("bytes".getBytes()));
    assertFalse(stored.mdMatch("other".getBytes()));
  }

  @Test
  void aDirectoryLockThatCouldNotOpenLeavesTheNextLockWhole() throws Exception {
    File dir = store.resolve("AB/rec").toFile();
    // The parent AB does not exist yet, so the lock file cannot be opened and IOException is
    // thrown.
    assertThrows(IOException.class, () -> UTLFRepositoryDatabase.lockContentDir(dir));
    assertTrue(dir.getParentFile().mkdir());
    UTLFRepositoryDatabase.lockContentDir(dir).release();
    // LOCK_FILE is made in the parent directory, beside rec.
    assertTrue(new File(dir.getParentFile(), UTLFRepositoryDatabase.LOCK_FILE).exists(), "the second lock takes the file lock");
  }

  @Test
  void archiveHoldsOldVersionsAndThenDropsTheLooseCopies() throws Exception {
    File dir = store.resolve("rec").toFile();
    // Versions 1 and 2 fall in the first block of 256 and 257 in the next; the text has a
    // non-ASCII character and a quote, to check that the bytes come back unchanged.
    for (int i : new int[] {1, 2, 257}) Files.writeString(store.resolve(String.format("rec#%08d", i)), "version " + i + " ü'");
    // now lies five seconds ahead, so the files just written count as older than the cutoff.
    long now = System.currentTimeMillis() + 5000;
    Archive archive = new Archive(dir, false, null, null);
    assertEquals(1, archive.minimumUnarchivedIndex());
    assertTrue(archive.update(1, now, true));
    assertTrue(archive.update(257, now, true));
    // The cutoff is one hour before now, and version 2 was written after it, so update returns
    // false and leaves the file loose.
    assertFalse(archive.update(2, now - 3600_000L, true), "a version newer than the cutoff stays loose");
    assertEquals("version 1 ü'", archive.retrieve(1).toString());
    // Archive names carry the block's upper end: version 1 goes to #00000256 (160) and version 257
    // to #00000512 (161).
    assertTrue(store.resolve(".archive/rec#00000256.sqlite3").toFile().isFile());
    assertTrue(store.resolve(".archive/rec#00000512.sqlite3").toFile().isFile());
    // The first pass keeps the loose copy; a new Archive that finds version 1 already archived
    // deletes it (163, 164).
    assertTrue(store.resolve("rec#00000001").toFile().exists());
    assertFalse(new Archive(dir, false, null, null).update(1, now, true));
    assertFalse(store.resolve("rec#00000001").toFile().exists());
    // With the loose file of version 1 gone, the lowest version not yet archived is 2.
    assertEquals(2, new Archive(dir, false, null, null).minimumUnarchivedIndex());
  }

  @Test
  void adjustStopsWhenItsTimeIsUp() throws Exception {
    // A stop time in the past gives a negative lifetime, so adjust stops before it adjusts any
    // file.
    Programs.Run run = Programs.manager("", "adjust", "-replicate", "-stop-at", "2000-01-01T00:00:00");
    assertTrue(run.err().contains("lifetime is -"), run.err());
    assertTrue(run.err().contains("Number of adjusted files: 0"), run.err());
    assertFalse(new File("/UTLF/c-cache/REPLICATE-full").exists(), "an unfinished run leaves no full mark");
  }
}
