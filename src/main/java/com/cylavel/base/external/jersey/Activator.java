/*
 * Delegates this bundle's OSGi start and stop callbacks to a Jersey core OSGi activator, which is
 * created anew on each start.
 */
package com.cylavel.base.external.jersey;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private com.sun.jersey.core.osgi.Activator jerseyActivator;
	public Activator() {
		jerseyActivator = null;
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		jerseyActivator = new com.sun.jersey.core.osgi.Activator();
		jerseyActivator.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Null when start never ran or stop already ran, so a repeated stop does nothing.
		if(jerseyActivator!=null) {
			jerseyActivator.stop(context);
			jerseyActivator = null;
		}
	}

}
