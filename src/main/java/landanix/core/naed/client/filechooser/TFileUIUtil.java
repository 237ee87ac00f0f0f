package landanix.core.naed.client.filechooser;

import android.content.Context;

import landanix.core.naed.R;
import landanix.core.naed.client.s3design.AndroidS3Conf;

/**
 * Icons of file states.
 */
public class TFileUIUtil {

	/**
	 * @return the drawable of the file's sync state: excluded from sync, local copy of the same
	 *         size (1), local copy of another size (2); -1 when it has none
	 */
	public static int getUnifiedSyncResource(TFile tfile, Context context, AndroidS3Conf s3Conf) {
		if (s3Conf != null && s3Conf.getSyncExcludeRemoteDirectory().contains(tfile.getAbsolutePath())) {
			return R.drawable.sync_excluded32;
		}
		switch (tfile.getUnifiedStatus()) {
			case 1:
				return R.drawable.sync_same32;
			case 2:
				return R.drawable.sync_other32;
			default:
				return -1;
		}
	}
}
