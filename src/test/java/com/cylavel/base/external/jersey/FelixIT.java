/*
 * Runs the shared FrameworkBase checks on a Felix framework. It also checks that the jersey bundle
 * survives a stop and restart inside one running framework.
 */
package com.cylavel.base.external.jersey;

import static org.junit.Assert.assertEquals;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class FelixIT extends FrameworkBase {

	@Before
	public void start() throws Exception {
		launch(new FrameworkFactory());
	}

	@Test
	public void startsStopsAndStartsAgain() throws Exception {
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// Stopping should leave the bundle RESOLVED rather than INSTALLED. Starting it again must
		// bring it back to ACTIVE.
		bundle.stop();
		assertEquals(Bundle.RESOLVED, bundle.getState());
		bundle.start();
		assertEquals(Bundle.ACTIVE, bundle.getState());
	}

	@Test
	public void scansPackageThroughBundleUris() throws Exception {
		assertScansJaxRs();
	}

	@Test
	public void looksUpUnopenableBundleentryInBundles() throws Exception {
		assertLooksUpBundleentry();
	}
}
