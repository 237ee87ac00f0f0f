/*
 * Tests the S3 browser activity against S3Fixture's proxy. setUp saves the current alias with the
 * right secret and stores report.pdf and img/photo.png under docs/. The Intent's data URI is the
 * endpoint and its extras name the bucket and start folder; ACTION_VIEW only browses, while
 * ACTION_PICK shows the bottom bar and returns a result. The entry helper waits until the title
 * names the folder and then finds a row in the list.
 */
package landanix.core.naed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.*;

import java.net.URL;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.s3.S3RemoteTFileSystem;

@RunWith(NaedTestRunner.class)
public class PickS3FileChooserActivityTest {

	@Before
	public void setUp() throws Exception {
		// The activity reads the current alias from preferences, so it must be saved before each
		// start; the failed-listing test overwrites it.
		S3Fixture.saveAlias(S3Fixture.SECRET);
		S3Fixture.put("docs/report.pdf", "pdf".getBytes());
		S3Fixture.put("docs/img/photo.png", "png".getBytes());
	}

	private static Intent intent(String action, String bucket) throws Exception {
		Intent intent = new Intent(action, Uri.parse(S3Fixture.endpoint()));
		intent.putExtra("s3_bucket", bucket);
		intent.putExtra("remote_folder", "/docs");
		return intent;
	}

	private static Activity start(Intent intent) {
		return Robolectric.buildActivity(PickS3FileChooserActivity.class, intent).setup().get();
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.browser_list);
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.browser_title)).getText().toString();
	}

	/** Waits for the folder's listing; returns the position of that name (null: the up entry). */
	private static int entry(Activity activity, String folder, String name) throws Exception {
		S3Fixture.idleUntil(() -> title(activity).equals(folder));
		assertEquals(folder, title(activity));
		for (int i = 0; i < list(activity).getCount(); i++) {
			TFile file = (TFile) list(activity).getItemAtPosition(i);
			// A null name matches the up entry by its type 3; otherwise the first row with that
			// name is taken.
			if (name == null ? file.getType() == 3 : name.equals(file.getName())) {
				return i;
			}
		}
		// Reaching this point means the name is not listed; the error carries it.
		throw new AssertionError(name);
	}

	private static void click(Activity activity, int position) {
		shadowOf(list(activity)).performItemClick(position);
	}

	@Test
	public void plainBrowserEntersFoldersGoesUpAndExits() throws Exception {
		Activity activity = start(intent(Intent.ACTION_VIEW, S3Fixture.BUCKET));
		assertEquals("application/pdf", ((TFile) list(activity).getItemAtPosition(entry(activity, "/docs", "report.pdf"))).getMimeType());
		// /docs shows three rows: the up entry, report.pdf, and img for the img/ prefix.
		assertEquals(3, list(activity).getCount());
		click(activity, entry(activity, "/docs", "img"));
		assertEquals("image/png", ((TFile) list(activity).getItemAtPosition(entry(activity, "/docs/img", "photo.png"))).getMimeType());
		// Going up from /docs/img must bring back /docs.
		click(activity, entry(activity, "/docs/img", null));
		entry(activity, "/docs", "report.pdf");
		assertEquals(View.GONE, activity.findViewById(R.id.browser_bottombar).getVisibility());
		activity.findViewById(R.id.toolbar_exit_label_id).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pickReturnsFirstSelectedFile() throws Exception {
		Activity activity = start(intent(Intent.ACTION_PICK, S3Fixture.BUCKET));
		// Pick mode hides the switch, transfer and exit controls.
		for (int id : new int[]{R.id.toolbar_switch_label_id, R.id.toolbar_transfer_label_id, R.id.toolbar_exit_label_id}) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_bottombar).getVisibility());
		click(activity, entry(activity, "/docs", "report.pdf"));
		activity.findViewById(R.id.bottombar_open_button_id).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The result data is the object's path in the bucket, not a full URL.
		assertEquals("/docs/report.pdf", result.getData().toString());
		assertEquals("application/pdf", result.getType());
	}

	@Test
	public void pickGivesFolderWhenFoldersOnlyAndCancelGivesCanceled() throws Exception {
		Intent intent = intent(Intent.ACTION_PICK, S3Fixture.BUCKET);
		intent.putExtra("typefilter", "folders_only");
		Activity activity = start(intent);
		entry(activity, "/docs", "img");
		// folders_only leaves two rows: the up entry and img.
		assertEquals(2, list(activity).getCount());
		activity.findViewById(R.id.bottombar_open_button_id).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// With no row chosen, the result is the current folder.
		assertEquals("/docs", shadowOf(activity).getResultIntent().getData().toString());

		activity = start(intent(Intent.ACTION_PICK, S3Fixture.BUCKET));
		activity.findViewById(R.id.bottombar_cancel_button_id).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void finishesAtOnceWithoutDataUri() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.putExtra("s3_bucket", S3Fixture.BUCKET);
		// Without the endpoint as data URI the activity finishes during setup.
		assertTrue(start(intent).isFinishing());
	}

	@Test
	public void failedListingShowsItsMessageAndAnEmptyList() throws Exception {
		// Each case is secret, bucket and expected toast: a wrong secret is refused by the proxy
		// and an unknown bucket fails the lookup.
		for (String[] c : new String[][]{{"wrong", S3Fixture.BUCKET, "Forbidden"}, {S3Fixture.SECRET, "nobucket", "The specified bucket does not exist"}}) {
			S3Fixture.saveAlias(c[0]);
			Intent intent = intent(Intent.ACTION_VIEW, c[1]);
			// Without remote_folder the listing starts at the root, "/".
			intent.removeExtra("remote_folder");
			Activity activity = start(intent);
			S3Fixture.idleUntil(() -> title(activity).equals("/"));
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertEquals(0, list(activity).getCount());
		}
	}

	@Test
	public void shareGivesLinksThatDownloadUntilTheDate() throws Exception {
		S3RemoteTFileSystem fs = new S3RemoteTFileSystem();
		fs.setS3Conf(S3Fixture.saveAlias(S3Fixture.SECRET));
		List<TFile> files = fs.listFiles(fs.convertAbsolutePathToTFile("/docs"));
		// The expiry date is two hours ahead, which is 7200 seconds.
		List<?> links = (List<?>) fs.share(files, new Date(System.currentTimeMillis() + 2 * 3600 * 1000));
		// The listing holds report.pdf and the img folder, yet one link comes back, so the folder
		// adds none.
		assertEquals(1, links.size());
		long expires = Long.parseLong(Uri.parse((String) links.get(0)).getQueryParameter("X-Amz-Expires"));
		// Some time passes between making the date and signing, so the expiry may fall up to 100
		// seconds short of 7200.
		assertTrue(String.valueOf(expires), expires > 7100 && expires <= 7200);
		assertEquals("pdf", new String(new URL((String) links.get(0)).openStream().readAllBytes()));
	}
}
