/*
 * Shows the saved home dir and alias names, read fresh from preferences each time. The view is
 * filled on create and on each resume. While the screen is in the foreground, a receiver
 * registered in onResume and removed in onPause refills it whenever the settings-added or
 * settings-updated broadcast arrives.
 */
package landanix.core.naed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import landanix.core.naed.client.s3design.AndroidS3Conf;

/**
 * Settings screen: the home dir and the saved aliases, reloaded when settings are added or
 * updated.
 */
public class SettingsActivity extends Activity {

	/**
	 * The full action string is the class name plus a suffix, e.g.
	 * "landanix.core.naed.SettingsActivity.action.S3SETTINGS_ADDED".
	 */
	public static final String ACTION_S3SETTINGS_ADDED = SettingsActivity.class.getName() + ".action.S3SETTINGS_ADDED";
	public static final String ACTION_S3SETTINGS_UPDATED = SettingsActivity.class.getName() + ".action.S3SETTINGS_UPDATED";

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			loadSettings();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		loadSettings();
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(ACTION_S3SETTINGS_ADDED);
		filter.addAction(ACTION_S3SETTINGS_UPDATED);
		// Not exported, so broadcasts from other apps do not reach the receiver; this registration
		// pairs with the unregister in onPause.
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		// Reloads here as well, because changes made while paused reached no receiver.
		loadSettings();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must pair with the register in onResume; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(receiver);
	}

	private void loadSettings() {
		AndroidS3Conf s3Conf = new AndroidS3Conf();
		s3Conf.load(getSharedPreferences("landanix", Context.MODE_PRIVATE));
		// A null home dir is shown as empty text; aliases are shown one per line.
		String home = s3Conf.getHomeDir();
		((TextView) findViewById(R.id.settings_homedir_value)).setText(home != null ? home : "");
		((TextView) findViewById(R.id.settings_aliases_value)).setText(String.join("\n", s3Conf.getAliases()));
	}
}
