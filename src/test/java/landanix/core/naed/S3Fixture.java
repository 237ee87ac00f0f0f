/*
 * Gives the tests one shared S3 endpoint and helpers around it. endpoint lazily builds an
 * in-memory jclouds blob store and an S3Proxy in front of it; put writes objects straight into
 * that store, saveAlias saves an app alias pointing at the proxy, and idleUntil pumps the
 * Robolectric main looper while polling.
 */
package landanix.core.naed;

import android.content.Context;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import landanix.core.naed.client.s3design.AndroidS3Conf;

/**
 * S3Proxy on 127.0.0.1 (ephemeral port, transient store) holding bucket "bucket", started once.
 */
public class S3Fixture {

	static final String KEY_ID = "naedkey", SECRET = "naedsecret", BUCKET = "bucket";
	private static String endpoint;
	private static BlobStore store;

	/**
	 * synchronized so concurrent first calls start a single proxy; later calls return the cached
	 * endpoint, and every helper calls it first so the store exists before use.
	 */
	static synchronized String endpoint() throws Exception {
		if (endpoint == null) {
			store = ContextBuilder.newBuilder("transient").credentials(KEY_ID, SECRET)
					.build(BlobStoreContext.class).getBlobStore();
			store.createContainerInLocation(null, BUCKET);
			// Port 0 lets the system choose a free port, read back once the proxy runs; V2 and V4
			// signatures are both accepted for the one key pair.
			S3Proxy proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
					.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, KEY_ID, SECRET).build();
			proxy.start();
			// The port is read only after the proxy reports STARTED.
			while (!"STARTED".equals(proxy.getState())) {
				Thread.sleep(10);
			}
			endpoint = "http://127.0.0.1:" + proxy.getPort();
		}
		return endpoint;
	}

	static void put(String key, byte[] data) throws Exception {
		endpoint();
		// Writing through the store skips the HTTP path, so test data exists without a signed
		// request.
		store.putBlob(BUCKET, store.blobBuilder(key).payload(data).build());
	}

	/** Saves alias "s3" (key id, that secret) as current; returns it. */
	static AndroidS3Conf saveAlias(String secret) throws Exception {
		AndroidS3Conf conf = new AndroidS3Conf();
		conf.setCurrentAlias("s3");
		conf.setUrl(endpoint());
		conf.setBucket(BUCKET);
		conf.setKeyId(KEY_ID);
		conf.setKey(secret);
		conf.save(RuntimeEnvironment.getApplication().getSharedPreferences("landanix", Context.MODE_PRIVATE));
		return conf;
	}

	/** Runs the main looper until the condition holds, 20 s at most. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// On timeout this returns without failing, so each caller asserts its condition
		// afterwards.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
