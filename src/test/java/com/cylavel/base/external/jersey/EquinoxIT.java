/*
 * Runs the shared bundle checks from FrameworkBase on an Equinox framework, which is launched
 * fresh before each test and stopped after it.
 */
package com.cylavel.base.external.jersey;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.junit.Before;
import org.junit.Test;

public class EquinoxIT extends FrameworkBase {

	@Before
	public void start() throws Exception {
		launch(new EquinoxFactory());
	}

	@Test
	public void scansPackageThroughBundleentryUris() throws Exception {
		assertScansJaxRs();
	}

	@Test
	public void looksUpUnopenableBundleentryInBundles() throws Exception {
		assertLooksUpBundleentry();
	}
}
