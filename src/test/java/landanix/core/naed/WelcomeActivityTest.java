/*
 * Robolectric tests for WelcomeActivity, covering the sign-in page, the guest choice, links that
 * open pages in a popup, the storage location page, and how SettingsActivity shows saved values.
 * setUp starts StandInServer, which answers the sign-in requests, and marks external storage as
 * mounted, so the default home is the external storage directory. signIn fills the two fields,
 * clicks the button and waits for the info text. popupUrl reads the page loaded in the latest
 * dialog's WebView, and saved() reloads the stored settings so checks see what was really written.
 */
package landanix.core.naed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import landanix.core.naed.client.s3design.AndroidS3Conf;
import landanix.stubs.StandInServer;

@RunWith(NaedTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * The language parameter is expected to be empty in every popup URL the tests check.
	 */
	private static final String REGISTER = "https://www.sharedfiles.example/Home/Register?language=";

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("landanix", Context.MODE_PRIVATE);
	}

	private static String text(WelcomeActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void signIn(WelcomeActivity activity, String login, String password) throws Exception {
		((EditText) activity.findViewById(R.id.welcome_login_overall_value_id)).setText(login);
		((EditText) activity.findViewById(R.id.welcome_password_overall_value_id)).setText(password);
		activity.findViewById(R.id.welcome_signin_overall_button_id).performClick();
		waitForAnswer(activity);
	}

	/**
	 * Polls up to 200 times, 50 ms apart, until the info text is non-empty, idling the main looper
	 * so the answer is applied; it never fails on its own, so callers assert the text.
	 */
	private static void waitForAnswer(WelcomeActivity activity) throws Exception {
		for (int i = 0; i < 200 && text(activity, R.id.options_signin_overall_info_id).isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Expects the popup content to hold one group with the Exit button first and the WebView
	 * second.
	 */
	private static String popupUrl() {
		Dialog popup = ShadowDialog.getLatestDialog();
		ViewGroup layout = (ViewGroup) popup.findViewById(android.R.id.content);
		layout = (ViewGroup) layout.getChildAt(0);
		assertEquals("Exit", ((Button) layout.getChildAt(0)).getText().toString());
		return shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl();
	}

	private static AndroidS3Conf saved() {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(RuntimeEnvironment.getApplication().getSharedPreferences("landanix", Context.MODE_PRIVATE));
		return conf;
	}

	@Test
	public void startsOnSignInPageAndAsksForStorage() {
		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		ViewFlipper flipper = activity.findViewById(R.id.welcome_viewflipper_id);
		assertEquals(R.id.welcome_viewflipper_signin_id, flipper.getCurrentView().getId());
		assertEquals("Sign in to your account, or create one.", text(activity, R.id.welcome_title_textview_id));
		assertEquals("Email", text(activity, R.id.welcome_email_label_id));
		assertEquals("Password", text(activity, R.id.welcome_password_label_id));
		assertEquals("you@example.com", ((EditText) activity.findViewById(R.id.welcome_login_overall_value_id)).getHint().toString());
		assertEquals("Your password", ((EditText) activity.findViewById(R.id.welcome_password_overall_value_id)).getHint().toString());
		assertEquals("Sign in", text(activity, R.id.welcome_signin_overall_button_id));
		assertEquals("Skip", text(activity, R.id.welcome_skip_overall_button_id));

		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		activity.onRequestPermissionsResult(WelcomeActivity.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
		// Denying the storage permission is expected to show this toast.
		assertEquals("Storage permission is required to keep your files.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInSavesAccountAndOpensSettings() throws Exception {
		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		signIn(activity, "user@sharedfiles.example", "user-secret");

		assertEquals("Signed in.", text(activity, R.id.options_signin_overall_info_id));
		assertEquals("user@sharedfiles.example", saved().getAuthLoginOverall());
		// The password is read straight from prefs under the key "authpwdoverall".
		assertEquals("user-secret", prefs.getString("authpwdoverall", null));
		// A successful sign-in also saves the external storage directory as home.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), saved().getHomeDir());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signInRefusalsAndErrors() throws Exception {
		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		signIn(activity, "user@sharedfiles.example", "");
		// An empty password is refused before any request, and no dialog is shown.
		assertEquals("Email and password are mandatory.", text(activity, R.id.options_signin_overall_info_id));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		signIn(activity, "user@sharedfiles.example", "wrong");
		assertEquals("Sign in failed: wrong email or password.", text(activity, R.id.options_signin_overall_info_id));
		signIn(activity, "nobody@sharedfiles.example", "user-secret");
		// An unknown email gets the same message as a wrong password.
		assertEquals("Sign in failed: wrong email or password.", text(activity, R.id.options_signin_overall_info_id));

		// With the server stopped, the request fails; finally restarts it even if signIn throws.
		StandInServer.stop();
		try {
			signIn(activity, "user@sharedfiles.example", "user-secret");
		} finally {
			StandInServer.start();
		}
		assertEquals("Sign in is not available now, please try again later.", text(activity, R.id.options_signin_overall_info_id));
		// After that failure no login is saved and the activity stays open.
		assertNull(saved().getAuthLoginOverall());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void guestProceedsOrRegisters() throws Exception {
		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		activity.findViewById(R.id.welcome_signin_guest_button_id).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button opens the register page in the popup instead of signing in.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(REGISTER, popupUrl());

		activity.findViewById(R.id.welcome_signin_guest_button_id).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForAnswer(activity);
		assertEquals("Signed in.", text(activity, R.id.options_signin_overall_info_id));
		assertEquals("guest@sharedfiles.example", saved().getAuthLoginOverall());
	}

	@Test
	public void linksOpenTheirPagesInThePopup() {
		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		TextView title = activity.findViewById(R.id.welcome_title_textview_id);
		Spanned spanned = (Spanned) title.getText();
		ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
		// The clickable span covers exactly "create one" in the title.
		assertEquals("create one", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
		links[0].onClick(title);
		assertEquals(REGISTER, popupUrl());

		activity.findViewById(R.id.welcome_signin_resetpassword_id).performClick();
		assertTrue(popupUrl().contains("/ctl/SendPassword/"));
		Dialog popup = ShadowDialog.getLatestDialog();
		((ViewGroup) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void openRegisterRemovesTheFirstGuestAlias() {
		for (String alias : new String[]{"Work", "My Guest files", "guest two"}) {
			AndroidS3Conf conf = saved();
			conf.resetS3Settings();
			conf.setCurrentAlias(alias);
			conf.save(prefs);
		}
		// With open_register set to "TRUE", only "My Guest files" is removed; the later "guest
		// two" survives and stays current.
		Robolectric.buildActivity(WelcomeActivity.class, new Intent().putExtra("open_register", "TRUE")).setup();
		assertEquals(Arrays.asList("Work", "guest two"), saved().getAliases());
		assertEquals("guest two", saved().getCurrentAlias());
		assertEquals(REGISTER, popupUrl());
	}

	@Test
	public void locationPageBrowsesCleansAndApplies() throws Exception {
		StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
		// A removable volume is added before the activity starts.
		shadowOf(storage).addStorageVolume(new StorageVolume.Builder("sd", Environment.getExternalStorageDirectory(), "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setRemovable(true).build());
		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		signIn(activity, "user@sharedfiles.example", "user-secret");
		ViewFlipper flipper = activity.findViewById(R.id.welcome_viewflipper_id);
		// A successful sign-in moves the flipper to the location page.
		assertEquals(R.id.welcome_viewflipper_location_id, flipper.getCurrentView().getId());
		assertEquals("Choose where the NAED folder keeps your files", text(activity, R.id.welcome_title_textview_location_id));

		EditText home = activity.findViewById(R.id.welcome_home_value_id);
		activity.findViewById(R.id.welcome_home_browserinternal_button_id).performClick();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), home.getText().toString());
		activity.findViewById(R.id.welcome_home_clean_button_id).performClick();
		assertEquals("", home.getText().toString());

		activity.findViewById(R.id.welcome_home_browserexternal_button_id).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
		// The tree URI returned by the picker fills the field, and its permission must be
		// persisted so it can be used later.
		shadowOf(activity).receiveResult(pick, WelcomeActivity.RESULT_OK, new Intent().setData(tree));
		assertEquals(tree.toString(), home.getText().toString());
		assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

		activity.findViewById(R.id.welcome_home_apply_button_id).performClick();
		// Apply saves the tree URI itself as the home directory.
		assertEquals(tree.toString(), saved().getHomeDir());
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void locationSkipSavesDefaultStorage() throws Exception {
		WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
		// Skipping the location page saves the default external storage directory.
		activity.findViewById(R.id.welcome_skip_overall_home_button_id).performClick();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), saved().getHomeDir());
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsShowAndReloadSavedValues() {
		AndroidS3Conf conf = saved();
		conf.setHomeDir("/sdcard/home");
		conf.setCurrentAlias("Work");
		conf.save(prefs);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		assertEquals("/sdcard/home", ((TextView) settings.findViewById(R.id.settings_homedir_value)).getText().toString());
		assertEquals("Work", ((TextView) settings.findViewById(R.id.settings_aliases_value)).getText().toString());

		// resetS3Settings before the new alias name adds a second alias "Photos" next to "Work".
		conf.resetS3Settings();
		conf.setCurrentAlias("Photos");
		conf.save(prefs);
		settings.sendBroadcast(new Intent(SettingsActivity.ACTION_S3SETTINGS_ADDED).setPackage(settings.getPackageName()));
		// After the broadcast is delivered, the settings screen reloads and lists both aliases,
		// one per line.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Work\nPhotos", ((TextView) settings.findViewById(R.id.settings_aliases_value)).getText().toString());
	}
}
