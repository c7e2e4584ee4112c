package com.privavik.pulse2.tools.explorer.ui;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class PulseExplorerActivator extends AbstractUIPlugin
{
	/** The plug-in ID */
	public static final String PLUGIN_ID = "com.privavik.pulse2.tools.explorer.ui";//$NON-NLS-1$
	public static final String ANONYMOUS_DISABLED_TEXT = " (registration required)";

	// The shared instance
	private static PulseExplorerActivator plugin;

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// Set before the preloading below so getDefault() is not null while that preloading runs.
		plugin = this;
		
		// The return values are discarded, and any exception here is swallowed so activation still
		// completes. A server that cannot be reached leaves ModelServices not connected, and the
		// view then offers to try again.
		try
		{
			ModelServices.getInstance().loadBaseData(new NullProgressMonitor());
			ModelServices.getInstance().getCurrentUser().getUnreadNotifications();
	
			if(ModelServices.getInstance().getRealm() != null)
			{
				PropertyServices.getStringProperty("com.privavik.pulse.launcher.application.name", ModelServices.getInstance().getRealmScope());
			}
		}
		catch (Exception e)
		{
			// failures while preloading are ignored
		}
		
	}

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception
	{
		final Object mutex = new Object();

		// The monitor is held before the job is scheduled. The job's notify() then cannot run
		// until wait() releases the monitor, so the signal cannot be lost and force the full
		// timeout.
		synchronized (mutex)
		{
			Job job = new Job("save-last-realm") {
				 protected IStatus run(IProgressMonitor monitor) {
					 ModelServices.getInstance().setLastRealmVisitedForUser();
					 
					 synchronized (mutex) {
						 mutex.notify();
					 }
					 
					 return Status.OK_STATUS;
				 }
			};
			
			// A system job is not shown in the progress UI.
			job.setSystem(true);
			job.schedule();
			
			try {
				// wait at most 5 seconds for the job to finish
				mutex.wait(5000);
			} catch (Exception e) {
				// Do nothing
			}			
		}
		
		// Cleared after the job signalled or 5 seconds passed. After a timeout the job may still
		// be running.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Retrieve the plug-in singleton
	 */
	public static PulseExplorerActivator getDefault()
	{
		return plugin;
	}

	/**
	 * Retrieve the image for the given key in the given scope
	 */
	public static Image getImage(PropertyScope scope, String defaultKey)
	{
		return CommonUIActivator.getImage(scope, defaultKey);
	}

	/**
	 * Retrieve the image descriptor for the given key in the given scope
	 */
	public static ImageDescriptor getImageDescriptor(PropertyScope scope, String defaultKey)
	{
		return CommonUIActivator.getImageDescriptor(scope, defaultKey);
	}

	/**
	 * Retrieve the image associated with the given name
	 */
	public static synchronized Image getImage(String imageName)
	{
		// Images are cached in the plug-in's ImageRegistry, which owns and disposes them, so
		// callers must not dispose the returned image.
		final Image image = getDefault().getImageRegistry().get(imageName);
		if (image != null)
			return image;
		try
		{			
			final Image loadedImage = ImageDescriptor.createFromURL(Platform.getBundle(PLUGIN_ID).getEntry(imageName)).createImage(false);
			getDefault().getImageRegistry().put(imageName, loadedImage);
			return loadedImage;
		}
		catch (Throwable t)
		{
			// Any failure, including a missing bundle entry, surfaces unchecked.
			throw new RuntimeException(t);
		}
	}

	/**
	 * Retrieve the image descriptor associated with the given name
	 */
	public static synchronized ImageDescriptor getImageDescriptor(String imageName)
	{
		final ImageDescriptor descriptor = getDefault().getImageRegistry().getDescriptor(imageName);
		if (descriptor != null)
			return descriptor;
		try
		{
			final ImageDescriptor loadedDescriptor = ImageDescriptor.createFromURL(Platform.getBundle(PLUGIN_ID).getEntry(imageName));
			getDefault().getImageRegistry().put(imageName, loadedDescriptor);
			return loadedDescriptor;
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
	}

	/**
	 * Retrieve the image descriptor associated with the given icon
	 */
	public static synchronized ImageDescriptor getImageDescriptor(RealmIcon icon)
	{
		if (icon == null)
		{
			return null;
		}
		
		// getImage(RealmIcon) builds this same key, so the two formats must stay identical.
		String key = "icon:" + icon.getId();

		synchronized (icon)
		{
			ImageDescriptor descriptor = getDefault().getImageRegistry().getDescriptor(key);
			if (descriptor == null)
			{
				// The zip cache is tried first. A missing cache, a missing entry or a read error
				// falls back to the icon's own bytes.
				ZipFile iconCache = ModelServices.getInstance().getIconCache();
				if (iconCache != null)
				{
					ZipEntry entry = iconCache.getEntry("icon-" + icon.getId() + ".img");
					if (entry != null)
					{
						try (InputStream in = iconCache.getInputStream(entry))
						{
							descriptor = ImageDescriptor.createFromImageData(new ImageData(in));
							getDefault().getImageRegistry().put(key, descriptor);
						}
						catch (IOException e)
						{
							System.err.println("Error reading icon from image cache: " + e);
						}
					}
				}
				if (descriptor == null)
				{
					descriptor = ImageDescriptor.createFromImageData(new ImageData(new ByteArrayInputStream(icon.getImage().asRawBytes())));
					getDefault().getImageRegistry().put(key, descriptor);
				}
			}
			return descriptor;
		}
	}

	/**
	 * Retrieve the image associated with the given icon
	 */
	public static synchronized Image getImage(RealmIcon icon)
	{
		if (icon == null)
			return null;

		// invoke code that will realize the descriptor if need be
		synchronized (icon)
		{
			// Creates and registers the descriptor if needed, so the registry can build the image
			// under the same key.
			if (getImageDescriptor(icon) == null)
				return null;
			String key = "icon:" + icon.getId();
			return getDefault().getImageRegistry().get(key);
		}
	}

	/**
	 * Retrieve the image descriptor associated with the given data
	 */
	public static ImageDescriptor getImageDescriptor(byte[] data)
	{
		CRC32 crc = new CRC32();
		crc.update(data);
		// The key uses length and CRC32, e.g. 1024 bytes with CRC 305419896 gives
		// "bytearray-1024-305419896". Arrays equal in both share one cached entry.
		String key = "bytearray-" + data.length + "-" + crc.getValue();
		ImageDescriptor descriptor = getDefault().getImageRegistry().getDescriptor(key);
		if (descriptor == null)
		{
			descriptor = ImageDescriptor.createFromImageData(new ImageData(new ByteArrayInputStream(data)));
			getDefault().getImageRegistry().put(key, descriptor);
		}
		return descriptor;
	}

	public static int getBrowserStyle()
	{
		return SWT.NONE;
	}
}
