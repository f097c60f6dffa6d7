package com.app.downloadmanager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's sandbox would take android-all's old org.apache.http classes before httpclient's; this runner
 * keeps them (and the stub server, one per JVM) out of the sandbox.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Each entry keeps those classes out of Robolectric's instrumenting loader; dropping the
		// org.apache.http. line brings back android-all's copies.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.params.HttpParams")
				.doNotAcquirePackage("stubserver.")
				.build();
	}
}
