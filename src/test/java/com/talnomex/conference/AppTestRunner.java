package com.talnomex.conference;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import backend.Backend;

/**
 * A RobolectricTestRunner for tests that reach the backend stand-in, which it starts, through WebServiceClient.
 * android-all carries a few old classes of org.apache.http (SSLSocketFactory among them) that would shadow httpclient's
 * and break its https, so the package is left to the test class path, where httpclient and httpcore come before
 * android-all. The class is named as well because Robolectric keys its sandboxes by the classes not acquired, not by
 * the packages.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		try {
			Backend.start();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
				.build();
	}
}
