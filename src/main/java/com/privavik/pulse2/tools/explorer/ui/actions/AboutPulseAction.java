/*
 * Menu action that opens the About dialog over the active workbench window's shell. Its label and
 * its tooltip's product name are read from system-override properties, with built-in text as the
 * fallback.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.AboutPulseDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

public class AboutPulseAction extends Action
{
	public AboutPulseAction()
	{
		// getString is static because it must run inside the super call, before the instance
		// exists.
		super(getString("com.privavik.pulse.explorer.about.action.label","About Pulse..."));
		setToolTipText("Learn more about " + getString("com.privavik.pulse.common.application.title", "Pulse"));
	}

	@Override
	public void run()
	{		
		Shell shell = PulseExplorerActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		
		new AboutPulseDialog(shell).open();
	}
	
	/**
	 * A new SystemOverrideScope is built on each call, and defaultValue is passed on as the
	 * fallback.
	 */
	private static String getString(String key, String defaultValue) {
		return PropertyServices.getStringProperty(key, new SystemOverrideScope(), defaultValue);
	}
}
