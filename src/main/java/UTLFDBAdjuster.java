/*
 * Walks a content directory tree two levels deep in random order and hands each leaf directory to
 * a pool of worker tasks that replicate, update or archive it through one shared repository
 * database. The string entry point opens the repository and visits each top-level directory with
 * the two-argument adjust. It then waits for its own workers, then for the repository's
 * post-adjust workers, before closing the repository. Each finished task reports an integer to
 * updateIndex, which counts tasks and buckets the values into a histogram printed at the end. A
 * mark file in the cache directory is recreated only after a run that the configured lifetime did
 * not cut short.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLFException;

public class UTLFDBAdjuster extends TaskWorkers { String []db_url;
  /**
   * Number of histogram buckets; the last bucket also collects every value past its lower edge and
   * any value whose quotient by INDEX_STEP is negative.
   */
  static final int INDEX_SIZE = 32;
  /**
   * Width of each bucket; archive mode sets it to 1 before the run, so the 32 buckets then hold
   * the values 0 to 31 one by one.
   */
  static int INDEX_STEP = 8;
  ProcessMode processMode;
  enum ProcessMode { REPLICATE, UPDATE, ARCHIVE }
  /**
   * Field initializers, including randomizer, run before this body, so the generator already
   * exists when the loop below advances it.
   */
  UTLFDBAdjuster(int concurrency, String[]db, ProcessMode pm) { super(concurrency);
    // discard the first values of the time-seeded generator
    for (int i=0 ; i<127 ; i++) randomizer.nextLong();
    adjustedFiles = 0;
    adjustedIndexes = new int[INDEX_SIZE];
    // Queue capacity grows with concurrency, e.g. 48 workers give 48 * 256 = 12288 queued tasks.
    setTaskQueueSize(concurrency * 256);
    setWorkerKeepAlive(true);
    db_url = db; processMode = pm;
  }
  /**
   * For an empty list, toArray fills the one-element array with a single null entry; a longer list
   * yields a new array of the list's size.
   */
  UTLFDBAdjuster(int concurrency, List<String> db, ProcessMode pm) { this(concurrency, db.toArray(new String[1]), pm); }
  Random                  randomizer = new Random(ChronoUtility.nowAsEpochMillisecond());
  int                     adjustedFiles;
  int[]                   adjustedIndexes;
  /**
   * Called from worker tasks, hence synchronized so the counters are not updated concurrently.
   * With INDEX_STEP 8, a result of 20 goes to bucket 2, 300 goes to bucket 31 because 37 is out of
   * range, and -9 also goes to bucket 31 because -9/8 is -1; -5 goes to bucket 0 because integer
   * division truncates toward zero.
   */
  synchronized void updateIndex(int idx) {
    ++adjustedFiles;
    idx /= INDEX_STEP;
    if (0>idx || idx>=adjustedIndexes.length) idx = adjustedIndexes.length-1;
    ++adjustedIndexes[idx];
  }
  /**
   * Created and opened by adjust(String); the worker lambdas reach it through getRepository, so
   * adjust(File,int) must not run before it is set.
   */
  UTLFRepositoryDatabase  repository;
  UTLFRepositoryDatabase getRepository() { return repository; }
  /**
   * Creates an empty file if it is absent and sets its modification time, with lm of 0 meaning
   * now. Returns false when the time cannot be set or file creation throws IOException.
   */
  private boolean touch(File file, long lm) {
    try {
      if (lm == 0) lm = ChronoUtility.nowAsEpochMillisecond();
      if (!file.exists())
        try (FileOutputStream out = new FileOutputStream(file)) {
        }
      return file.setLastModified(lm);
    } catch (IOException ex) {
      System.err.println(ex);
    }
    return false;
  }
  private static final double CheckRatio = 0.001;
  /**
   * Handles one directory at the given depth. In update and archive modes, layer 1 recurses into
   * each non-hidden entry at layer 2, and layer 2 queues one worker task per target directory.
   * Replicate mode instead fetches metadata by the directory's name and queues a task per entry
   * without listing the file system. Each branch checks timeToDie first, so a run past its
   * deadline stops queuing work.
   */
  void adjust(File curDir, int layer) {
    switch (processMode) {
      case REPLICATE: try { if (UTLFDBManager.opConfig.timeToDie()) return;
                            List<UTLFRepositoryDatabase.MetaInfo> list = repository.getMetaInfoList(curDir.getName());
                            // The count is appended to the progress line the caller has already
                            // started.
                            System.err.print(": "+list.size());
                            if (UTLFDBManager.opConfig.timeToDie()) return;
                            for (UTLFRepositoryDatabase.MetaInfo metaInfo : list)
                              startWorker( 
                              mgr -> { try { if (UTLFDBManager.opConfig.timeToDie()) return;
                                             // Checks the deadline again, since the task may start
                                             // long after it was queued; the integer returned by
                                             // createReplica is what updateIndex buckets.
                                             mgr.updateIndex(mgr.getRepository().createReplica(metaInfo, CheckRatio)); }
                                       catch (UTLFException | IOException ex) {
                                         // Failures are logged with the directory and do not
                                         // propagate out of the task.
                                         System.err.println(ex);
                                         System.err.println("Directory: "+metaInfo.v_dir);
                                       } }, this);
                          } catch (SQLException ex) { System.err.println(ex); }
                          break;
      case UPDATE: { if (UTLFDBManager.opConfig.timeToDie()) return;
                     // listFiles returns null when curDir is not a readable directory; such a path
                     // is skipped without a message.
                     File[]    list = curDir.listFiles(); if (list == null) return;
                     List<File> l_files = new ArrayList<File>(Arrays.asList(list));
                     if (l_files == null || l_files.isEmpty()) return;
                     // Shuffling with the construction-time generator gives a different processing
                     // order on each run.
                     Collections.shuffle(l_files, randomizer);
                     if (layer == 1) {
                       for (File dir : l_files) { if (dir.getName().startsWith(".")) continue;
                         adjust(dir, layer+1);
                       }
                     } else
                     if (layer == 2) {
                       // A set, because a directory and a flat file that maps to the same
                       // directory would otherwise queue that directory twice.
                       Set<File> s_tobeProcessed = new HashSet<File>();
                       for (File dir : l_files) {if (dir.getName().startsWith(".")) continue;
                                                 if (dir.getName().endsWith(".tmp")) continue;
                         if (dir.isDirectory())                                {s_tobeProcessed.add(dir);}
                         else {File dir2 = UTLFRepositoryDatabase.getDirectoryFromFlatFile(dir);
                               if (dir2 != null)                               {s_tobeProcessed.add(dir2);}
                               else             {System.err.println("adjust: "+dir+" is not processed.");}
                         }}
                       List<File> l_tobeProcessed = new ArrayList<File>(s_tobeProcessed);
                       // The set has no fixed order, so the list is shuffled again to keep the
                       // task order random.
                       Collections.shuffle(l_tobeProcessed, randomizer);
                       for (File dir : l_tobeProcessed)
                         startWorker(
                         mgr -> { try { if (UTLFDBManager.opConfig.timeToDie()) return;
                                        mgr.updateIndex(mgr.getRepository().adjust(dir)); }
                                  catch (UTLFException | IOException | SQLException ex) {
                                    System.err.println(ex);
                                    System.err.println("Directory: "+dir);
                                  } }, this);
                     }
                   } break;
      case ARCHIVE: { if (UTLFDBManager.opConfig.timeToDie()) return;
                      File[]    list = curDir.listFiles(); if (list == null) return;
                      List<File> l_files = new ArrayList<File>(Arrays.asList(list));
                      if (l_files == null || l_files.isEmpty()) return;
                      Collections.shuffle(l_files, randomizer);
                      if (layer == 1) {
                        for (File dir : l_files) { if (dir.getName().startsWith(".")) continue;
                          adjust(dir, layer+1);
                        }
                      } else
                      if (layer == 2) {
                        // The archive subdirectory of this layer-2 directory is created on demand;
                        // the names already inside it fill s_archFiles.
                        File archDir = new File(curDir, Archive.ARCHIVE_DIR);if(!archDir.exists())archDir.mkdir();
                        Set<String>  s_flatFiles = new HashSet<String>();
                        Set<String>  s_archFiles = new HashSet<String>();
                        String[]     alist = archDir.list(); if (alist != null) s_archFiles.addAll(Arrays.asList(alist));
                        // The value true means the directory exists on disk, and false means it is
                        // known only through a flat file. A real directory's put overwrites an
                        // earlier false, and containsKey stops a false from replacing a true. For
                        // example, directory X together with a flat file mapping to X leaves X
                        // mapped to true in either order.
                        Map<File,Boolean> m_tobeProcessed = new HashMap<File,Boolean>();
                        for (File dir : l_files) {if (dir.getName().startsWith(".")) continue;
                                                  if (dir.getName().endsWith(".tmp")) continue;
                          if (dir.isDirectory())                                {m_tobeProcessed.put(dir,true);}
                          else {File dir2 = UTLFRepositoryDatabase.getDirectoryFromFlatFile(dir);
                                if (dir2 != null)                               {if (!m_tobeProcessed.containsKey(dir2)) m_tobeProcessed.put(dir2,false);
                                                                                // Names of all mapped flat files in this directory;
                                                                                // the same set is handed to every archive task
                                                                                // queued below.
                                                                                s_flatFiles.add(dir.getName());}
                                else             {System.err.println("archive: "+dir+" is not processed.");}
                          }}
                        List<File> l_tobeProcessed = new ArrayList<File>(m_tobeProcessed.keySet());
                        Collections.shuffle(l_tobeProcessed, randomizer);
                        for (File dir : l_tobeProcessed)
                          startWorker(
                          (mgr,hasDir) -> { try { if (UTLFDBManager.opConfig.timeToDie()) return;
                                                  // processStartingTimeMillis, fixed when the command
                                                  // line was parsed, gives every archive task the same
                                                  // reference time.
                                                  mgr.updateIndex(mgr.getRepository().createArchive(dir, UTLFDBManager.opConfig.processStartingTimeMillis, hasDir, s_flatFiles, s_archFiles)); }
                                            catch (UTLFException | IOException | SQLException ex) {
                                              // Unlike the other modes, archive failures print a
                                              // full stack trace.
                                              ex.printStackTrace(System.err);
                                              System.err.println("Directory: "+dir);
                                            } }, this, m_tobeProcessed.get(dir));
                      }
                    } break;
    }
  }
  /**
   * Runs a whole pass; a null or empty dir0 falls back to the repository's content directory.
   */
  void adjust(String dir0) throws SQLException, UTLFException, IOException {
    File topDir = TextUtility.textIsValid(dir0) ? new File(dir0) : new File(UTLFRepositoryDatabase.CONTENT_DIR);
    if (!topDir.isDirectory()) {
      System.err.println("adjust: "+"/UTLF/content is not directory");
      return;
    }
    List<File> l_files = new ArrayList<File>(Arrays.asList(topDir.listFiles()));
    Collections.shuffle(l_files, randomizer);
    switch (processMode) {
      case ARCHIVE:
              // Both static settings change before the repository is created and opened.
              INDEX_STEP = 1; UTLFRepositoryDatabase.UpdateCacheLocationRatio = 1.0;
              break;
    }
    int n = 0; repository = new UTLFRepositoryDatabase(db_url, 16);
    repository.open();
    while (!l_files.isEmpty()) { File dir = l_files.remove(0);
      if (!dir.isDirectory()) {
        System.err.println("adjust: "+dir+" is not directory");
        continue;
      }
      // The deadline check stops new top-level directories, but tasks already queued are still
      // awaited below.
      if (UTLFDBManager.opConfig.timeToDie()) break;
      System.err.print(ChronoUtility.nowAsLocalDateTime().toString()+"\t"+processMode+"["+(n++)+"]: "+dir+" ");
      adjust(dir, 1); System.err.println();
    }
    // Waiting in this order lets all queued tasks end before the repository's post-adjust workers
    // are drained and the connection is closed.
    waitForWorkers();
    repository.postAdjustWorkers.waitForWorkers();
    repository.close();
    // The mark file is named after the mode, e.g. UPDATE-full. It is deleted and recreated with
    // the current time only when the deadline was not reached, so an interrupted run leaves no
    // mark.
    File markFile = new File(UTLFRepositoryDatabase.CACHE_DIR, processMode+"-full");
    markFile.delete();
    if (!UTLFDBManager.opConfig.timeToDie()) touch(markFile, 0);
    System.err.println("Number of adjusted files: "+adjustedFiles);
    // Prints each bucket's range; with step 8, bucket 0 reads 0-7 and bucket 1 reads 8-15, while
    // the last bucket shows only its lower bound 248 because it also holds overflow.
    for (int i=0 ; i<INDEX_SIZE ; i++) {System.err.print("Index["+(i*INDEX_STEP)+"-");
                                        System.err.print(i<INDEX_SIZE-1 ? (""+((i+1)*INDEX_STEP-1)) : "   ");
                                        System.err.println("] = "+adjustedIndexes[i]);}
    repository.printAdjustStatistics(System.err);
  }
}
