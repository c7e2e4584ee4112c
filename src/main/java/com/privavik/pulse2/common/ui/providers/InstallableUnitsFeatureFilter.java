package com.privavik.pulse2.common.ui.providers;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows of an update site's installable units only categories and features (feature groups);
 * other elements, such as sites and text rows, always show.
 */
public class InstallableUnitsFeatureFilter extends ViewerFilter {

	private static final String FEATURE_GROUP_SUFFIX = ".feature.group"; //$NON-NLS-1$

	/**
	 * Creates the filter.
	 */
	public InstallableUnitsFeatureFilter() {
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof LightweightTreeWrapper) {
			element = ((LightweightTreeWrapper) element).getModel();
		}
		if (!(element instanceof IInstallableUnit)) {
			return true;
		}
		IInstallableUnit unit = (IInstallableUnit) element;
		if ("true".equals(unit.getProperty(IInstallableUnit.PROP_TYPE_CATEGORY))) { //$NON-NLS-1$
			return true;
		}
		return unit.getId() != null && unit.getId().endsWith(FEATURE_GROUP_SUFFIX);
	}
}
