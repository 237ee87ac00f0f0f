package landanix.core.naed.client.core;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream a transfer reads its data from.
 */
public class TriggeredInputStream extends FilterInputStream {

	public TriggeredInputStream(InputStream in) {
		super(in);
	}
}
