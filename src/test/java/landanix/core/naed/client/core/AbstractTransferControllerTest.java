/*
 * Tests the transfer controller logic through an S3RemoteTFileSystem, using local files made in a
 * JUnit temporary folder. Settings come from two Properties, props and res, which are wrapped in
 * one Conf. setUp builds a fresh controller before each test so that settings do not carry over.
 * Listener callbacks are written to the events list so a test can assert their order and content.
 * Most tests change settings after init, and the assertions then show how each setting changes
 * later calls.
 */
package landanix.core.naed.client.core;

import static org.junit.Assert.*;

import android.util.Base64;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import landanix.core.naed.NaedTestRunner;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.local.LocalTFile;
import landanix.core.naed.client.filechooser.local.LocalTFileSystem;
import landanix.core.naed.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.PBE;

@RunWith(NaedTestRunner.class)
public class AbstractTransferControllerTest {

	/** Filter named by "filterimpl": keeps what it was made and initialised with. */
	public static class RecordingFilter implements TransferFilter {
		/**
		 * The constructor sets this to the Conf it receives, so a test can check that the
		 * controller passed its own Conf.
		 */
		Conf conf;
		TransferController controller;
		public RecordingFilter(Conf conf) {this.conf = conf;}
		public void init(TransferController controller) {this.controller = controller;}
		/**
		 * Returns the data unchanged, so this filter never alters what passes through it.
		 */
		public Object execute(Object data) {return data;}
		public void clean() {}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Both sets back conf; the credentials test shows that a value in props wins over the same key
	 * in res.
	 */
	private final Properties props = new Properties(), res = new Properties();
	private final Conf conf = new Conf(props, res);
	private final List<String> events = new ArrayList<String>();
	/**
	 * Concrete controller under test, replaced in setUp before every test.
	 */
	private S3RemoteTFileSystem atc;

	@Before
	public void setUp() {
		atc = new S3RemoteTFileSystem();
		atc.setRawConf(conf);
		atc.setFileSystemSource(new LocalTFileSystem(RuntimeEnvironment.getApplication(), null));
	}

	@After
	public void restoreBufferSize() {
		// BUFFERSIZE is static and init sets it from the "buffersize" property (8192 in the first
		// test), so it is put back to 4096 here or later tests would see the changed value.
		AbstractTransferController.BUFFERSIZE = 4096;
	}

	private TFile file(File dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		// Makes the parent folders, so a name such as "d1/d2/f2.txt" can be written in one call.
		f.getParentFile().mkdirs();
		byte[] data = new byte[size];
		// Seeded with the size, so files of the same size always get the same bytes.
		new Random(size).nextBytes(data);
		Files.write(f.toPath(), data);
		return new LocalTFile(f);
	}

	private static Set<String> names(List<TFile> files) {
		Set<String> names = new HashSet<String>();
		for (TFile f : files) names.add(f.getName());
		return names;
	}

	/**
	 * Passes only when isAllowed throws a ClientException whose message is the rule text, then ":
	 * ", then the file's absolute path; if isAllowed returns, the test fails with the file name.
	 */
	private void assertRefused(TFile f, String message) {
		try {
			atc.isAllowed(f);
			fail(f.getName());
		} catch (ClientException e) {
			assertEquals(message + ": " + f.getAbsolutePath(), e.getMessage());
		}
	}

	@Test
	public void initReadsBufferSizeAndMakesNamedFilterWithConf() throws Exception {
		props.setProperty("buffersize", "8192");
		atc.setFilterImpl(RecordingFilter.class.getName());
		atc.init();
		assertEquals(8192, AbstractTransferController.BUFFERSIZE);
		// init creates the class named by setFilterImpl with the controller's Conf and then calls
		// its init with the controller, as the two assertSame checks show.
		RecordingFilter filter = (RecordingFilter) atc.getFilter();
		assertSame(conf, filter.conf);
		assertSame(atc, filter.controller);

		// Fresh controller: a class name that cannot be loaded leaves getFilter null, and init
		// does not throw.
		setUp();
		atc.setFilterImpl("no.such.Filter");
		atc.init();
		assertNull(atc.getFilter());
	}

	@Test
	public void sourceFoldersRecurseToMaxDepthUnderFileAndFolderLimits() throws Exception {
		File top = tmp.newFolder("top");
		file(top, "f0.txt", 1);
		file(top, "d1/f1.txt", 1);
		file(top, "d1/d2/f2.txt", 1);
		atc.setSource(List.of(new LocalTFile(top)));
		atc.init();
		// Depth 1 takes the files in top and one folder below it, so f2.txt under d1/d2 is left
		// out; -1 removes the limit and all 3 files are found.
		atc.setMaxDepth(1);
		assertEquals(Set.of("f0.txt", "f1.txt"), names(atc.getAllowedSourceFiles()));
		atc.setMaxDepth(-1);
		assertEquals(3, atc.getAllowedSourceFiles().size());
		// Three files against a limit of 2 throws, and the message carries the limit.
		atc.setMaxFiles(2);
		try {
			atc.getAllowedSourceFiles();
			fail();
		} catch (ClientException e) {
			assertEquals("max files exceeded: 2", e.getMessage());
		}
		// This setting is read from res, the second Properties. With "filesonly", the selected
		// folder itself is refused, and the message gives its path.
		res.setProperty("filechooser.dialog.selectionmode", "filesonly");
		try {
			atc.getAllowedSourceFiles();
			fail();
		} catch (ClientException e) {
			assertEquals("directories not allowed: " + top.getAbsolutePath(), e.getMessage());
		}
	}

	@Test
	public void sizeExtensionAndHiddenRulesThrowWithoutPolicyAndDropOtherwise() throws Exception {
		File dir = tmp.getRoot();
		// big (20 bytes) exceeds max 10, and tiny (1 byte) is under min 2. "pdf" is not
		// whitelisted, and "log" is whitelisted but also blacklisted, so it is refused. The dot
		// name is refused because hidden is "false", and only ok.txt passes every rule.
		TFile big = file(dir, "big.txt", 20), tiny = file(dir, "tiny.txt", 1), pdf = file(dir, "a.pdf", 5),
				log = file(dir, "a.log", 5), hidden = file(dir, ".h.txt", 5), ok = file(dir, "ok.txt", 5);
		atc.setMaxSize(10);
		atc.setMinSize(2);
		atc.setWhiteList("txt, log");
		atc.setBlackList("log");
		atc.setHidden("false");
		atc.setZipMaxSize(10);
		atc.init();
		assertRefused(big, "max size exceeded");
		assertRefused(tiny, "min size no reached");
		assertRefused(pdf, "extension not allowed");
		assertRefused(log, "extension not allowed");
		assertRefused(hidden, "hidden file not allowed");
		assertTrue(atc.isAllowed(ok));
		try {
			// With no policy set, a 20-byte file over zipMaxSize 10 throws rather than returning
			// false.
			atc.checkZipMaxSize(big);
			fail();
		} catch (ClientException e) {
			assertEquals("compressed max size exceeded: " + big.getAbsolutePath(), e.getMessage());
		}
		// "abort" behaves like no policy and still throws.
		atc.setPolicy("abort");
		assertRefused(big, "max size exceeded");

		// Under "skip", refused files are dropped from the list instead of throwing, and
		// checkZipMaxSize returns false or true.
		atc.setPolicy("skip");
		atc.setSource(List.of(big, tiny, pdf, log, hidden, ok));
		assertEquals(Set.of("ok.txt"), names(atc.getAllowedSourceFiles()));
		assertFalse(atc.checkZipMaxSize(big));
		assertTrue(atc.checkZipMaxSize(ok));
	}

	@Test
	public void compressFileToZipBesideOrGzipInTmpFolderTellingListenersAndHonouringIgnoreList() throws Exception {
		File dir = tmp.newFolder("src");
		TFile data = file(dir, "data.txt", 10000);
		byte[] content = Files.readAllBytes(new File(dir, "data.txt").toPath());
		// Sums the sizes from dataCompressed; the completed event then shows that all 10000 source
		// bytes were reported.
		atc.addCompressListener(new CompressListener() {
			int compressed = 0;
			public void compressStarted(TFile file, long size) {events.add("started " + file.getName() + " " + size);}
			public void dataCompressed(int size) {compressed += size;}
			public void compressCompleted(TFile archive, long size) {events.add("completed " + archive.getName() + " " + size + " " + compressed);}
			public void compressFailed(ClientException e) {events.add("failed");}
		});
		atc.init();
		// By default a zip is written next to the source as name + ".zip", holding one entry named
		// after the file.
		TFile zip = atc.compress(data);
		assertEquals(new File(dir, "data.txt.zip").getAbsolutePath(), zip.getAbsolutePath());
		assertEquals(List.of("started data.txt 10000", "completed data.txt.zip " + zip.getSize() + " 10000"), events);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getAbsolutePath()))) {
			assertEquals("data.txt", in.getNextEntry().getName());
			assertArrayEquals(content, in.readAllBytes());
		}

		File tmpDir = new File(tmp.getRoot(), "work");
		// The "work" folder is not made here; with tmpDir set, the gzip goes into it as name +
		// ".gz".
		atc.setTmpDir(tmpDir.getAbsolutePath());
		TFile gz = atc.compress(data, "gzip");
		assertEquals(new File(tmpDir, "data.txt.gz").getAbsolutePath(), gz.getAbsolutePath());
		try (InputStream in = new GZIPInputStream(new FileInputStream(gz.getAbsolutePath()))) {
			assertArrayEquals(content, in.readAllBytes());
		}

		// "*.txt" matches data.txt, so after init compress returns null and writes no archive.
		atc.setZipIgnoreList("*.txt");
		atc.init();
		assertNull(atc.compress(data));
	}

	@Test
	public void compressFolderNamesEntriesFromFolderKeepsEmptyFoldersAndAppliesDepth() throws Exception {
		File docs = tmp.newFolder("docs");
		file(docs, "a.txt", 3);
		file(docs, "sub/deep/b.txt", 3);
		new File(docs, "empty").mkdir();
		atc.init();
		// Even when "gzip" is asked for, a folder gives docs.zip (the entries helper checks this).
		// Entry names start with the folder name, and the empty folder is kept as "docs/empty/".
		assertEquals(Set.of("docs/a.txt", "docs/empty/", "docs/sub/deep/b.txt"), entries(atc.compress(new LocalTFile(docs), "gzip")));
		atc.setMaxDepth(1);
		// At depth 1, b.txt two levels down is dropped, and no "docs/sub/" entry appears.
		assertEquals(Set.of("docs/a.txt", "docs/empty/"), entries(atc.compress(new LocalTFile(docs))));
	}

	private static Set<String> entries(TFile zip) throws Exception {
		assertEquals("docs.zip", zip.getName());
		Set<String> names = new HashSet<String>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getAbsolutePath()))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) names.add(e.getName());
		}
		return names;
	}

	@Test
	public void renameFillsTemplateFieldsAndRegexAndKeepsDollars() {
		// For "report.v1.txt", :name: is "report.v1", :extension: is ".txt" with its dot, and
		// :timestamp: is 13 digits. :shortname: gives "report", the text before the first dot, and
		// :filename: gives the whole name.
		assertTrue(atc.rename("report.v1.txt", ":name:_:timestamp::extension:", 0).matches("report\\.v1_\\d{13}\\.txt"));
		assertEquals("report-report.v1.txt", atc.rename("report.v1.txt", ":shortname:-:filename:", 0));
		// ":regex=X:Y:" after "|" replaces each match of X with Y in the text before it, so
		// "x_report.v1.txt" becomes "x_report_v1_txt". Without "|", as on the next line, the
		// original name is used.
		assertEquals("x_report_v1_txt", atc.rename("report.v1.txt", "x_:filename:|:regex=\\.:_:", 0));
		assertEquals("my_file.txt", atc.rename("my file.txt", ":regex=\\s:_:", 0));
		// A "$" in the name comes through literally, for template fields and for :filename: and
		// :shortname: alike.
		assertEquals("pri$e_copy.txt", atc.rename("pri$e.txt", ":name:_copy:extension:", 0));
		assertEquals("pri$e.txt", atc.rename("pri$e.txt", ":filename:", 0));
		assertEquals("pri$e", atc.rename("pri$e.txt", ":shortname:", 0));
	}

	@Test
	public void renameOfChunkFollowsOverwritePolicy() {
		atc.addTransferListener(new TransferListener() {
			public void transferFailed(ClientException e) {events.add(e.getMessage());}
		});
		atc.setOverwrite("true");
		// A null template with index 3: "true" gives null with no event, and "false" gives null
		// plus an "overwrite not allowed" failure. "indexrename" puts _3 before the extension, and
		// "timerename" puts a 13-digit time there.
		assertNull(atc.rename("a.txt", null, 3));
		assertTrue(events.isEmpty());
		atc.setOverwrite("false");
		assertNull(atc.rename("a.txt", null, 3));
		assertEquals(List.of("overwrite not allowed"), events);
		atc.setOverwrite("indexrename");
		assertEquals("a_3.txt", atc.rename("a.txt", null, 3));
		atc.setOverwrite("timerename");
		assertTrue(atc.rename("a.txt", null, 3).matches("a_\\d{13}\\.txt"));
	}

	@Test
	public void checksumsCoverWholeFileOrLimitAndTellListenersInHex() throws Exception {
		TFile f = file(tmp.getRoot(), "sum.bin", 3000);
		byte[] data = Files.readAllBytes(new File(f.getAbsolutePath()).toPath());
		atc.addChecksumListener(new ChecksumListener() {
			public void checksumStarted(String algorithm) {events.add(algorithm);}
			public void checksumCompleted(String hash) {events.add(hash);}
		});
		for (int limit : new int[] {-1, 1024, 1500}) {
			// Limit -1 means the whole 3000 bytes; 1024 and 1500 cover only that many leading
			// bytes. The expected values come from the JDK CRC32 and MD5 over the same range.
			int n = limit < 0 ? data.length : limit;
			CRC32 crc = new CRC32();
			crc.update(data, 0, n);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data, 0, n);
			byte[] digest = md5.digest();
			events.clear();
			assertEquals("limit " + limit, crc.getValue(), atc.getCRC32(f, limit));
			assertArrayEquals("limit " + limit, digest, atc.getMD5(f, limit));
			// Each checksum reports its algorithm name first, then the result. CRC32 comes as its
			// decimal value, and MD5 as 32 lowercase hex digits zero-padded, with signum 1 keeping
			// the BigInteger positive.
			assertEquals(List.of("CRC32", String.valueOf(crc.getValue()), "MD5", String.format("%032x", new BigInteger(1, digest))), events);
		}
	}

	@Test
	public void chunksCountWholeChunksPlusRemainder() throws Exception {
		TFile f = file(tmp.getRoot(), "c.bin", 10000), exact = file(tmp.getRoot(), "e.bin", 8192);
		// At the default chunk size, 10000 bytes make one chunk. At 4096, 10000 = 2×4096 + 1808
		// gives 3 chunks with 1808 left over. 8192 divides exactly into 2 chunks, and the last
		// chunk size is then 0, not 4096.
		assertEquals(1, atc.getChunks(f));
		atc.setChunkSize(4096);
		assertEquals(3, atc.getChunks(f));
		assertEquals(1808, atc.getLastChunkSize(f));
		assertEquals(2, atc.getChunks(exact));
		assertEquals(0, atc.getLastChunkSize(exact));
	}

	@Test
	public void tmpFolderIsJavaTmpOrCreatedOrNull() throws Exception {
		// "javatmpdir" maps to java.io.tmpdir. A missing absolute path is created with its
		// parents, while a path under a plain file cannot be made and gives null.
		atc.setTmpDir("javatmpdir");
		assertEquals(System.getProperty("java.io.tmpdir"), atc.getTmpFolder());
		File made = new File(tmp.getRoot(), "a/b");
		atc.setTmpDir(made.getAbsolutePath());
		assertEquals(made.getAbsolutePath(), atc.getTmpFolder());
		assertTrue(made.isDirectory());
		atc.setTmpDir(new File(tmp.newFile("plain"), "x").getAbsolutePath());
		assertNull(atc.getTmpFolder());
	}

	private static String base64(String s) {
		// NO_WRAP keeps the encoded text on one line, with no line breaks.
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	@Test
	public void credentialsAreBase64ThenPbeDecodedPropertiesFirst() {
		res.setProperty("username", base64("resource-user"));
		// Values are Base64 text. Once decoded, a value in braces holds PBE-ciphered hex and is
		// decrypted, and other values are used as they are.
		res.setProperty("password", base64("{" + new PBE(null).cipherHexString("s3cret") + "}"));
		assertEquals("resource-user", atc.getUsername());
		assertEquals("s3cret", atc.getPassword());
		props.setProperty("username", base64("{" + new PBE(null).cipherHexString("alice") + "}"));
		props.setProperty("password", base64("plain"));
		assertEquals("alice", atc.getUsername());
		assertEquals("plain", atc.getPassword());
	}
}
