// The Robolectric runner that every run of the app uses (tests and the start). It stands in for a
// phone: Robolectric hosts the app. Apache HttpClient and the stand-in server (this package) load
// outside Robolectric's sandbox, so that DefaultHttpClient works and the server is one per JVM.
package com.lanvenix.stub;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("com.lanvenix.stub.")
				.build();
	}
}
