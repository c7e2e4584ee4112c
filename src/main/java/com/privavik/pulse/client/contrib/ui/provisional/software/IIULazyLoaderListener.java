package com.privavik.pulse.client.contrib.ui.provisional.software;

/**
 * Told by the {@link IULazyLoader} each time the real unit behind a placeholder has been looked
 * up; it may be called off the UI thread.
 */
public interface IIULazyLoaderListener {

	/**
	 * A placeholder handed out earlier now answers with the real unit's data.
	 */
	void iuLoaded();
}
