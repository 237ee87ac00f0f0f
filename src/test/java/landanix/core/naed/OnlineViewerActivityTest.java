/*
 * Drives the online viewer activity under Robolectric and checks what it previews, which menu
 * entries it offers and what result it returns. Each test builds the activity through start, which
 * hands over the file system, the file list and the current file as Intent extras, then waits with
 * S3Fixture.idleUntil until the web view or the video view receives its content. Local cases use
 * sparse temporary files seen through a LocalTFileSystem on alias "local"; S3 cases read objects
 * served by S3Fixture's proxy. The shadow web view records the last URL, the last HTML data and
 * the last script callback, and the tests assert on those rather than on rendered pages.
 */
package landanix.core.naed;

import static landanix.core.naed.OnlineViewerActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import landanix.core.naed.client.filechooser.*;
import landanix.core.naed.client.filechooser.local.*;
import landanix.core.naed.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.naed.client.filechooser.unified.UnifiedTFileSystem;
import landanix.core.naed.client.s3design.AndroidS3Conf;

@RunWith(NaedTestRunner.class)
public class OnlineViewerActivityTest {

	/**
	 * Each test gets a fresh folder that is deleted afterwards, so sparse files and sync folders
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Extras as they arrive through an Intent: serialized, the file system without context. */
	private static Activity start(TFileSystem fs, List<TFile> files, TFile file) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineViewerActivity.class);
		// Index i of extras goes under names[i], so the two arrays must stay in the same order.
		Object[] extras = {fs, new ArrayList<TFile>(files), file};
		String[] names = {OV_FS, OV_FILES, OV_FILE};
		for (int i = 0; i < 3; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Writing then reading each object hands the activity a copy rebuilt from its
			// serialized state only; a field in a file system or file that cannot be serialized
			// makes the test fail here with NotSerializableException.
			new ObjectOutputStream(bytes).writeObject(extras[i]);
			intent.putExtra(names[i], (Serializable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
		}
		// setup() runs create, start, post-create, resume and visible, so the options menu and the
		// first preview request already exist when it returns.
		return Robolectric.buildActivity(OnlineViewerActivity.class, intent).setup().get();
	}

	private static ShadowWebView web(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.online_viewer_webview));
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.online_viewer_title)).getText().toString();
	}

	private static int titleIcon(Activity activity) {
		// Index 0 of the compound drawables is the left one; the shadow reports the resource id it
		// was created from, so this helper needs a drawable to be present.
		return shadowOf(((TextView) activity.findViewById(R.id.online_viewer_title)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private static LocalTFileSystem localFs() {
		// Each call builds a new conf and file system, so activities started in one test share no
		// file-system state through them.
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.setCurrentAlias("local");
		return new LocalTFileSystem(null, conf);
	}

	/** A local file of that size (sparse). */
	private TFile file(String name, long size) throws Exception {
		// setLength on a new file extends it without writing data, so even a size of
		// GOOGLEDOCS_ONLINE_MAXSIZE costs no disk time.
		File file = new File(tmp.getRoot(), name);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(size);
		}
		return new LocalTFile(file);
	}

	@Test
	public void pdfOfS3PreviewsInGoogleViewerWithWorkingShareLink() throws Exception {
		// The object lies under view/, so listing /view returns it as the only entry, at index 0.
		S3Fixture.put("view/report.pdf", "pdf".getBytes());
		S3RemoteTFileSystem fs = new S3RemoteTFileSystem();
		// Using SECRET makes the app's signed requests match the key pair the proxy accepts.
		fs.setS3Conf(S3Fixture.saveAlias(S3Fixture.SECRET));
		List<TFile> files = fs.listFiles(fs.convertAbsolutePathToTFile("/view"));
		Activity activity = start(fs, files, files.get(0));
		S3Fixture.idleUntil(() -> web(activity).getLastLoadedUrl() != null);
		String viewer = web(activity).getLastLoadedUrl();
		assertTrue(viewer, viewer.startsWith("https://docs.google.com/viewer?url=") && viewer.endsWith("&embedded=true"));
		// getQueryParameter decodes the url parameter, giving back the signed object link the
		// viewer would fetch.
		String link = Uri.parse(viewer).getQueryParameter("url");
		assertTrue(link, link.startsWith(S3Fixture.endpoint() + "/bucket/view/report.pdf?"));
		// Opening that link from the test proves the proxy accepts its signature: it must return
		// the three stored bytes.
		assertEquals("pdf", new String(new URL(link).openStream().readAllBytes()));
	}

	@Test
	public void previewFollowsSizeAndType() throws Exception {
		// Each case is file name, size in bytes and expected marker: a viewer URL prefix, a text
		// inside the loaded HTML, or null for playback in the video view.
		long max = GOOGLEDOCS_ONLINE_MAXSIZE;
		// Both big files have the same size, yet the xlsx is expected to go to the Office viewer
		// while the pdf gets the too-large page.
		Object[][] cases = {{"big.xlsx", max, "https://view.officeapps.live.com/op/embed.aspx?src="},
				{"big.pdf", max, "too large"}, {"pic.png", 3L, "<img"}, {"clip.mp4", 3L, null}};
		for (Object[] c : cases) {
			TFile file = file((String) c[0], (Long) c[1]);
			Activity activity = start(localFs(), List.of(file), file);
			VideoView video = activity.findViewById(R.id.online_video);
			ShadowWebView web = web(activity);
			// Waits for whichever output the case uses: a URL load, an HTML data load or a video
			// URI.
			S3Fixture.idleUntil(() -> web.getLastLoadedUrl() != null || web.getLastLoadDataWithBaseURL() != null
					|| shadowOf(video).getVideoURIString() != null);
			String link = file.toURI();
			// A video case must play the file's own link in the VideoView, with the web view
			// hidden.
			if (c[2] == null) {
				assertEquals(link, shadowOf(video).getVideoURIString());
				assertEquals(View.VISIBLE, video.getVisibility());
				assertEquals(View.GONE, activity.findViewById(R.id.online_viewer_webview).getVisibility());
			} else if (web.getLastLoadedUrl() != null) {
				// The file link must follow the prefix directly, percent-encoded by Uri.encode,
				// with nothing in between.
				assertEquals(c[2] + Uri.encode(link), web.getLastLoadedUrl());
			} else {
				String data = web.getLastLoadDataWithBaseURL().data;
				// For the png the whole img opening tag, style included, must appear; for the pdf
				// only the too-large text is searched.
				assertTrue(data, data.contains(c[2].equals("<img") ? "<img style='max-width: 100%;' src='" + link + "'" : (String) c[2]));
			}
		}
	}

	@Test
	public void previousAndNextSkipUnsupportedFilesAndStopAtTheEnds() throws Exception {
		// Only the pdf and the png are expected to be previewable, so a.txt and c.txt are skipped:
		// from b.pdf nothing comes before, and next leads straight to d.png.
		List<TFile> files = List.of(file("a.txt", 1), file("b.pdf", 1), file("c.txt", 1), file("d.png", 1));
		Activity activity = start(localFs(), files, files.get(1));
		View previous = activity.findViewById(R.id.online_viewer_previous), next = activity.findViewById(R.id.online_viewer_next);
		assertFalse(previous.isEnabled());
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals("d.png", title(activity));
		assertTrue(previous.isEnabled());
		assertFalse(next.isEnabled());
		View web = activity.findViewById(R.id.online_viewer_webview);
		for (String expected : new String[]{"b.pdf", "d.png"}) {
			// The first swipe runs from x=100 to x=400 and must go back to b.pdf, the second from
			// 400 to 100 and must go forward to d.png; to is 500 - from, so each swipe spans 300
			// pixels.
			float from = expected.equals("b.pdf") ? 100 : 400, to = 500 - from;
			// All three events share down time t and are 10 ms apart, so they form one gesture
			// from down through move to up.
			long t = SystemClock.uptimeMillis();
			web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
			web.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 100, 0));
			web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 100, 0));
			assertEquals(expected, title(activity));
		}
	}

	@Test
	public void menuActionsEndWithTheirResult() throws Exception {
		TFile file = file("a.pdf", 1);
		// ids[i] pairs with actions[i], so the home button is expected to report the refresh
		// action.
		int[] ids = {TRANSFER_ID, SHARE_ID, OPEN_WITH_ID, ADDTOMYFILES_ID, android.R.id.home};
		String[] actions = {OV_ACTION_DOWNLOAD, OV_ACTION_SHARE, OV_ACTION_OPEN_WITH, OV_ACTION_ADDTOMYFILES, OV_ACTION_REFRESH};
		for (int i = 0; i < ids.length; i++) {
			// A new activity for each id, since every menu click is expected to end the activity
			// with its result.
			Activity activity = start(localFs(), List.of(file), file);
			shadowOf(activity).clickMenuItem(ids[i]);
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			Intent result = shadowOf(activity).getResultIntent();
			assertEquals(actions[i], result.getStringExtra(OV_ACTION));
			// The file returns through a serialized extra, so paths are compared, not object
			// identity.
			assertEquals(file.getAbsolutePath(), ((TFile) result.getSerializableExtra(OV_ACTION_FILE)).getAbsolutePath());
		}
	}

	private static String addToEntry(TFileSystem fs, TFile file) throws Exception {
		// Returns the title of the add-to entry, or null when the activity leaves that entry out
		// of the options menu.
		MenuItem item = shadowOf(start(fs, List.of(file), file)).getOptionsMenu().findItem(ADDTOMYFILES_ID);
		return item == null ? null : item.getTitle().toString();
	}

	@Test
	public void addToEntryFollowsMyFilesAliasAndPlugin() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TFile file = file("a.pdf", 1);
		// No alias with the my-files extid has been saved yet, so the entry is expected to be
		// absent.
		assertNull(addToEntry(localFs(), file));
		AndroidS3Conf myFiles = new AndroidS3Conf();
		myFiles.setCurrentAlias("myfiles");
		myFiles.setExtid(SettingsMonitor.MYFILESUID);
		// Saving to the "landanix" preferences makes the my-files alias visible to activities
		// started afterwards.
		myFiles.save(app.getSharedPreferences("landanix", Context.MODE_PRIVATE));
		// A file viewed through the my-files alias itself gets no add-to entry.
		assertNull(addToEntry(new LocalTFileSystem(null, myFiles), file));
		assertEquals("Add to my files", addToEntry(localFs(), file));
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "landanix.nemra.child.viewer";
		// Installing a package of that name is expected to switch the entry from my files to the
		// plugin.
		shadowOf(app.getPackageManager()).installPackage(plugin);
		assertEquals("Add to plugin", addToEntry(localFs(), file));
	}

	@Test
	public void downloadOfLocalCopyAsksAndDeletesIt() throws Exception {
		// All three objects hold the same bytes; locally none.pdf has no copy, other.pdf has four
		// different bytes and same.pdf has matching bytes.
		for (String name : new String[]{"none.pdf", "other.pdf", "same.pdf"}) {
			S3Fixture.put("sync/" + name, "pdf".getBytes());
		}
		// newFolder creates sync under the temp root, so same.pdf is written into that same
		// folder.
		File other = new File(tmp.newFolder("sync"), "other.pdf"), same = new File(tmp.getRoot(), "sync/same.pdf");
		Files.write(other.toPath(), "pdf!".getBytes());
		Files.write(same.toPath(), "pdf".getBytes());
		AndroidS3Conf conf = S3Fixture.saveAlias(S3Fixture.SECRET);
		// With the temp root as sync directory, the files in tmp/sync are expected to pair with
		// the /sync objects.
		conf.setSyncLocalDirectory(tmp.getRoot().getPath());
		UnifiedTFileSystem fs = new UnifiedTFileSystem();
		fs.setS3Conf(conf);
		List<TFile> files = fs.listFiles(fs.convertAbsolutePathToTFile("/sync"));
		String marks = "";
		for (TFile f : files) {
			marks += f.getName() + f.getUnifiedStatus();
		}
		// The unified status is expected to be 0 with no local copy, 2 for different content and 1
		// for identical content; the listing comes back in name order none, other, same.
		assertEquals("none.pdf0other.pdf2same.pdf1", marks);

		// Index 2 is same.pdf, whose matching local copy makes the transfer item show the cloud
		// icon instead of download.
		Activity activity = start(fs, files, files.get(2));
		MenuItem download = shadowOf(activity).getOptionsMenu().findItem(TRANSFER_ID);
		assertEquals(R.drawable.cloud32, shadowOf(download.getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.sync_same32, titleIcon(activity));
		shadowOf(activity).clickMenuItem(TRANSFER_ID);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the local copy of 1 file(s)?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion and the icon change may complete only after later looper turns, so the test
		// waits for both.
		S3Fixture.idleUntil(() -> !same.exists() && shadowOf(download.getIcon()).getCreatedFromResId() == R.drawable.download32);
		assertEquals(R.drawable.download32, shadowOf(download.getIcon()).getCreatedFromResId());
		// Deleting the copy keeps the activity open, and the title icon is then removed; it is
		// read directly because titleIcon needs a drawable.
		assertFalse(same.exists() || activity.isFinishing());
		assertNull(((TextView) activity.findViewById(R.id.online_viewer_title)).getCompoundDrawables()[0]);

		activity = start(fs, files, files.get(1));
		assertEquals(R.drawable.sync_other32, titleIcon(activity));
		// Deleting other.pdf before confirming makes the deletion fail, which must show as a toast
		// naming the file.
		other.delete();
		shadowOf(activity).clickMenuItem(TRANSFER_ID);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		S3Fixture.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Cannot delete the local copy of other.pdf", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageErrorsAskToastOrReloadGoogleViewer() throws Exception {
		TFile file = file("a.pdf", 1);
		// The second file gives next something to move to for the retry reset at the end.
		Activity activity = start(localFs(), List.of(file, file("b.pdf", 1)), file);
		WebView view = activity.findViewById(R.id.online_viewer_webview);
		S3Fixture.idleUntil(() -> web(activity).getLastLoadedUrl() != null);
		String google = web(activity).getLastLoadedUrl();
		WebViewClient client = web(activity).getWebViewClient();
		// Each answer in the certificate dialog must reach the handler: positive calls proceed,
		// negative calls cancel, and never both.
		for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			boolean[] answers = new boolean[2];
			// The handler only records which of its two methods is called; no SslError is passed.
			client.onReceivedSslError(view, new SslErrorHandler() {
				public void proceed() {answers[0] = true;}
				public void cancel() {answers[1] = true;}
			}, null);
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(button == AlertDialog.BUTTON_POSITIVE, answers[0]);
			assertEquals(button == AlertDialog.BUTTON_NEGATIVE, answers[1]);
		}
		// The toast must carry the error description.
		client.onReceivedError(view, -2, "no host", google);
		assertEquals("Cannot display the file: no host", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// Finishing the viewer page is expected to evaluate a script and keep its callback; the
		// test then feeds that callback results by hand.
		client.onPageFinished(view, google);
		ValueCallback<String> script = web(activity).getLastEvaluatedJavascriptCallback();
		// A quoted non-null value counts as loaded and starts no retry.
		script.onReceiveValue("\"ok\"");
		// Each null result must bring back the same viewer URL; idling the looper 750 ms lets a
		// delayed reload run, and ten such reloads must pass with no toast.
		for (int attempt = 1; attempt <= 10; attempt++) {
			// Loading about:blank first means the check below only passes on a new load of the
			// viewer URL.
			view.loadUrl("about:blank");
			script.onReceiveValue("null");
			ShadowLooper.idleMainLooper(750, java.util.concurrent.TimeUnit.MILLISECONDS);
			S3Fixture.idleUntil(() -> google.equals(web(activity).getLastLoadedUrl()));
			assertEquals(google, web(activity).getLastLoadedUrl());
		}
		assertNull(ShadowToast.getLatestToast());
		// The eleventh null result gives up instead of reloading, and the toast shows the count
		// 11.
		script.onReceiveValue("null");
		assertEquals("Cannot display the file: 11", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// Moving to the next file resets the counter: one more null result reloads the viewer for
		// b.pdf and shows no toast.
		activity.findViewById(R.id.online_viewer_next).performClick();
		view.loadUrl("about:blank");
		script.onReceiveValue("null");
		ShadowLooper.idleMainLooper(750, java.util.concurrent.TimeUnit.MILLISECONDS);
		S3Fixture.idleUntil(() -> web(activity).getLastLoadedUrl().contains("b.pdf"));
		assertNull(ShadowToast.getLatestToast());
	}
}
