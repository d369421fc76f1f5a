package com.sun.jersey.core.spi.scanning.uri;

import com.sun.jersey.core.spi.scanning.ScannerException;
import com.sun.jersey.core.spi.scanning.ScannerListener;
import com.sun.jersey.core.util.Closing;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Implementation of {@link UriSchemeScanner} for scanning "bundle:" and
 * "bundleentry:" scheme URIs.
 * A "bundleentry:" URI that cannot be opened directly is looked up as a
 * resource path in all bundles of the framework.
 */
public class BundleSchemeScanner implements UriSchemeScanner {

    // shared by all instances, resolved again by each constructor call
    private static BundleContext bundleContext = null;
    
    public BundleSchemeScanner() {
    	// context of the bundle that contains this class
    	bundleContext = FrameworkUtil.getBundle(BundleSchemeScanner.class).getBundleContext();
    }
    @Override
    public Set<String> getSchemes() {
        // A new set is built on each call, so callers may change it freely.
        return new HashSet<String>(Arrays.asList("bundle", "bundleentry"));
    }
    
    @Override
    public void scan(URI jar, ScannerListener c) throws ScannerException {
        // Paths the listener rejects are skipped without opening any stream.
        if (c.onAccept(jar.getPath())) {
            if (jar.getScheme().equalsIgnoreCase("bundle")) {
                try {
                    processStream(jar.toURL(), c);
                } catch (MalformedURLException ex) {
                    throw new ScannerException("Error when scanning bundle class URI " + jar, ex);
                }
            } else if (jar.getScheme().equalsIgnoreCase("bundleentry")) {
                scanBundleEntry(jar, c);
            }
        }
    }

    private void scanBundleEntry(URI jar, ScannerListener c) throws ScannerException {
        boolean processed = false;
        String path = jar.getPath();
        
        try {// try to open the URI directly as a URL
            processStream(jar.toURL(), c);
            return;
        } catch (Exception e) {
        	// if processing the file as a URL failed, see if any resource with the given URL
        	// is found when using the classloaders of the bundles in the framework
        	for(Bundle bundle : bundleContext.getBundles()) {
        		// Each bundle resolves the path through its own class loader; a bundle that cannot
        		// supply or process it is skipped in favour of the next.
        		URL resourceUrl = bundle.getResource(path);
        		if(resourceUrl!=null) // found a bundle that may contain the URL
        			try {
						processStream(resourceUrl, c);
						processed = true;
						// Stop at the first success so a path visible from several bundles is
						// reported to the listener only once.
						break;
					} catch (ScannerException e1) {
					}
        	}
        	
        	// Reached when no bundle could supply and process the path; the cause from the direct
        	// attempt is not attached.
        	if(!processed) {
        		throw new ScannerException("Error when scanning bundle class URI " + jar);
        	}
        }
    }

    private void processStream(final URL url, final ScannerListener c) throws ScannerException {
        try {
            new Closing(new BufferedInputStream(url.openStream())).f(new Closing.Closure() {

                @Override
                public void f(InputStream s) throws IOException {
                    c.onProcess(url.getPath(), s);
                }
            });

        } catch (Exception ex) {
            // Open and listener failures alike become ScannerException, which lets the bundle loop
            // move on to the next bundle.
            throw new ScannerException("Error when scanning bundle class " + url + " ("+ex.getLocalizedMessage()+")", ex);
        }
    }
}
