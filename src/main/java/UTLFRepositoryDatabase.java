/*
 * Stores UTLF records as numbered files under a content tree and mirrors a few of their metadata
 * fields into one or more PostgreSQL clusters, then finds records again through those rows.
 * Registration hashes the identifier to a two-level location, takes a per-directory lock (a JVM
 * lock plus an OS file lock), advances the sequence number in the index file, writes the next flat
 * file, and replaces the meta row in each cluster in turn. Retrieval asks the clusters in order
 * for directory and index, then tries the cache copy, the flat file and the in-directory file.
 * Maintenance methods (adjust, createArchive, createReplica) reconcile index, files, cache and
 * rows under the same lock, and a separate table keeps equivalence pairs between identifiers.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import jp.ac.tokushima_u.db.common.Base64;
import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TaskWorkers;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFEqIdPair;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFFactory;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UReference;

/**
 * <p>UTLF repository. (PostgreSQL Edition)</p>
 * c_DIR と c_INDEX の一対が、UTLF file を表す。
 */
public class UTLFRepositoryDatabase {

	/**
	 * RDB 接続の待機時間。10分。
	 */
	private static final long TTP = 600000;//1000*60*10;
	/**
	 * 多重・同時アクセスのための RDB(PostgreSQL) 接続の管理。
	 */
	private class RepDB extends PgRDB.Cluster<PgRDB> {
		/**
		 * Opens num PgRDB connections to the same database name, hands them to the cluster and
		 * starts it; TTP is passed to the parent as the connection wait time.
		 */
		RepDB(String db, int num) {
			super(TTP);
			ArrayList<PgRDB> list = new ArrayList<>();
			for (int n = 0; n < num; ++n) {
				list.add(new PgRDB(db));
			}
			this.addAll(list);
			this.start();
		}
	}
	// リポジトリ登録用の同時アクセス管理を行う WorkerTask。
	private TaskWorkers repository_registers = null;
	// リポジトリ登録用の RDBMS
	private RepDB[] repository_db = null;
	// UTLF 実体をファイルシステムから参照するためのパス。
	static public final String CONTENT_DIR = "/UTLF/content";
	// UTLF 実体のキャッシュコピーを置くためのパス。実体へのリンクが入るのでフラットファイル形式で置くこと。
	static public final String CACHE_DIR = "/UTLF/c-cache";
	// フラットファイルの区切り文字
	static public final String FLAT_DELIMITER = "#";
	
	/**
	 * 初期化
	 *
	 * @param db String[] PostgreSQL接続の UTLF DBName
	 * @param num int 接続数。db の数 x num x 8 の同時アクセス処理ができる。
	 */
	public UTLFRepositoryDatabase(String[] db, int num) {
		// The pool holds db.length * num * 8 workers, e.g. 2 databases with num 3 give 48; daemon
		// workers do not keep the JVM running on their own.
		repository_registers = new TaskWorkers(db.length * num * 8);
		repository_registers.setWorkerAsDaemon(true);
		repository_registers.setWorkerKeepAlive(true);
		repository_db = new RepDB[db.length];
		for (int i = 0; i < repository_db.length; ++i) {
			repository_db[i] = new RepDB(db[i], num);
		}
	}
	/**
	 * 初期化
	 *
	 * @param db String[] PostgreSQL接続の UTLF DBName
	 */
	public UTLFRepositoryDatabase(String[] db) {
		this(db, 1);
	}
	/**
	 * 初期化
	 *
	 * @param db List PostgreSQL接続の UTLF DBName
	 * @param num int 接続数。db の数 x num x 8 の同時アクセス処理ができる。
	 */
	public UTLFRepositoryDatabase(List<String> db, int num) {
                // Converts the list to an array and then builds the same worker pool and one
                // cluster per name, exactly as the array constructor does.
                String[] db_url = db.toArray(new String[0]);
		repository_registers = new TaskWorkers(db_url.length * num * 8);
		repository_registers.setWorkerAsDaemon(true);
		repository_registers.setWorkerKeepAlive(true);
		repository_db = new RepDB[db_url.length];
		for (int i = 0; i < repository_db.length; ++i) {
			repository_db[i] = new RepDB(db_url[i], num);
		}
	}
	/**
	 * 初期化
	 *
	 * @param db List PostgreSQL接続の UTLF DBName
	 */
	public UTLFRepositoryDatabase(List<String> db) {
		this(db, 1);
	}
	/**
	 * 現在は機能しない。
	 *
	 * @throws java.sql.SQLException
	 */
	public void open() throws java.sql.SQLException {
		// do nothing
	}
	/**
	 * 行うべき同時アクセス処理を全て行う。
	 *
	 * @throws SQLException null
	 */
	public void close() throws SQLException {
		// Queued register tasks are drained first, so they still run against live connections
		// before every cluster is terminated.
		repository_registers.waitForWorkers();
		
		for (RepDB rdb : repository_db)
			rdb.terminate();
	}
	// --------------------------------------------------------------------
	/**
	 * CharSequence を PostgreSQL escape 文字列に変換する。
	 *
	 * @param s CharSequence
	 * @return String
	 */
	private String toLiteral(CharSequence s) {
		// A null sequence becomes the empty literal E''. Backslashes and single quotes are doubled
		// and the result is wrapped as an escape string, e.g. a'b\c becomes E'a''b\\c'.
		if (s == null) s = "";
		String x = s.toString();
		x = x.replaceAll("\\\\", "\\\\\\\\");
		x = x.replaceAll("'", "''");
		return "E'" + x + "'";
	}
	/**
	 * URI を PostgreSQL escape 文字列に変換する。
	 *
	 * @param uri URI
	 * @return String
	 */
	private String toLiteral(URI uri) {
		// A null URI gives the same empty literal as a null sequence.
		if (uri == null) return "E''";
		return toLiteral(uri.toString());
	}
	// --------------------------------------------------------------------
	/**
	 * 識別子からファイルシステムでの URI 分散コードを取得する。
	 *
	 * @param id java.lang.String 識別子の文字列
	 * @return String 2文字/2文字/URLエンコード済み識別子
	 */
	private String getLocation(String id) {
		// Builds "XX/YY/encoded-id" from the first two MD5 bytes of the UTF-8 identifier, so
		// identifiers spread over 256 * 256 bucket directories; on a missing algorithm or charset
		// it prints the error and returns "".
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(id.getBytes("UTF-8"));
			String ds = "";
			for (int i = 0; (i < digest.length) && (i < 2); ++i) {
				// toHexString of a byte gives one digit for small values and eight for negative
				// ones; padding with "00" and keeping the last two handles both, e.g. 0x0A gives
				// "00A" then "0A", and -13 gives "FFFFFFF3" then "F3".
				String s = "00"+Integer.toHexString(digest[i]).toUpperCase();
				ds += s.substring(s.length()-2) + "/";
			}
			ds += TextUtility.textURLEncode(id);
		
			return ds;
		} catch (java.security.NoSuchAlgorithmException|
						java.io.UnsupportedEncodingException ex) {
			System.err.println(ex);
			return "";
		}
	}
	
	/**
	 * "#00000000" を 含むファイル名から、
	 * "#00000000"を除去したファイルを指すファイルオブジェクトを取得する。
	 *
	 * @param file File
	 * @return File
	 */
	static File getDirectoryFromFlatFile(File file) {
		// Maps a flat file name back to its content directory, e.g. "x#00000012" gives a sibling
		// File named "x". The delimiter must sit at position 1 or later, so "#00000012" gives
		// null.
		String name = file.getName();
		
		int idx = name.lastIndexOf(FLAT_DELIMITER);
		if (idx <= 0) return null;
		
		String idxstr = name.substring(idx+FLAT_DELIMITER.length());
		// The suffix must be exactly INDEX_SIZE characters and an integer, so "x#12" or
		// "x#0000001a" yield null.
		if ((idxstr.length() == INDEX_SIZE) && TextUtility.textIsInteger(idxstr)) {
			return new File(
					file.getParentFile(),
					name.substring(0, idx));
		}
		return null;
	}
	
	/**
	 * Name of the index file kept inside a content directory; load still reads it, and update
	 * deletes it once the newer location has been written.
	 */
	private static final String INDEX_FILE = "INDEX";
	private static final int INDEX_SIZE = 8;
	/**
	 * Sibling directory of the content directories holding one index file per content directory,
	 * named after that directory.
	 */
	private static final String INDEX_DIR = ".index";
	
	/**
	 * Probability that load moves an index file from its content directory into INDEX_DIR; at
	 * 1/10000 the move happens about once per ten thousand loads.
	 */
	public static double UpdateCacheLocationRatio = 1.0 / 10000;

	/**
	 * Name of the file inside the locked directory whose OS lock ContentLocker takes.
	 */
	public static final String LOCK_FILE = ".lock";
	
	/**
	 * INDEX ファイルと ディレクトリパスから必要な情報を取得する。
	 */
	static class IndexInfo {
		// data
		File		indexDir;
		/**
		 * The directory whose name prefixes the numbered content files; indexDir is derived from
		 * its parent, so both must share one parent.
		 */
		File		contentDir;
		/**
		 * Current sequence number, 0 when no index file exists.
		 */
		int		index;
		/**
		 * Base64 SHA-512 of the newest content, or null when unknown; adjust only trusts the cache
		 * copy while this is set.
		 */
		String	md	=	null;
		// constructors
		IndexInfo(File dir) {
			contentDir = dir;
			indexDir	= new File(contentDir.getParentFile(), INDEX_DIR);
		}
		// members
		IndexInfo duplicate() {
			// Copies contentDir, index and md; indexDir is recomputed by the constructor from the
			// same contentDir.
			IndexInfo indexInfo = new IndexInfo(contentDir);
			indexInfo.index = index;
			indexInfo.md = md;
			return indexInfo;
		}
		boolean mdIsValid() {
			return TextUtility.textIsValid(md);
		}
		/**
		 * A null or empty stored digest never matches, so an unknown digest always forces a read
		 * of the real content file.
		 */
		boolean mdMatch(byte[] rdfutf8) {
			return TextUtility.textIsValid(md)&&
						md.equals(makeMessageDigest(rdfutf8));
		}
		void mdSet(byte[] rdfutf8) {
			md = makeMessageDigest(rdfutf8);
		}
		/**
		 * Reads from INDEX_DIR first and from the in-directory INDEX file second; with neither,
		 * index becomes 0 and md keeps its earlier value. Line one is the index and line two the
		 * digest, and a file without a second line leaves md null.
		 */
		void load() throws java.io.IOException {
			File newIndexFile = new File(indexDir, contentDir.getName());
			File indexFile = new File(contentDir, INDEX_FILE);
			
			if (newIndexFile.exists()) {
				try (BufferedReader reader = new BufferedReader(IOUtility.openReader(newIndexFile))) {
					index = TextUtility.textToInteger(reader.readLine());
					md = reader.readLine();
				}
			} else if (indexFile.exists()) {
				try (BufferedReader reader = new BufferedReader(IOUtility.openReader(indexFile))) {
					index = TextUtility.textToInteger(reader.readLine());
					md = reader.readLine();
				} // try
				// With probability UpdateCacheLocationRatio the file found in the old place is
				// moved to INDEX_DIR, creating that directory if needed, so index files migrate
				// gradually across many loads.
				if (Math.random() <= UpdateCacheLocationRatio) {
					if (indexDir.exists() == false) {
						indexDir.mkdir();
					}
					indexFile.renameTo(newIndexFile);
				}
			} else {
				index = 0;
			}
		}
		/**
		 * Left-pads to eight digits, e.g. 12 gives "00000012"; for a value of more than eight
		 * digits only the last eight remain.
		 */
		static final String indexToString(int idx) {
			String idxstr = "00000000" + idx;
			return idxstr.substring(idxstr.length()-INDEX_SIZE);
		}
		int getIndex() {
			return index;
		}
		/**
		 * The stored digest belongs to the file at the old index, so each change of index clears
		 * it.
		 */
		void incrementIndex() {
			++index;	md = null;
		}
		void decrementIndex() {
			--index;	md = null;
		}
		/**
		 * Writes the index (and the digest when valid) to a .tmp file in INDEX_DIR and renames it
		 * over the target, so a concurrent load sees either the old or the new contents. The
		 * in-directory INDEX file is then removed so only one index source remains.
		 */
		void update() throws java.io.IOException {
			File newIndexFile = new File(indexDir, contentDir.getName());
			File indexFile = new File(contentDir, INDEX_FILE);
			if (indexDir.exists() == false) {
				indexDir.mkdir();
			}
			File tmpFile = new File(indexDir, contentDir.getName()+".tmp");
			try (PrintWriter writer = IOUtility.openPrintWriter(tmpFile)) {
				writer.println(indexToString(index));
				if (TextUtility.textIsValid(md))
					writer.println(md);
			}
			tmpFile.renameTo(newIndexFile);
			if (indexFile.exists())
				indexFile.delete();
		}
		/**
		 * Needs equal contentDir and index. A null digest on this side matches any digest on the
		 * other, while a set digest must equal the other's; adjust uses this to decide whether the
		 * index file must be rewritten.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof IndexInfo == false)
				return false;
			IndexInfo other = (IndexInfo)obj;
			if (contentDir.equals(other.contentDir) == false)
				return false;
			if (index != other.index)
				return false;
			if (md == other.md)
				return true;
			if (md == null)
				return true;
			if (md.equals(other.md) == false)
				return false;
			return true;
		}
		String getFileName() {
			return indexToString(index);
		}
		/**
		 * Flat layout next to the directory, e.g. /UTLF/content/0A/F3/x#00000012.
		 */
		File getContentFileFlat() {
			return new File(
						contentDir.getParentFile(),
						contentDir.getName()+FLAT_DELIMITER+indexToString(index));
		}
		/**
		 * In-directory layout, e.g. /UTLF/content/0A/F3/x/00000012.
		 */
		File getContentFileInDir() {
			return new File(contentDir, indexToString(index));
		}
		/**
		 * Only directories whose path string starts with CONTENT_DIR get a cache path;
		 * /UTLF/content/0A/F3/x with index 13 maps to /UTLF/c-cache/0A/F3/x.00000013, and other
		 * paths give null.
		 */
		File getCacheFile() {
			String dirstr = contentDir.toString();
			if (dirstr.startsWith(CONTENT_DIR)) {
				return new File(
					CACHE_DIR +
					dirstr.substring(CONTENT_DIR.length()) +
					"." + indexToString(index));
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Diagnostic: reports an existing lock file, opens or creates it, takes and releases a
	 * blocking lock, and prints the outcome. Only an interrupted wait is caught, and the file is
	 * closed in every case.
	 */
	static void testLock(File lockFile) throws java.io.IOException {
		if (lockFile.exists()) {
			System.err.println("testLock: " + lockFile + " is found.");
		}
		RandomAccessFile lockedFile = new RandomAccessFile(lockFile, "rwd");
		FileChannel fc = lockedFile.getChannel();
		FileLock lock = null;
		try {
			lock = fc.lock();
			System.err.println("testLock: success");
		} catch (java.nio.channels.FileLockInterruptionException ex) {
			System.err.println("testLock: FAILURE");
		} finally {
			if (lock != null) lock.release();
			lockedFile.close();
		}
	}
	/**
	 * Combines an in-process ReentrantLock with an OS file lock on one directory's .lock file, so
	 * threads of this JVM and other processes both exclude each other.
	 */
	static class ContentLocker {
		File contentDir;
		/**
		 * Number of nested holds by the owning thread; the OS lock exists only while this is above
		 * zero.
		 */
		AtomicInteger locks = new AtomicInteger(0);
		ReentrantLock holder = new ReentrantLock();
		FileLock lock = null;
		/**
		 * Open only while the OS lock is held, and closed on the final release.
		 */
		RandomAccessFile lockedFile;
		
		ContentLocker(File dir) {
			contentDir = dir;
		}
		
		/**
		 * Reentrant per thread: other threads of this JVM wait on holder until the last release.
		 * Only the first hold opens .lock and takes the OS file lock, and nested holds only bump
		 * the count. Because FileLock is held per process, a second lock on the same file from
		 * this JVM would overlap; the count avoids that. fc.lock() blocks while this monitor is
		 * held, and an interrupted wait is retried. If opening or locking fails, the hold is undone.
		 */
		void lock() throws java.io.IOException {
			holder.lock();
			synchronized (this) {
				if (locks.getAndIncrement() != 0) return;
								
				File lockFile = new File(contentDir, LOCK_FILE);
				try {
					lockedFile = new RandomAccessFile(lockFile, "rwd");
				
					for (FileChannel fc = lockedFile.getChannel(); true; ) {
						try {
							lock = fc.lock();
							break;
						} catch (java.nio.channels.FileLockInterruptionException ex) {
						}
					}
				} catch (java.io.IOException ex) {
					release();
					throw ex;
				}
			}
		}
		/**
		 * Must be called once per lock() by the holding thread. Each call undoes one holder.lock()
		 * in the finally block, but the OS lock is released and the file closed only when the
		 * count drops to zero.
		 */
		void release() throws java.io.IOException {
			synchronized (this) {
				try {
					if (locks.decrementAndGet() != 0) return;

					// The null assignments follow the if on the same line and run in every case,
					// leaving both fields cleared for the next first hold.
					if (lock != null) lock.release(); lock = null;
					if (lockedFile != null) lockedFile.close(); lockedFile	= null;
				} finally {
					holder.unlock();
				}
			}
		}
	}
	
	/**
	 * Shared by every instance and keyed by the locked directory, so each directory always gets
	 * the same ContentLocker; entries are created on demand and kept.
	 */
	static Map<File, ContentLocker> m_contentLockers = new HashMap<>();
	
	/**
	 * UTLF ファイルをセットするべきディレクトリに対するファイルアクセスロックを設定する。
	 *
	 * @param dir File UTLF ファイルをセットするべきディレクトリ
	 * @return ContentLocker (アンロックのために参照する）
	 * @throws IOException null
	 */
	static ContentLocker lockContentDir(File dir) throws IOException {
		// The lock is keyed on the parent of dir, so /UTLF/content/0A/F3/x and
		// /UTLF/content/0A/F3/y share one lock and one .lock file in /UTLF/content/0A/F3.
		File lockDir = dir.getParentFile();
		ContentLocker contentLocker = null;
		//異なるスレッドから同じコードが並行で呼び出されてはマズイ。
		synchronized (m_contentLockers) {
			contentLocker = m_contentLockers.get(lockDir);
			if (contentLocker == null) {
				m_contentLockers.put(lockDir, contentLocker = new ContentLocker(lockDir));
			}
		}
		// Locking happens outside the map's monitor, so a thread waiting on one directory does not
		// stop others from looking up other directories.
		contentLocker.lock();
		return contentLocker;
	}
	// --------------------------------------------------------------------
	// --------------------------------------------------------------------
	/**
	 * メッセージがマッチしたかの判定で使う。
	 *
	 * @param bytes byte[]
	 * @return String
	 */
	static private String makeMessageDigest(byte[] bytes) {
		// Produces the digest stored in index files and compared by mdMatch; a missing algorithm
		// is printed and yields "".
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(bytes);
			return Base64.encode(md.digest(), '\0');
		} catch (java.security.NoSuchAlgorithmException ex) {
			System.err.println(ex);
			return "";
		}
	}
	// --------------------------------------------------------------------
	private static final String t_LOCK	= "utlf_lock";
	private static final String t_META	= "utlf_meta";
	/**
	 * Added first to each replacement batch so that, within one cluster, replacements of meta rows
	 * holding this table lock run one at a time.
	 */
	private static final String EXCLUSIVE_PHRASE	=
		"LOCK TABLE " + t_LOCK + " IN ACCESS EXCLUSIVE MODE";
	private static final String SHARE_PHRASE		=
		"LOCK TABLE " + t_LOCK + " IN ACCESS SHARE MODE";
	private static final String TR_SHARE_PHRASE	=
		"SET TRANSACTION ISOLATION LEVEL SERIALIZABLE READ ONLY";
	private static final String c_ID			= "utlf_id";
	private static final String c_DIR			= "r_dir";
	private static final String c_INDEX		= "r_index";
	private static final String c_REGISTRANT	= "vo_registrant";
	private static final String c_SCOPE		= "vo_scope";
	private static final String c_DELETED		= "vo_deleted";
	private static final String c_TITLE		= "vo_title";
	private static final String c_CREATOR		= "vo_creator";
	private static final String c_SUBJECT		= "vo_subject";
	private static final String c_DESCRIPTION	= "vo_description";
	private static final String c_PUBLISHER	= "vo_publisher";
	private static final String c_CONTRIBUTOR	= "vo_contributor";
	private static final String c_DATE		= "vo_date";
	private static final String c_TYPE		= "vo_type";
	private static final String c_FORMAT		= "vo_format";
	private static final String c_IDENTIFIER	= "vo_identifier";
	private static final String c_SOURCE		= "vo_source";
	private static final String c_LANGUAGE	= "vo_language";
	private static final String c_RELATION	= "vo_relation";
	private static final String c_COVERAGE	= "vo_coverage";
	private static final String c_RIGHTS		= "vo_rights";
	private static final String c_AUDIENCE	= "vo_audience";			// DC.AUDIENCE
	private static final String c_ALTERNATIVE	= "vo_alternative";			// DCTERMS.ALTERNATIVE
	private static final String c_TABLEOFCONTENTS	= "vo_tableofcontents";	// DCTERMS.TABLEOFCONTENTS
	private static final String c_ABSTRACT	= "vo_abstract";					// DCTERMS.ABSTRACT
	private static final String c_CREATED		= "vo_created";				// DCTERMS.CREATED
	private static final String c_VALID		= "vo_valid";					// DCTERMS.VALID
	private static final String c_AVAILABLE	= "vo_available";				// DCTERMS.AVAILABLE
	private static final String c_ISSUED		= "vo_issued";					// DCTERMS.ISSUED
	private static final String c_MODIFIED	= "vo_modified";				// DCTERMS.MODIFIED
	private static final String c_EXTENT		= "vo_extent";					// DCTERMS.EXTENT
	private static final String c_MEDIUM		= "vo_medium";					// DCTERMS.MEDIUM
	private static final String c_ISVERSIONOF		= "vo_isversionof";		// DCTERMS.ISVERSIONOF
	private static final String c_HASVERSION		= "vo_hasversion";		// DCTERMS.HASVERSION
	private static final String c_ISREPLACEDBY		= "vo_isreplacedby";	// DCTERMS.ISREPLACEDBY
	private static final String c_REPLACES			= "vo_replaces";		// DCTERMS.REPLACES
	private static final String c_ISREQUIREDBY		= "vo_isrequiredby";	// DCTERMS.ISREQUIREDBY
	private static final String c_REQUIRES			= "vo_requires";		// DCTERMS.REQUIRES
	private static final String c_ISPARTOF			= "vo_ispartof";		// DCTERMS.ISPARTOF
	private static final String c_HASPART			= "vo_haspart";			// DCTERMS.HASPART
	private static final String c_ISREFERENCEDBY	= "vo_isreferencedby";	// DCTERMS.ISREFERENCEDBY
	private static final String c_REFERENCES		= "vo_references";		// DCTERMS.REFERENCES
	private static final String c_ISFORMATOF		= "vo_isformatof";		// DCTERMS.ISFORMATOF
	private static final String c_HASFORMAT			= "vo_hasformat";		// DCTERMS.HASFORMAT
	private static final String c_CONFORMSTO		= "vo_conformsto";		// DCTERMS.CONFORMSTO
	private static final String c_SPATIAL			= "vo_spatial";			// DCTERMS.SPATIAL
	private static final String c_TEMPORAL			= "vo_temporal";		// DCTERMS.TEMPORAL
	private static final String c_MEDIATOR			= "vo_mediator";		// DCTERMS.MEDIATOR
	private static final String c_DATEACCEPTED		= "vo_dateaccepted";	// DCTERMS.DATEACCEPTED
	private static final String c_DATECOPYRIGHTED	= "vo_datecopyrighted";	// DCTERMS.DATECOPYRIGHTED
	private static final String c_DATESUBMITTED		= "vo_datesubmitted";	// DCTERMS.DATESUBMITTED
	private static final String c_EDUCATIONLEVEL	= "vo_educationlevel";	// DCTERMS.EDUCATIONLEVEL
	private static final String c_ACCESSRIGHTS		= "vo_accessrights";	// DCTERMS.ACCESSRIGHTS
	private static final String c_BIBLIOGRAPHICCITATION		= "vo_bibliographiccitation";	// DCTERMS.BIBLIOGRAPHICCITATION

	/**
	 * checkRepDBMS_META reads result columns by position in this order, so the SELECT list and the
	 * comparison loop stay aligned only while both come from this array.
	 */
	private static String[] meta_columns = {
		c_ID, c_DIR, c_INDEX,
		c_REGISTRANT, c_SCOPE, c_DELETED,
		c_TITLE, c_CREATOR, c_SUBJECT,
		c_DESCRIPTION, c_PUBLISHER, c_CONTRIBUTOR,
		c_DATE, c_TYPE, c_FORMAT,
		c_IDENTIFIER, c_SOURCE, c_LANGUAGE,
		c_RELATION, c_COVERAGE, c_RIGHTS,
		c_AUDIENCE, c_ALTERNATIVE , c_TABLEOFCONTENTS ,
		c_ABSTRACT, c_CREATED, c_VALID,
		c_AVAILABLE, c_ISSUED, c_MODIFIED ,
		c_EXTENT, c_MEDIUM, c_ISVERSIONOF ,
		c_HASVERSION, c_ISREPLACEDBY, c_REPLACES ,
		c_ISREQUIREDBY, c_REQUIRES, c_ISPARTOF ,
		c_HASPART, c_ISREFERENCEDBY, c_REFERENCES ,
		c_ISFORMATOF, c_HASFORMAT, c_CONFORMSTO ,
		c_SPATIAL, c_TEMPORAL, c_MEDIATOR ,
		c_DATEACCEPTED, c_DATECOPYRIGHTED, c_DATESUBMITTED ,
		c_EDUCATIONLEVEL, c_ACCESSRIGHTS, c_BIBLIOGRAPHICCITATION ,
	};
	/**
	 * 現行の RDB(PostgreSQL) メタデータ値が与えられたものと一致するかを問い合わせる。
	 *
	 * @param conn Connection RDB(PostgreSQL) 接続
	 * @param id String 識別子の URI 値文字列
	 * @param loc String 識別子からファイルシステムでの URI 分散コード
	 * @param fn String "8桁連番"
	 * @param utlf UTLF
	 * @return boolean 一致状態を返す
	 * @throws java.sql.SQLException null
	 * @throws UTLFException null
	 */
	private boolean checkRepDBMS_META(
					Connection conn, String id, String loc, String fn, UTLF utlf)
		throws java.sql.SQLException, UTLFException {
		// The id argument must already be an SQL literal from toLiteral, since it is pasted into
		// the WHERE clause as is.
		Statement st = conn.createStatement();
		// The statement, and with it the result set, is closed even when a query or a read fails.
		try {
		
			// Builds a comma list such as "utlf_id,r_dir,r_index,..." by adding a comma before
			// every name except the first.
			StringBuilder query_columns = new StringBuilder();
			for (String cn : meta_columns) {
				if (TextUtility.textIsValid(query_columns)) {
					query_columns.append(",");
				}
				query_columns.append(cn);
			}
		
			ResultSet rs = st.executeQuery(
				"SELECT " + query_columns +
				" FROM " + t_META +
				" WHERE " + c_ID + "=" + id);
			java.sql.SQLWarning warn = st.getWarnings();
			while (warn != null) {
				System.err.println(warn);
				warn = warn.getNextWarning();
			}
			boolean status = false;
			// Returns true as soon as one row with this id matches on every column; with no rows
			// the result is false, which makes the caller write a new row.
			while (rs.next()) {
				int idx = 0;
				boolean rowMatches = true;
				for (String cn : meta_columns) {
					++idx;
					String value = rs.getString(idx);
				
					// Columns outside the switch expect "", so a row matches only while those
					// columns are null or empty.
					String desired = "";
					URI uri = null;
					switch (cn) {
					case c_ID:
						if ((uri = utlf.getTopSubject()) != null) {
							desired = uri.toString();
						}
						break;
					case c_REGISTRANT:
						desired = utlf.getRegistrant();
						break;
					case c_DIR:
						desired = loc;
						break;
					case c_DATE:
						{
							ZonedDateTime zdt = utlf.getDate();
							if (zdt != null)
								desired = ChronoUtility.dateTimeToISO8601(zdt, true);
						}
						break;
					case c_INDEX:
						desired = fn;
						break;
					case c_TITLE:
						desired = utlf.getTitle();
						break;
					case c_DESCRIPTION:
						desired = utlf.getDescription();
						break;
					case c_REPLACES:
						if ((uri = utlf.getReplaces()) != null) {
							desired = uri.toString();
						}
						break;
					case c_SCOPE:
						desired = utlf.getScope();
						break;
					case c_DELETED:
						desired = utlf.getDeleted();
						break;
					default:
						desired = "";
						break;
					}
				
					// Null on either side compares as "", so a null column equals a missing UTLF
					// value.
					if (value == null) value = "";
					if (desired == null) desired = "";
					if (value.equals(desired) == false) {
						rowMatches = false;
					}
				}
				if (rowMatches)
					status = true;
				if (status) break;
			}
			rs.close();
		
			st.close();
			return status;
		} finally {
			st.close();
		}
	}
	/**
	 * Number of meta checks and of replacements that followed a mismatch, printed by
	 * printAdjustStatistics.
	 */
	AtomicInteger cnt_repositoryChecks = new AtomicInteger(0);
	AtomicInteger cnt_repositoryUpdates = new AtomicInteger(0);

	/**
	 * RDB(PostgreSQL) メタデータを更新する。
	 * 
	 * @param rdbs Collection
	 * @param id String UTLF_id
	 * @param loc String ファイルシステムでの位置
	 * @param fn String ファイル名
	 * @param utlf UTLF
	 * @return boolean 全てに登録できたか？
	 * @throws UTLFException null
 */
	private boolean registToRepDBMS(Collection<RepDB> rdbs,
										String id, String loc, String fn,
										UTLF utlf)
						throws UTLFException {
		// Processes the clusters in order. A cluster whose row already matches is left alone;
		// otherwise its row is replaced in one transaction. Any SQL warning turns the result
		// false, and an SQL error rolls back and is rethrown as UTLFException, which also skips
		// the remaining clusters.
		boolean status = true;
		
		for (RepDB rdb : rdbs) {
			PgRDB pg = rdb.reserveRDB();
			try {
				Connection conn = pg.getConnection();
				// A missing connection returns false at once and skips the remaining clusters; the
				// finally block still gives the connection slot back.
				if (conn == null) return false;

				cnt_repositoryChecks.incrementAndGet();
				
				Statement st = null;
				try {
					boolean update_meta = !checkRepDBMS_META(conn, id, loc, fn, utlf);
					if (update_meta) {
						cnt_repositoryUpdates.incrementAndGet();
						
						// Auto-commit is turned off so the lock, delete and insert commit together
						// or not at all, and it is restored after commit or rollback.
						conn.setAutoCommit(false);
							
						st = conn.createStatement();
						st.addBatch(EXCLUSIVE_PHRASE);
							
						String date = "";
						ZonedDateTime zdt = utlf.getDate();
						if (zdt != null)
							date = ChronoUtility.dateTimeToISO8601(zdt, true);
							
						// Deleting every row with this id before inserting leaves exactly one row
						// per id in this cluster.
						st.addBatch("DELETE FROM " + t_META + " WHERE " + c_ID + "=" + id);
						st.addBatch(
							"INSERT INTO " + t_META +
							" (" + c_ID + "," +
								c_REGISTRANT + "," + c_DIR + "," + c_DATE + "," +
								c_INDEX + "," + c_TITLE + "," + c_DESCRIPTION + "," +
								c_REPLACES + "," + c_SCOPE + "," + c_DELETED + ")" +
							" VALUES (" + id + "," + toLiteral(utlf.getRegistrant()) + "," + toLiteral(loc) + "," + toLiteral(date) + "," +
								toLiteral(fn) + "," + toLiteral(utlf.getTitle()) + "," +toLiteral(utlf.getDescription()) + "," +
								toLiteral(utlf.getReplaces()) + "," + toLiteral(utlf.getScope()) + "," + toLiteral(utlf.getDeleted()) + ")");

						st.executeBatch();
						java.sql.SQLWarning warn = st.getWarnings();
						while (warn != null) {
							System.err.println(warn);
							warn = warn.getNextWarning();
							// Each warning in the chain sets the result to false while the
							// transaction is still committed.
							status = false;
						}
                        st.close();
                        conn.commit();
                        conn.setAutoCommit(true);
                    }
                } catch (java.sql.SQLException ex) {
					try {
						if (st != null) st.close();
						conn.rollback();
						conn.setAutoCommit(true);
					} catch (java.sql.SQLException ex2) { }
					throw new UTLFException(ex);
                }
            } finally {
                // The reserved connection goes back to the cluster on every path, including the
                // early return and the rethrow.
                rdb.releaseRDB(pg);
            }
        }

		return status;
	}
	
	/**
	 * Carries the arguments of one cluster registration; run() stores the outcome in status or
	 * exception for the caller to inspect, while regist() prints an exception instead.
	 */
	private class RepDBMSRegister extends Thread {
		TaskWorkers.WorkerTask task;
		Collection<RepDB> rdbs;
		UTLF utlf;
		String id;
		String loc;
		String fn;
		boolean status = true;
		UTLFException exception = null;
		
		RepDBMSRegister(Collection<RepDB> r, String i, String l, String fname, UTLF u) throws UTLFException, java.io.IOException {
			rdbs = r;
			id = i;
			loc = l;
			fn = fname;
			utlf = u;
		}
		@Override public void run() {
			try {
				// A duplicate of the UTLF is passed, so the caller's object is not the one handed
				// to the database code.
				status = registToRepDBMS(rdbs, id, loc, fn, utlf.duplicate());
			} catch (UTLFException ex) {
				exception = ex;
			}
		}
		void regist() {
			try {
				status = registToRepDBMS(rdbs, id, loc, fn, utlf.duplicate());
			} catch (UTLFException ex) {
				System.err.println(ex);
			}
		}
	}
	
	/**
	 * 登録 UTLF データを RDB (PostgreSQL) と ドキュメントコンテント・ストレージに格納する。
	 *
	 * @param u UTLF
	 * @param registrant String 登録者 or UTLF.getRegistrant()
	 * @return boolean 全てのリポジトリに登録できたか？
	 * @throws SQLException null
	 * @throws UTLFException null
	 * @throws IOException null
	 */
	public boolean register(UTLF u, String registrant)
		throws java.sql.SQLException, UTLFException, java.io.IOException {
		return register(u, registrant, false);
	}
	/**
	 * 登録 UTLF データを RDB (PostgreSQL) と ドキュメントコンテント・ストレージに格納する。
	 *
	 * @param u UTLF
	 * @param registrant String 登録者 or UTLF.getRegistrant()
	 * @param force true なら既存データとの同等性を確認せずに登録する。
	 * @return boolean 全てのリポジトリに登録できたか？
	 * @throws SQLException null
	 * @throws UTLFException null
	 * @throws IOException null
	 */
	public boolean register(UTLF u, String registrant, boolean force)
		throws java.sql.SQLException, UTLFException, java.io.IOException {

		// Unless forced, the current record for this subject is read first and an equivalent one
		// ends the call with true and no write; lookup errors are ignored and registration goes
		// ahead.
		if (! force) {
			try {
				UTLF oldutlf = retrieve(u.getAbout().toString(), false);
				if (oldutlf != null) {
					if (oldutlf.equivalentTo(u)) {
						return true;
					}
				}
			} catch (UTLFException|java.io.IOException ex) {
			}
		}
		
		if (TextUtility.textIsValid(registrant))
			u.setRegistrant(registrant);
		
        // The top subject decides the SQL id, the bucket location and the content directory, e.g.
        // /UTLF/content/0A/F3/<encoded id>.
        String idstring = u.getTopSubject().toString();
        String id = toLiteral(idstring);
        String loc = getLocation(idstring);
        File dir = new File(CONTENT_DIR, loc);
        String	fn		=	null;
		boolean status = false;

		IndexInfo indexInfo = new IndexInfo(dir);
		
		ContentLocker contentLocker = lockContentDir(dir);
		if (contentLocker != null) {
			try {
				// Loading and incrementing under the lock gives each registration its own number,
				// e.g. a stored 12 becomes 13 and the file name "00000013".
				indexInfo.load();
				indexInfo.incrementIndex();
				fn = indexInfo.getFileName();
				
				File path = new File(dir.getParentFile(), dir.getName()+FLAT_DELIMITER+fn);
				// The temporary file is created in the same parent as the target, so the rename
				// that follows stays within one directory.
				File tmp = File.createTempFile("temp", null, path.getParentFile());
				u.save(tmp);
				tmp.renameTo(path);
				
				// The index is advanced only after the new content file has been renamed into
				// place.
				indexInfo.update();
				
				// Only the metadata goes to the database, so the copy has its content removed
				// while the saved file keeps it.
				UTLF unew = u.duplicate();
				unew.removeContent();
				
				status = true;
				for (int i = 0; i < repository_db.length; ++i) {
					RepDBMSRegister r = new RepDBMSRegister(
							Arrays.asList(repository_db[i]), id, loc, fn, unew);
					// run() is called directly, so each cluster is registered in turn on this
					// thread. An exception from any cluster stops the loop. The result is true only
					// if every cluster reported success.
					r.run();
					if (r.exception != null) {
						throw r.exception;
					} else if (! r.status) {
						status = false;
					}
				}
			} finally {
				// The directory lock is released even when saving or a cluster registration
				// throws.
				contentLocker.release();
			}
		}

		return status;
	}
	
	/**
	 * RDB(PostgreSQL) から指定の UTLF_id を持つ RDF/UTF-8 データを取得する。
	 *
	 * @param idstr String UTLF_id
	 * @param replaces if true, 廃止された異版 UTLF_id も対象にする。
	 * @return UTLF
	 * @throws java.sql.SQLException null
	 * @throws UTLFException null
	 * @throws java.io.IOException null
	 */
	public UTLF retrieve(String idstr, boolean replaces) throws java.sql.SQLException, UTLFException, java.io.IOException {
			
		// Clusters are asked in order and the first with a row wins. The row gives three paths:
		// "dir#index" for the flat file, "dir/index" for the in-directory file and "dir.index" for
		// the cache copy.
		String id = toLiteral(idstr);
		String path_flat = null;
		String path_indir = null;
		String cpath = null;
		UTLF u = null;
		
		for (RepDB rdb : repository_db) {
			PgRDB pg = rdb.reserveRDB();
			try {
				Connection conn = pg.getConnection();
					
				try {
					Statement st = conn.createStatement();
					// 指定版識別子
					ResultSet rs = st.executeQuery(
						"SELECT " + c_DIR + "," + c_INDEX + " FROM " + t_META +" WHERE " + c_ID + "=" + id);
					java.sql.SQLWarning warn = st.getWarnings();
					while (warn != null) {
						System.err.println(warn);
						warn = warn.getNextWarning();
					}
					if (rs.next()) {
						path_flat = rs.getString(1) + FLAT_DELIMITER + rs.getString(2);
						path_indir = rs.getString(1) + "/" + rs.getString(2);
						cpath = rs.getString(1) + "." + rs.getString(2);
					}
					rs.close();
					// With replaces set and no row for the id itself, a row whose replaces column
					// equals the id is used instead.
					if ((path_indir == null) && replaces) {
						rs = st.executeQuery(
							"SELECT " + c_DIR + "," + c_INDEX + " FROM " + t_META +" WHERE " + c_REPLACES + "=" + id);
						warn = st.getWarnings();
						while (warn != null) {
							System.err.println(warn);
							warn = warn.getNextWarning();
						}
						if (rs.next()) {
							path_flat = rs.getString(1) + FLAT_DELIMITER + rs.getString(2);
							path_indir = rs.getString(1) + "/" + rs.getString(2);
							cpath = rs.getString(1) + "." + rs.getString(2);
						}
						rs.close();
					}
					st.close();
				} catch (java.sql.SQLException ex) {
					try {
						conn.rollback();
					} catch (java.sql.SQLException ex2) { }
					throw ex;
				}
				// A cluster without a row is released and the next one asked; the break after the
				// finally block runs only once a row was found.
				if (path_indir == null) continue;
				
			} finally {
				rdb.releaseRDB(pg);
			}
			break;
		}
		// The cache copy is tried first, then the flat file with errors ignored, and last the
		// in-directory file, whose errors propagate; with no row in any cluster the result is
		// null.
		if (path_indir != null) {
			if (cpath != null) {
				u = loadFromContentCache(new File(CACHE_DIR, cpath));
			}
			if ((u == null) && (path_flat != null)) {
				try {
					u = new UTLF(new File(CONTENT_DIR, path_flat));
				} catch (UTLFException|java.io.IOException ex) {
				}
			}
			if (u == null) {
				u = new UTLF(new File(CONTENT_DIR, path_indir));
			}
		}
		
		return u;
	}

	/**
	 * RDB(PostgreSQL) から指定の UTLF_id を持つ RDF/UTF-8 データを取得する。
	 *
	 * @param uri URI
	 * @param replaces if true, 廃止された異版 UTLF_id も対象にする。
	 * @return UTLF
	 * @throws java.sql.SQLException null
	 * @throws UTLFException null
	 * @throws java.io.IOException null
	 */
	public UTLF retrieve(URI uri, boolean replaces) throws java.sql.SQLException, UTLFException, java.io.IOException {
		// Delegates through the URI's string form, so all retrieve overloads share the lookup
		// above.
		return retrieve(uri.toString(), replaces);
	}
	/**
	 * 指定の UTLF_id を持つ RDF/UTF-8 データを取得する。
	 *
	 * @param utlfid UTLFId
	 * @param replaces if true, 廃止された異版 UTLF_id も対象にする。
	 * @return UTLF
	 * @throws SQLException null
	 * @throws UTLFException null
	 * @throws java.io.IOException null
	 */
	public UTLF retrieve(UTLFId utlfid, boolean replaces) throws java.sql.SQLException, UTLFException, java.io.IOException {
		return retrieve(utlfid.toString(), replaces);
	}
	/**
	 * 指定の UTLF_id を持つ RDF/UTF-8 データを取得する。
	 *
	 * @param ur UReference
	 * @param replaces if true, 廃止された異版 UTLF_id も対象にする。
	 * @return UTLF
	 * @throws java.sql.SQLException null
	 * @throws UTLFException null
	 * @throws java.io.IOException null
	 */
	public UTLF retrieve(UReference ur, boolean replaces) throws java.sql.SQLException, UTLFException, java.io.IOException {
		return retrieve(ur.getText(), replaces);
	}
	// --------------------------------------------------------------------
	/**
	 * コンテントストレージに保管された UTLF データのキャッシュコピーファイルから、 UTLF を復元する。
	 * lock はしない。
	 *
	 * @param file File コンテントストレージコピーのファイル
	 * @return UTLF 復元された UTLF
	 */
	private UTLF loadFromContentCache(File file) {
		try {
			return new UTLF(file);
		} catch (UTLFException|java.io.IOException ex) {
			return null;
		}
	}
	
	/**
	 * IO Statistics to adjust RDB-Table. 
	 */
	static class IOStat {
		/**
		 * Total elapsed nanoseconds and number of operations; average() divides them and gives 0
		 * before the first operation.
		 */
		AtomicLong count	= new AtomicLong();
		AtomicLong time		= new AtomicLong();
		String prefix;
		IOStat(String p) {
			prefix	= p;
		}
		long average() {
			synchronized (this) {
				long cnt = count.get();
				return (cnt == 0) ? 0 : (time.get() / cnt);
			}
		}
		double accessTime = 0.0;
		void updateAccessTime(double elap) {
			synchronized (this) {
				// A decaying sum: each sample adds elap and shrinks the previous total by 0.9999,
				// so a steady elap E settles at E / 0.0001, i.e. 10000 * E.
				accessTime = elap + accessTime * 0.9999;
			}
		}
		double accessTime() {
			synchronized (this) {
				return accessTime;
			}
		}
		void addStat(long elap, int cnt) {
			synchronized (this) {
				time.addAndGet(elap);
				count.addAndGet(cnt);
			}
		}
		void printStatistics(PrintStream out) {
			long cnt = count.get();
			long total = time.get();
			out.println(prefix+" Read Count : " + TextUtility.textFromLong3g(cnt));
			out.println(prefix+" Read Total [nsec] : " + TextUtility.textFromLong3g(total));
			if (cnt != 0) {
				out.println(prefix+" Read Average [nsec] : " + TextUtility.textFromLong3g(average()));
			}
		}
		byte[] readRDFUTF8(File file) throws IOException {
			long starttime = System.nanoTime();
			// Ten times the current average is charged in advance together with the count, and
			// afterwards the difference is booked, so the total ends at the real time: average 100
			// charges 1000, a read of 300 then adds -700, net 300.
			long estTime = average()*10;
			addStat(estTime, 1);
			try {
				return IOUtility.fileToByteArray(file);
			} finally {
				long elap = System.nanoTime() - starttime;
				addStat(elap - estTime, 0);
				updateAccessTime(elap);
			}
		}
		/**
		 * Times an index load with the same advance charge and correction as readRDFUTF8.
		 */
		void loadIndex(IndexInfo info) throws java.io.IOException {
			long starttime = System.nanoTime();
			long estTime = average()*10;
			addStat(estTime, 1);
			try {
				info.load();
			} finally {
				long elap = System.nanoTime() - starttime;
				addStat(elap - estTime, 0);
				updateAccessTime(elap);
			}
		}
		<T> T measure(Supplier<T> loader) throws java.io.IOException {
			long starttime = System.nanoTime();
			long estTime = average()*10;
			addStat(estTime, 1);
			try {
				return loader.get();
			} finally {
				long elap = System.nanoTime() - starttime;
				addStat(elap - estTime, 0);
				updateAccessTime(elap);
			}
		}
	}
	private IOStat cacheRead		= new IOStat("Cache");
	private IOStat contentRead	= new IOStat("Content");
	private IOStat indexRead		= new IOStat("Index");
	
	/**
	 * Prints replacement and check counts followed by the cache, content and index read
	 * statistics.
	 */
	public void printAdjustStatistics(PrintStream out) {
		out.println("RDB(updates/checks): " +
                                    TextUtility.textFromLong3g(cnt_repositoryUpdates.get()) +
			" / " +
                        TextUtility.textFromLong3g(cnt_repositoryChecks.get()));
		cacheRead.printStatistics(out);
		contentRead.printStatistics(out);
		indexRead.printStatistics(out);
	}
	/**
	 * コンテントストレージとRDB(PostgreSQL)メタテーブルを調整する。
	 * 
	 * @param dir File コンテントストレージ更新中のディレクトリ
	 * @return int 現在のインデックス（ファイル名連番）を返す。
	 * @throws SQLException null
	 * @throws UTLFException null
	 * @throws IOException null
	 */
	public int adjust(File dir) throws java.sql.SQLException, UTLFException, java.io.IOException {
		// Under the directory lock, loads the index and searches downward from it for the newest
		// readable content. When found, it fixes the index file if needed, syncs the meta row in
		// all clusters and refreshes the cache file's age; the return value is the index found, or
		// the loaded index when none is readable.
		int	idx	= 0;
		
		ContentLocker contentLocker = lockContentDir(dir);
		if (contentLocker != null) {
			try {
				IndexInfo indexInfo0 = new IndexInfo(dir);
				indexRead.measure(()->{
					try {	indexInfo0.load();	} catch (IOException ex) {}
					return true;
				});
				String	fn		= indexInfo0.getFileName();
				idx	= indexInfo0.getIndex();
				UTLF	meta	=	null;
				
				// The search runs on a copy, so indexInfo0 keeps the loaded state for the
				// comparison after the loop.
				IndexInfo indexInfo = indexInfo0.duplicate();
				// The search stops at index 0, so a directory with no readable file leaves meta
				// null.
				while (indexInfo.getIndex() > 0) {
					double useCacheRatio = 0.5;
					{
						double cacheAccTime = cacheRead.accessTime();
						double contentAccTime = contentRead.accessTime();
						if (cacheAccTime + contentAccTime > 0)
							useCacheRatio = contentAccTime / (cacheAccTime + contentAccTime);
					}
					useCacheRatio = 1.0;
					
					// The cache is read only while a digest is known, and its bytes are parsed
					// only when they hash to that digest.
					if ((Math.random() < useCacheRatio) && indexInfo.mdIsValid()) {
						try {
							File cacheFile = indexInfo.getCacheFile();
							if ((cacheFile != null) && (cacheFile.exists())) {
								if (cacheFile.length() > 0) {
									byte[] rdfutf8 = cacheRead.readRDFUTF8(cacheFile);
									if (indexInfo.mdMatch(rdfutf8)) {
										meta = UTLFFactory.parseMeta(rdfutf8, 0);
									}
									
								}
								// A cache file that is empty or fails the digest check is deleted,
								// and a "D" is printed.
								if (meta == null) {
									cacheFile.delete();
									System.err.print("D");
								}
							}
						} catch (UTLFException|java.io.IOException ex) {
						}
					}
					if (meta == null) {				
						try {
							File contentFile = indexInfo.getContentFileFlat();
							byte[] rdfutf8 = contentRead.readRDFUTF8(contentFile);
							if ((rdfutf8 != null) && (rdfutf8.length > 0)) {
								// The digest is taken from the freshly read content, so later runs
								// can verify the cache copy against it.
								indexInfo.mdSet(rdfutf8);
								meta = UTLFFactory.parseMeta(rdfutf8, 0);
							}
						} catch (UTLFException|java.io.IOException ex) {
						}
					}
					
					if (meta == null) {
						try {
							File contentFile = indexInfo.getContentFileInDir();
							byte[] rdfutf8 = contentRead.readRDFUTF8(contentFile);
							if ((rdfutf8 != null) && (rdfutf8.length > 0)) {
								indexInfo.mdSet(rdfutf8);
								meta = UTLFFactory.parseMeta(rdfutf8, 0);
							}
						} catch (UTLFException|java.io.IOException ex) {
						}
                    }

                    // The first index with parsable content ends the search, and its name and
                    // number become the result.
                    if (meta != null) {
                        fn = indexInfo.getFileName();
                        idx = indexInfo.getIndex();
                        break;
                    }
						
					// Moving down clears the digest, so older files are checked only through the
					// flat and in-directory reads.
					indexInfo.decrementIndex();
				} // while
				
				if (meta == null) {
					System.err.println(dir+"/"+fn);
				} else {
					// The index file is rewritten only when the result differs, e.g. a stored
					// index 13 without digest whose flat file reads fine gains a digest, compares
					// unequal and is written.
					if (indexInfo.equals(indexInfo0) == false) {
						indexInfo.update();
					}
			
					String idstring = meta.getTopSubject().toString();
					String id = toLiteral(idstring);
					String loc = getLocation(idstring);
					boolean status = true;
						
					{
						boolean st = false;
						try {
							// Registration errors are printed instead of thrown, so the cache
							// maintenance below still runs.
							st = registToRepDBMS(Arrays.asList(repository_db), id, loc, fn, meta);
						} catch (UTLFException ex) {
							System.err.println(ex);
						}
						if (st == false)
							status = false;
					}

					{
						// A cache copy aged at least four weeks gets its modification time reset
						// to now, and an empty one is deleted.
						File cacheFile = new File(CACHE_DIR, loc + "." + fn);
						if (cacheFile.exists()) {
							if (cacheFile.length() > 0) {
								long now = ChronoUtility.nowAsEpochMillisecond();
								long age = now - cacheFile.lastModified();
								// 4 週間以上経過したキャッシュの更新時刻を更新する
								if (age >= 2419200000L) {
									cacheFile.setLastModified(now);
								}
							} else {
								cacheFile.delete();
								System.err.print("D");
							}
						}
					} // if
					
					if (! status) {
						System.err.println("Failed to adjust : " + dir + "/" + fn);
					}
				} // if
			} finally {
				contentLocker.release();
			}
		} // nullif
		
		return idx;
	}
	
	/**
	 * 調整後の処理を行う TaskWorkers。
	 */
	static class PostAdjustWorkers extends TaskWorkers {
		/**
		 * Two low-priority daemon workers that stay alive between tasks, with a large task queue.
		 */
		PostAdjustWorkers() {
			super(2);	// 同時アクセス処理数は、何れかの clusters のアクセスが集中しないように注意する。
			this.setWorkerKeepAlive(true);
			this.setWorkerAsDaemon(true);
			this.setWorkerPriority(Thread.MIN_PRIORITY);
			this.setTaskQueueSize(0x1000000);
		}
	}
	PostAdjustWorkers postAdjustWorkers = new PostAdjustWorkers();
	
	/**
	 * Upper bound on archive updates made by one createArchive call.
	 */
	private final int Archive_UPDATEs_per_SESSION	= 64;
	private final int Archive_REMAIN_FILEs			= 1;
	
	/**
	 * Age subtracted from now for the newest archived index, 30 days.
	 */
	private final long Archive_Last1NotArchiveAgeMillies	= 2592000000L;	// 30 日
	/**
	 * Age subtracted from now when demolishing a directory, 7 days.
	 */
	private final long Archive_NotDemolishAgeMillies	= 604800000L;	// 7 日
	
	/**
	 * Least index at which createArchive builds an Archive at all.
	 */
	private final int Archive_TRIGGER1_FILEs = 3;
	private final int Archive_TRIGGER2_FILEs = 2;

	public int createArchive(File dir, long now, boolean hasDir, Set<String> s_flatFiles, Set<String> s_archFiles)
			throws java.sql.SQLException, UTLFException, java.io.IOException {
		// Under the directory lock, decides from the index how many numbered files remain outside
		// the archive and passes a bounded range of them to Archive; the return value is the count
		// still remaining.
		int idx = 0;
		int remain_files = 0;
		
		ContentLocker contentLocker = lockContentDir(dir);

		if (contentLocker != null) {
			try {
				IndexInfo indexInfo = new IndexInfo(dir);
				indexInfo.load();
				idx = indexInfo.getIndex();
				
				// Without an archive every file 1..idx counts as remaining.
				remain_files = idx;
				
				if ((idx >= Archive_TRIGGER1_FILEs) && (idx >= Archive_TRIGGER1_FILEs)) {
					Archive archive = new Archive(dir, hasDir, s_flatFiles, s_archFiles);
					int min = archive.minimumUnarchivedIndex();
					// Files from min up to idx remain, e.g. idx 10 and min 4 give 7.
					remain_files = idx - (min - 1);
					
					if ((remain_files > Archive_REMAIN_FILEs) && (remain_files >= Archive_TRIGGER2_FILEs)) {
						int updated = 0;
						// The newest file is never archived here, and the one before it is also
						// held back while the digest is unknown: idx 10 goes up to 9, or to 8.
						int idx_to = idx - 1;
						if (indexInfo.mdIsValid() == false) {
							idx_to--;
						}
						for (int i = min; i <= idx_to; ++i) {				
							// Files older than idx - 1 pass now, and the file at idx - 1 passes
							// now minus 30 days.
							if (archive.update(i,
									(i < idx-1)?now:
										(now-Archive_Last1NotArchiveAgeMillies),
										i <= idx - 1))
								++updated;
							// After handling index i, files i + 1 through idx remain, e.g. idx 10
							// and i 6 give 4.
							remain_files = idx - i;
							if (updated >= Archive_UPDATEs_per_SESSION) break;
						} // for
						// Archive.vacuum runs only when at least one update was counted.
						if (updated > 0)
							archive.vacuum();
					} else if ((remain_files == 1) && indexInfo.mdIsValid()) {
						archive.demolishDirectory(now-Archive_NotDemolishAgeMillies);
					}
					archive.tryToDeleteDirectory();
				} else if (hasDir && (remain_files == 1) && indexInfo.mdIsValid()) {
					if (Math.random() < 1.0 / 256) {
						Archive archive = new Archive(dir, hasDir, s_flatFiles, s_archFiles);
						archive.demolishDirectory(now-Archive_NotDemolishAgeMillies);
						archive.tryToDeleteDirectory();
					}
				}
			} finally {
				contentLocker.release();
			}
		} // nullif
		
		return remain_files;
	}
	// --------------------------------------------------------------------
	private void copyContentToCache(File src, File dst) throws java.io.IOException {
		// Creates missing parent directories, copies to "dst.tmp" and renames it over dst, so
		// readers of the cache never see a half-written copy.
		File pdir = dst.getParentFile();
		if ((pdir != null) && (pdir.exists() == false))
			pdir.mkdirs();
		
		File tmp = new File(dst+".tmp");
		Files.copy(src.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
		tmp.renameTo(dst);
	}
	/**
	 * Any read or parse exception counts as an invalid copy.
	 */
	private boolean verifyContentCache(File file) {
		try {
			byte[] rdfutf8 = IOUtility.fileToByteArray(file);
			return UTLFFactory.verify(rdfutf8, 0);
		} catch (UTLFException|java.io.IOException ex) {
			return false;
		}
	}
	/**
	 * UTLF 登録実体を、最新の content cache にコピーする。
	 *
	 * @param meta MetaInfo RDBメタテーブルアクセス
	 * @param checkRatio double キャッシュを検証する確率
	 * @return int インデックス
	 * @throws UTLFException null
	 * @throws IOException null
	 */
	public int createReplica(MetaInfo meta, double checkRatio)
			throws UTLFException, java.io.IOException {

		// The cache is checked when missing, empty, or at random with probability checkRatio, e.g.
		// 0.01 checks about one call in a hundred; it is replaced only when verification fails,
		// preferring the flat file, and copy errors are printed, not thrown.
		int idx = meta.getIndex();

		File cacheFile = meta.createCacheFile();
		if ((cacheFile.exists() == false) || (cacheFile.length() == 0) ||
							(Math.random() < checkRatio)) {
			if (verifyContentCache(cacheFile) == false) {
				File original_file_flat = meta.createContentFileFlat();
				File original_file_in_dir = meta.createContentFileInDir();
				try {
					if (original_file_flat.exists()) {
						copyContentToCache(original_file_flat, cacheFile);
						System.err.print("+");
					} else if (original_file_in_dir.exists()) {
						copyContentToCache(original_file_in_dir, cacheFile);
						System.err.print("+");
					} else {
						System.err.println("createReplica: not found : " + meta.v_dir + ":" + meta.v_index);
					}
				} catch (java.io.IOException ex) {
					System.err.println(ex);
				}
			}
		}
		
		return idx;
	}
	// --------------------------------------------------------------------
	/**
	 * ディレクトリに含まれる row レコードの情報のデータクラス.
	 */
	// --------------------------------------------------------------------
	public static class MetaInfo {
		/**
		 * v_dir is the location relative to CONTENT_DIR (e.g. "0A/F3/x") and v_index the
		 * eight-digit name; the three path builders below combine them.
		 */
		String		v_dir;
		String		v_index;
		int getIndex() { return TextUtility.textToInteger(v_index); }

		/**
		 * RDB(PostgreSQL) メタテーブルの v_dir, v_index から FLAT_DELIMITER形式のファイルの位置を決定する。
		 *
		 * @return File
		 */
		File createContentFileFlat() {
			// E.g. v_dir "0A/F3/x" and v_index "00000013" give /UTLF/content/0A/F3/x#00000013.
			return new File(CONTENT_DIR, v_dir+FLAT_DELIMITER+v_index); 
		}
		/**
		 * RDB(PostgreSQL) メタテーブルの v_dir, v_index からディレクトリ内形式のファイルの位置を決定する。
		 *
		 * @return File
		 */
		File createContentFileInDir() {
			return new File(CONTENT_DIR, v_dir+"/"+v_index);
		}
		/**
		 * RDB(PostgreSQL) メタテーブルの v_dir, v_index からキャッシュのファイルの位置を決定する。
		 *
		 * @return File
		 */
		File createCacheFile() {
			// Same pair gives /UTLF/c-cache/0A/F3/x.00000013, matching IndexInfo.getCacheFile for
			// that directory.
			return new File(CACHE_DIR, v_dir+"."+v_index);
		}
	}
	// --------------------------------------------------------------------
	/**
	 * ディレクトリに含まれる row レコードの情報を取得する。
	 *
	 * @param pdir java.lang.String
	 * @return ArrayList
	 * @throws java.sql.SQLException null
	 */
	public ArrayList<MetaInfo> getMetaInfoList(String pdir) throws java.sql.SQLException {
		// Selects rows whose directory matches the regular expression "^pdir/" with PostgreSQL's ~
		// operator, ordered by directory; e.g. pdir "0A" gives E'^0A/'.
		java.util.ArrayList<MetaInfo> list = new ArrayList<>();
		for (RepDB rdb : repository_db) {
			PgRDB pg = rdb.reserveRDB();
			try {
				Connection conn = pg.getConnection();
				
				try {
					Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery(
						"SELECT " + c_DIR + "," + c_INDEX + " FROM " + t_META +
						" WHERE " + c_DIR + "~ " + toLiteral("^" + pdir + "/") +
						" ORDER BY " + c_DIR);
					java.sql.SQLWarning warn = st.getWarnings();
					while (warn != null) {
						System.err.println(warn);
						warn = warn.getNextWarning();
					}
					while (rs.next()) {
						MetaInfo m = new MetaInfo();
						m.v_dir		= rs.getString(1);
						m.v_index		= rs.getString(2);
						list.add(m);
					}
					rs.close();
					
					st.close();
				} catch (java.sql.SQLException ex) {
					try {
						conn.rollback();
					} catch (java.sql.SQLException ex2) { }
					throw ex;
				}
				
				// The first cluster that returns any row supplies the whole list, and later
				// clusters are not asked.
				if (list.size() > 0) break;
				
			} finally {
				rdb.releaseRDB(pg);
			}
		}
		
		return list;
	}
	// --------------------------------------------------------------------
	/**
	 * identity alias 等の縁故関係を保持するテーブル。
	 */
	// --------------------------------------------------------------------
	static	String	TN_EquivalentID		=	"t_equivalent_id";
	/**
	 * Pair table linking two identifiers, each with a title, plus the origin that defined the pair
	 * and who registered it.
	 */
	static	PgRDB.Table		t_equivalent_id	=	new PgRDB.Table(TN_EquivalentID);
	static	PgRDB.Column	C_id1				=	new PgRDB.Column(t_equivalent_id, "c_id1");
	static	PgRDB.Column	C_id2				=	new PgRDB.Column(t_equivalent_id, "c_id2");
	static	PgRDB.Column	C_title1			=	new PgRDB.Column(t_equivalent_id, "c_title1");
	static	PgRDB.Column	C_title2			=	new PgRDB.Column(t_equivalent_id, "c_title2");
	static	PgRDB.Column	C_origin			=	new PgRDB.Column(t_equivalent_id, "c_origin");
	static	PgRDB.Column	C_registrant		=	new PgRDB.Column(t_equivalent_id, "c_registrant");
	// --------------------------------------------------------------------
	/**
	 * EID(英知)同士の同等性関係テーブルからデータを取得する。
	 *
	 * @param id UTLFId EIDもしくは同等なEID
	 * @param fields PgRDB.Fields
	 * @return List
	 * @throws SQLException null
	 */
	private List<List<String>> eqid_retrieve_records(UTLFId id, PgRDB.Fields fields)
			throws SQLException {
		// The loop returns on its first pass, so only the first cluster is asked; rows match when
		// the id is in either column, and an empty list comes back only when there are no
		// clusters.
		for (RepDB rdb : repository_db) {
			PgRDB.Where where = new PgRDB.Where(
					PgRDB.Logic.OR,
					C_id1.eq(id.toString()),
					C_id2.eq(id.toString()));
			return rdb.select(
					fields, new PgRDB.From(t_equivalent_id), where);
		}
		return new ArrayList<>();
	}
	// --------------------------------------------------------------------
	/**
	 * 同等な EID(英知)を集合に登録し、その同等関係に応じて再帰的に retrieve する。
	 *
	 * @param id UTLFId
	 * @param set Set 同等な英知を格納する集合
	 * @throws SQLException null
	 */
	private void eqid_collectIds(UTLFId id, Set<UTLFId> set) throws SQLException {
		// Depth-first closure over the pair table: ids are added before recursing, so cycles stop,
		// e.g. pairs A–B and B–C starting from A give {A, B, C}. Unparsable ids are printed and
		// skipped.
		set.add(id);
		
		List<List<String>> l_fields = eqid_retrieve_records(id, new PgRDB.Fields(C_id1, C_id2));
		for (List<String> f_fields : l_fields) {
			for (String field : f_fields) {
				try {
					UTLFId eqid = new UTLFId(field);
					if ((id.equals(eqid) == false) && (set.contains(eqid) == false)) {
						eqid_collectIds(eqid, set);
					}
				} catch (UTLFException ex) {
					System.err.println(ex);
				}
			}
		}
	}
	// --------------------------------------------------------------------
	/**
	 * EID(英知)に対して同等なEID群を speculative に返す。
	 *
	 * @param id UTLFId
	 * @return Set
	 * @throws SQLException null
	 * @throws UTLFException null
	 */
	public Set<UTLFId> retrieveEqIds(UTLFId id)
				throws SQLException, UTLFException {
		HashSet<UTLFId> s_eqids = new HashSet<>();
		eqid_collectIds(id, s_eqids);
		return s_eqids;
	}
	// --------------------------------------------------------------------
	/**
	 * EID(英知) 間の同等関係ペアを返す。
	 *
	 * @param id UTLFId 関係者
	 * @return Set
	 * @throws SQLException null
	 * @throws UTLFException null
	 */
	public Set<UTLFEqIdPair> retrieveEqIdPairs(UTLFId id)
				throws SQLException, UTLFException {
		// Fields come back in the order listed in the Fields object, so positions 0 to 4 are id1,
		// title1, id2, title2 and origin.
		HashSet<UTLFEqIdPair> s_eqidpairs = new HashSet<>();
		
		List<List<String>> l_fields = eqid_retrieve_records(id, new PgRDB.Fields(C_id1, C_title1, C_id2, C_title2, C_origin));
		for (List<String> f_fields : l_fields) {
			int n = 0;
			UTLFId id1 = new UTLFId(f_fields.get(n++));
			String title1 = f_fields.get(n++);
			UTLFId id2 = new UTLFId(f_fields.get(n++));
			String title2 = f_fields.get(n++);
			String origin = f_fields.get(n++);
			
			s_eqidpairs.add(new UTLFEqIdPair(id1, title1, id2, title2, origin));
		}
		return s_eqidpairs;
	}
	/**
	 * DB上で v_origin ソースで維持される EID(英知) の同等関係ペアの集合を、登録する。
	 *
	 * @param pairs Collection
	 * @param origin String 当該同等対を定義する origin ID
	 * @param registrant String
	 * @return boolean 登録成功？
	 * @throws SQLException null
	 * @throws UTLFException null
	 */
	public boolean registerEqIdPairs(Collection<UTLFEqIdPair> pairs, String origin, String registrant)
				throws SQLException, UTLFException {
		
		// One value row per pair, with the same origin and registrant on every row.
		List<Collection<PgRDB.Value>> l_values = new ArrayList<>();
		
		for (UTLFEqIdPair pair : pairs) {
			List<PgRDB.Value> values = new ArrayList<>();
			
			values.add(C_id1.createValue(pair.getId1().toString()));
			values.add(C_title1.createValue(pair.getTitle1()));
			values.add(C_id2.createValue(pair.getId2().toString()));
			values.add(C_title2.createValue(pair.getTitle2()));
			values.add(C_origin.createValue(origin));
			values.add(C_registrant.createValue(registrant));
			
			l_values.add(values);
		}
		
		for (RepDB rdb : repository_db) {
			
			// All rows of this origin are deleted before the new ones are inserted in each
			// cluster, so the origin's pairs are replaced as a set and an empty collection removes
			// them.
			rdb.deleteAndMultipleInsert(t_equivalent_id, new PgRDB.Where(C_origin.eq(origin)), l_values);
		}
		
		// True is returned whenever no exception was thrown.
		return true;
	}
	// --------------------------------------------------------------------
}
