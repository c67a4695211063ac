/*
 * Keeps the numbered data files of one item and packs them into SQLite archives in a sibling
 * ".archive" directory. Each archive covers a block of 256 indices and uses the sqlar table
 * layout. The constructor fills m_files, which maps each eight-digit index name, or an
 * "ARCHIVE-<index>.sqlite3" key, to where that file now lies: inside the item directory, beside it
 * as "<name>#<index>", or in the archive directory. Later methods read and update that map rather
 * than listing directories again. update copies a file into its archive, retrieve reads a row
 * back, and vacuum compacts archives whose rows were replaced.
 */
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteConfig.Encoding;
import org.sqlite.SQLiteConfig.JournalMode;
import org.sqlite.SQLiteConfig.TransactionMode;
import org.sqlite.SQLiteJDBCLoader;

public class Archive {
  private static final String t_ARCHIVE = "sqlar";
  private static final String c_Name = "name";
  private static final String c_Mode = "mode";
  private static final String c_MTime = "mtime";
  private static final String c_Size = "sz";
  private static final String c_Data = "data";

  private static final boolean DEBUG = true;

  /**
   * Holds one sqlar row. Equality compares name, mode, mtime, size, and then the data code point
   * by code point. With DEBUG on, it prints a letter to stderr for the first field that differed:
   * n, m, t, S, l for data length, or s for data content.
   */
  private static class Record {
    String v_name;
    int v_mode;
    long v_mtime;
    long v_size;
    CharSequence v_data;
    private boolean eqCS(CharSequence cseq1, CharSequence cseq2) {
      if(cseq1 == cseq2) return true;
      if(cseq1 == null || cseq2 == null) return false;
      int [] cs1 = cseq1.codePoints().toArray();
      int [] cs2 = cseq2.codePoints().toArray();
      int len1 = cs1.length;
      int len2 = cs2.length;
      if(len1 != len2) {
        if(DEBUG) System.err.print("l");
        return false;
      }
      for(int i=0; i<len1 && i<len2; i++) {
        if(cs1[i] != cs2[i]) {
          if(DEBUG) System.err.print("s");
          return false;
        }
      }
      return true;
    }
    /**
     * A null argument or any differing field gives false; v_name on this record must be set,
     * because it is dereferenced first.
     */
    public boolean equals(Record o) {
      if(o == null) return false;
      if(!v_name.equals(o.v_name)) {  if(DEBUG) System.err.print("n"); return false; }
      if(v_mode != o.v_mode) { if(DEBUG) System.err.print("m"); return false; }
      if(v_mtime != o.v_mtime) { if(DEBUG) System.err.print("t"); return false; }
      if(v_size != o.v_size) { if(DEBUG) System.err.print("S"); return false; }
      return eqCS(v_data, o.v_data);
    }
    @Override
    public boolean equals(Object o) {
      // Objects that are not Records fall back to identity comparison.
      if(o instanceof Record) return equals((Record)o);
      return super.equals(o);
    }
  }

 
  private static final int INDEX_SIZE = 8;

  /**
   * Left-pads idx with zeros and keeps the last eight characters: 42 becomes "00000042", and
   * 123456789 becomes "23456789".
   */
  private static final String index2name(int idx) {
    String idxstr = "00000000" + idx;
    return idxstr.substring(idxstr.length()-INDEX_SIZE);
  }

  static final String ARCHIVE_DIR = ".archive";


  private File myDir;
  private boolean hasDirectory = false;
  private File myParentDir;
  private File myArchiveDir;
  private String myName;

  /**
   * Archive keys whose existing row was replaced by update; vacuum compacts them and drops each
   * one once its VACUUM succeeds.
   */
  private Set<String> s_replacedArchives = new HashSet<String>();

  /**
   * A later put for the same key overwrites the earlier location, so the order of the
   * constructor's scans decides which file wins.
   */
  private Map<String, File> m_files = new HashMap<String, File>();

  /**
   * s_flatFiles and s_archFiles are optional listings of the parent and archive directories made
   * beforehand; when one is null, that directory is listed on disk instead. The archive directory
   * is created here if absent.
   */
  Archive(File dir, boolean hasDir, Set<String> s_flatFiles, Set<String> s_archFiles) {
    this.myDir = dir;
    this.myParentDir = myDir.getParentFile();
    this.myArchiveDir = new File(myParentDir, ARCHIVE_DIR);
    if(!myArchiveDir.exists()) myArchiveDir.mkdir();
    this.myName = myDir.getName();

    // Map subfiles
    if(hasDir && myDir.isDirectory()) {
      hasDirectory = true;
      String [] list = myDir.list();
      if(list != null) {
        if(list.length > 0) {
          for(String fn : list) {
            m_files.put(fn, new File(myDir, fn));
            // An archive found inside the item directory is moved to "<name>#<index>.sqlite3" in
            // the archive directory; if the rename fails, the map keeps its place inside the
            // directory.
            if(fn.startsWith("ARCHIVE-")) {
              File archPath = archiveNameToPath(fn);
              if(archPath != null && new File(myDir, fn).renameTo(archPath)) {
                m_files.put(fn, archPath);
              }
            }
          }
        } else if(myDir.delete()) {
          if(DEBUG) System.err.print("D");
          hasDirectory = false;
        }
      }
    }
    if(s_flatFiles != null) {
      String prefix = myName + "#";
      int prefixLen = prefix.length();
      for(String fn : s_flatFiles) {
        // Only "<name>#" followed by eight characters that TextUtility accepts as an integer
        // counts: "doc#00000042" maps key "00000042", while "doc#42" is skipped. These entries
        // overwrite same-index entries found inside the directory.
        if(!fn.startsWith(prefix)) continue;
        String idxstr = fn.substring(prefixLen);
        if(idxstr.length() != INDEX_SIZE || !TextUtility.textIsInteger(idxstr)) continue;
        m_files.put(idxstr, new File(myParentDir, fn));
      }
    } else {
      String [] list = myParentDir.list();
      if(list != null) {
        String prefix = myName + "#";
        int prefixLen = prefix.length();
        for(String fn : list) {
          if(!fn.startsWith(prefix)) continue;
          String idxstr = fn.substring(prefixLen);
          if(idxstr.length() != INDEX_SIZE || !TextUtility.textIsInteger(idxstr)) continue;
          m_files.put(idxstr, new File(myParentDir, fn));
        }
      }
    }
    if(s_archFiles != null) {
      String prefix = myName + "#";
      int prefixLen = prefix.length();
      for(String fn : s_archFiles) {
        // The key is rebuilt as "ARCHIVE-<index>.sqlite3" so it matches what createArchiveName
        // produces for the same block.
        if(!fn.startsWith(prefix) || !fn.endsWith(".sqlite3")) continue;
        String idxstr = fn.substring(prefixLen, fn.length() - ".sqlite3".length());
        if(idxstr.length() != INDEX_SIZE || !TextUtility.textIsInteger(idxstr)) continue;
        m_files.put("ARCHIVE-" + idxstr + ".sqlite3", new File(myArchiveDir, fn));
      }
    } else {
      String [] list = myArchiveDir.list();
      if(list != null) {
        String prefix = myName + "#";
        int prefixLen = prefix.length();
        for(String fn : list) {
          if(!fn.startsWith(prefix) || !fn.endsWith(".sqlite3")) continue;
          String idxstr = fn.substring(prefixLen, fn.length() - ".sqlite3".length());
          if(idxstr.length() != INDEX_SIZE || !TextUtility.textIsInteger(idxstr)) continue;
          m_files.put("ARCHIVE-" + idxstr + ".sqlite3", new File(myArchiveDir, fn));
        }
      }
    }
  }
  /**
   * Moves each index file still inside the item directory and last modified before `before`
   * (File.lastModified milliseconds) out to "<name>#<index>" in the parent, then updates its map
   * entry. It does nothing once the directory is gone.
   */
  void demolishDirectory(long before) {
    if(!hasDirectory) return;
    // Iterates over a copy of the keys because entries are replaced during the loop.
    for(String fn : new ArrayList<String>(m_files.keySet())) {
      File dataFile = m_files.get(fn);
      if(dataFile == null) continue;
      if(fn.length() != INDEX_SIZE || !TextUtility.textIsInteger(fn)) continue;
      if(!myDir.equals(dataFile.getParentFile())) continue;
      long dataFile_mtime = dataFile.lastModified();
      // Skips files whose mtime is equal to or later than before.
      if((dataFile_mtime-before)>=0) continue;
      // move the old file out of the directory
      File path = new File(myParentDir, myName + "#" + fn);
      if(dataFile.renameTo(path)) m_files.put(fn, path);
    }
  }
  /**
   * Judged from the map only, so files on disk that were never mapped are not seen.
   */
  private boolean directoryIsEmpty() {
    for(File file : m_files.values()) {
      if(myDir.equals(file.getParentFile())) return false;
    }
    return true;
  }
  void tryToDeleteDirectory() {
    if(!hasDirectory) return;
    // hasDirectory is cleared only when the removal on disk actually happened.
    if(directoryIsEmpty() && myDir.delete()) {
      if(DEBUG) System.err.print("D");
      hasDirectory = false;
    }
  }
  /**
   * Returns the smallest mapped index, or 1 if there is none: with keys "00000009" and "00000003",
   * the result is 3. Archive keys are skipped because they are not eight characters long.
   */
  int minimumUnarchivedIndex() {
    int index = 0;
    for(String name : m_files.keySet()) {
      if(name.length() != INDEX_SIZE || !TextUtility.textIsInteger(name)) continue;
      int idx = TextUtility.textToInteger(name);
      if(index == 0 || idx < index) index = idx;
    }
    return (index > 0) ? index : 1;
  }

  private static final int ARCHIVE_SIZE = 256;

  /**
   * Rounds idx up to the next multiple of ARCHIVE_SIZE, so indices 1 to 256 share
   * "ARCHIVE-00000256.sqlite3". For 300, (300+255)/256*256 = 512, giving
   * "ARCHIVE-00000512.sqlite3".
   */
  private String createArchiveName(int idx) {
    String name = "00000000" + (((idx+ARCHIVE_SIZE-1)/ARCHIVE_SIZE)*ARCHIVE_SIZE);
    name = name.substring(name.length()-INDEX_SIZE);
    return "ARCHIVE-" + name + ".sqlite3";
  }
  /**
   * Strips the "ARCHIVE-" prefix and places "<name>#<rest>" in the archive directory.
   */
  private File archiveNameToPath(String archName) {
    return new File(myArchiveDir, myName + "#" + archName.substring("ARCHIVE-".length()));
  }
  static {
    // Loads the SQLite native driver once per class; a failure here is only printed.
    try { SQLiteJDBCLoader.initialize(); } catch(Exception ex) { ex.printStackTrace(System.err); }
  }
  private Connection getSQLiteConnection(File archPath, TransactionMode tmode, JournalMode jmode) throws SQLException {
    SQLiteConfig config = new SQLiteConfig();
    config.setJournalMode(jmode);
    config.setEncoding(Encoding.UTF8);
    config.setBusyTimeout(5000);
    config.setTransactionMode(tmode);
    Connection conn = DriverManager.getConnection("jdbc:sqlite:" + archPath, config.toProperties());
    try {
      conn.setAutoCommit(true);
      conn.createStatement().executeUpdate("PRAGMA journal_mode=" + jmode);
      conn.createStatement().executeUpdate("PRAGMA transaction_mode=" + tmode);
    } catch(SQLException ex) {
      conn.close();
      throw ex;
    }
    return conn;
  }

  /**
   * Returns the key of the archive for idx. It creates the file with the sqlar table and a unique
   * index on name when the archive is not mapped, or is mapped but zero bytes long. If SQLite
   * fails, it prints the error and returns null.
   */
  private String createArchive(int idx) {
    try {
      String archName = createArchiveName(idx);
      if(m_files.containsKey(archName)) {
        File path = m_files.get(archName);
        if(path.length() > 0) return archName;
        if(DEBUG) System.err.print("[Remake: " + path + " (size=0)]");
        m_files.remove(archName);
        // A zero-length file holds no table yet, so it is discarded and created again.
        path.delete();
      }
      if(DEBUG) System.err.print("A");
      File archPath = archiveNameToPath(archName);
      Connection conn = getSQLiteConnection(archPath, TransactionMode.EXCLUSIVE, JournalMode.MEMORY);
      Statement stmt = conn.createStatement();
      stmt.addBatch("PRAGMA foreign_keys=OFF");
      stmt.addBatch("BEGIN TRANSACTION");
      stmt.addBatch("CREATE TABLE IF NOT EXISTS " + t_ARCHIVE + " ("
          + c_Name + " TEXT PRIMARY KEY, "
          + c_Mode + " INT, "
          + c_MTime + " INT, "
          + c_Size + " INT, "
          + c_Data + " BLOB)");
      stmt.addBatch("CREATE UNIQUE INDEX IF NOT EXISTS " + t_ARCHIVE + "__" + c_Name + " ON "
          + t_ARCHIVE + " (" + c_Name + ")");
      // The schema is built in one explicit transaction, and the connection is closed even if the
      // batch fails.
      stmt.addBatch("END");
      try {
        stmt.executeBatch();
      } finally {
        conn.close();
      }
      // The archive is mapped only after the batch succeeded.
      m_files.put(archName, archPath);
      return archName;
    } catch(SQLException ex) {
      ex.printStackTrace(System.err);
      System.err.println("Directory: " + myDir);
      return null; 
    }
  }

  /**
   * Doubles each single quote so the text can sit inside a quoted SQL literal: it's becomes it''s.
   */
  private CharSequence toLiteral(CharSequence src) {
    StringBuilder dst = new StringBuilder();
    for(int cp : src.codePoints().toArray()) {
      if(cp == '\'') dst.appendCodePoint(cp);
      dst.appendCodePoint(cp);
    }
    return dst;
  }

  /**
   * Copies the file for idx into its archive. Returns false if there is no such file, the file is
   * not older than `before`, no archive is available, an identical row already exists, or reading
   * the file or the archive fails.
   */
  boolean update(int idx, long before, boolean doDelete) {
    try {
      Record storaged = new Record();
      // v_name serves both as the map key and as the row's name column.
      storaged.v_name = index2name(idx);
      if(!m_files.containsKey(storaged.v_name)) return false;
      File dataFile = m_files.get(storaged.v_name);
      long dataFile_mtime = dataFile.lastModified();
      // Files modified at or after `before` are left for a later call.
      if((dataFile_mtime-before)>=0) return false;
      String archName = createArchive(idx);
      if(archName == null) return false;
      if(!m_files.containsKey(archName)) return false;
      Connection conn = getSQLiteConnection(m_files.get(archName), TransactionMode.EXCLUSIVE, JournalMode.MEMORY);
      try {
        // Every row gets this fixed octal mode, not the file's own permissions.
        storaged.v_mode = 0100644;
        // Stored in whole seconds, so 5999 ms becomes 5.
        storaged.v_mtime = dataFile_mtime/1000;
        storaged.v_size = dataFile.length();
        storaged.v_data = IOUtility.fileToBuffer(dataFile);
        Record archived = retrieveRecord(conn, idx);
        // An identical row means the file is already archived. The source may then be deleted and
        // dropped from the map, and false is returned because nothing was written.
        if(storaged.equals(archived)) {
          if(doDelete && dataFile.delete()) {
            m_files.remove(storaged.v_name);
            if(DEBUG) System.err.print("d");
          }
          return false;
        } else if(DEBUG) System.err.print(archived == null ? "a" : "c");
        Statement stmt = conn.createStatement();
        stmt.addBatch("BEGIN TRANSACTION");
        // Since name is the primary key, a replacement deletes the old row and inserts the new one
        // within the same transaction.
        if(archived != null) stmt.addBatch("DELETE FROM " + t_ARCHIVE + " WHERE " + c_Name + "=" + "'" + storaged.v_name + "'");

        StringBuilder cmd = new StringBuilder();
        cmd.append("INSERT INTO ").append(t_ARCHIVE).append(" (");
        cmd.append(c_Name).append(", ").append(c_Mode).append(", ").append(c_MTime).append(", ").append(c_Size).append(", ").append(c_Data);
        cmd.append(") VALUES (");
        // The data is inlined as a quoted text literal after toLiteral, so it is stored as text
        // despite the BLOB declaration; retrieveRecord reads it back with getString.
        cmd.append("'" + storaged.v_name + "'").append(", " + storaged.v_mode).append(", " + storaged.v_mtime).append(", " + storaged.v_size).append(", ").append("'" + toLiteral(storaged.v_data) + "'");
        cmd.append(")");
        stmt.addBatch(cmd.toString());
        stmt.addBatch("END");
        stmt.executeBatch();
        // Replacement deleted a row first, so this archive is queued for vacuum.
        if(archived != null) s_replacedArchives.add(archName);
        return true;
      } finally {
        conn.close();
      }
    } catch(SQLException | IOException ex) {
      ex.printStackTrace(System.err);
      System.err.println("Directory: " + myDir);
    }
    return false;
  }

  /**
   * Looks up the row for idx by its eight-digit name and parses mode, mtime and size from their
   * text form. Returns null when there is no row.
   */
  private Record retrieveRecord(Connection conn, int idx) throws SQLException {
    String name = index2name(idx);
    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery("SELECT "
        + c_Name + "," + c_Mode + "," + c_MTime + "," + c_Size + "," + c_Data + " FROM " + t_ARCHIVE
        + " WHERE " + c_Name + "='" + name + "'");
    if(rs.next()) {
      Record record = new Record();
      record.v_name = rs.getString(1);
      record.v_mode = TextUtility.textToInteger(rs.getString(2));
      record.v_mtime = TextUtility.textToLong(rs.getString(3));
      record.v_size = TextUtility.textToLong(rs.getString(4));
      record.v_data = rs.getString(5);
      return record;
    }
    return null;
  }
  /**
   * Returns the stored text for idx, or null when its archive is not mapped, the row is missing,
   * or SQLite fails. Unlike update, it does not create an archive.
   */
  CharSequence retrieve(int idx) {
    Record record = null;
    try {
      String archName = createArchiveName(idx);
      if(!m_files.containsKey(archName)) return null;
      Connection conn = getSQLiteConnection(m_files.get(archName), TransactionMode.IMMEDIATE, JournalMode.MEMORY);
      try {
        record = retrieveRecord(conn, idx);
      } finally {
        conn.close();
      }
    } catch(SQLException ex) {
      ex.printStackTrace(System.err);
      System.err.println("Directory: " + myDir);
    }
    return (record!=null) ? record.v_data : null;
  }
  /**
   * Runs VACUUM on each archive queued by update, iterating over a copy because entries are
   * removed in the loop. An archive that fails stays queued, so a later call retries it.
   */
  void vacuum() {
    for(String archName : new ArrayList<String>(s_replacedArchives)) {
      if(!m_files.containsKey(archName)) continue;
      try {
        if(DEBUG) System.err.print("V");
        Connection conn = getSQLiteConnection(m_files.get(archName), TransactionMode.EXCLUSIVE, JournalMode.WAL);
        Statement stmt = conn.createStatement();
        stmt.addBatch("VACUUM");
        try {
          stmt.executeBatch();
        } finally {
          conn.close();
        }
        s_replacedArchives.remove(archName);
      } catch(SQLException ex) {
        ex.printStackTrace(System.err);
        System.err.println("Directory: " + myDir);
      }
    }
  }
}
