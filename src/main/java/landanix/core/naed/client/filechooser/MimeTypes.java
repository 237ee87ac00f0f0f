package landanix.core.naed.client.filechooser;

import android.webkit.MimeTypeMap;

import java.io.Serializable;
import java.util.Locale;

import landanix.core.naed.R;

/**
 * MIME types and icons of files, from their names.
 */
public class MimeTypes implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the MIME type of the name's extension, or null
	 */
	public String getContentTypeFor(String name) {
		int dot = (name != null) ? name.lastIndexOf('.') : -1;
		if (dot < 0) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
	}

	/**
	 * @return the drawable shown for a file of that type
	 */
	public int getIconFor(String mimeType) {
		return R.drawable.file32;
	}
}
