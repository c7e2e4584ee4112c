package com.privavik.pulse2.common.ui.forms;

import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.model.RealmUpdateSite;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Form field with the details of a catalog element: the software a profile is made of, the
 * software a software item requires, and the update sites they come from; an installable unit's
 * id, version and provider; an update site's location. Anything else shows nothing.
 */
public class PulseDetailsField extends PulseFormTextField {

	private static final String REALM_SOFTWARE_NAMESPACE = "com.privavik.pulse2.realmSoftwareNamespace"; //$NON-NLS-1$

	/**
	 * The context required software is looked up in by id.
	 */
	private final ModelContext modelContext;

	/**
	 * Creates the field; software named by id is looked up in the model context. createControl
	 * makes its control.
	 */
	public PulseDetailsField(FormToolkit toolkit, ModelContext modelContext) {
		super(toolkit);
		this.modelContext = modelContext;
	}

	/**
	 * Returns the form markup of the element's details.
	 */
	@Override
	String getMarkup(Object element) {
		StringBuilder buffer = new StringBuilder("<form>"); //$NON-NLS-1$
		if (element instanceof AbstractRealmBlueprint) {
			AbstractRealmBlueprint blueprint = (AbstractRealmBlueprint) element;
			List<String> software = new ArrayList<String>();
			for (RealmBlueprintRequiredCapability capability : blueprint.getRequiredCapabilities()) {
				software.add(getName(capability));
			}
			appendList(buffer, "Software", software); //$NON-NLS-1$
			appendList(buffer, "Update sites", toStrings(blueprint.getUpdateSiteURIs())); //$NON-NLS-1$
		} else if (element instanceof RealmSoftware) {
			RealmSoftware software = (RealmSoftware) element;
			List<String> required = new ArrayList<String>();
			for (RealmSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
				String name = getName(capability);
				required.add(capability.isOptional() ? name + " (optional)" : name); //$NON-NLS-1$
			}
			appendList(buffer, "Requires", required); //$NON-NLS-1$
			appendList(buffer, "Update sites", toStrings(software.getUpdateSiteURIs())); //$NON-NLS-1$
		} else if (element instanceof IInstallableUnit) {
			IInstallableUnit unit = (IInstallableUnit) element;
			appendValue(buffer, "Id", unit.getId()); //$NON-NLS-1$
			appendValue(buffer, "Version", String.valueOf(unit.getVersion())); //$NON-NLS-1$
			appendValue(buffer, "Provider", unit.getProperty(IInstallableUnit.PROP_PROVIDER)); //$NON-NLS-1$
		} else if (element instanceof RealmUpdateSite) {
			appendValue(buffer, "Location", String.valueOf(((RealmUpdateSite) element).getUpdateSite().getURI())); //$NON-NLS-1$
		}
		buffer.append("</form>"); //$NON-NLS-1$
		return buffer.toString();
	}

	/**
	 * The title of the related software, or else the capability's name (an installable unit id).
	 */
	private String getName(RealmBlueprintRequiredCapability capability) {
		RealmSoftware related = capability.getRelatedSoftware();
		if (related == null && capability.getMaster() != null) {
			related = capability.getMaster().getRelatedSoftware();
		}
		return related != null ? related.getTitle() : capability.getName();
	}

	/**
	 * The title of the software a realm software capability names by id, or else its name.
	 */
	private String getName(RealmSoftwareRequiredCapability capability) {
		if (REALM_SOFTWARE_NAMESPACE.equals(capability.getNamespace()) && modelContext != null) {
			try {
				Object software = modelContext.get(RealmSoftware.class, Integer.parseInt(capability.getName().trim()));
				if (software instanceof RealmSoftware) {
					return ((RealmSoftware) software).getTitle();
				}
			} catch (NumberFormatException e) {
				// not an id: the name is shown
			}
		}
		return capability.getName();
	}

	private static List<String> toStrings(Collection<URI> uris) {
		List<String> result = new ArrayList<String>();
		if (uris != null) {
			for (URI uri : uris) {
				result.add(String.valueOf(uri));
			}
		}
		Collections.sort(result);
		return result;
	}

	private static void appendList(StringBuilder buffer, String heading, List<String> items) {
		if (items.isEmpty()) {
			return;
		}
		buffer.append("<p><b>").append(FormTexts.escape(heading)).append("</b></p>"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String item : items) {
			buffer.append("<li>").append(FormTexts.escape(item)).append("</li>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static void appendValue(StringBuilder buffer, String label, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		buffer.append("<p><b>").append(FormTexts.escape(label)).append(":</b> ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(FormTexts.escape(value)).append("</p>"); //$NON-NLS-1$
	}
}
