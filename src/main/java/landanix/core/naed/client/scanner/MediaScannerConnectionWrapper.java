package landanix.core.naed.client.scanner;

import android.os.Build;

/**
 * Media scanner helpers.
 */
public class MediaScannerConnectionWrapper {

	/** API level of the device */
	public static final int APILEVEL = Build.VERSION.SDK_INT;
}
