package landanix.core.naed.client.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Storage Access Framework helpers (API 19 and later).
 */
public class API19 {

	private static final String TAG = API19.class.getName();

	/**
	 * Takes the persistable read/write grant of a document tree picked by the user.
	 */
	public static void saveRWPermission(Context context, Uri treeUri) {
		context.getContentResolver().takePersistableUriPermission(treeUri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		LogHelper.i(TAG, "Read/write permission saved for " + treeUri);
	}
}
