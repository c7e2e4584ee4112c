package com.privavik.pulse2.client.launcher.ui.providers;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * The progress monitor a blueprint launch reports to; it forwards everything to the wrapped
 * monitor.
 */
public class BlueprintLaunchProgressMonitor extends ProgressMonitorWrapper {

	/**
	 * Creates the monitor forwarding to the given one.
	 */
	public BlueprintLaunchProgressMonitor(IProgressMonitor monitor) {
		super(monitor);
	}
}
