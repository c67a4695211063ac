/*
 * Command-line front end that parses options into a static Config, then either registers one UTLF
 * document in the repository database or runs an adjustment pass over the content tree. The Config
 * is stored in opConfig before either operation starts, and the adjuster and its tasks read the
 * deadline and starting time from it. For regist, all console output is captured in a buffer and
 * written after a CGI-style status line and content-type header. For adjust, optional grid and
 * parser-size settings go into static fields before the adjuster runs, and the grid is vacuumed
 * afterwards.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.Media;
import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.media.grid.MediaMachine;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;

public class UTLFDBManager {
  static final String UTLFDBManager_dist_DIR = "http://dist.example/dist/EDB/Java/UTLFDBManager";
  static final String UTLFDBManager_dist_URL = "http://dist.example/dist/EDB/Java/UTLFDBManager/UTLFDBManager.jar";
  static final String UTLFDBManager_dist_VER = "http://dist.example/dist/EDB/Java/UTLFDBManager/UTLFDBManager.version";
  /**
   * Printed by -version, which is checked before any other argument parsing.
   */
  static final double UTLFDBManager_VERSION   = 1.0;

  /**
   * Prints the accepted command forms and ends the process with status 0.
   */
  private static void usage_and_exit() {
    System.err.println("Usage: UTLFDBManager [-version]");
    System.err.println("Usage: UTLFDBManager regist");
    System.err.println("Usage: UTLFDBManager adjust");
    System.exit(0);
  }
  public static final boolean  isValid(String s) { return s!=null && s.length()>0; }
  /**
   * Returns 0 for null, empty or non-numeric text, e.g. "12x" gives 0.
   */
  public static final int      atoi(String s)            { int        d=0; if (isValid(s)) try{d=Integer.parseInt(s);}catch(NumberFormatException e){}; return d; }
  /**
   * Filled by -conf; when it stays empty, both operations fall back to two fixed database
   * addresses.
   */
  static List<String> repository_database = new ArrayList<String>();
  /**
   * Opens a repository, registers the whole document read from src under registrant, and closes
   * it. Returns true only when register completes without throwing; register errors go to
   * System.err, which in regist mode is the capture buffer.
   */
  static boolean opRegist(Reader src, String registrant) throws UTLFException, SQLException, IOException, URISyntaxException {
    UTLFRepositoryDatabase repository = null;
    if (repository_database.isEmpty())
           repository = new UTLFRepositoryDatabase(new String[] {"jdbc:postgresql://192.168.230.78:5432/repository?user=utlf&password=",
                                                                 "jdbc:postgresql://192.168.230.79:5432/repository?user=utlf&password="});
    else   repository = new UTLFRepositoryDatabase(repository_database);
    boolean   status = false;
    repository.open();
    try       { repository.register(new UTLF(src), registrant);
                status = true;
    } catch (UTLFException | IOException | SQLException ex) { System.err.println(ex); }
    repository.close();
    return status;
  }
  /**
   * adjs is the number of concurrent workers; errors from the pass are printed, not rethrown.
   */
  static void opAdjustRepository(int adjs, UTLFDBAdjuster.ProcessMode pmode, String dir) throws UTLFException, SQLException, IOException, URISyntaxException {
    UTLFDBAdjuster adjuster = null;
    if (repository_database.isEmpty())
           adjuster = new UTLFDBAdjuster(adjs, new String[] {"jdbc:postgresql://192.168.230.78:5432/repository?user=utlf&password=",
                                                             "jdbc:postgresql://192.168.230.79:5432/repository?user=utlf&password="}, pmode);
    else   adjuster = new UTLFDBAdjuster(adjs, repository_database, pmode);
    try       { adjuster.adjust(dir);
    } catch (UTLFException | IOException | SQLException ex) { System.err.println(ex); }
  }
  /**
   * A null or empty name, or "-", reads UTF-8 from standard input; any other name opens that file.
   */
  static Reader createReader(String fn) throws UnsupportedEncodingException, FileNotFoundException {
    if (UTLFDBManager.isValid(fn) && !"-".equals(fn)) return new InputStreamReader(new BufferedInputStream(new FileInputStream(new File(fn))), "UTF-8");
    else                                              return new InputStreamReader(System.in, "UTF-8");
  }
  static Reader createReader(File file) throws UnsupportedEncodingException, FileNotFoundException {
    return new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), "UTF-8");
  }
  /**
   * Holds every command-line setting. An option that needs a value is accepted only when a
   * following argument exists; otherwise the flag falls through to the unknown-option message.
   */
  static class Config {
    boolean       quiet = false;
    String        op = "";
    String        registrant = "";
    String        dst = null;
    String        src = null;
    String        contentDir = null;
    int           rdfParseByMyself_Size = 0;
    int           rdfCreateByMyself_Size = 0;
    List<String>  rargs = new ArrayList<String>();
    UTLFDBAdjuster.ProcessMode processMode = UTLFDBAdjuster.ProcessMode.REPLICATE;
    int           adjusters = 48;
    long          processStartingTimeMillis = 0;
    long          end_of_life = 0;
    String        gridName = null;
    boolean       gridSSL = false;
    Config(String[] args) {
      processStartingTimeMillis = ChronoUtility.nowAsEpochMillisecond();
      for (int i=0 ; i<args.length ; i++) {
        // Each -quiet flips the flag, so giving it twice turns quiet mode off again.
        if ("-quiet".equals(args[i])) quiet = !quiet;
        else
        if ("-registrant".equals(args[i]) && i+1<args.length) { registrant = args[++i]; if (!isValid(registrant)) registrant = ""; }
        else
        if ("-conf".equals(args[i]) && i+1<args.length) { try { UTLF      u = new UTLF(new File(args[++i]));
                                                                // Appends every string found at Repository/Database
                                                                // in the configuration file; several -conf options
                                                                // accumulate their entries.
                                                                if (u != null) for (UString o : u.getNodeObjectList(UString.class, new UPath("Repository","Database")))
                                                                                 repository_database.add(o.getText());
                                                              } catch (UTLFException | IOException ex) { System.err.println(ex); }}
        else
        if (args[i].equals("-update"))    processMode = UTLFDBAdjuster.ProcessMode.UPDATE;
        else
        if (args[i].equals("-archive"))   processMode = UTLFDBAdjuster.ProcessMode.ARCHIVE;
        else
        if (args[i].equals("-replicate")) processMode = UTLFDBAdjuster.ProcessMode.REPLICATE;
        else
        if ("-adjusters".equals(args[i]) && i+1<args.length) adjusters = TextUtility.textToInteger(args[++i]);
        else
        if ("-content-dir".equals(args[i]) && i+1<args.length) contentDir = args[++i];
        else
        if ("-utlf-parse-by-myself-size".equals(args[i]) && i+1<args.length) { rdfParseByMyself_Size = TextUtility.textToInteger(args[++i]); }
        else
        if ("-rdf-parse-by-myself-size".equals(args[i]) && i+1<args.length) { rdfParseByMyself_Size = TextUtility.textToInteger(args[++i]); }
        else
        if ("-rdf-create-by-myself-size".equals(args[i]) && i+1<args.length) { rdfCreateByMyself_Size = TextUtility.textToInteger(args[++i]); }
        else
        if ("-lifetime".equals(args[i]) && i+1<args.length) end_of_life = ChronoUtility.nowAsEpochMillisecond() + TextUtility.textToInteger(args[++i]) * 1000L;
        else
        if ("-stop-at".equals(args[i]) && i+1<args.length) { end_of_life = ChronoUtility
                                                             	                            .ISO8601toDateTime(args[++i])
                                                                                            .minusHours(9)
                                                                                            .toEpochSecond()*1000L;
                                                             // Reports the seconds left until the -stop-at
                                                             // deadline; a time already past gives a negative
                                                             // count and makes timeToDie true at once.
                                                             System.err.println("lifetime is "+((end_of_life-ChronoUtility.nowAsEpochMillisecond())/1000L)+" [sec]");}
        else
        if (( args[i].equals("-utlfgrid") || args[i].equals("-grid") ) && i+1<args.length) gridName = args[++i];
        else
        if ( args[i].equals("-utlfgrid-ssl") || args[i].equals("-grid-ssl") ) gridSSL = true;
        else
        if ( args[i].equals("-no-utlfgrid") || args[i].equals("-no-grid") ) gridName = null;
        else
        if (args[i].startsWith("-")) System.err.println("no such option : "+args[i]);
        else rargs.add(args[i]);
      }
      // The first non-option argument is the operation, and the remaining ones stay in rargs.
      op = rargs.isEmpty() ? "" : rargs.remove(0);
    }
    /**
     * A deadline of 0 means no limit; otherwise the run is over once the clock passes end_of_life,
     * e.g. -lifetime 3600 ends it one hour after parsing.
     */
    boolean timeToDie() { if (end_of_life == 0) return false;
                          return ChronoUtility.nowAsEpochMillisecond() > end_of_life;
    }
  }
  /**
   * Set once in main before any operation starts; other code reads it without locking.
   */
  static Config   opConfig;
  public static void main(String[] args) {
    // Rewraps both console streams as UTF-8 with auto-flush.
    try { System.setOut(new PrintStream(System.out, true, "UTF-8"));
          System.setErr(new PrintStream(System.err, true, "UTF-8"));
    } catch (UnsupportedEncodingException ex) { System.err.println(ex); }
    // -version is honoured only as the first argument.
    if (args.length>=1 && args[0].equals("-version")) { System.out.println(Double.toString(UTLFDBManager_VERSION)); System.exit(0); }
    if (args.length == 0) usage_and_exit();
    opConfig = new Config(args);
    // Keeps the real streams, then sends System.out and System.err to an in-memory buffer so the
    // status line can precede any log text.
    if ("regist".equals(opConfig.op)) {
      PrintStream        out=System.out;
      PrintStream        err=System.err;
      ByteArrayOutputStream logger=null;
      try {
        logger = new ByteArrayOutputStream();
        System.setOut(new PrintStream(logger, true, "UTF-8"));
        System.setErr(new PrintStream(logger, true, "UTF-8"));
      } catch (UnsupportedEncodingException ex) { System.out.println("Status: 400");
                                                  System.out.print("Content-Type: text/plain; charset=utf-8\n\n");
                                                  System.err.println(ex); }
      // Status 200 only when opRegist returns true; a false result or any exception, even one
      // thrown while opening the source, gives 400.
      try { if (opRegist(createReader(opConfig.src), opConfig.registrant))    {out.println("Status: 200");}
            else { out.println("Status: 400");} }
      catch (Exception ex) { out.println("Status: 400"); System.err.println(ex); }
      out.print("Content-Type: text/plain; charset=utf-8\n\n");
      // The captured log follows the header and its blank line.
      if (logger != null) out.print(logger.toString());
    } else
    if ("adjust".equals(opConfig.op)) {
      // The grid is set up before the adjuster so it is installed as the media grid for the whole
      // run.
      if (opConfig.gridName != null) setupGrid(opConfig.gridName);
      if (!opConfig.quiet) System.err.println(opConfig.op);
      // Sizes of 0 or less leave the library's current values untouched.
      if (opConfig.rdfParseByMyself_Size > 0) UTLFFactory.RDFParseByMyself_Elements = opConfig.rdfParseByMyself_Size;
      if (opConfig.rdfCreateByMyself_Size > 0) UTLFFactory.RDFCreateByMyself_Elements = opConfig.rdfCreateByMyself_Size;
      if (opConfig.processMode == UTLFDBAdjuster.ProcessMode.UPDATE) {
        // Update mode sets the grid ratio to 0 and the cache location ratio to 1.0 before any
        // repository is created.
        UTLFFactory.ForceToUseGridRatio = 0.0; UTLFRepositoryDatabase.UpdateCacheLocationRatio = 1.0;}
      try       { opAdjustRepository(opConfig.adjusters, opConfig.processMode, opConfig.contentDir);
      } catch (Exception ex) { System.err.println(ex); }
      // grid stays null when no grid option was given or setup failed.
      if (grid != null) grid.vacuum();
    } else
    usage_and_exit();
    System.exit(0);
  }
  /**
   * Non-null only when setupGrid found at least one machine.
   */
  private static MediaGrid<MediaMachine>  grid = null;
  private static void setupGrid(String name) {
    try {
      MediaGrid<MediaMachine>   mediaGrid =
        Media.createMediaGrid(Media.getRemoteMachineGrid(
                                                                    new URL("http://dist.example/dist/EDB/Java/lib/rmi/config/servers.utlf"), name));
      // An empty grid counts as none, so nothing is installed and grid stays null.
      if (mediaGrid == null || mediaGrid.size()==0) mediaGrid = null;
      if (mediaGrid != null) Media.setMediaGrid(mediaGrid);
      grid = mediaGrid;
    } catch (UTLFException | IOException | NotBoundException ex) { System.err.println(ex); }
  }
}
