package landanix.core.naed.client.util;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

import landanix.core.naed.R;
import landanix.core.naed.SettingsMonitor;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.local.LocalTFile;
import landanix.core.naed.client.s3design.AndroidS3Conf;

/**
 * Application helpers (static) and, as an instance, a transfer configuration holding properties
 * and resources.
 */
public class Conf {

	private static final String TAG = Conf.class.getName();

	/** Blur the window behind the pickers */
	public static final boolean FLAG_BLUR_BEHIND_ENABLED = false;
	/** Application icon */
	public static final int ICON32 = R.drawable.icon32;

	private static final String REGISTER_PAGE = "https://www.sharedfiles.example/Home/Register?language=";
	private static final String PLUGIN_PACKAGE_PREFIX = "landanix.nemra.child";

	private Properties properties;
	private Properties resources;

	public Conf(Properties properties, Properties resources) {
		this.properties = properties;
		this.resources = resources;
	}

	public String getProperty(String key) {
		return properties != null ? properties.getProperty(key) : null;
	}

	public String getResource(String key) {
		return resources != null ? resources.getProperty(key) : null;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * @return the Base64-decoded text, null for null
	 */
	public String decodeBase64(String s) {
		if (s == null) {
			return null;
		}
		return new String(Base64.decode(s, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	/**
	 * @return a {hex} value deciphered with the default PBE key, any other value unchanged
	 */
	public String decodePBE(String s) {
		if (s != null && s.startsWith("{") && s.endsWith("}")) {
			return new PBE(null).decipherHexString(s.substring(1, s.length() - 1));
		}
		return s;
	}

	/**
	 * @return the mounted external storage, or null
	 */
	public static File getDefaultExternalStorage(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory();
		}
		return null;
	}

	/**
	 * @return true when a removable storage volume exists
	 */
	public static boolean isExternalRootSupported(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			for (StorageVolume volume : sm.getStorageVolumes()) {
				if (volume.isRemovable()) {
					return true;
				}
			}
		}
		return false;
	}

	public static void applyHomeDir(String dir, AndroidS3Conf s3Conf) {
		s3Conf.setHomeDir(dir);
	}

	/**
	 * @return the saved home dir, else the default external storage, or null
	 */
	public static TFile getHomeDirectory(Context context, AndroidS3Conf s3Conf) {
		String home = s3Conf.getHomeDir();
		if (home != null && home.length() > 0) {
			return new LocalTFile(new File(home));
		}
		File ext = getDefaultExternalStorage(context);
		return ext != null ? new LocalTFile(ext) : null;
	}

	/**
	 * Puts dir in the value field and a warning in the label when dir is not a usable folder.
	 * @return the folder, or null for an empty dir or a document tree URI
	 */
	public static TFile loadLocalDirForBrowse(String dir, Context context, View valueView, View labelView, boolean external) {
		if (dir == null) {
			dir = "";
		}
		((EditText) valueView).setText(dir);
		((TextView) labelView).setText("");
		if (dir.length() == 0 || dir.startsWith("content://")) {
			return null;
		}
		TFile tfile = new LocalTFile(new File(dir));
		if (!tfile.exists() || tfile.getType() != 1) {
			((TextView) labelView).setText(R.string.options_homedir_invalid);
		}
		return tfile;
	}

	/**
	 * Shows url in a dialog with a WebView and an exit button.
	 */
	public static Dialog displayWebPopup(String url, String title, String exitLabel, Context context) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		Button exit = new Button(context);
		exit.setText(exitLabel);
		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		layout.addView(exit);
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		dialog.setContentView(layout);
		dialog.show();
		return dialog;
	}

	/**
	 * Sets text on the view with linkText clickable, opening url in the web popup.
	 */
	public static void displayPopupFromLink(TextView view, String text, String linkText, final String url, final String title, final String exitLabel, final Context context) {
		SpannableString content = new SpannableString(text);
		int start = text.indexOf(linkText);
		if (start >= 0) {
			content.setSpan(new ClickableSpan() {
				public void onClick(View widget) {
					displayWebPopup(url, title, exitLabel, context);
				}
			}, start, start + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		view.setText(content);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public static String getRegisterPage(String language) {
		return REGISTER_PAGE + (language != null ? language : "");
	}

	public static void updateAppLocale(Context context, String language) {
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/**
	 * @return "addToMyFiles": a saved alias is the MyFiles one and s3Conf is another alias;
	 *         "addToPlugin": a child app is installed
	 */
	public static HashMap<String, Boolean> checkAddToPlugin(AndroidS3Conf s3Conf, Context context) {
		boolean addToMyFiles = false;
		boolean addToPlugin = false;
		if (s3Conf != null) {
			AndroidS3Conf saved = new AndroidS3Conf();
			java.util.List<String> myFiles = saved.getAliasesByExtId(context.getSharedPreferences("landanix", Context.MODE_PRIVATE), SettingsMonitor.MYFILESUID);
			addToMyFiles = myFiles.size() > 0 && !myFiles.contains(s3Conf.getCurrentAlias());
		}
		for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(0)) {
			if (app.packageName.startsWith(PLUGIN_PACKAGE_PREFIX)) {
				addToPlugin = true;
			}
		}
		HashMap<String, Boolean> result = new HashMap<String, Boolean>();
		result.put("addToMyFiles", addToMyFiles);
		result.put("addToPlugin", addToPlugin);
		return result;
	}

	/**
	 * Backslashes become slashes and repeated slashes one slash.
	 */
	public static String normalizeLocalPath(String path) {
		return normalizeRemotePath(path);
	}

	public static String normalizeRemotePath(String path) {
		if (path == null) {
			return null;
		}
		return path.replace('\\', '/').replaceAll("/{2,}", "/");
	}

	public static String getResponseBodyAsString(HttpEntity entity, String encoding) throws Exception {
		return EntityUtils.toString(entity, encoding);
	}

	/**
	 * @return the parsed value, -1 for null or unparsable
	 */
	public static long getLong(String value) {
		if (value != null) {
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				LogHelper.d(TAG, "Cannot parse " + value);
			}
		}
		return -1;
	}

	/**
	 * Push notifications are a service not rebuilt here: this only logs what it would register.
	 */
	public static void synchronizeRegistrationWithServer(Context context) {
		LogHelper.i(TAG, "Push registration (not rebuilt): " + context.getPackageName());
	}

	/**
	 * Push notifications are a service not rebuilt here: this only logs what it would subscribe.
	 */
	public static void subscribeTopic(String topic, boolean subscribe, Context context) {
		LogHelper.i(TAG, "Push topic (not rebuilt): " + topic + " subscribe=" + subscribe);
	}
}
