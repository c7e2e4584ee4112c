/*
 * Gives text and icons for a tree of update sites, their categories and installable units,
 * unwrapping any LightweightTreeWrapper to reach the model object. A site gets the favorite icon
 * when it is in the current user's favorite set. String nodes are either the loading marker, which
 * gets no icon, or an error message. The showURLs and showIds flags are read on each getText call,
 * so changing them affects the next time labels are asked for.
 */
package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for custom update sites
 *
 */
public class CustomUpdateSitesLabelProvider extends LabelProvider {

	/**
	 * When set, site labels also show the site URI in unencoded form.
	 */
	private boolean showURLs;
	/**
	 * When set, non-category unit labels also show the unit id.
	 */
	private boolean showIds;

	public CustomUpdateSitesLabelProvider() {
		showURLs = false;
		showIds = false;
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();
		if (element instanceof RealmUpdateSite) {
			// With no favorite set, the user gets the plain site icon for every site.
			RealmUpdateSiteSet favoriteUpdateSites = ModelServices.getInstance()
					.getCurrentUser().getFavoriteUpdateSites();
			if (favoriteUpdateSites != null) {
				if (favoriteUpdateSites.getUpdateSites().contains(element)) {
					return PulseExplorerActivator.getImage(
							ModelServices.getInstance().getRealmScope(),
							"com.privavik.pulse.explorer.image.favorite.update.site");
				}
			}
			return PulseExplorerActivator.getImage(ModelServices.getInstance()
					.getRealmScope(), "com.privavik.pulse.explorer.image.update.site");

		}
		if (element instanceof IInstallableUnit) {
			// A unit counts as a category only when its category-type property is exactly "true".
			if ("true".equals(((IInstallableUnit) element)
					.getProperty(IInstallableUnit.PROP_TYPE_CATEGORY))) {
				return PulseExplorerActivator.getImage(ModelServices
						.getInstance().getRealmScope(),
						"com.privavik.pulse.explorer.image.category");
			}
			return PulseExplorerActivator.getImage(ModelServices.getInstance()
					.getRealmScope(), "com.privavik.pulse.explorer.image.installable.unit");
		}
		if (element instanceof CustomUpdateSiteCategory) {
			return PulseExplorerActivator.getImage(ModelServices.getInstance()
					.getRealmScope(), "com.privavik.pulse.explorer.image.category");
		}
		// Any string other than the loading marker is treated as an error message and gets the
		// error icon.
		if (element instanceof String) {
			String errorMessage = (String) element;
			if ("Loading...".equals(errorMessage))
				return null;
			return PulseExplorerActivator.getImage(ModelServices.getInstance()
					.getRealmScope(), "com.privavik.pulse.explorer.image.error");
		}
		return super.getImage(element);
	}

	@Override
	public String getText(Object element) {
		if (element instanceof LightweightTreeWrapper)
			element = ((LightweightTreeWrapper) element).getModel();
		if (element instanceof CustomUpdateSiteCategory) {
			return ((CustomUpdateSiteCategory) element).getName();
		}
		if (element instanceof RealmUpdateSite) {
			RealmUpdateSite site = (RealmUpdateSite) element;
			String label = site.getName();
			if (showURLs) {
				label += " - "+URIUtil.toUnencodedString(site.getUpdateSite().getURI());
			}
			return label;
		}
		if (element instanceof IInstallableUnit) {
			IInstallableUnit unit = (IInstallableUnit) element;
			String label = IULicenseAndPropertyHelper.getIUProperty(unit, IInstallableUnit.PROP_NAME,
					PropertyServices.getDefinedLocale());
			// A non-category unit reads name, optional id, then version: with showIds, name
			// "Tools", id "a.b.feature.group" and version 1.0.0 give "Tools - a.b 1.0.0".
			// Categories show only their name.
			if(!"true".equals(((IInstallableUnit)element).getProperty(IInstallableUnit.PROP_TYPE_CATEGORY))) {
				String ids = "";
				if (showIds) {
					String id = unit.getId();
					// Cuts at the first ".feature.group" anywhere in the id, not only at the end.
					int index = id.indexOf(".feature.group");
					if (index > -1)
						id = id.substring(0, index);
					ids = " - " + id;
				}
				return label + ids + " " + unit.getVersion();
			}
			else //category
				return label;
		}
		// Any other element gets the default text.
		return super.getText(element);
	}

	public void setShowURLs(boolean showURLs) {
		this.showURLs = showURLs;
	}

	public void setShowIds(boolean showIds) {
		this.showIds = showIds;
	}
}
