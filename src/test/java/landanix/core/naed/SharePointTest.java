package landanix.core.naed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import landanix.core.naed.client.core.TriggeredInputStream;
import landanix.core.naed.client.filechooser.FileChooserActivity;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.TFileSystemEvent;
import landanix.core.naed.client.filechooser.sharepoint.SPRemoteTFileSystem;
import landanix.core.naed.client.filechooser.sharepoint.SharePointClient;
import landanix.core.naed.client.http.OptimizedHttpClientFactory;
import landanix.core.naed.client.s3design.AndroidS3Conf;
import landanix.stubs.SharePointStandIn;
import landanix.stubs.StandInServer;

@RunWith(NaedTestRunner.class)
public class SharePointTest {

	/**
	 * Its path /sites/team/ matches the team folder built under the temporary root in setUp.
	 */
	private static final String SITE = "https://tenant.sharepoint.example/sites/team/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File team;
	private AndroidS3Conf conf;
	private SPRemoteTFileSystem fs;
	/**
	 * Appended to by the listener in order; tests read its size or its last entry.
	 */
	private final List<TFileSystemEvent> events = new ArrayList<TFileSystemEvent>();

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		SharePointStandIn.setRoot(tmp.getRoot());
		team = new File(tmp.getRoot(), "sites/team");
		new File(team, "docs/sub").mkdirs();
		// Forms exists on disk but never shows in the root listings, which expect only docs/ and
		// readme.txt.
		new File(team, "Forms").mkdirs();
		Files.write(new File(team, "readme.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(team, "docs/report.pdf").toPath(), new byte[10]);
		Files.write(new File(team, "docs/sub/photo.png").toPath(), new byte[20]);
		conf = new AndroidS3Conf();
		conf.setCurrentAlias("Team site");
		// With this id and secret a token is granted; wrongSecretGetsNoTokenAndTheListingFails
		// swaps the key to get a 401.
		conf.setKeyId(SharePointStandIn.APP_ID);
		conf.setKey(SharePointStandIn.APP_SECRET);
		conf.setBucket(SITE);
		fs = new SPRemoteTFileSystem();
		fs.setS3Conf(conf);
		fs.setContext(RuntimeEnvironment.getApplication());
		fs.setListener(events::add);
	}

	@After
	public void everyAnswerReleasesItsConnection() {
		// A response entity left unconsumed keeps its connection leased and fails this check; that
		// is why the tests call EntityUtils.consume or toByteArray on every response.
		assertEquals(0, ((PoolingClientConnectionManager) OptimizedHttpClientFactory.getInstance().getClient().getConnectionManager()).getTotalStats().getLeased());
	}

	/**
	 * Type 1 marks a folder, shown with a trailing slash, e.g. "docs/".
	 */
	private static List<String> names(List<TFile> files) {
		List<String> names = new ArrayList<String>();
		for (TFile file : files) {
			names.add(file.getName() + (file.getType() == 1 ? "/" : ""));
		}
		return names;
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), and idles the main looper each round so
	 * results posted from the background listing get applied. The final assert fails with the
	 * title that was last shown.
	 */
	private static ListView waitForList(Activity activity, String title) throws Exception {
		TextView titleView = activity.findViewById(R.id.browser_title);
		for (int i = 0; i < 200 && !title.equals(titleView.getText().toString()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(title, titleView.getText().toString());
		return activity.findViewById(R.id.browser_list);
	}

	/**
	 * Clicks the first entry with that exact name; fails the test if there is none.
	 */
	private static void click(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((TFile) list.getItemAtPosition(i)).getName().equals(name)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail(name + " not listed");
	}

	@Test
	public void pickerBrowsesAndPicksSiteFiles() throws Exception {
		// The picker reads its settings from prefs, so the conf must be saved first.
		conf.save(RuntimeEnvironment.getApplication().getSharedPreferences("landanix", Context.MODE_PRIVATE));
		Intent pick = new Intent(Intent.ACTION_PICK, Uri.parse("https://tenant.sharepoint.example"))
				.putExtra("s3_bucket", SITE).setClass(RuntimeEnvironment.getApplication(), PickS3FileChooserActivity.class);
		PickS3FileChooserActivity activity = Robolectric.buildActivity(PickS3FileChooserActivity.class, pick).setup().get();
		ListView list = waitForList(activity, "/");
		assertEquals(Arrays.asList("docs/", "readme.txt"), names(listed(list)));
		click(list, "docs");
		list = waitForList(activity, "/docs");
		// The first entry inside a folder has type 3, the up entry; listed() leaves such entries
		// out.
		assertEquals(3, ((TFile) list.getItemAtPosition(0)).getType());
		assertEquals(Arrays.asList("sub/", "report.pdf"), names(listed(list)));
		click(list, "report.pdf");
		// Position 0 is the up entry, so this goes back to "/".
		list.performItemClick(null, 0, 0);
		list = waitForList(activity, "/");
		click(list, "readme.txt");
		click(list, "docs");
		click(waitForList(activity, "/docs"), "report.pdf");
		activity.findViewById(R.id.bottombar_open_button_id).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result is expected to carry /readme.txt as text/plain, although report.pdf was
		// clicked later.
		assertEquals("/readme.txt", shadowOf(activity).getResultIntent().getData().toString());
		assertEquals("text/plain", shadowOf(activity).getResultIntent().getType());
	}

	/**
	 * Drops type 3 (up) entries so only real files and folders are compared.
	 */
	private static List<TFile> listed(ListView list) {
		List<TFile> files = new ArrayList<TFile>();
		for (int i = 0; i < list.getCount(); i++) {
			TFile file = (TFile) list.getItemAtPosition(i);
			if (file.getType() != 3) {
				files.add(file);
			}
		}
		return files;
	}

	private TFile folder(String path) {
		return fs.convertAbsolutePathToTFile(path);
	}

	@Test
	public void treeChangesReachTheSite() {
		// The new folder must show up on disk under the team folder.
		assertTrue(fs.mkDir(folder("/docs/new")));
		assertTrue(new File(team, "docs/new").isDirectory());

		TFile readme = fs.findFile(folder("/"), "readme.txt");
		assertTrue(fs.copy(readme, folder("/")));
		// Copying into the same folder again does not overwrite: the first copy is "Copy -
		// readme.txt" and the second is "Copy (1) - readme.txt".
		assertTrue(fs.copy(readme, folder("/")));
		assertTrue(fs.copy(fs.findFile(folder("/"), "docs"), folder("/")));
		assertEquals(Arrays.asList("Copy (1) - readme.txt", "Copy - docs/", "Copy - readme.txt", "docs/", "readme.txt"),
				sorted(names(fs.listFiles(folder("/")))));
		assertTrue(new File(team, "Copy - docs/sub/photo.png").isFile());
		assertTrue(new File(team, "Copy - docs/new").isDirectory());
		// The target already holds a folder named new, and the copy is still expected to succeed.
		assertTrue(fs.copy(fs.findFile(folder("/docs"), "new"), folder("/Copy - docs")));

		assertTrue(fs.rename(fs.findFile(folder("/"), "Copy - readme.txt"), folder("/renamed.txt")));
		assertTrue(new File(team, "renamed.txt").isFile());
		// Renaming a file onto its own path returns false.
		assertFalse(fs.rename(readme, readme));

		assertTrue(fs.delete(fs.findFile(folder("/"), "renamed.txt"), false, 0));
		assertTrue(fs.delete(fs.findFile(folder("/docs"), "new"), false, 0));
		// Copy - docs still has content; it is removed with true as the second argument.
		assertTrue(fs.delete(fs.findFile(folder("/"), "Copy - docs"), true, 0));
		assertEquals(Arrays.asList("Copy (1) - readme.txt", "docs/", "readme.txt"), sorted(names(fs.listFiles(folder("/")))));
		assertEquals(Arrays.asList("sub/", "report.pdf"), names(fs.listFiles(folder("/docs"))));
		// Deleting a path that does not exist returns false, and the last event reported is a
		// failed DELETE.
		assertFalse(fs.delete(folder("/missing"), false, 0));
		assertEquals(TFileSystemEvent.DELETE, events.get(events.size() - 1).getType());
		assertFalse(events.get(events.size() - 1).getStatus());
	}

	/**
	 * Sorts in place in natural order and returns the same list.
	 */
	private static List<String> sorted(List<String> names) {
		names.sort(null);
		return names;
	}

	@Test
	public void searchFindsByNameAndType() {
		// "\\.p" with recursion finds photo.png in docs/sub and report.pdf in docs.
		assertEquals(Arrays.asList("photo.png", "report.pdf"), sorted(names(fs.searchFiles(folder("/"), null, "\\.p", true, null, null, null))));
		// Without recursion or filters, only the root's files come back; the docs folder is not
		// listed.
		assertEquals(Arrays.asList("readme.txt"), names(fs.searchFiles(folder("/"), null, null, false, null, null, null)));
		// A MIME prefix such as "image/" filters by type.
		assertEquals(Arrays.asList("photo.png"), names(fs.searchFiles(folder("/"), "image/", null, true, null, null, null)));
		// Each found file carries the alias name in getExt.
		assertEquals("Team site", fs.searchFiles(folder("/docs"), "application/pdf", null, false, null, null, null).get(0).getExt());
		// Searching from a file rather than a folder returns null.
		assertNull(fs.searchFiles(fs.findFile(folder("/"), "readme.txt"), null, null, true, null, null, null));
		// Name lookup is case-sensitive, so README.TXT is not found.
		assertNull(fs.findFile(folder("/"), "README.TXT"));
	}

	@Test
	public void sharedLinkAndUploadedFileDownloadWithoutAndWithToken() throws Exception {
		String link = FileChooserActivity.serializeShare(fs.share(Arrays.asList(fs.findFile(folder("/"), "readme.txt"), folder("/docs")), new Date()));
		// The serialized share link is opened with a plain URL stream and no token, and still
		// returns readme.txt's content.
		assertEquals("hello", new String(new URL(link).openStream().readAllBytes(), StandardCharsets.UTF_8));

		byte[] data = "uploaded bytes".getBytes(StandardCharsets.UTF_8);
		File local = tmp.newFile("notes.txt");
		Files.write(local.toPath(), data);
		SharePointClient client = fs.getSharePointClient();
		TFile source = new landanix.core.naed.client.filechooser.local.LocalTFile(local);
		HttpResponse put = client.uploadObject(source, new TriggeredInputStream(new ByteArrayInputStream(data)), "/docs/notes.txt");
		assertEquals(200, put.getStatusLine().getStatusCode());
		// Consumed so the pool check after the test sees no leased connection.
		EntityUtils.consume(put.getEntity());
		assertArrayEquals(data, Files.readAllBytes(new File(team, "docs/notes.txt").toPath()));
		// getObject yields a request that is run on the shared client; toByteArray also consumes
		// the entity.
		HttpResponse get = OptimizedHttpClientFactory.getInstance().getClient().execute(client.getObject("/docs/notes.txt"));
		assertArrayEquals(data, EntityUtils.toByteArray(get.getEntity()));
	}

	@Test
	public void namesWithQuoteHashPercentAmpersandAndSizesPastTwoGigabytes() throws Exception {
		// Quote, hash, ampersand and percent each need escaping in URLs, so every call below has
		// to carry them intact.
		String odd = "Ann's #1 & 50%.txt";
		byte[] data = "odd".getBytes(StandardCharsets.UTF_8);
		File local = tmp.newFile(odd);
		Files.write(local.toPath(), data);
		SharePointClient client = fs.getSharePointClient();
		HttpResponse put = client.uploadObject(new landanix.core.naed.client.filechooser.local.LocalTFile(local), new TriggeredInputStream(new ByteArrayInputStream(data)), "/docs/" + odd);
		EntityUtils.consume(put.getEntity());
		TFile file = fs.findFile(folder("/docs"), odd);
		assertArrayEquals(data, EntityUtils.toByteArray(OptimizedHttpClientFactory.getInstance().getClient().execute(client.getObject(file.getAbsolutePath())).getEntity()));
		// Copying into the same folder gives "Copy - " plus the original name.
		assertTrue(fs.copy(file, folder("/docs")));
		assertTrue(fs.rename(file, folder("/docs/Bob's #2.txt")));
		assertTrue(fs.delete(fs.findFile(folder("/docs"), "Bob's #2.txt"), false, 0));
		// The original was renamed and then deleted, so only its copy remains next to report.pdf
		// and sub/.
		assertEquals(Arrays.asList("Copy - " + odd, "report.pdf", "sub/"), sorted(names(fs.listFiles(folder("/docs")))));

		try (RandomAccessFile big = new RandomAccessFile(new File(team, "docs/sub/big.iso"), "rw")) {
			// Sets a sparse length of 3 << 30 = 3,221,225,472 bytes, above the int maximum of
			// 2,147,483,647, so the size must come back as a long without being cut.
			big.setLength(3L << 30);
		}
		assertEquals(3L << 30, fs.findFile(folder("/docs/sub"), "big.iso").getSize());
	}

	@Test
	public void pathsAndTopFolder() {
		// A trailing slash is ignored when finding the parent.
		assertEquals("/docs", fs.getParent(folder("/docs/sub/")).getAbsolutePath());
		assertEquals("/", fs.getParent(folder("/docs")).getAbsolutePath());
		// The root's parent has a null path.
		assertNull(fs.getParent(folder("/")).getAbsolutePath());
		TFile up = fs.getUpDirectory(folder("/docs"));
		assertEquals(3, up.getType());
		// The up entry has type 3 and keeps the path of the folder it was made from.
		assertEquals("/docs", up.getAbsolutePath());
		assertEquals("/", fs.getHomeDirectory().getAbsolutePath());
		List<TFile> converted = fs.convertAbsolutePathListToTFile(Arrays.asList("/a/b", "/a/"));
		assertEquals("b", converted.get(0).getName());
		// A path ending in a slash gives an empty name.
		assertEquals("", converted.get(1).getName());

		assertFalse(fs.isTopDirectory(folder("/docs")));
		fs.getOptions().put("OPTION_TOPFOLDER", "/docs/");
		// "Docs" without a leading slash and in another case is expected to match the top folder
		// "/docs/".
		assertTrue(fs.isTopDirectory(folder("Docs")));
		assertFalse(fs.isTopDirectory(folder("/docs/sub")));
		// The top folder itself maps to "/", a folder below it maps to a relative "sub/", and a
		// folder outside it keeps its path with a trailing slash.
		assertEquals("/", fs.filterTopDirectory(folder("/docs")));
		assertEquals("sub/", fs.filterTopDirectory(folder("/docs/sub")));
		assertEquals("/other/", fs.filterTopDirectory(folder("/other")));
		assertTrue(fs.abort());
		assertEquals("/", ((TFile) fs.ext(null)).getAbsolutePath());

		// Toggling adds /docs to the exclude list and saves it under the alias "Team site"; the
		// second toggle removes it again, as the in-memory conf shows.
		fs.toggleExcludeSync(Arrays.asList(folder("/docs")));
		AndroidS3Conf saved = new AndroidS3Conf();
		saved.load(RuntimeEnvironment.getApplication().getSharedPreferences("landanix", Context.MODE_PRIVATE), "Team site");
		assertEquals(Arrays.asList("/docs"), saved.getSyncExcludeRemoteDirectory());
		fs.toggleExcludeSync(Arrays.asList(folder("/docs")));
		assertTrue(conf.getSyncExcludeRemoteDirectory().isEmpty());
	}

	@Test
	public void wrongSecretGetsNoTokenAndTheListingFails() throws Exception {
		conf.setKey("wrong");
		// listFiles reports the failure as an empty list plus a failed LISTCOMPLETED event whose
		// message holds the status 401.
		assertEquals(Arrays.asList(), fs.listFiles(folder("/")));
		TFileSystemEvent failed = events.get(events.size() - 1);
		assertEquals(TFileSystemEvent.LISTCOMPLETED, failed.getType());
		assertFalse(failed.getStatus());
		assertTrue(failed.getMessage(), failed.getMessage().contains("401"));
		try {
			// listTFiles throws instead of reporting through an event.
			fs.listTFiles(folder("/"));
			fail("no exception");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("401"));
		}
	}

	@Test
	public void listingRetriesThenReportsOnce() throws Exception {
		conf.setKey("wrong");
		fs.setRetry(2);
		fs.setRetryDelay(1);
		long start = System.currentTimeMillis();
		fs.listFiles(folder("/"));
		// Two retries with a delay of 1 are expected to take at least 2000 ms.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		// The retries send no extra events: only the start event and one failure are recorded.
		assertEquals(2, events.size());
		assertEquals(TFileSystemEvent.LISTSTARTED, events.get(0).getType());
		assertFalse(events.get(1).getStatus());

		events.clear();
		fs.setRetry(5);
		// abort from another thread ends the five-retry loop early; still only two events are
		// recorded.
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			fs.abort();
		}).start();
		fs.listFiles(folder("/"));
		assertEquals(2, events.size());
		events.clear();
		// With the thread interrupted, listing stops after two events. Thread.interrupted() both
		// checks and clears the flag, so it does not leak into later code.
		Thread.currentThread().interrupt();
		fs.listFiles(folder("/"));
		assertTrue(Thread.interrupted());
		assertEquals(2, events.size());

		conf.setKey(SharePointStandIn.APP_SECRET);
		events.clear();
		// With the right secret the same file system lists again, which shows that the failures
		// left no broken state behind.
		assertEquals(Arrays.asList("docs/", "readme.txt"), names(fs.listFiles(folder("/"))));
		assertTrue(events.get(1).getStatus());
	}
}
