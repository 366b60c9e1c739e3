package com.galtalor.testing;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric's sandbox set-up for every test and the start command (named in META-INF/services): org.apache.http comes
 * from the class path (httpclient 4.5 and httpcore 4.4) instead of the few legacy org.apache.http classes in
 * android-all, with which DefaultHttpClient fails on every https request ("SSLSocketFactory does not implement
 * SchemeSocketFactory"). Its TLS is the JDK's (conscryptMode=OFF in robolectric.properties), which trusts the
 * certificates that the server replacements put in javax.net.ssl.trustStore.
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {
	public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
