/*
 * Keeps the app's S3 storage settings in step with two sources: a built-in table of settings, and
 * setting descriptions that arrive through a URI or a local settings file. Values in the table or
 * the file can be hex wrapped in braces, deciphered with PBE, or plain text, which is used as is.
 * Each source builds one set of values keyed by a uid. addOrUpdateSettings then loads the stored
 * AndroidS3Conf from the "landanix" shared preferences. It either overwrites every alias already
 * linked to that uid or creates a new alias, saves it, and broadcasts an added or updated intent.
 * A reload broadcast replays the built-in table under BUILTUID.
 */
package landanix.core.naed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.local.LocalTFileSystem;
import landanix.core.naed.client.s3design.AndroidS3Conf;
import landanix.core.naed.client.util.CRC16;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.LogHelper;
import landanix.core.naed.client.util.PBE;
import landanix.core.naed.remotesettings.RemoteSetting;

/**
 * Broadcast receiver that only acts on ACTION_RELOADSETTINGS; its static helpers onReceiveURI and
 * decipher can be called without an instance.
 */
public class SettingsMonitor extends BroadcastReceiver {
	private static final String TAG = SettingsMonitor.class.getName();

	private static final String APPPACKAGEPREFIX = "landanix.nemra.child";

	// For internal notification
	public static final String ACTION_RELOADSETTINGS = SettingsMonitor.class
			.getName() + ".action.RELOADSETTINGS";
	/**
	 * Extra keys that internalNotification puts on the added and updated broadcasts, so listeners
	 * can tell which uid and alias changed.
	 */
	public static final String PARAM_UID = "param_uid";
	public static final String PARAM_ALIAS = "param_alias";

	/**
	 * Placeholder text that addOrUpdateSettings replaces with the signed-in login in the
	 * directories of the MYFILESUID setting; replaceAll treats it as a regular expression, so each
	 * '.' in it matches any character.
	 */
	public static final String MYFILESRFUSER = "rfuser@domain.com";
	/**
	 * Uids are compared ignoring case; settings saved under either of these uids get the sync
	 * connect mode "online" forced on every alias they touch.
	 */
	public static final String MYFILESUID = "o1.p2";
	public static final String BUILTUID = "o5.p0";

	/**
	 * Load built-in settings
	 */
	private static final HashMap<String, String> builtIn = new HashMap<String, String>();
	static {
		// alias
		builtIn.put(normalize("s3.alias"),
				"{3D4C072F81F8AF7D}");
		// url
		builtIn.put(
				normalize("s3.url"),
				"{E5E01C09A8E924D0BFCE9F540C5B67A87A8B38573B3F2811}");
		// rw keyid
		builtIn.put(
				normalize("s3.keyid"),
				"{96B430BAE77625D458AFD7B68B488108C4D2B3A36202202C}");
		// rw accesskey
		builtIn.put(
				normalize("s3.key"),
				"{A49993C501A241CC625A9E31D4021A6BB444476766B386EA337A1562828F4C0DB2A234C41D8D29497E7A5BD63DD54DD1}");
		// bucket
		builtIn.put(normalize("s3.bucket"),
				"{42B054C84A333D76}");
		// ACL
		builtIn.put(normalize("s3.acl"),
				"{AAB534FFA962C5A8}");
		// local dir
		builtIn.put(
				normalize("s3.localdir"),
				"{4EA3C2698581C669548E510E81AB0215A8977F99CE94BEE4}");
		// remote dir
		builtIn.put(normalize("s3.remotedir"),
				"{2BAACA6C46ACE515}");
		// resume uploads/downloads
		builtIn.put(normalize("s3.resume"),
				"{77367C66124A6A48}");

		// sync type
		builtIn.put(normalize("s3.sync.type"),
				"{52404001038472F1DA02ABE928ACF010}");
		// sync local dir
		builtIn.put(
				normalize("s3.sync.localdir"),
				"{4EA3C2698581C669548E510E81AB0215A8977F99CE94BEE4}");
		// sync remote dir
		builtIn.put(normalize("s3.sync.remotedir"),
				"{2BAACA6C46ACE515}");
		// sync include subdirectories dir
		builtIn.put(
				normalize("s3.sync.includedirectories"),
				"{77367C66124A6A48}");
		// sync delete discrepancies
		builtIn.put(
				normalize("s3.sync.deletediscrepancies"),
				"{77367C66124A6A48}");
		// sync network type
		builtIn.put(normalize("s3.sync.network"), "");
		// sync schedule
		builtIn.put(normalize("s3.sync.schedule"),
				"{5D8C5D9F3F4FEA86}");
		// Values with no braces, such as this empty string, come out of decipher unchanged and are
		// passed on as plain text.
		builtIn.put(normalize("s3.sync.schedule.offset"), "");
		// Overall
		builtIn.put(normalize("s3.sync.network.overall"), "");
		builtIn.put(normalize("s3.sync.schedule.overall"), "");
		builtIn.put(normalize("s3.sync.schedule.offset.overall"), "");
		builtIn.put(normalize("s3.sync.report"),
				"{1C4513AB4C6DDEEEE7DA71F41F1E19E6}");

		// Keys go through normalize, so the same key in dotted or underscored form reaches the
		// same entry; for example, a file line with key "s3_auth_url" matches this one.
		builtIn.put(
				normalize("s3.auth.url"),
				"{0DED59BA9753291E64D0CE280322CCEF31A2ACDB5EBD558462F3DD46F61D22FE0D45B822227810DA3001BFDDCEE16E74FD4750AF4FDA6095}");
		builtIn.put(normalize("s3.auth.login"), "");
		builtIn.put(normalize("s3.auth.pwd"), "");
		// Plain values like "CUSTOM", "BUILTIN" and "false" skip deciphering because they are not
		// wrapped in braces.
		builtIn.put(normalize("s3.membership"), "CUSTOM");
		builtIn.put(normalize("s3.resourcesdir"), "BUILTIN");
		builtIn.put(normalize("s3.security.level"), "{F3440CDF72E33DF2}");
		builtIn.put(normalize("s3.security.categories"), "");
		builtIn.put(normalize("s3.security.authorizationstatus"), "false");
		builtIn.put(normalize("s3.security.managestatus"), "false");
		builtIn.put(normalize("s3.delivery.policy"),
				"{C38A9ECACFD9F049}");

		builtIn.put(normalize("s3.category.install"), "");

	}

	/**
	 * 
	 * @method onReceive 
	 * @description Main receiver for getting setting notifications.
	 * Reloads the built-in settings on ACTION_RELOADSETTINGS.
	 *       
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is logged before any filtering, so actions other than reload are logged but
		// change nothing.
		LogHelper.i(TAG, intent.getAction() + " starting");
		long start = System.currentTimeMillis();
		try {
			// Any exception from the import is caught here and logged, so a failed reload never
			// escapes the receiver; the time is still logged afterwards.
			processImportOrUpdate(context, intent);
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
		long duration = System.currentTimeMillis() - start;
		LogHelper.i(TAG, intent.getAction() + " completed in " + duration
				+ "ms");
	}

	/**
	 * 
	 * @method onReceiveURI
	 * @param uri
	 * @return the remote setting described by the uri, or null
	 * @description Page receiver for getting setting notifications
	 */
	public static synchronized RemoteSetting onReceiveURI(Uri uri) {

		// Stays null for every early exit: a null uri, an action other than "add", a value missing
		// after deciphering, a CRC mismatch, or an exception.
		RemoteSetting remoteSetting = null;

		if (uri == null) {
			return remoteSetting;
		}

		try {
			// The action is matched ignoring case, so "add" and "ADD" both build a setting.
			String action = uri.getQueryParameter("x-action");

			if (action != null && action.equalsIgnoreCase("add")) {
				String crc = uri.getQueryParameter("cs");
				String uidCiphered = uri.getQueryParameter("uid");
				String nameCiphered = uri.getQueryParameter("name");
				String locationCiphered = uri.getQueryParameter("location");

				// Decipher
				PBE pbeCipher = new PBE(null);
				String uid = decipher(pbeCipher, uidCiphered);
				String name = decipher(pbeCipher, nameCiphered);
				String location = decipher(pbeCipher, locationCiphered);

				// Test
				if (uid == null || name == null || location == null) {
					return remoteSetting;
				}

				// CRC
				if (crc != null && crc.length() > 0) {
					try {
						// The checksum covers the deciphered values joined with no separator, in
						// the order uid, name, location, encoded as UTF-8.
						String messageToCompare = uid + name + location;
						String crcComputed = new CRC16().compute(messageToCompare.getBytes("UTF8"));
						// If compute returns null, or the try block throws, the mismatch return is
						// never reached and the setting is still built below.
						if (crcComputed != null) {
							crcComputed = crcComputed.toUpperCase();
							crc = crc.toUpperCase();
							if (!crc.equalsIgnoreCase(crcComputed)) {
								LogHelper.i(TAG, "CRC does not match " + crc + "/" + crcComputed);
								return remoteSetting;
							} else {
								LogHelper.i(TAG, "CRC does  match");
							}
						}
					} catch (Exception e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				}

				// Ok
				remoteSetting = new RemoteSetting();
				remoteSetting.setUid(uid);
				remoteSetting.setName(name);
				remoteSetting.setLocation(location);

				// Settings taken from a uri are always marked as CUSTOM membership, not
				// authenticated and external, whatever the uri says.
				remoteSetting.setMembership("CUSTOM");

				remoteSetting.setAuthenticated(false);
				remoteSetting.setExternal(true);

			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}

		return remoteSetting;
	}

	/**
	 * Synchronized on this receiver instance, so two reloads on the same instance cannot
	 * interleave.
	 */
	private synchronized void processImportOrUpdate(Context context,
			Intent intent) {

		if (ACTION_RELOADSETTINGS.equals(intent.getAction())) {
			processImportOrUpdate(context);
		}
	}

	/**
	 * The arguments are positional and must follow addOrUpdateSettings' parameter order exactly;
	 * in that order delivery policy comes after manage status and before the install category.
	 */
	private synchronized void processImportOrUpdate(Context context) {
		// Built-in settings
		this.addOrUpdateSettings(context, BUILTUID,
				builtIn.get(normalize("s3.alias")),
				builtIn.get(normalize("s3.url")),
				builtIn.get(normalize("s3.keyid")),
				builtIn.get(normalize("s3.key")),
				builtIn.get(normalize("s3.bucket")),
				builtIn.get(normalize("s3.acl")),
				builtIn.get(normalize("s3.localdir")),
				builtIn.get(normalize("s3.remotedir")),
				builtIn.get(normalize("s3.resume")),
				builtIn.get(normalize("s3.sync.type")),
				builtIn.get(normalize("s3.sync.localdir")),
				builtIn.get(normalize("s3.sync.remotedir")),
				builtIn.get(normalize("s3.sync.includedirectories")),
				builtIn.get(normalize("s3.sync.deletediscrepancies")),
				builtIn.get(normalize("s3.sync.network")),
				builtIn.get(normalize("s3.sync.schedule")),
				builtIn.get(normalize("s3.sync.schedule.offset")),
				builtIn.get(normalize("s3.sync.network.overall")),
				builtIn.get(normalize("s3.sync.schedule.overall")),
				builtIn.get(normalize("s3.sync.schedule.offset.overall")),
				builtIn.get(normalize("s3.sync.report")),
				builtIn.get(normalize("s3.auth.url")),
				builtIn.get(normalize("s3.auth.login")),
				builtIn.get(normalize("s3.auth.pwd")),
				builtIn.get(normalize("s3.membership")),
				builtIn.get(normalize("s3.resourcesdir")),
				builtIn.get(normalize("s3.security.level")),
				builtIn.get(normalize("s3.security.categories")),
				builtIn.get(normalize("s3.security.authorizationstatus")),
				builtIn.get(normalize("s3.security.managestatus")),
				builtIn.get(normalize("s3.delivery.policy")),
				builtIn.get(normalize("s3.category.install")));
	}

	/**
	 * Builds the values for a remote setting and saves them under its uid. Precedence rises in
	 * three steps: fields of the remote setting, then key=value lines of its local settings file,
	 * then non-empty override key id and access key. Returns false when the file is missing,
	 * unreadable or empty, or when addOrUpdateSettings refuses.
	 */
	public boolean addOrUpdateSettingsFromRemoteSetting(Context context,
			RemoteSetting remoteSetting) {

		if (remoteSetting == null) {
			return false;
		}

		boolean result = false;
		HashMap<String, String> values = new HashMap<String, String>();

		// Load the local settings file
		String settingsLocalFile = remoteSetting.getSettingsLocalLocation();
		// loadFile returns null on any read failure, including a null path, so both failure and an
		// empty file stop the import before any value is saved.
		String s3SettingsContent = loadFile(settingsLocalFile);
		if (s3SettingsContent == null || s3SettingsContent.length() == 0) {
			return result;
		}

		// Load some configuration from the remote setting
		// Auth
		values.put(normalize("s3.auth.url"), remoteSetting.getAuthurl());
		values.put(normalize("s3.auth.login"), remoteSetting.getLogin());
		values.put(normalize("s3.auth.pwd"), remoteSetting.getPassword());
		// Membership
		values.put(normalize("s3.membership"), remoteSetting.getMembership());
		// Resources
		values.put(normalize("s3.resourcesdir"), remoteSetting.getLocation());
		// Security
		values.put(normalize("s3.security.level"),
				String.valueOf(remoteSetting.getSecurityLevel()));
		values.put(normalize("s3.security.categories"),
				remoteSetting.getCategories());
		values.put(normalize("s3.security.authorizationstatus"),
				String.valueOf(remoteSetting.isAuthorizationStatus()));
		values.put(normalize("s3.security.managestatus"),
				String.valueOf(remoteSetting.isManageStatus()));
		values.put(normalize("s3.delivery.policy"),
				String.valueOf(remoteSetting.getDeliveryPolicy()));
		values.put(normalize("s3.category.install"),
				remoteSetting.getAppCategoryOnInstall());

		// Parse the key=value lines of the settings file; they override the
		// values above
		StringTokenizer tokenizer = new StringTokenizer(s3SettingsContent, "\n");
		while (tokenizer.hasMoreTokens()) {
			String param = tokenizer.nextToken();
			if (param.endsWith("\r")) {
				param = param.substring(0, param.length() - 1);
			}
			// Only the first '=' splits, so "s3.bucket=a=b" gives key "s3.bucket" and value "a=b";
			// lines without '=' or starting with '=' (index 0) are ignored.
			int index = param.indexOf("=");
			if (index > 0) {
				String key = param.substring(0, index);
				String val = param.substring(index + 1, param.length());
				if (key != null && val != null) {
					// A later line with the same normalized key replaces an earlier one.
					values.put(normalize(key), val);
				}
			}
		}

		// Override the rw keys if provided
		if (remoteSetting.getOverrideRWKeyId() != null
				&& remoteSetting.getOverrideRWKeyId().length() > 0) {
			values.put(normalize("s3.keyid"),
					remoteSetting.getOverrideRWKeyId());
		}
		if (remoteSetting.getOverrideRWAccessKey() != null
				&& remoteSetting.getOverrideRWAccessKey().length() > 0) {
			values.put(normalize("s3.key"),
					remoteSetting.getOverrideRWAccessKey());
		}

		// Alias, URL, bucket, ACL, directories and sync values only come from the file; keys it
		// lacks reach addOrUpdateSettings as null and are not set.
		result = addOrUpdateSettings(context, remoteSetting.getUid(),
				values.get(normalize("s3.alias")),
				values.get(normalize("s3.url")),
				values.get(normalize("s3.keyid")),
				values.get(normalize("s3.key")),
				values.get(normalize("s3.bucket")),
				values.get(normalize("s3.acl")),
				values.get(normalize("s3.localdir")),
				values.get(normalize("s3.remotedir")),
				values.get(normalize("s3.resume")),
				values.get(normalize("s3.sync.type")),
				values.get(normalize("s3.sync.localdir")),
				values.get(normalize("s3.sync.remotedir")),
				values.get(normalize("s3.sync.includedirectories")),
				values.get(normalize("s3.sync.deletediscrepancies")),
				values.get(normalize("s3.sync.network")),
				values.get(normalize("s3.sync.schedule")),
				values.get(normalize("s3.sync.schedule.offset")),
				values.get(normalize("s3.sync.network.overall")),
				values.get(normalize("s3.sync.schedule.overall")),
				values.get(normalize("s3.sync.schedule.offset.overall")),
				values.get(normalize("s3.sync.report")),
				values.get(normalize("s3.auth.url")),
				values.get(normalize("s3.auth.login")),
				values.get(normalize("s3.auth.pwd")),
				values.get(normalize("s3.membership")),
				values.get(normalize("s3.resourcesdir")),
				values.get(normalize("s3.security.level")),
				values.get(normalize("s3.security.categories")),
				values.get(normalize("s3.security.authorizationstatus")),
				values.get(normalize("s3.security.managestatus")),
				values.get(normalize("s3.delivery.policy")),
				values.get(normalize("s3.category.install")));

		return result;
	}

	/**
	 * Reads the whole file in 1024-byte chunks into memory and decodes it as UTF-8. Any exception
	 * is logged and gives null. The stream is closed in finally whether or not reading failed.
	 */
	private String loadFile(String settingsLocalFile) {
		String result = null;
		FileInputStream fin = null;
		try {
			byte[] buf = new byte[1024];
			fin = new FileInputStream(settingsLocalFile);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int tot = -1;
			while ((tot = fin.read(buf)) != -1) {
				bout.write(buf, 0, tot);
			}
			result = new String(bout.toByteArray(), "UTF8");
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Core save step shared by both import paths. It deciphers each argument, loads the stored
	 * configuration, and then takes one of two branches. If aliases are linked to uid, each is
	 * reloaded, patched and saved, with one updated broadcast per alias. Otherwise a single new
	 * alias is created, saved and announced. Returns false only for MYFILESUID without a stored
	 * login; otherwise true, even when nothing could be deciphered.
	 */
	private boolean addOrUpdateSettings(Context context, String uid,
			String _alias, String _url, String _keyId, String _key,
			String _bucket, String _acl, String _localdir, String _remotedir,
			String _resume, String _syncClientType, String _syncLocaldir,
			String _syncRemotedir, String _syncIncludeSubDirectoriesdir,
			String _syncDeleteDiscrepancies, String _syncNetwork,
			String _syncSchedule, String _syncScheduleOffset,
			String _syncNetworkOverall, String _syncScheduleOverall,
			String _syncScheduleOffsetOverall, String _syncReport,
			String _authUrl, String _authLogin, String _authPwd,
			String _membership, String _resourceDirectory,
			String _securityLevel, String _securityCategories,
			String _authorizationStatus, String _manageStatus,
			String _deliveryPolicy, String _appCategoryOnInstall) {

		// Decipher
		PBE pbeCipher = new PBE(null);
		String alias = decipher(pbeCipher, _alias);
		String url = decipher(pbeCipher, _url);
		String keyId = decipher(pbeCipher, _keyId);
		String key = decipher(pbeCipher, _key);
		String bucket = decipher(pbeCipher, _bucket);
		String acl = decipher(pbeCipher, _acl);
		String localdir = decipher(pbeCipher, _localdir);
		String remotedir = decipher(pbeCipher, _remotedir);
		String resume = decipher(pbeCipher, _resume);
		String syncClientType = decipher(pbeCipher, _syncClientType);
		String syncLocaldir = decipher(pbeCipher, _syncLocaldir);
		String syncRemotedir = decipher(pbeCipher, _syncRemotedir);
		String syncIncludeSubDirectoriesdir = decipher(pbeCipher,
				_syncIncludeSubDirectoriesdir);
		String syncDeleteDiscrepancies = decipher(pbeCipher,
				_syncDeleteDiscrepancies);
		String syncNetwork = decipher(pbeCipher, _syncNetwork);
		String syncSchedule = decipher(pbeCipher, _syncSchedule);
		String syncScheduleOffset = decipher(pbeCipher, _syncScheduleOffset);
		String syncNetworkOverall = decipher(pbeCipher, _syncNetworkOverall);
		String syncScheduleOverall = decipher(pbeCipher, _syncScheduleOverall);
		String syncScheduleOffsetOverall = decipher(pbeCipher,
				_syncScheduleOffsetOverall);
		String syncReport = decipher(pbeCipher, _syncReport);
		String authUrl = decipher(pbeCipher, _authUrl);
		String authLogin = decipher(pbeCipher, _authLogin);
		String authPwd = decipher(pbeCipher, _authPwd);
		String membership = decipher(pbeCipher, _membership);
		String resourceDirectory = decipher(pbeCipher, _resourceDirectory);
		String securityLevel = decipher(pbeCipher, _securityLevel);
		String deliveryPolicy = decipher(pbeCipher, _deliveryPolicy);
		String securityCategories = decipher(pbeCipher, _securityCategories);
		String authorizationStatus = decipher(pbeCipher, _authorizationStatus);
		String manageStatus = decipher(pbeCipher, _manageStatus);
		String appCategoryOnInstall = decipher(pbeCipher, _appCategoryOnInstall);

		// The same preferences object is used to read the current state and, later, to save each
		// alias, so a save is visible to the next load in the loop.
		AndroidS3Conf s3Conf = new AndroidS3Conf();
		SharedPreferences pref = context.getSharedPreferences("landanix", Context.MODE_PRIVATE);
		s3Conf.load(pref);

		// Special case: substitute the user placeholder in the directories
		String override = null;
		if (uid != null && uid.equalsIgnoreCase(MYFILESUID)) {
			if (s3Conf.getAuthLoginOverall() != null && s3Conf.getAuthLoginOverall().trim().length() > 0) {
				String rfuser = s3Conf.getAuthLoginOverall().trim().toLowerCase(Locale.US);
				localdir = (localdir != null) ? localdir.replaceAll(SettingsMonitor.MYFILESRFUSER, rfuser) : null;
				remotedir = (remotedir != null) ? remotedir.replaceAll(SettingsMonitor.MYFILESRFUSER, rfuser) : null;
				syncLocaldir = (syncLocaldir != null) ? syncLocaldir.replaceAll(SettingsMonitor.MYFILESRFUSER, rfuser) : null;
				syncRemotedir = (syncRemotedir != null) ? syncRemotedir.replaceAll(SettingsMonitor.MYFILESRFUSER, rfuser) : null;
				override = "online";
			} else {
				LogHelper.i(TAG, "Cannot create MyFiles for " + uid
						+ " without login");
				return false;
			}
		}

		if (uid != null && uid.equalsIgnoreCase(BUILTUID)) {
			override = "online";
		}

		// Ok
		List<String> aliases = s3Conf.getAliasesByExtId(pref, uid);
		// Update branch: every alias with this uid is changed, so one built-in or remote setting
		// can refresh several saved configurations.
		if (aliases != null && aliases.size() > 0) {
			// Overwrite
			for (String _currentAlias : aliases) {
				if (_currentAlias != null) {
					// Loading each alias before patching keeps that alias's own values for every
					// field whose new value is null.
					s3Conf.load(pref, _currentAlias);
					if (url != null) {
						s3Conf.setUrl(url);
					}
					if (bucket != null) {
						s3Conf.setBucket(bucket);
					}
					if (keyId != null) {
						s3Conf.setKeyId(keyId);
					}
					if (key != null) {
						s3Conf.setKey(key);
					}
					if (acl != null) {
						s3Conf.setAcl(acl);
					}
					// A path under "/sdcard" is created as given. Any other path is placed under
					// the app home directory with a "/NAED/" prefix. For example, "/NAED/photos"
					// is cut to "photos", then rebuilt as "/NAED/photos" for normalizeLocalPath,
					// and is not prefixed twice.
					if (localdir != null) {
						String _relativeLpath = localdir;
						// Kept apart, so that the next alias of the id starts
						// again from the setting's path
						String _absoluteLpath = null;
						if (!localdir.startsWith("/sdcard")) {
							// Fallback to app home directory and create the
							// folders
							TFile parentDirectory = Conf.getHomeDirectory(
									context, s3Conf);
							if (parentDirectory != null) {
								// Normalize and ensure
								if (localdir.startsWith("/NAED/")) {
									localdir = localdir.substring(6);
								}
								_relativeLpath = Conf
										.normalizeLocalPath("/NAED/" + localdir);
								TFile _tmp = LocalTFileSystem.mkDirs(context,
										parentDirectory, _relativeLpath);
								if (_tmp != null) {
									_absoluteLpath = _tmp.getAbsolutePath();
								}
							}
						} else {
							// Ensure the folder is created
							File _tmp = new File(localdir);
							if (!_tmp.exists()) {
								_tmp.mkdirs();
							}
						}
						// Stores the absolute path when mkDirs gave a directory; otherwise it
						// keeps the setting's path, which may have lost its "/NAED/" prefix above.
						s3Conf.setLocalDirectory(_absoluteLpath != null ? _absoluteLpath : localdir);
						// Update relative path
						s3Conf.setLocalRelativeDirectory(_relativeLpath);
					}
					if (remotedir != null) {
						s3Conf.setRemoteDirectory(remotedir);
					}
					if (resume != null) {
						s3Conf.setResume(resume);
					}
					if (syncClientType != null) {
						s3Conf.setSyncType(syncClientType);
					}
					if (syncLocaldir != null) {
						String _relativeLpath = syncLocaldir;
						// Kept apart, so that the next alias of the id starts
						// again from the setting's path
						String _absoluteLpath = null;
						if (!syncLocaldir.startsWith("/sdcard")) {
							// Fallback to app home directory and create the
							// folders
							TFile parentDirectory = Conf.getHomeDirectory(
									context, s3Conf);
							if (parentDirectory != null) {
								// Normalize and ensure
								if (syncLocaldir.startsWith("/NAED/")) {
									syncLocaldir = syncLocaldir.substring(6);
								}
								_relativeLpath = Conf
										.normalizeLocalPath("/NAED/" + syncLocaldir);
								TFile _tmp = LocalTFileSystem.mkDirs(context,
										parentDirectory, _relativeLpath);
								if (_tmp != null) {
									_absoluteLpath = _tmp.getAbsolutePath();
								}
							}
						} else {
							// Ensure the folder is created
							File _tmp = new File(syncLocaldir);
							if (!_tmp.exists()) {
								_tmp.mkdirs();
							}
						}
						s3Conf.setSyncLocalDirectory(_absoluteLpath != null ? _absoluteLpath : syncLocaldir);
						// Update relative path
						s3Conf.setSyncLocalRelativeDirectory(_relativeLpath);
					}
					if (syncRemotedir != null) {
						s3Conf.setSyncRemoteDirectory(syncRemotedir);
					}
					if (syncIncludeSubDirectoriesdir != null) {
						s3Conf.setSyncIncludeDirectories(syncIncludeSubDirectoriesdir);
					}
					if (syncDeleteDiscrepancies != null) {
						s3Conf.setSyncDeleteDiscrepancies(syncDeleteDiscrepancies);
					}
					// For sync
					if (syncNetwork != null) {
						s3Conf.setSyncNetwork(syncNetwork);
					}
					if (syncSchedule != null) {
						s3Conf.setSyncSchedule(syncSchedule);
					}
					if (syncScheduleOffset != null) {
						s3Conf.setSyncScheduleOffset(syncScheduleOffset);
					}
					if (syncNetworkOverall != null
							&& syncNetworkOverall.length() > 0) {
						s3Conf.setSyncNetworkOverall(syncNetworkOverall);
					}
					if (syncScheduleOverall != null
							&& syncScheduleOverall.length() > 0) {
						s3Conf.setSyncScheduleOverall(syncScheduleOverall);
					}
					if (syncScheduleOffsetOverall != null
							&& syncScheduleOffsetOverall.length() > 0) {
						s3Conf.setSyncScheduleOffsetOverall(syncScheduleOffsetOverall);
					}
					if (syncReport != null && syncReport.length() > 0) {
						s3Conf.setSyncReport(syncReport);
					}
					if (authUrl != null && authUrl.length() > 0) {
						s3Conf.setAuthUrl(authUrl);
					}
					if (authLogin != null && authLogin.length() > 0) {
						s3Conf.setAuthLogin(authLogin);
					}
					if (authPwd != null && authPwd.length() > 0) {
						s3Conf.setAuthPwd(authPwd);
					}
					// Managed membership
					if (membership != null && membership.length() > 0) {
						s3Conf.setMembership(membership);
					}
					// Managed resourceDirectory
					if (resourceDirectory != null
							&& resourceDirectory.length() > 0) {
						s3Conf.setResourceDirectory(resourceDirectory);
					}
					// Security
					if (securityLevel != null && securityLevel.length() > 0) {
						s3Conf.setSecurityLevel(securityLevel);
					}
					if (deliveryPolicy != null && deliveryPolicy.length() > 0) {
						s3Conf.setDeliveryPolicy(deliveryPolicy);
					}
					if (securityCategories != null
							&& securityCategories.length() > 0) {
						s3Conf.setSecurityCategories(securityCategories);
					}
					if (authorizationStatus != null
							&& authorizationStatus.length() > 0) {
						s3Conf.setSecurityAuthorizationStatus(authorizationStatus);
					}
					if (manageStatus != null && manageStatus.length() > 0) {
						s3Conf.setSecurityManageStatus(manageStatus);
					}
					// App category
					if (appCategoryOnInstall != null
							&& appCategoryOnInstall.length() > 0) {
						s3Conf.setAppCategoryOnInstall(appCategoryOnInstall);
					}
					// Only MYFILESUID and BUILTUID set override, so other uids keep their stored
					// sync connect mode.
					if (override != null && override.length() > 0) {
						s3Conf.setSyncConnectMode(override);
					}
					// Saved inside the loop, once per alias, so an exception on a later alias
					// leaves the earlier ones already saved.
					s3Conf.save(pref);

					LogHelper.i(TAG, "Updated alias: " + _currentAlias
							+ " for " + uid);

					// Notification
					Intent customSettingsUpdatedIntent = new Intent(
							SettingsActivity.ACTION_S3SETTINGS_UPDATED);
					// Sent after save so listeners that reload from preferences see the new
					// values.
					this.internalNotification(context,
							customSettingsUpdatedIntent, uid, _currentAlias);
				}
			}
		} else {
			// Add

			// Create config file
			s3Conf.resetS3Settings();
			s3Conf.setCurrentAlias(alias);
			s3Conf.setExtid(uid);

			// Set all configuration parameters
			if (url != null) {
				s3Conf.setUrl(url);
			}
			if (bucket != null) {
				s3Conf.setBucket(bucket);
			}
			if (keyId != null) {
				s3Conf.setKeyId(keyId);
			}
			if (key != null) {
				s3Conf.setKey(key);
			}
			if (acl != null) {
				s3Conf.setAcl(acl);
			}
			// Same directory rules as the update branch, but here localdir itself takes the
			// absolute path, since there is only one alias to fill.
			if (localdir != null) {
				String _relativeLpath = localdir;
				if (!localdir.startsWith("/sdcard")) {
					// Fallback to app home directory and create the folders
					TFile parentDirectory = Conf.getHomeDirectory(context,
							s3Conf);
					if (parentDirectory != null) {
						// Normalize and ensure
						if (localdir.startsWith("/NAED/")) {
							localdir = localdir.substring(6);
						}
						_relativeLpath = Conf
								.normalizeLocalPath("/NAED/" + localdir);
						TFile _tmp = LocalTFileSystem.mkDirs(context,
								parentDirectory, _relativeLpath);
						if (_tmp != null) {
							localdir = _tmp.getAbsolutePath();
						}
					}
				} else {
					// Ensure the folder is created
					File _tmp = new File(localdir);
					if (!_tmp.exists()) {
						_tmp.mkdirs();
					}
				}
				s3Conf.setLocalDirectory(localdir);
				// Update relative path
				s3Conf.setLocalRelativeDirectory(_relativeLpath);
			}
			if (remotedir != null) {
				s3Conf.setRemoteDirectory(remotedir);
			}
			if (resume != null) {
				s3Conf.setResume(resume);
			}
			if (syncClientType != null) {
				s3Conf.setSyncType(syncClientType);
			}
			if (syncLocaldir != null) {
				String _relativeLpath = syncLocaldir;
				if (!syncLocaldir.startsWith("/sdcard")) {
					// Fallback to app home directory and create the folders
					TFile parentDirectory = Conf.getHomeDirectory(context,
							s3Conf);
					if (parentDirectory != null) {
						// Normalize and ensure
						if (syncLocaldir.startsWith("/NAED/")) {
							syncLocaldir = syncLocaldir.substring(6);
						}
						_relativeLpath = Conf
								.normalizeLocalPath("/NAED/" + syncLocaldir);
						TFile _tmp = LocalTFileSystem.mkDirs(context,
								parentDirectory, _relativeLpath);
						if (_tmp != null) {
							syncLocaldir = _tmp.getAbsolutePath();
						}
					}
				} else {
					// Ensure the folder is created
					File _tmp = new File(syncLocaldir);
					if (!_tmp.exists()) {
						_tmp.mkdirs();
					}
				}
				s3Conf.setSyncLocalDirectory(syncLocaldir);
				// Update relative path
				s3Conf.setSyncLocalRelativeDirectory(_relativeLpath);
			}
			if (syncRemotedir != null) {
				s3Conf.setSyncRemoteDirectory(syncRemotedir);
			}
			if (syncIncludeSubDirectoriesdir != null) {
				s3Conf.setSyncIncludeDirectories(syncIncludeSubDirectoriesdir);
			}
			if (syncDeleteDiscrepancies != null) {
				s3Conf.setSyncDeleteDiscrepancies(syncDeleteDiscrepancies);
			}
			// For sync
			if (syncNetwork != null) {
				s3Conf.setSyncNetwork(syncNetwork);
			}
			if (syncSchedule != null) {
				s3Conf.setSyncSchedule(syncSchedule);
			}
			if (syncScheduleOffset != null) {
				s3Conf.setSyncScheduleOffset(syncScheduleOffset);
			}
			if (syncNetworkOverall != null && syncNetworkOverall.length() > 0) {
				s3Conf.setSyncNetworkOverall(syncNetworkOverall);
			}
			if (syncScheduleOverall != null && syncScheduleOverall.length() > 0) {
				s3Conf.setSyncScheduleOverall(syncScheduleOverall);
			}
			if (syncScheduleOffsetOverall != null
					&& syncScheduleOffsetOverall.length() > 0) {
				s3Conf.setSyncScheduleOffsetOverall(syncScheduleOffsetOverall);
			}
			if (syncReport != null && syncReport.length() > 0) {
				s3Conf.setSyncReport(syncReport);
			}
			if (authUrl != null && authUrl.length() > 0) {
				s3Conf.setAuthUrl(authUrl);
			}
			if (authLogin != null && authLogin.length() > 0) {
				s3Conf.setAuthLogin(authLogin);
			}
			if (authPwd != null && authPwd.length() > 0) {
				s3Conf.setAuthPwd(authPwd);
			}
			// Managed membership
			if (membership != null && membership.length() > 0) {
				s3Conf.setMembership(membership);
			}
			// Managed resourceDirectory
			if (resourceDirectory != null && resourceDirectory.length() > 0) {
				s3Conf.setResourceDirectory(resourceDirectory);
			}
			// Security
			if (securityLevel != null && securityLevel.length() > 0) {
				s3Conf.setSecurityLevel(securityLevel);
			}
			if (deliveryPolicy != null && deliveryPolicy.length() > 0) {
				s3Conf.setDeliveryPolicy(deliveryPolicy);
			}
			if (securityCategories != null && securityCategories.length() > 0) {
				s3Conf.setSecurityCategories(securityCategories);
			}
			if (authorizationStatus != null
					&& authorizationStatus.length() > 0) {
				s3Conf.setSecurityAuthorizationStatus(authorizationStatus);
			}
			if (manageStatus != null && manageStatus.length() > 0) {
				s3Conf.setSecurityManageStatus(manageStatus);
			}
			// App category
			if (appCategoryOnInstall != null && appCategoryOnInstall.length() > 0) {
				s3Conf.setAppCategoryOnInstall(appCategoryOnInstall);
			}
			if (override != null && override.length() > 0) {
				s3Conf.setSyncConnectMode(override);
			}
			// One save and one added broadcast for the new alias; a null alias is passed as is and
			// left out of the broadcast extras.
			s3Conf.save(pref);
			LogHelper.i(TAG, "Added alias: " + alias + " for " + uid);

			// Notification
			Intent customSettingsAddedIntent = new Intent(
					SettingsActivity.ACTION_S3SETTINGS_ADDED);
			this.internalNotification(context, customSettingsAddedIntent, uid,
					alias);
		}
		// Reached after both branches, including when the alias list held only null entries and
		// nothing was saved.
		return true;
	}

	/**
	 * 
	 * @method decipher
	 * @description Deciphers a value written as {hex}; other values are
	 *              returned unchanged
	 * @param pbeCipher
	 * @param s
	 */
	private static synchronized String decipher(PBE pbeCipher, String s) {
		// Only a value that begins with "{" and ends with "}" is deciphered. For example, "{ABCD}"
		// passes "ABCD" to decipherHexString, while "CUSTOM", "" and null come back unchanged.
		// Static synchronized, so every decipher call in the process runs one at a time on the
		// class lock.
		String res = s;
		if (s != null && s.startsWith("{") && s.endsWith("}")) {
			res = pbeCipher.decipherHexString(s.substring(1, s.length() - 1));
		}
		return res;
	}

	/**
	 * 
	 * @method internalNotification
	 * @description Broadcasts a settings change.
	 *              Use guid and alias if information is available
	 * @param context
	 * @param intent
	 * @param uid
	 * @param alias
	 */
	private void internalNotification(Context context, Intent intent,
			String uid, String alias) {
		// The intent is logged before the extras are added, so the log line shows the action
		// without the uid or alias.
		LogHelper.d(TAG, "Send broadcast: " + intent);
		// Null or empty values leave the extra out entirely, so receivers must handle a missing
		// PARAM_UID or PARAM_ALIAS.
		if (uid != null && uid.length() > 0) {
			intent.putExtra(PARAM_UID, uid);
		}
		if (alias != null && alias.length() > 0) {
			intent.putExtra(PARAM_ALIAS, alias);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * 
	 * @method normalize
	 * @description Replaces dots with underscores in a setting key
	 * @param s3prefix
	 * @return
	 */
	private static String normalize(String s3prefix) {
		// Makes dotted and underscored keys equal; for example, "s3.sync.type" becomes
		// "s3_sync_type". A null key would throw here.
		return s3prefix.replace('.', '_');
	}

	/**
	 * Returns without reading either argument or changing any state.
	 */
	public void forcePackageReload(Context context, String packageName) {
		// Nothing to do
	}

}
