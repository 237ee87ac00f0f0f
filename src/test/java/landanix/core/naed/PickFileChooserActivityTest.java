/*
 * Tests the local file picker activity started with ACTION_PICK: the data URI gives the start
 * folder and the MIME type chooses between picking a folder and picking a file. setUp resets the
 * FileChooserHelper singleton, whose selection outlives activities, and builds root with one sub
 * folder and two empty files. The helpers read rows by asking the list adapter for each row view,
 * wait on the title text until a listing is shown, and press the bottom-bar open button to return
 * a result.
 */
package landanix.core.naed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.*;
import android.view.View;
import android.widget.*;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import landanix.core.naed.client.filechooser.FileChooserHelper;

@RunWith(NaedTestRunner.class)
public class PickFileChooserActivityTest {

	/**
	 * This MIME type asks for folder mode; other types also list files.
	 */
	private static final String DIR_TYPE = "vnd.android.cursor.dir/lysesoft.andexplorer.directory";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;

	@Before
	public void setUp() throws Exception {
		// The helper is a process-wide singleton; without the reset a selection left by an earlier
		// test could be returned here.
		FileChooserHelper.getInstance().hardReset();
		root = tmp.newFolder("root");
		new File(root, "sub").mkdir();
		new File(root, "a.txt").createNewFile();
		new File(root, "b.pdf").createNewFile();
	}

	private static Intent pick(File folder, String type) {
		// A null folder leaves the data URI unset, which the default-storage test relies on.
		return new Intent(Intent.ACTION_PICK).setDataAndType(folder != null ? Uri.fromFile(folder) : null, type);
	}

	private static ActivityController<PickFileChooserActivity> start(Intent intent) {
		return Robolectric.buildActivity(PickFileChooserActivity.class, intent).setup();
	}

	/** Waits for the listing of folder. */
	private static void shown(Activity activity, File folder) throws InterruptedException {
		TextView title = activity.findViewById(R.id.browser_title);
		// Polls at most 500 times with 10 ms sleeps, about 5 s, running queued main-looper work
		// each time so the listing can arrive; on timeout the assertion below fails showing both
		// paths.
		for (int i = 0; i < 500 && !folder.getAbsolutePath().equals(title.getText().toString()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(folder.getAbsolutePath(), title.getText().toString());
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.browser_list);
	}

	private static CheckedTextView row(Activity activity, int position) {
		ListView list = list(activity);
		// getView with no view to recycle builds a fresh row, so its checked mark shows the
		// adapter's current selection.
		return (CheckedTextView) list.getAdapter().getView(position, null, list);
	}

	private static List<String> rows(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
			names.add(row(activity, i).getText().toString());
		}
		return names;
	}

	private static void click(Activity activity, String name) {
		// Rows are found by their text, so two entries with the same name resolve to the first;
		// the position is passed as id too.
		int position = rows(activity).indexOf(name);
		list(activity).performItemClick(row(activity, position), position, position);
	}

	private static void ok(Activity activity) {
		activity.findViewById(R.id.bottombar_open_button_id).performClick();
	}

	@Test
	public void pickFolderListsFoldersEntersAndGoesUpThenReturnsCurrentFolder() throws Exception {
		Activity activity = start(pick(root, DIR_TYPE)).get();
		shown(activity, root);
		// Folder mode lists the up entry and folders only, hiding a.txt and b.pdf.
		assertEquals(List.of("..", "sub"), rows(activity));
		click(activity, "sub");
		shown(activity, new File(root, "sub"));
		assertEquals(List.of(".."), rows(activity));
		click(activity, "..");
		shown(activity, root);
		ok(activity);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(Uri.fromFile(root), shadowOf(activity).getResultIntent().getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void folderPickedFromWelcomeGoesIntoItsHomeField() throws Exception {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		// The in-app picker is started before R only.
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is restored in finally, so later tests see the real level even if the click
		// throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
		try {
			welcome.findViewById(R.id.welcome_home_browserinternal_button_id).performClick();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// The welcome screen is expected to start the picker for a result; the test starts that
		// intent by hand and passes the picker's result back.
		Intent request = shadowOf(welcome).getNextStartedActivityForResult().intent;
		assertEquals(PickFileChooserActivity.class.getName(), request.getComponent().getClassName());
		Activity picker = start(request).get();
		// With the request the welcome screen builds, the picker is expected to open at /mnt.
		File mnt = new File("/mnt");
		shown(picker, mnt);
		ok(picker);
		shadowOf(welcome).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(mnt.getAbsolutePath(), ((EditText) welcome.findViewById(R.id.welcome_home_value_id)).getText().toString());
	}

	@Test
	public void pickFileTogglesSelectionAndReturnsFirstSelectedWithItsType() throws Exception {
		Activity activity = start(pick(root, "*/*")).get();
		shown(activity, root);
		// File mode lists the up entry, then folders, then files.
		assertEquals(List.of("..", "sub", "a.txt", "b.pdf"), rows(activity));
		click(activity, "a.txt");
		// Index 2 is a.txt in that order.
		assertTrue(row(activity, 2).isChecked());
		// A file listed again is still the selected one: shown checked, and a click unselects it.
		click(activity, "sub");
		shown(activity, new File(root, "sub"));
		click(activity, "..");
		shown(activity, root);
		assertTrue(row(activity, 2).isChecked());
		click(activity, "a.txt");
		assertFalse(row(activity, 2).isChecked());
		// After a.txt was unselected, b.pdf and then a.txt are selected; the result is b.pdf, so
		// the earliest file still selected wins.
		click(activity, "b.pdf");
		click(activity, "a.txt");
		ok(activity);
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Uri.fromFile(new File(root, "b.pdf")), result.getData());
		// The returned type follows the file's extension.
		assertEquals("application/pdf", result.getType());
	}

	@Test
	public void extensionWhiteAndBlackListsFilterFiles() throws Exception {
		// The whitelist keeps only files with that extension and the blacklist drops them; folders
		// and the up entry stay in both lists.
		Activity white = start(pick(root, "*/*").putExtra("browser_filter_extension_whitelist", "pdf")).get();
		shown(white, root);
		assertEquals(List.of("..", "sub", "b.pdf"), rows(white));
		Activity black = start(pick(root, "*/*").putExtra("browser_filter_extension_blacklist", "pdf")).get();
		shown(black, root);
		assertEquals(List.of("..", "sub", "a.txt"), rows(black));
	}

	@Test
	public void nameFileReturnsFolderPlusNameAndEmptyNameNoData() throws Exception {
		// browser_line shows a name field; its prefilled text is joined to the current folder to
		// make the result.
		Activity activity = start(pick(root, "*/*").putExtra("browser_line", "true").putExtra("browser_line_textfield", "new file.txt")).get();
		shown(activity, root);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_bottomlinebar).getVisibility());
		ok(activity);
		assertEquals(Uri.fromFile(new File(root, "new file.txt")), shadowOf(activity).getResultIntent().getData());

		Activity empty = start(pick(root, "*/*").putExtra("browser_line", "true")).get();
		shown(empty, root);
		ok(empty);
		assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());
		// With no name given, the result is still OK but carries no data.
		assertNull(shadowOf(empty).getResultIntent().getData());
	}

	@Test
	public void cancelReturnsCanceledAndNoTypeClosesAtOnce() throws Exception {
		Activity activity = start(pick(root, "*/*")).get();
		shown(activity, root);
		activity.findViewById(R.id.bottombar_cancel_button_id).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// Without a type the picker finishes during setup and leaves no result intent.
		Activity untyped = start(pick(root, null)).get();
		assertTrue(untyped.isFinishing());
		assertNull(shadowOf(untyped).getResultIntent());
	}

	@Test
	public void noDataUriStartsInDefaultStorage() throws Exception {
		// The storage state must be mounted for the picker to start in the external storage
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shown(start(pick(null, DIR_TYPE)).get(), Environment.getExternalStorageDirectory());
	}

	@Test
	public void colourExtrasColourTitleAndListAndBadColourIsWhite() throws Exception {
		// Colours are given as hex ARGB; "zz" is not hex, so the title text falls back to opaque
		// white, 0xFFFFFFFF.
		Activity activity = start(pick(root, DIR_TYPE).putExtra("browser_title_background_color", "FF0000FF")
				.putExtra("browser_title_foreground_color", "zz").putExtra("browser_list_background_color", "8000FF00")).get();
		shown(activity, root);
		TextView title = activity.findViewById(R.id.browser_title);
		assertEquals(0xFF0000FF, ((ColorDrawable) title.getBackground()).getColor());
		assertEquals(0xFFFFFFFF, title.getCurrentTextColor());
		assertEquals(0x8000FF00, ((ColorDrawable) list(activity).getBackground()).getColor());
	}

	@Test
	public void destroyClearsSharedSelection() throws Exception {
		ActivityController<PickFileChooserActivity> controller = start(pick(root, "*/*"));
		shown(controller.get(), root);
		click(controller.get(), "a.txt");
		// The selection lives in the helper, keyed by file-system kind, not in the activity.
		assertEquals(1, FileChooserHelper.getInstance().getSelectedFiles(FileChooserHelper.FILESYSTEMIMPL_LOCAL).size());
		// Destroying the activity is expected to empty that shared selection.
		controller.pause().stop().destroy();
		assertTrue(FileChooserHelper.getInstance().getSelectedFiles(FileChooserHelper.FILESYSTEMIMPL_LOCAL).isEmpty());
	}
}
