package com.privavik.pulse2.common.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.program.Program;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

/**
 * Opens activated links in the system's web browser.
 */
public class BrowserServices extends HyperlinkAdapter {

	/**
	 * Creates the listener.
	 */
	public BrowserServices() {
	}

	/**
	 * Opens the link's href; an empty href does nothing.
	 */
	@Override
	public void linkActivated(HyperlinkEvent e) {
		Object href = e.getHref();
		if (href == null || href.toString().trim().length() == 0) {
			return;
		}
		openURL(href.toString().trim());
	}

	/**
	 * Opens the URL in the system's web browser; a URL no program opens is logged.
	 */
	private static void openURL(String url) {
		if (!Program.launch(url)) {
			Logger.getLogger(BrowserServices.class.getName()).log(Level.WARNING, "No browser could open {0}", url); //$NON-NLS-1$
		}
	}
}
