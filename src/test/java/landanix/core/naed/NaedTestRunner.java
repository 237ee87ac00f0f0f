/*
 * Runs tests under Robolectric with one change to the sandbox class loader: classes in
 * org.apache.http are taken from the test classpath as they are, instead of being acquired and
 * instrumented by the sandbox.
 */
package landanix.core.naed;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves org.apache.http to httpclient 4.5: android-all's partial copy
 * breaks HTTPS.
 */
public class NaedTestRunner extends RobolectricTestRunner {

	public NaedTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Builds on the default per-method configuration, so every other Robolectric setting stays
		// in effect.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
