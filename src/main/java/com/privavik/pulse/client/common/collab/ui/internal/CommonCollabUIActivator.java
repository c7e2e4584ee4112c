package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.model.properties.RealmScope;

import org.eclipse.swt.graphics.Image;

/**
 * Images of the collaboration UI. They are shared and must not be disposed by callers.
 */
public class CommonCollabUIActivator {

	private CommonCollabUIActivator() {
	}

	/**
	 * Returns the plug-in's icon at the path, such as "/icons/actions16/refresh12.png".
	 */
	public static Image getImage(String path) {
		return CommonUIActivator.getImage(path);
	}

	/**
	 * Returns the image for the image key in the realm's scope.
	 */
	public static Image getImage(RealmScope scope, String key) {
		return CommonUIActivator.getImage(scope, key);
	}
}
