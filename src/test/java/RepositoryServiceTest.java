/*
 * Starts Setup in a separate JVM, which binds the repository under two names in a registry this
 * test JVM creates, one plain and one ending in /SSL. The tests then call the remote
 * UTLFRepository methods through both names. start makes a PKCS12 key pair that serves as the
 * server's key store and the client's trust store, so the SSL calls accept the server's
 * certificate. Every test uses fresh ids from Programs.newId, so records left in the shared
 * database and store by earlier runs do not interfere. Each Setup process is kept in servers and
 * destroyed once all tests have run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import jp.ac.tokushima_u.db.rmi.RMTask;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFEqIdPair;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepository;

/** The repository service that Setup starts, called over RMI, plain and SSL (jobs 6 to 12). */
class RepositoryServiceTest {
  /**
   * Both bindings are named after the interface's class name; the SSL one adds /SSL.
   */
  private static final String NAME = UTLFRepository.class.getName();
  private static final File KEYSTORE = new File("target/test-keystore.p12");
  /**
   * Every Setup started, including the one that rebinds, so that stop can end them all.
   */
  private static final List<Process> servers = new ArrayList<>();
  private static Registry registry;

  /** A task class the server can load: the test classes are on its class path. */
  static class NoTask implements RMTask<String> {}

  /**
   * Runs Setup with the test classes added to its class path, so the server can load NoTask. Its
   * output and errors go to target/setup-N.log, where N is the number of servers started before
   * it, so each run keeps its own log.
   */
  private static Process setup(String... args) throws Exception {
    String home = new File("").getAbsolutePath();
    // The activation classes named by the activation.jar property go on the boot class path,
    // because classes in a java.* package can only be defined by the boot loader.
    List<String> options = List.of("-Xbootclasspath/a:" + System.getProperty("activation.jar"),
        "-Djava.security.policy=src/main/config/utlf-db-manager.policy",
        "-Djp.ac.tokushima_u.db.rmi.home=" + home,
        "-Djp.ac.tokushima_u.db.rmi.policy=" + home + "/src/main/config",
        "-Djp.ac.tokushima_u.db.rmi.codebase=" + new File("target/classes").toURI(),
        "-Djp.ac.tokushima_u.db.utlf.repository.database=" + Programs.DATABASE,
        "-Djavax.net.ssl.keyStore=" + KEYSTORE, "-Djavax.net.ssl.keyStorePassword=changeit");
    Process p = Programs.java(Programs.CLASSPATH + File.pathSeparator + "target/test-classes", options, "Setup", args)
        .redirectErrorStream(true).redirectOutput(new File("target/setup-" + servers.size() + ".log")).start();
    servers.add(p);
    return p;
  }

  /** Waits until both names are bound to stubs other than the old ones. */
  private static void awaitBindings(Remote oldPlain, Remote oldSSL) throws Exception {
    // Polls up to 600 times at 100 ms, about one minute, before it fails.
    for (int i = 0; i < 600; ++i) {
      List<String> names = List.of(registry.list());
      // Both names must be listed, and each must resolve to a stub unequal to the old one. With
      // null old stubs, as at start, any bound stub passes.
      if (names.contains(NAME) && names.contains(NAME + "/SSL")
          && !registry.lookup(NAME).equals(oldPlain) && !registry.lookup(NAME + "/SSL").equals(oldSSL)) return;
      Thread.sleep(100);
    }
    throw new AssertionError("Setup bound no repository");
  }

  @BeforeAll
  static void start() throws Exception {
    // The old key store is deleted first, since keytool refuses to generate a key pair under an
    // alias that already exists.
    KEYSTORE.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "utlf",
        "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", KEYSTORE.getPath(), "-storepass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    // The trust store is set before any SSL call, so this JVM trusts the certificate that keytool
    // just made.
    System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    // This JVM owns the registry on the default RMI port, and Setup binds its names into it.
    registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
    // Setup is given two arguments; setupUsageAndRebinding shows that one argument alone only
    // prints its usage.
    setup("AUTO", "AUTO");
    awaitBindings(null, null);
  }

  @AfterAll
  static void stop() {
    // destroy does not wait for the processes to end.
    for (Process p : servers) p.destroy();
  }

  private static UTLFRepository repository(String suffix) throws Exception {
    return (UTLFRepository) registry.lookup(NAME + suffix);
  }

  private static UTLF record(String id, String title, String more) throws Exception {
    return new UTLF(new StringReader(Programs.record(id, title, more)));
  }

  /**
   * Content whose name entry is id as a string and whose friend entry is a reference to id.
   * Retrieval with a depth expands such references into the referenced record's dictionary.
   */
  private static String friendOf(String id) {
    return "<content><dict><entry key=\"name\"><string>" + id + "</string></entry>"
        + "<entry key=\"friend\"><reference>" + id + "</reference></entry></dict></content>";
  }

  @ParameterizedTest
  @ValueSource(strings = {"", "/SSL"})
  void registerAndRetrieve(String suffix) throws Exception {
    UTLFRepository repository = repository(suffix);
    String a = Programs.newId("a"), b = Programs.newId("b"), gone = Programs.newId("gone");
    // A registrant passed as the second argument replaces the record's own (287); the one-argument
    // form keeps the registrant element of the record (288).
    assertTrue(repository.utlfRepositoryRegister(record(a, "A", "<registrant>alice</registrant>"), "carol"));
    assertTrue(repository.utlfRepositoryRegister(record(b, "B", "<registrant>alice</registrant>")));
    // A record marked deleted is still registered, but retrieve answers null for it, as it does
    // for an id never registered (289).
    assertTrue(repository.utlfRepositoryRegister(record(gone, "Gone", "<deleted>yes</deleted>")));
    UTLF found = repository.utlfRepositoryRetrieve(new UTLFId(a));
    assertEquals("A", found.getTitle());
    assertEquals("carol", found.getRegistrant());
    assertEquals("alice", repository.utlfRepositoryRetrieve(new UTLFId(b), false).getRegistrant());
    assertNull(repository.utlfRepositoryRetrieve(new UTLFId(Programs.newId("missing"))));
    assertNull(repository.utlfRepositoryRetrieve(new UTLFId(gone)));
  }

  @Test
  void concurrentRegistrationsOfOneIdKeepEveryVersion() throws Exception {
    UTLFRepository repository = repository("");
    String id = Programs.newId("concurrent");
    List<Callable<Boolean>> calls = new ArrayList<>();
    // Eight different versions of one id are built before the pool starts, so the calls race only
    // on the registration itself.
    for (int i = 1; i <= 8; ++i) {
      UTLF version = record(id, "T" + i, "");
      calls.add(() -> repository.utlfRepositoryRegister(version));
    }
    // One thread per call, so all eight registrations can run at once.
    ExecutorService pool = Executors.newFixedThreadPool(calls.size());
    for (Future<Boolean> registered : pool.invokeAll(calls)) assertTrue(registered.get());
    pool.shutdown();
    // Each registration must get its own version number: files 1 to 8 all exist, and the row's
    // index ends at 8.
    for (int i = 1; i <= 8; ++i) assertTrue(Programs.contentFile(id, i).isFile(), "version " + i);
    assertEquals("00000008", Programs.row(id, "r_index").get(0));
  }

  @ParameterizedTest
  @ValueSource(strings = {"", "/SSL"})
  void retrieveFindsTheReplacingRecord(String suffix) throws Exception {
    UTLFRepository repository = repository(suffix);
    String old = Programs.newId("old"), now = Programs.newId("new");
    // Only the new record is registered; the old id appears only in its replaces element.
    repository.utlfRepositoryRegister(record(now, "New", "<replaces>" + old + "</replaces>"));
    assertNull(repository.utlfRepositoryRetrieve(new UTLFId(old), false));
    // With false, retrieve does not follow replacement and finds nothing; with true, it returns
    // the record that replaces old.
    assertEquals("New", repository.utlfRepositoryRetrieve(new UTLFId(old), true).getTitle());
  }

  @ParameterizedTest
  @ValueSource(strings = {"", "/SSL"})
  void retrieveExpandsReferencesAndStopsAtCycles(String suffix) throws Exception {
    UTLFRepository repository = repository(suffix);
    String a = Programs.newId("a"), b = Programs.newId("b"), c = Programs.newId("c");
    repository.utlfRepositoryRegister(record(a, "A", friendOf(b)));
    repository.utlfRepositoryRegister(record(b, "B", friendOf(c)));
    repository.utlfRepositoryRegister(record(c, "C", friendOf(a)));
    // a's content names b, b's names c and c's names a. Depth 1 expands a's friend into b's
    // dictionary, whose own friend stays a reference to c.
    UDict one = repository.utlfRepositoryRetrieve(new UTLFId(a), false, 1).getContentDict().getObject("friend").asDict();
    assertEquals(c, one.getObject("friend").asReference().getText());
    // At depth 2 the chain reaches c's dictionary, whose friend refers back to a. At depth 3 that
    // reference is still not expanded, because a is the record being retrieved.
    for (int depth : new int[] {2, 3}) {
      UDict two = repository.utlfRepositoryRetrieve(new UTLFId(a), false, depth).getContentDict().getObject("friend").asDict();
      UDict third = two.getObject("friend").asDict();
      assertEquals(a, ((UString) third.getObject("name")).getText());
      assertEquals(a, third.getObject("friend").asReference().getText(), "the cycle back to the first record stops");
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"", "/SSL"})
  void equivalentIds(String suffix) throws Exception {
    UTLFRepository repository = repository(suffix);
    UTLFId x = new UTLFId(Programs.newId("x")), y = new UTLFId(Programs.newId("y")), z = new UTLFId(Programs.newId("z"));
    UTLFId w = new UTLFId(Programs.newId("w"));
    String origin = Programs.newId("origin");
    UTLFEqIdPair xy = new UTLFEqIdPair(x, "X", y, "Y", origin), yz = new UTLFEqIdPair(y, "Y", z, null, origin);
    // The two pairs share y, so retrieving the equivalent ids of x gives the closure {x, y, z}.
    assertTrue(repository.utlfRepositoryRegisterEqIdPairs(List.of(xy, yz), origin, "dave"));
    assertEquals(Set.of(x, y, z), repository.utlfRepositoryRetrieveEqIds(x));
    assertEquals(Set.of(xy, yz), repository.utlfRepositoryRetrieveEqIdPairs(y));
    UTLFEqIdPair xw = new UTLFEqIdPair(x, "X", w, "W", origin);
    // A second registration for the same origin replaces its pairs. Only x and w stay linked, so y
    // has no pairs and w's class is {x, w}.
    repository.utlfRepositoryRegisterEqIdPairs(List.of(xw), origin, "dave");
    assertEquals(Set.of(), repository.utlfRepositoryRetrieveEqIdPairs(y));
    assertEquals(Set.of(x, w), repository.utlfRepositoryRetrieveEqIds(w));
  }

  @ParameterizedTest
  @ValueSource(strings = {"", "/SSL"})
  void executeTaskAnswersAnEmptyResult(String suffix) throws Exception {
    // The server loads NoTask from target/test-classes and runs it; the value of the answer is
    // null.
    assertNull(repository(suffix).executeTask(new NoTask()).getValue());
  }

  @Test
  void setupUsageAndRebinding() throws Exception {
    // With one argument, Setup only prints its usage on standard error.
    Programs.Run usage = Programs.run("", "Setup", "AUTO");
    assertTrue(usage.err().contains("Usage: Setup"), usage.err());
    Remote plain = registry.lookup(NAME), ssl = registry.lookup(NAME + "/SSL");
    // A second Setup given host names rebinds both names; awaitBindings waits until both point to
    // new stubs.
    setup("localhost", "localhost");
    awaitBindings(plain, ssl);
    assertNotEquals(plain, registry.lookup(NAME));
    String id = Programs.newId("rebound");
    // Registering through the new SSL binding and reading through the plain one shows that both
    // reach the same store.
    assertTrue(repository("/SSL").utlfRepositoryRegister(record(id, "R", "")));
    assertEquals("R", repository("").utlfRepositoryRetrieve(new UTLFId(id)).getTitle());
  }
}
