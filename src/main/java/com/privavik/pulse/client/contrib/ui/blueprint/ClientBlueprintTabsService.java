package com.privavik.pulse.client.contrib.ui.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Finds the tabs of a profile's details page: the {@link AbstractClientBlueprintTab}
 * implementations named, one class name a line and in tab order, in the resource
 * META-INF/services/com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab.
 */
public class ClientBlueprintTabsService {

	private static final String PLUGIN_ID = "com.privavik.pulse2.tools.explorer.ui"; //$NON-NLS-1$

	private ClientBlueprintTabsService() {
	}

	/**
	 * Returns a new instance of every tab, in tab order. Throws a CoreException when a listed tab
	 * cannot be created or none is listed.
	 */
	public static List<AbstractClientBlueprintTab> getTabsForScope() throws CoreException {
		List<AbstractClientBlueprintTab> tabs = new ArrayList<AbstractClientBlueprintTab>();
		try {
			for (AbstractClientBlueprintTab tab : ServiceLoader.load(AbstractClientBlueprintTab.class,
					AbstractClientBlueprintTab.class.getClassLoader())) {
				tabs.add(tab);
			}
		} catch (ServiceConfigurationError e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot create a profile tab: " + e.getMessage(), e)); //$NON-NLS-1$
		}
		if (tabs.isEmpty()) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "No profile tabs are defined")); //$NON-NLS-1$
		}
		return tabs;
	}
}
