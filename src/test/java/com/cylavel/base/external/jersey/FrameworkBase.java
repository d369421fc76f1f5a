/*
 * Shared fixture and assertions for the framework integration tests. Each subclass calls launch
 * with its own framework's factory before every test, and shutdown stops that framework
 * afterwards. The assertion methods load jersey scanner classes through the bundle and drive them
 * by reflection with a proxy listener. They then check the paths that the proxy recorded in
 * accepted and processed. JUnit creates a new instance for each test, so these lists start empty
 * every time.
 */
package com.cylavel.base.external.jersey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** Runs the packaged bundle in a fresh framework; its classes are reached through the bundle. */
public abstract class FrameworkBase {

	protected Framework framework;
	protected Bundle bundle;
	protected Class<?> listenerType;
	// paths the test's ScannerListener accepted, and those it was handed class bytes for
	protected final List<String> accepted = new ArrayList<String>();
	protected final List<String> processed = new ArrayList<String>();

	protected void launch(FrameworkFactory factory) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, "target/framework");
		// The storage directory under target is wiped on first init, so no bundles are left over
		// from an earlier run.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = factory.newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The API jar is installed but never started. It only has to be present when the jersey
		// bundle resolves on start.
		context.installBundle("file:target/bundle/jsr311-api-1.1.1.jar");
		bundle = context.installBundle("file:target/bundle/com.cylavel.base.external.jersey.jar");
		bundle.start();
		// The listener type is loaded through the bundle so the proxy implements the exact class
		// the bundle's scanners accept. A copy loaded from the test classpath would be a different
		// class.
		listenerType = bundle.loadClass("com.sun.jersey.core.spi.scanning.ScannerListener");
	}

	@After
	public void shutdown() throws Exception {
		framework.stop();
		// Blocks for up to 10 seconds until the framework has fully stopped.
		framework.waitForStop(10000);
	}

	protected Object listener() {
		return Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] {listenerType}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String path = (String) args[0];
				// ArrayList.add always returns true, so the proxy accepts exactly the paths ending
				// in .class.
				if (method.getName().equals("onAccept"))
					return path.endsWith(".class") && accepted.add(path);
				// A path is recorded only when its stream starts with the class-file magic number.
				if (new DataInputStream((InputStream) args[1]).readInt() == 0xCAFEBABE)
					processed.add(path);
				return null;
			}
		});
	}

	/** Scans javax.ws.rs, held by jsr311-api, with jersey's PackageNamesScanner as loaded from the bundle. */
	protected void assertScansJaxRs() throws Exception {
		Class<?> type = bundle.loadClass("com.sun.jersey.core.spi.scanning.PackageNamesScanner");
		Object scanner = type.getConstructor(ClassLoader.class, String[].class)
				.newInstance(type.getClassLoader(), new String[] {"javax.ws.rs"});
		type.getMethod("scan", listenerType).invoke(scanner, listener());
		assertTrue(processed.toString(), processed.contains("/javax/ws/rs/Path.class"));
		// Every accepted path must also have been processed, in the same order.
		assertEquals(accepted, processed);
	}

	protected void assertLooksUpBundleentry() throws Exception {
		Class<?> type = bundle.loadClass("com.sun.jersey.core.spi.scanning.uri.BundleSchemeScanner");
		// One instance is made before the restart and another after it, so the scanner is
		// exercised across a bundle stop and start.
		type.newInstance();
		bundle.stop();
		bundle.start();
		Object scanner = type.newInstance();
		Method scan = type.getMethod("scan", URI.class, listenerType);
		scan.invoke(scanner, URI.create("bundleentry://999.fwk1/javax/ws/rs/Path.class"), listener());
		assertEquals("[/javax/ws/rs/Path.class]", processed.toString());
		try {
			// For a path that no bundle holds, scan must throw. Reflection wraps the exception,
			// and its cause is matched by simple name because the class belongs to the bundle.
			scan.invoke(scanner, URI.create("bundleentry://999.fwk1/no/such/Type.class"), listener());
			fail();
		} catch (InvocationTargetException e) {
			assertEquals("ScannerException", e.getCause().getClass().getSimpleName());
		}
	}
}
