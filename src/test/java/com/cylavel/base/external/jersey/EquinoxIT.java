package com.cylavel.base.external.jersey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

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
		Class<?> type = bundle.loadClass("com.sun.jersey.core.spi.scanning.uri.BundleSchemeScanner");
		Object scanner = type.newInstance();
		Method scan = type.getMethod("scan", URI.class, listenerType);
		scan.invoke(scanner, URI.create("bundleentry://999.fwk1/javax/ws/rs/Path.class"), listener());
		assertEquals("[/javax/ws/rs/Path.class]", processed.toString());
		try {
			scan.invoke(scanner, URI.create("bundleentry://999.fwk1/no/such/Type.class"), listener());
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("ScannerException", e.getCause().getClass().getSimpleName());
		}
	}
}
