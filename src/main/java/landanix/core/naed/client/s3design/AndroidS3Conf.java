/*
 * Keeps the app's settings in SharedPreferences as strings: the keys in GLOBALS, an alias list
 * joined by newlines, the current alias name, and per-alias keys stored as "alias.{name}.{key}".
 * load(prefs) reads the globals and the alias list, then load(prefs, alias) copies the current
 * alias' keys, with the prefix stripped, into values and splits its syncexclude entry into a
 * separate list. Setters change only memory until save writes the globals and the current alias
 * back. processAuthentication posts a login form through the shared HTTP client and wraps the
 * returned code in AuthStatus.
 */
package landanix.core.naed.client.s3design;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import landanix.core.naed.client.filechooser.sharepoint.SharePointClient;
import landanix.core.naed.client.http.OptimizedHttpClientFactory;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.LogHelper;

/**
 * Settings kept in SharedPreferences: global values and, for each alias (a storage account),
 * its own values under "alias.{name}.". One alias at a time is loaded as the current one.
 */
public class AndroidS3Conf implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = AndroidS3Conf.class.getName();

	/** Spinner position of R.array.languages_supported to language code */
	public static final Map<Integer, String> LANGUAGES = new HashMap<Integer, String>();
	static {
		// Keys are spinner positions; a position outside 0..3 gets null from get.
		LANGUAGES.put(0, "en");
		LANGUAGES.put(1, "fr");
		LANGUAGES.put(2, "de");
		LANGUAGES.put(3, "es");
	}

	private static final String DEFAULT_MEMBERSHIP_URL = "https://www.sharedfiles.example/Home/Membership/Authenticate";
	/**
	 * load and save walk exactly these keys; save writes null for an unset one, which
	 * SharedPreferences treats as removing that key.
	 */
	private static final String[] GLOBALS = {"language", "homedir", "authloginoverall", "authpwdoverall",
			"syncnetworkoverall", "syncscheduleoverall", "syncscheduleoffsetoverall"};
	private static final String ALIASES = "aliases";
	private static final String CURRENT_ALIAS = "currentalias";
	/**
	 * Alias names and sync-exclude paths are joined with this into one stored string, so an entry
	 * must not contain a newline or it comes back as two entries.
	 */
	private static final String SEPARATOR = "\n";

	private HashMap<String, String> globals = new HashMap<String, String>();
	/**
	 * Current alias' settings keyed without the prefix, e.g. "bucket" for the stored
	 * "alias.a.bucket".
	 */
	private HashMap<String, String> values = new HashMap<String, String>();
	/**
	 * Alias names in stored order; save appends the current alias when it is new.
	 */
	private ArrayList<String> aliases = new ArrayList<String>();
	private ArrayList<String> syncExclude = new ArrayList<String>();
	/**
	 * null means no alias is loaded; save then writes only the globals and the alias list.
	 */
	private String currentAlias = null;

	private static String prefix(String alias) {
		return "alias." + alias + ".";
	}

	/**
	 * @return true for a key of that alias (not of an alias whose name goes on after a dot)
	 */
	private static boolean ofAlias(String key, String alias) {
		// For alias "a", "alias.a.url" matches but "alias.a.b.url" does not, since a dot follows
		// the prefix; so alias "a" never claims the keys of alias "a.b".
		return key.startsWith(prefix(alias)) && key.indexOf('.', prefix(alias).length()) < 0;
	}

	private static ArrayList<String> split(String s) {
		ArrayList<String> list = new ArrayList<String>();
		// null or empty gives an empty list, not a list holding one empty string as "".split
		// would.
		if (s != null && s.length() > 0) {
			list.addAll(Arrays.asList(s.split(SEPARATOR)));
		}
		return list;
	}

	/**
	 * Loads the global values and the current alias.
	 */
	public void load(SharedPreferences prefs) {
		for (String key : GLOBALS) {
			globals.put(key, prefs.getString(key, null));
		}
		// The stored list replaces the in-memory one.
		aliases = split(prefs.getString(ALIASES, null));
		String current = prefs.getString(CURRENT_ALIAS, null);
		// Without a stored current alias no alias values are loaded.
		if (current != null) {
			load(prefs, current);
		}
	}

	/**
	 * Loads one alias as the current one.
	 */
	public void load(SharedPreferences prefs, String alias) {
		// Resetting first keeps keys of a previously loaded alias from lingering when this alias
		// lacks them.
		resetS3Settings();
		currentAlias = alias;
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (ofAlias(entry.getKey(), alias)) {
				// Values of any stored type become strings through String.valueOf, e.g. a boolean
				// true becomes "true".
				values.put(entry.getKey().substring(prefix(alias).length()), String.valueOf(entry.getValue()));
			}
		}
		// syncexclude is taken out of values so save writes it only from the list; when missing it
		// gives an empty list.
		syncExclude = split(values.remove("syncexclude"));
	}

	/**
	 * Stores the globals and the current alias, which is added to the list and made current.
	 */
	public void save(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : GLOBALS) {
			editor.putString(key, globals.get(key));
		}
		if (currentAlias != null) {
			// Old keys are queued for removal first so a value no longer in the map is dropped
			// from storage; the puts below, made later on the same editor, put the rest back.
			removeAliasValues(prefs, editor, currentAlias);
			String prefix = prefix(currentAlias);
			for (Map.Entry<String, String> entry : values.entrySet()) {
				editor.putString(prefix + entry.getKey(), entry.getValue());
			}
			// An empty list is stored as an empty string, which split reads back as an empty list.
			editor.putString(prefix + "syncexclude", String.join(SEPARATOR, syncExclude));
			if (!aliases.contains(currentAlias)) {
				aliases.add(currentAlias);
			}
			// Saving makes this alias the stored current one, picked up by the next load(prefs).
			editor.putString(CURRENT_ALIAS, currentAlias);
		}
		editor.putString(ALIASES, String.join(SEPARATOR, aliases));
		editor.commit();
	}

	/**
	 * Drops the current alias; the first remaining one becomes current.
	 */
	public void remove(SharedPreferences prefs, boolean notify, Context context) {
		// Without a loaded alias nothing is removed or logged.
		if (currentAlias == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		removeAliasValues(prefs, editor, currentAlias);
		aliases.remove(currentAlias);
		editor.putString(ALIASES, String.join(SEPARATOR, aliases));
		// The stored current alias moves to the first remaining one only when it was this alias;
		// with none left null is written, which removes the key.
		if (currentAlias.equals(prefs.getString(CURRENT_ALIAS, null))) {
			editor.putString(CURRENT_ALIAS, aliases.isEmpty() ? null : aliases.get(0));
		}
		editor.commit();
		LogHelper.i(TAG, "Alias removed: " + currentAlias);
		// Cleared last so currentAlias is still set for the log line; the next alias is not loaded
		// here.
		resetS3Settings();
	}

	private static void removeAliasValues(SharedPreferences prefs, SharedPreferences.Editor editor, String alias) {
		for (String key : prefs.getAll().keySet()) {
			if (ofAlias(key, alias)) {
				// Removals are only queued in the editor and take effect when the caller commits.
				editor.remove(key);
			}
		}
	}

	/**
	 * Clears the alias values.
	 */
	public void resetS3Settings() {
		// Globals and the alias list are kept.
		values.clear();
		syncExclude = new ArrayList<String>();
		currentAlias = null;
	}

	public List<String> getAliases() {
		// Returns the field itself, so a caller's changes reach the next save.
		return aliases;
	}

	/**
	 * @return the saved aliases whose external id is extId
	 */
	public List<String> getAliasesByExtId(SharedPreferences prefs, String extId) {
		List<String> result = new ArrayList<String>();
		// Reads stored preferences rather than memory, so an alias not yet saved is not found; the
		// extid match ignores case.
		for (String alias : split(prefs.getString(ALIASES, null))) {
			String id = prefs.getString(prefix(alias) + "extid", null);
			if (id != null && id.equalsIgnoreCase(extId)) {
				result.add(alias);
			}
		}
		return result;
	}

	/**
	 * @return the alias' auth URL when set, else the default membership URL
	 */
	public String getMembershipUrl(String membership) {
		String url = getAuthUrl();
		// An empty auth URL counts as unset.
		return (url != null && url.length() > 0) ? url : DEFAULT_MEMBERSHIP_URL;
	}

	/**
	 * Posts loginaction, login, password and uid as a form to config's authurl and reads
	 * {"code":N}. A failure gives code -1.
	 */
	public AuthStatus processAuthentication(Map<String, String> config, boolean silent) {
		// Stays -1 when any step throws, e.g. a network error, a body that is not JSON, or a body
		// without "code".
		int code = -1;
		try {
			List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
			for (String key : new String[]{"loginaction", "login", "password", "uid"}) {
				// Each form field is read from config under the same name.
				form.add(new BasicNameValuePair(key, config.get(key)));
			}
			HttpPost post = new HttpPost(config.get("authurl"));
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse response = OptimizedHttpClientFactory.getInstance().getClient().execute(post);
			String body = Conf.getResponseBodyAsString(response.getEntity(), "UTF-8");
			// A body such as {"code":3} gives an AuthStatus with code 3.
			code = new JSONObject(body).getInt("code");
		} catch (Exception e) {
			LogHelper.e(TAG, "Authentication failed: " + e.getMessage(), e);
		}
		return new AuthStatus(code);
	}

	public SharePointClient getSharePointClient(String keyId, String key, String bucket) {
		return new SharePointClient(keyId, key, bucket);
	}

	/**
	 * Adds path to the list, or removes it when listed.
	 */
	public void toogleExcludeSync(List<String> list, String path) {
		// remove returns true when the path was present, so one call either drops it or appends
		// it; toggling "/a" twice leaves the list as before.
		if (!list.remove(path)) {
			list.add(path);
		}
	}

	public String normalizePath(String path) {
		return Conf.normalizeRemotePath(path);
	}

	public List<String> getSyncExcludeRemoteDirectory() {
		// Returns the field itself: toggling entries on it changes what save writes.
		return syncExclude;
	}

	public String getCurrentAlias() {return currentAlias;}
	/**
	 * Sets only the name; values are not reloaded for it.
	 */
	public void setCurrentAlias(String alias) {currentAlias = alias;}

	// Global values
	public String getLanguage() {return globals.get("language");}
	/**
	 * Global setters change memory only until save writes them.
	 */
	public void setLanguage(String v) {globals.put("language", v);}
	public String getHomeDir() {return globals.get("homedir");}
	public void setHomeDir(String v) {globals.put("homedir", v);}
	public String getAuthLoginOverall() {return globals.get("authloginoverall");}
	public void setAuthLoginOverall(String v) {globals.put("authloginoverall", v);}
	public void setAuthPwdOverall(String v) {globals.put("authpwdoverall", v);}
	public void setSyncNetworkOverall(String v) {globals.put("syncnetworkoverall", v);}
	public void setSyncScheduleOverall(String v) {globals.put("syncscheduleoverall", v);}
	public void setSyncScheduleOffsetOverall(String v) {globals.put("syncscheduleoffsetoverall", v);}

	// Alias values
	public String getExtid() {return values.get("extid");}
	/**
	 * Alias setters fill values, which save stores under the current alias' prefix; with no
	 * current alias they are not written.
	 */
	public void setExtid(String v) {values.put("extid", v);}
	public String getUrl() {return values.get("url");}
	public void setUrl(String v) {values.put("url", v);}
	public String getKeyId() {return values.get("keyid");}
	public void setKeyId(String v) {values.put("keyid", v);}
	public String getKey() {return values.get("key");}
	public void setKey(String v) {values.put("key", v);}
	public String getBucket() {return values.get("bucket");}
	public void setBucket(String v) {values.put("bucket", v);}
	public String getSyncLocalDirectory() {return values.get("synclocaldir");}
	public void setSyncLocalDirectory(String v) {values.put("synclocaldir", v);}
	public String getAuthUrl() {return values.get("authurl");}
	public void setAuthUrl(String v) {values.put("authurl", v);}
	public void setAcl(String v) {values.put("acl", v);}
	public void setLocalDirectory(String v) {values.put("localdir", v);}
	public void setLocalRelativeDirectory(String v) {values.put("localreldir", v);}
	public void setRemoteDirectory(String v) {values.put("remotedir", v);}
	public void setResume(String v) {values.put("resume", v);}
	public void setSyncType(String v) {values.put("synctype", v);}
	public void setSyncLocalRelativeDirectory(String v) {values.put("synclocalreldir", v);}
	public void setSyncRemoteDirectory(String v) {values.put("syncremotedir", v);}
	public void setSyncIncludeDirectories(String v) {values.put("syncincludedirectories", v);}
	public void setSyncDeleteDiscrepancies(String v) {values.put("syncdeletediscrepancies", v);}
	public void setSyncNetwork(String v) {values.put("syncnetwork", v);}
	public void setSyncSchedule(String v) {values.put("syncschedule", v);}
	public void setSyncScheduleOffset(String v) {values.put("syncscheduleoffset", v);}
	public void setSyncReport(String v) {values.put("syncreport", v);}
	public void setAuthLogin(String v) {values.put("authlogin", v);}
	public void setAuthPwd(String v) {values.put("authpwd", v);}
	public void setMembership(String v) {values.put("membership", v);}
	public void setResourceDirectory(String v) {values.put("resourcesdir", v);}
	public void setSecurityLevel(String v) {values.put("securitylevel", v);}
	public void setDeliveryPolicy(String v) {values.put("deliverypolicy", v);}
	public void setSecurityCategories(String v) {values.put("securitycategories", v);}
	public void setSecurityAuthorizationStatus(String v) {values.put("securityauthorizationstatus", v);}
	public void setSecurityManageStatus(String v) {values.put("securitymanagestatus", v);}
	public void setAppCategoryOnInstall(String v) {values.put("appcategoryoninstall", v);}
	public void setSyncConnectMode(String v) {values.put("syncconnectmode", v);}
}
