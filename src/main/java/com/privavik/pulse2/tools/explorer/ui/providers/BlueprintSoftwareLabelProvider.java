/*
 * Supplies the title, subtitle, description, fonts, icon, row background and optional row action
 * for software rows in a blueprint tree shown by a PrettyTreeViewer. A
 * RealmBlueprintRequiredCapability row is first turned by getObject into the object it names: the
 * related RealmSoftware for the realm-software namespace, or an installable unit for the IU
 * namespace. lookupIU finds that unit in the local map, then in the shared CollabP2Tools cache,
 * and otherwise takes a placeholder from the lazy loader, which refreshes the viewer once the real
 * unit arrives. setAction must be called before actionIsEnabled or shouldAlwaysDisplayAction,
 * since both call the action without a null check.
 */
package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseOverlayIcon;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.actions.AddOptionalSoftwareFromPrettyLabelAction;
import com.privavik.pulse2.tools.explorer.ui.model.AddAdditionalSoftwareItem;
import com.privavik.pulse2.tools.explorer.ui.model.ExplainDragSoftwareItem;
import com.privavik.pulse2.tools.explorer.ui.model.LogicalSoftwareCategory;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for software shown in blueprints, capable of rendering both Pulse
 * software and update site software
 * 
 */
public class BlueprintSoftwareLabelProvider extends AbstractBlueprintAndSoftwareLabelProvider {

	/**
	 * Keyed by capability name; lookupIU checks this map before the CollabP2Tools cache and the
	 * loader.
	 */
	private Map<String, IInstallableUnit> iuCache = new HashMap<String, IInstallableUnit>();

	/**
	 * Built with the same viewer, so each placeholder it hands out causes this viewer to refresh
	 * once the real unit has been fetched.
	 */
	private InstallableUnitLazyLoader loader;

    /**
     * Null until setAction is called; only getActionImage guards against that.
     */
    private AddOptionalSoftwareFromPrettyLabelAction action;

	public BlueprintSoftwareLabelProvider(PrettyTreeViewer viewer) {
		super(viewer);
		
		this.loader = new InstallableUnitLazyLoader(viewer);
	}

	/**
	 * An unresolvable capability becomes null through getObject and falls through to the empty
	 * string. A placeholder unit has no properties until loaded, so it shows the "No description"
	 * text until the refresh.
	 */
	public String getDescription(Object element) {
		if(element instanceof RealmBlueprintRequiredCapability)
			element = (getObject((RealmBlueprintRequiredCapability) element));
		if(element instanceof RealmSoftware)
			return ((RealmSoftware)element).getDescription();
		if(element instanceof IInstallableUnit) {
			IInstallableUnit unit = (IInstallableUnit)element;
			String description = IULicenseAndPropertyHelper.getIUProperty(unit, IInstallableUnit.PROP_DESCRIPTION, 
					PropertyServices.getDefinedLocale());
			return description == null ? "No description supplied for this software" : description;
		}
		if (element instanceof AddAdditionalSoftwareItem) {
			return ((AddAdditionalSoftwareItem) element).getDescription();
		}
        if (element instanceof ExplainDragSoftwareItem) {
            return ((ExplainDragSoftwareItem) element).getDescription();
        }
		return "";
	}

	/**
	 * Plain font for the four types that carry a description, including a still-loading
	 * placeholder; null for anything else, including capabilities whose target can't be resolved.
	 */
	public Font getDescriptionFont(Object element) {
		if(element instanceof RealmBlueprintRequiredCapability)
			element = (getObject((RealmBlueprintRequiredCapability) element));
		if(element instanceof RealmSoftware)
			return plainFont;
		if(element instanceof IInstallableUnit)
			return plainFont;
		if(element instanceof AddAdditionalSoftwareItem)
			return plainFont;
		if(element instanceof ExplainDragSoftwareItem)
			return plainFont;
		return null;
	}
	
	/**
	 * Both texts start with a space, for example a provider property of "X" gives " provided by
	 * X"; other element types get an empty subtitle.
	 */
	public String getSubtitle(Object element) {
		if(element instanceof RealmBlueprintRequiredCapability)
			element = (getObject((RealmBlueprintRequiredCapability) element));
		if(element instanceof RealmSoftware) {
			RealmSoftware software = (RealmSoftware)element;
			return MessageFormat.format(" for use by {0}", new Object[] { software.getAudience() });
		}
		if(element instanceof IInstallableUnit) {
			IInstallableUnit unit = (IInstallableUnit)element;
			String provider = IULicenseAndPropertyHelper.getIUProperty(unit, IInstallableUnit.PROP_PROVIDER, 
					PropertyServices.getDefinedLocale());
			return provider == null ? " No provider supplied for this software" : MessageFormat.format(" provided by {0}", new Object[] { provider });
		}
		return "";
	}

	public Font getSubtitleFont(Object element) {
		if(element instanceof RealmBlueprintRequiredCapability)
			element = (getObject((RealmBlueprintRequiredCapability) element));
		if(element instanceof RealmSoftware) 
			return italicFont;
		if(element instanceof IInstallableUnit)
			return italicFont;
		if(element instanceof LogicalSoftwareCategory)
			return italicFont;
		return null;
	}
	
	/**
	 * If the unit has no name property, which holds for any placeholder before it is loaded, the
	 * id is shown with a trailing ".feature.group" removed, so "a.b.feature.group" becomes "a.b".
	 */
	public String getTitle(Object element) {
		if(element instanceof RealmBlueprintRequiredCapability)
			element = (getObject((RealmBlueprintRequiredCapability) element));
		if(element instanceof RealmSoftware)
			return ((RealmSoftware)element).getTitle();
		if(element instanceof IInstallableUnit) {
			IInstallableUnit unit = (IInstallableUnit)element;
			String title = IULicenseAndPropertyHelper.getIUProperty(unit, IInstallableUnit.PROP_NAME,
					PropertyServices.getDefinedLocale());
			if (title == null) {
				title = unit.getId();
				if (title.endsWith(".feature.group"))
					title = title.substring(0, title.length() - ".feature.group".length());
			}
			return title;
		}
		if(element instanceof LogicalSoftwareCategory) {
			String title = ((LogicalSoftwareCategory)element).getTitle();
			return title == null ? "" : title;
		}
		return "";
	}
	
	/**
	 * Categories get their own font; unresolvable capabilities and unknown types return null.
	 */
	public Font getTitleFont(Object element) {
		if(element instanceof RealmBlueprintRequiredCapability)
			element = (getObject((RealmBlueprintRequiredCapability) element));
		if(element instanceof RealmSoftware)
			return boldFont;
		if(element instanceof IInstallableUnit)
			return boldFont;
		if(element instanceof LogicalSoftwareCategory) 
			return categoryFont;
		return null;
	}
	
	/**
	 * Software that requires freelance gets its icon with the freelance overlay, unless the
	 * private-label property is true; every IU, placeholder or not, gets one generic feature
	 * image.
	 */
	public Image getImage(Object element) {
		if(element instanceof RealmBlueprintRequiredCapability) {
			RealmBlueprintRequiredCapability capability = (RealmBlueprintRequiredCapability)element;
			capability.getMaster();
			element = getObject(capability);
		}
		if(element instanceof RealmSoftware) {
			RealmSoftware software = (RealmSoftware) element;
			ImageDescriptor descriptor = null;
			if(software.requiresFreelance()) {
				// The property is read in the system override scope and counts as false when it is
				// not set, so the overlay is the default.
				if(!PropertyServices.getBooleanProperty("com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), false)) {
					descriptor = PulseExplorerActivator.getImageDescriptor(software.getIcon());
					ImageDescriptor overlay = PulseExplorerActivator.getImageDescriptor(new RealmScope(software.getRealm()), "com.privavik.pulse.explorer.image.freelance.overlay");
					// The overlay descriptor goes in the second of four overlay slots; the other
					// three are left empty.
					descriptor = new PulseOverlayIcon(descriptor, new ImageDescriptor[][] { new ImageDescriptor[0], new ImageDescriptor[] { overlay }, new ImageDescriptor[0], new ImageDescriptor[0] });			
				}
			}
			// Covers both software that doesn't require freelance and the private-label case,
			// where descriptor was never set.
			if(descriptor == null)
				descriptor = PulseExplorerActivator.getImageDescriptor(software.getIcon());
			return getImage(descriptor);
		}
		if(element instanceof IInstallableUnit) {
			return getImage(PulseExplorerActivator.getImageDescriptor(ModelServices.getInstance().getRealmScope(), "com.privavik.pulse.explorer.image.public.feature.32"));
		}
		return null;
	}
	
	/**
	 * Only capability rows and the add-software item are striped: even indices get the alternate
	 * colour and odd ones none, so index 0 is tinted and index 1 is not.
	 */
	public Color getBackground(Object element) {
		if(!(element instanceof RealmBlueprintRequiredCapability) &&
				!(element instanceof AddAdditionalSoftwareItem))
			return null;
		int index = indexOf(element);
		return index % 2 != 0 ? null : alternateBackgroundColor;
	}
     
	/**
	 * Any namespace other than the two known ones logs a warning and yields null, which makes
	 * every label method fall back to its empty or null result.
	 */
	private Object getObject(RealmBlueprintRequiredCapability capability) {
		String namespace = capability.getNamespace();
		if ( "com.privavik.pulse2.realmSoftwareNamespace".equals(namespace)) {
 			return capability.getRelatedSoftware();
		} else if ( IInstallableUnit.NAMESPACE_IU_ID.equals(namespace)) {
			return lookupIU(capability);
		} else {
			Logger.getLogger(BlueprintSoftwareLabelProvider.class.getName()).
				warning("No namespace found for RealmBlueprintRequiredCapability: " +
						"name = " + capability.getName() + 
						", hasRealmSoftware = " + (capability.getRelatedSoftware() != null) );
			return null;
		}
	}

	/**
	 * Finds an installable unit identified by the provided blueprint capability in a cache.
	 * If not found, returns a placeholder to be filled in by the lazy loader. 
	 */
	public IInstallableUnit lookupIU(RealmBlueprintRequiredCapability capability) {
		IInstallableUnit iu = iuCache.get(capability.getName());
		if (iu != null) {
			return iu;
		}
		
		iu = CollabP2Tools.getInstance().getCachedInstallableUnit(capability.getName());
		if (iu != null) {
			return iu;
		}
		
		// The loader keeps one placeholder per name, so repeated lookups for an unloaded unit
		// return the same object; the blueprint's update site URIs tell it where to search.
		return loader.getPlaceholderIU(capability.getName(), capability.getBlueprint().getUpdateSiteURIs());	
	}

    /**
     * Returns no image while no action is set, and only capability rows get one.
     */
    @Override
    public Image getActionImage(Object element) {
        if (action == null)
            return null;
        if (element instanceof RealmBlueprintRequiredCapability)
            return getImage(action.getImageDescriptor());
        else
            return null;
    }
    
    @Override
    public IAction getAction(Object element) {
        if (element instanceof RealmBlueprintRequiredCapability)
            return action;
        else
            return null;
    }
    
    /**
     * Wraps the single element in a selection so the action decides for that row alone.
     */
    @Override
    public boolean actionIsEnabled(Object element) {
        return action.canRunAction(new StructuredSelection(element));
    }
    
    @Override
    public boolean shouldAlwaysDisplayAction(Object element) {
        return action.canRunAction(new StructuredSelection(element));
    }

    /**
     * Must be called before actionIsEnabled or shouldAlwaysDisplayAction is used.
     */
    public void setAction(AddOptionalSoftwareFromPrettyLabelAction action) {
        this.action = action;
    }

}
