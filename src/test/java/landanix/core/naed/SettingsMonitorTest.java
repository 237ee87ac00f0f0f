package landanix.core.naed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import landanix.core.naed.client.s3design.AndroidS3Conf;
import landanix.core.naed.client.util.PBE;
import landanix.core.naed.remotesettings.RemoteSetting;

@RunWith(NaedTestRunner.class)
public class SettingsMonitorTest {

	/**
	 * logged() only sees log entries written under this tag, the monitor's class name.
	 */
	private static final String TAG = SettingsMonitor.class.getName();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private SharedPreferences prefs;
	private File home;
	/**
	 * Ciphers the test values in the form the monitor deciphers; linkRefusals builds a second PBE
	 * with another key to get a uid the monitor cannot read.
	 */
	private final PBE pbe = new PBE(null);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("landanix", 0);
		// Home is recreated per test, so folders created by one test never leak into the next.
		home = tmp.newFolder("home");
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.setHomeDir(home.getAbsolutePath());
		conf.save(prefs);
	}

	/**
	 * A value wrapped in braces is the ciphered form; plain values such as s3.alias=Team are also
	 * accepted, as settingsFileAddsThenUpdatesAlias shows.
	 */
	private String ciph(String s) {
		return "{" + pbe.cipherHexString(s) + "}";
	}

	private boolean logged(int type, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
			if (item.type == type && item.msg.startsWith(msg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when nothing was broadcast, which the tests use to assert that no add or update
	 * was announced.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	/**
	 * Writes content as UTF-8 to a new temp file and sets only the uid and local file path; the
	 * remote location stays unset.
	 */
	private RemoteSetting settings(String uid, String content) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		RemoteSetting rs = new RemoteSetting();
		rs.setUid(uid);
		rs.setSettingsLocalLocation(f.getAbsolutePath());
		return rs;
	}

	/**
	 * Loads the settings saved under the given alias name into a new object, so each check sees
	 * what is really stored in prefs.
	 */
	private AndroidS3Conf alias(String name) {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.load(prefs, name);
		return conf;
	}

	@Test
	public void reloadBroadcastRunsBuiltInImportThroughManifestReceiver() {
		app.sendBroadcast(new Intent(SettingsMonitor.ACTION_RELOADSETTINGS));
		// Idling the main looper delivers the broadcast to the receiver declared in the manifest;
		// without it nothing would have run yet.
		shadowOf(Looper.getMainLooper()).idle();

		// The built-in alias stays hidden: it deciphers to null, so no alias is stored
		assertTrue(logged(Log.INFO, "Added alias: null for " + SettingsMonitor.BUILTUID));
		assertFalse(logged(Log.ERROR, ""));
		assertTrue(new AndroidS3Conf().getAliasesByExtId(prefs, SettingsMonitor.BUILTUID).isEmpty());
		Intent added = lastBroadcast();
		assertEquals(SettingsActivity.ACTION_S3SETTINGS_ADDED, added.getAction());
		assertEquals(SettingsMonitor.BUILTUID, added.getStringExtra(SettingsMonitor.PARAM_UID));
		// No alias was stored, so the added broadcast carries the uid but no alias extra.
		assertFalse(added.hasExtra(SettingsMonitor.PARAM_ALIAS));
	}

	/**
	 * Name and location are always ciphered; the caller supplies the uid, ciphered or not, and the
	 * checksum text exactly as it should appear.
	 */
	private Uri link(String action, String uid, String cs) {
		return Uri.parse("naed://settings?x-action=" + action + "&uid=" + uid + "&name=" + ciph("Team")
				+ "&location=" + ciph("https://files.example/team") + "&cs=" + cs);
	}

	@Test
	public void addLinkWithMatchingCrcGivesRemoteSetting() {
		// 2F5A: CRC-16/CCITT-FALSE of "o7.p3" + "Team" + "https://files.example/team"
		RemoteSetting rs = SettingsMonitor.onReceiveURI(link("add", ciph("o7.p3"), "2f5a"));
		assertEquals("o7.p3", rs.getUid());
		assertEquals("https://files.example/team", rs.getLocation());
		// A link that is accepted is expected to yield membership CUSTOM.
		assertEquals("CUSTOM", rs.getMembership());
	}

	@Test
	public void linkRefusals() {
		// Refused because the checksum differs from the matching 2F5A in its last digit.
		assertNull(SettingsMonitor.onReceiveURI(link("add", ciph("o7.p3"), "2F5B")));
		// Right checksum, but the action is remove, so no RemoteSetting is returned.
		assertNull(SettingsMonitor.onReceiveURI(link("remove", ciph("o7.p3"), "2F5A")));
		String otherKey = "{" + new PBE("another key").cipherHexString("o7.p3") + "}";
		// The uid is ciphered under another key, so it does not decipher and the link is refused.
		assertNull(SettingsMonitor.onReceiveURI(link("add", otherKey, "2F5A")));
		assertNull(SettingsMonitor.onReceiveURI(null));
	}

	@Test
	public void settingsFileAddsThenUpdatesAlias() throws Exception {
		// Lines end in CRLF here, and the second and third files end in a bare LF, so both endings
		// must parse. The relative s3.localdir becomes home/NAED/team/local, and the absolute
		// /NAED/team/sync becomes home/NAED/team/sync.
		String file = "s3.alias=Team\r\ns3.url=" + ciph("https://s3.example") + "\r\ns3.keyid=fileKeyId\r\n"
				+ "s3.key=fileKey\r\ns3.localdir=team/local\r\ns3.sync.localdir=/NAED/team/sync\r\ns3.bucket=";
		RemoteSetting rs = settings("o7.p3", file + "one\r\n");
		rs.setOverrideRWKeyId("ovKeyId");
		rs.setOverrideRWAccessKey("ovKey");
		SettingsMonitor monitor = new SettingsMonitor();
		assertTrue(monitor.addOrUpdateSettingsFromRemoteSetting(app, rs));

		AndroidS3Conf conf = alias("Team");
		assertEquals("o7.p3", conf.getExtid());
		assertEquals("https://s3.example", conf.getUrl());
		assertEquals("ovKeyId", conf.getKeyId());
		assertEquals("ovKey", conf.getKey());
		assertEquals("one", conf.getBucket());
		File sync = new File(home, "NAED/team/sync");
		assertEquals(sync.getAbsolutePath(), conf.getSyncLocalDirectory());
		assertTrue(sync.isDirectory() && new File(home, "NAED/team/local").isDirectory());
		Intent added = lastBroadcast();
		assertEquals(SettingsActivity.ACTION_S3SETTINGS_ADDED, added.getAction());
		assertEquals("o7.p3", added.getStringExtra(SettingsMonitor.PARAM_UID));
		assertEquals("Team", added.getStringExtra(SettingsMonitor.PARAM_ALIAS));

		monitor.addOrUpdateSettingsFromRemoteSetting(app, settings("o7.p3", file + "two\n"));
		assertEquals("two", alias("Team").getBucket());
		assertEquals(SettingsActivity.ACTION_S3SETTINGS_UPDATED, lastBroadcast().getAction());
		assertEquals("Team", lastBroadcast().getStringExtra(SettingsMonitor.PARAM_ALIAS));
		assertEquals(1, new AndroidS3Conf().getAliasesByExtId(prefs, "o7.p3").size());

		// Saves the stored settings again under a second alias name, so two aliases hold the same
		// values before the next update.
		AndroidS3Conf copy = new AndroidS3Conf();
		copy.load(prefs);
		copy.setCurrentAlias("Team copy");
		copy.save(prefs);
		monitor.addOrUpdateSettingsFromRemoteSetting(app, settings("o7.p3", file + "three\n"));
		assertEquals(sync.getAbsolutePath(), alias("Team").getSyncLocalDirectory());
		assertEquals(sync.getAbsolutePath(), alias("Team copy").getSyncLocalDirectory());
		// The stored sync path is already absolute; this checks it is not resolved a second time
		// by prefixing home/NAED to it.
		assertFalse(new File(home, "NAED" + home.getAbsolutePath()).exists());
	}

	@Test
	public void myFilesNeedsOverallLoginAndUsesIt() throws Exception {
		String u = SettingsMonitor.MYFILESRFUSER;
		// The paths use MYFILESRFUSER where the signed-in login is meant to go.
		String file = "s3.alias=MyFiles\ns3.localdir=" + u + "/local\ns3.remotedir=/" + u
				+ "\ns3.sync.localdir=" + u + "/sync\ns3.sync.remotedir=/" + u + "\n";
		SettingsMonitor monitor = new SettingsMonitor();
		// Without an overall login the file is refused: it returns false, stores no alias and
		// sends no broadcast.
		assertFalse(monitor.addOrUpdateSettingsFromRemoteSetting(app, settings(SettingsMonitor.MYFILESUID, file)));
		assertTrue(new AndroidS3Conf().getAliasesByExtId(prefs, SettingsMonitor.MYFILESUID).isEmpty());
		assertNull(lastBroadcast());

		AndroidS3Conf global = new AndroidS3Conf();
		global.load(prefs);
		global.setAuthLoginOverall(" Ann@Example.com ");
		global.save(prefs);
		monitor.addOrUpdateSettingsFromRemoteSetting(app, settings(SettingsMonitor.MYFILESUID, file));
		File sync = new File(home, "NAED/ann@example.com/sync");
		assertEquals(sync.getAbsolutePath(), alias("MyFiles").getSyncLocalDirectory());
		assertTrue(sync.isDirectory());
		// Once the login is set, a file holding only the alias name is still accepted.
		assertTrue(monitor.addOrUpdateSettingsFromRemoteSetting(app, settings(SettingsMonitor.MYFILESUID, "s3.alias=MyFiles\n")));
	}

	@Test
	public void noSettingsFileAddsNothing() {
		SettingsMonitor monitor = new SettingsMonitor();
		// A null RemoteSetting returns false.
		assertFalse(monitor.addOrUpdateSettingsFromRemoteSetting(app, null));
		RemoteSetting missing = new RemoteSetting();
		missing.setUid("o7.p3");
		missing.setSettingsLocalLocation(new File(home, "none.txt").getAbsolutePath());
		// The settings file does not exist; the return value is not checked, only that no alias
		// and no broadcast result.
		monitor.addOrUpdateSettingsFromRemoteSetting(app, missing);
		assertTrue(new AndroidS3Conf().getAliasesByExtId(prefs, "o7.p3").isEmpty());
		assertNull(lastBroadcast());
	}
}
