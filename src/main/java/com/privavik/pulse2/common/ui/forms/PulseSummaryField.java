package com.privavik.pulse2.common.ui.forms;

import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmUpdateSite;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Form field with a short summary of a catalog element: its title, who it is for and its
 * description. Profiles, software, installable units, update sites and categories are known;
 * anything else shows nothing.
 */
public class PulseSummaryField extends PulseFormTextField {

	/**
	 * Creates the field; createControl makes its control.
	 */
	public PulseSummaryField(FormToolkit toolkit) {
		super(toolkit);
	}

	/**
	 * Returns the form markup of the element's summary.
	 */
	@Override
	String getMarkup(Object element) {
		StringBuilder buffer = new StringBuilder("<form>"); //$NON-NLS-1$
		if (element instanceof IRealmBlueprint) {
			IRealmBlueprint blueprint = (IRealmBlueprint) element;
			appendSummary(buffer, blueprint.getTitle(), blueprint.getAudience(), blueprint.getDescription());
		} else if (element instanceof RealmSoftware) {
			RealmSoftware software = (RealmSoftware) element;
			appendSummary(buffer, software.getTitle(), software.getAudience(), software.getDescription());
		} else if (element instanceof IInstallableUnit) {
			IInstallableUnit unit = (IInstallableUnit) element;
			String name = unit.getProperty(IInstallableUnit.PROP_NAME);
			appendSummary(buffer, name != null ? name : unit.getId(), null,
					unit.getProperty(IInstallableUnit.PROP_DESCRIPTION));
			buffer.append("<p>").append(FormTexts.escape(unit.getId() + " " + unit.getVersion())).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else if (element instanceof RealmUpdateSite) {
			RealmUpdateSite site = (RealmUpdateSite) element;
			appendSummary(buffer, site.getName(), null, String.valueOf(site.getUpdateSite().getURI()));
		} else if (element instanceof CustomUpdateSiteCategory) {
			appendSummary(buffer, ((CustomUpdateSiteCategory) element).getName(), null, null);
		} else if (element instanceof RealmCategory) {
			appendSummary(buffer, ((RealmCategory) element).getTitle(), null, null);
		}
		buffer.append("</form>"); //$NON-NLS-1$
		return buffer.toString();
	}

	private static void appendSummary(StringBuilder buffer, String title, String audience, String description) {
		buffer.append("<p><b>").append(FormTexts.escape(title)).append("</b></p>"); //$NON-NLS-1$ //$NON-NLS-2$
		if (audience != null && audience.length() > 0) {
			buffer.append("<p>For use by ").append(FormTexts.escape(audience)).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (description != null && description.length() > 0) {
			buffer.append("<p>").append(FormTexts.escape(description)).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
