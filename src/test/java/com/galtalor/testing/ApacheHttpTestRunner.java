package com.galtalor.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner whose sandbox takes org.apache.http from the class path (httpclient 4.5 and httpcore 4.4)
 * instead of the few legacy org.apache.http classes in android-all: with those, DefaultHttpClient fails on every
 * https request ("SSLSocketFactory does not implement SchemeSocketFactory"). For tests that reach https URLs.
 */
public class ApacheHttpTestRunner extends RobolectricTestRunner {
	public ApacheHttpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The class is named too because sandboxes are shared by configurations that compare equal, and the
		// comparison counts classes not to acquire but not packages.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
