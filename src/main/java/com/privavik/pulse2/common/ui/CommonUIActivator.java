package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.osgi.framework.Bundle;

/**
 * Images of the common UI: icons of the plug-in by path, and image keys resolved in a property
 * scope. A key whose property names a realm icon id in that scope shows that icon from the icon
 * cache; any other key shows the plug-in's icon for the key, /icons/keys/&lt;key after
 * ".image."&gt;.png (for example "com.privavik.pulse.explorer.image.run.action" gives
 * /icons/keys/run.action.png). Images are shared and must not be disposed by callers.
 */
public class CommonUIActivator {

	/**
	 * The bundle that holds the icons; all of the program's code lives in it.
	 */
	private static final String PLUGIN_ID = "com.privavik.pulse2.tools.explorer.ui"; //$NON-NLS-1$

	private static final String KEY_ICON_FOLDER = "/icons/keys/"; //$NON-NLS-1$

	private static final String KEY_MARK = ".image."; //$NON-NLS-1$

	/**
	 * The realm icons of the session, with one entry icon-&lt;id&gt;.img per icon; may be null.
	 */
	private static ZipFile iconCache;

	/**
	 * Descriptors by source: "path:" + icon path or "zip:" + archive name + ":" + icon id.
	 */
	private static final Map<String, ImageDescriptor> descriptors = new HashMap<String, ImageDescriptor>();

	/**
	 * Images by the same source keys; made on first use on the UI thread.
	 */
	private static ImageRegistry images;

	private CommonUIActivator() {
	}

	/**
	 * Sets the archive of realm icons that image keys may name by icon id; null clears it.
	 */
	public static synchronized void setIconCache(ZipFile cache) {
		iconCache = cache;
	}

	/**
	 * Returns the image for the key in the scope; must be called on the UI thread.
	 */
	public static synchronized Image getImage(PropertyScope scope, String defaultKey) {
		return imageFor(resolveKey(scope, defaultKey));
	}

	/**
	 * Returns the image descriptor for the key in the scope.
	 */
	public static synchronized ImageDescriptor getImageDescriptor(PropertyScope scope, String defaultKey) {
		return descriptorFor(resolveKey(scope, defaultKey));
	}

	/**
	 * Returns the plug-in's icon at the path (such as "/icons/actions16/refresh12.png"); must be
	 * called on the UI thread.
	 */
	public static synchronized Image getImage(String path) {
		return imageFor("path:" + path); //$NON-NLS-1$
	}

	/**
	 * Returns the descriptor of the plug-in's icon at the path.
	 */
	public static synchronized ImageDescriptor getImageDescriptor(String path) {
		return descriptorFor("path:" + path); //$NON-NLS-1$
	}

	/**
	 * Returns the icon file the key shows when its scope names no realm icon.
	 */
	private static String getIconPathForKey(String key) {
		int mark = key.lastIndexOf(KEY_MARK);
		String name = mark < 0 ? key : key.substring(mark + KEY_MARK.length());
		return KEY_ICON_FOLDER + name + ".png"; //$NON-NLS-1$
	}

	/**
	 * Works out the source of a key: the realm icon its property names in the scope when the icon
	 * cache holds it, otherwise the key's own icon file.
	 */
	private static String resolveKey(PropertyScope scope, String key) {
		if (iconCache != null) {
			String iconId = PropertyServices.getStringProperty(key, scope, null);
			if (iconId != null && iconCache.getEntry(zipEntryName(iconId.trim())) != null) {
				return "zip:" + iconCache.getName() + ":" + iconId.trim(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return "path:" + getIconPathForKey(key); //$NON-NLS-1$
	}

	private static String zipEntryName(String iconId) {
		return "icon-" + iconId + ".img"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Image imageFor(String source) {
		if (images == null) {
			images = new ImageRegistry();
		}
		Image image = images.get(source);
		if (image == null) {
			images.put(source, descriptorFor(source));
			image = images.get(source);
		}
		return image;
	}

	private static ImageDescriptor descriptorFor(String source) {
		ImageDescriptor descriptor = descriptors.get(source);
		if (descriptor == null) {
			descriptor = loadDescriptor(source);
			descriptors.put(source, descriptor);
		}
		return descriptor;
	}

	/**
	 * Loads the descriptor of a source; a missing icon gives the platform's missing-image
	 * descriptor.
	 */
	private static ImageDescriptor loadDescriptor(String source) {
		if (source.startsWith("zip:")) { //$NON-NLS-1$
			String iconId = source.substring(source.lastIndexOf(':') + 1);
			ZipEntry entry = iconCache.getEntry(zipEntryName(iconId));
			try {
				InputStream in = iconCache.getInputStream(entry);
				try {
					return ImageDescriptor.createFromImageData(new ImageData(in));
				} finally {
					in.close();
				}
			} catch (IOException e) {
				return ImageDescriptor.getMissingImageDescriptor();
			}
		}
		URL url = findIcon(source.substring("path:".length())); //$NON-NLS-1$
		if (url == null) {
			return ImageDescriptor.getMissingImageDescriptor();
		}
		return ImageDescriptor.createFromURL(url);
	}

	/**
	 * Finds an icon: the bundle entry when the platform runs, the class loader's resource in a
	 * plain JVM.
	 */
	private static URL findIcon(String path) {
		Bundle bundle = Platform.isRunning() ? Platform.getBundle(PLUGIN_ID) : null;
		if (bundle != null) {
			return bundle.getEntry(path);
		}
		String resource = path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
		return CommonUIActivator.class.getClassLoader().getResource(resource);
	}
}
