package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmPersonalBlueprint;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.dialogs.SelectUpdateSiteFeatureDialog;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.maynstall.model.core.ModelContext;

public class AddFeatureFromCustomUpdateSiteAction extends PulseBaseSelectionListenerAction
{
	private IBlueprintModelProvider provider;
	private TreeViewerSectionPart viewer;

	public AddFeatureFromCustomUpdateSiteAction(
			IBlueprintModelProvider provider, TreeViewerSectionPart viewer)
	{
		super("Add Feature from Update Site...");
		this.provider = provider;
		this.viewer = viewer;
		setText("Add Feature from Update Site...");
		setToolTipText("Add features from custom update sites");
	}

	/**
	 * Enabled for any selection, including an empty one.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection selection)
	{
		return true;
	}

	/**
	 * Opens the feature dialog on the provider's profile. On OK each newly checked feature the
	 * profile lacks joins its personal blueprint with its update site, and each of its personal
	 * features now unchecked leaves it; the profile is then read again from the server.
	 */
	@Override
	public void run()
	{
		RealmMemberBlueprint rmb = provider.getRealmMemberBlueprint();
		LazyBlueprint profile = getProfile(rmb);
		if(profile == null)
		{
			return;
		}
		SelectUpdateSiteFeatureDialog dialog = new SelectUpdateSiteFeatureDialog(viewer.getTreeViewer().getControl().getShell(), profile);
		if(dialog.open() != Window.OK)
		{
			return;
		}
		List<Object> before = Arrays.asList(dialog.getInitialCheckedItems());
		List<Object> after = Arrays.asList(dialog.getCheckedItems());
		ModelServices ms = ModelServices.getInstance();
		ModelContext context = ms.getModelContext();
		RealmPersonalBlueprint personal = rmb.getPersonalBlueprint();
		try
		{
			for(Object item : after)
			{
				IInstallableUnit iu = getFeature(item);
				if(iu == null || before.contains(item) || containsSoftware(iu, rmb))
				{
					continue;
				}
				RealmUpdateSite owningUpdateSite = getUpdateSite((LightweightTreeWrapper) item);
				RealmUpdateSite site = getUpdateSite(owningUpdateSite, rmb);
				if(site == null)
				{
					ms.createSiteSet(rmb, true);
					site = context.create(RealmUpdateSite.class);
					site.setSiteSet(personal.getAdditionalUpdateSites());
					site.setName(owningUpdateSite.getName());
					site.setUpdateSite(owningUpdateSite.getUpdateSite());
					site.setPubliclyShown(false);
					site.markWithRequirement();
				}
				RealmBlueprintRequiredCapability capability = context.create(RealmBlueprintRequiredCapability.class);
				capability.setBlueprint(personal);
				capability.setNamespace("org.eclipse.equinox.p2.iu");
				capability.setName(iu.getId());
				capability.setUpdateSite(site);
				// saved at once, so a second feature of the same site finds the site
				context.persist();
			}
			for(Object item : before)
			{
				IInstallableUnit iu = getFeature(item);
				RealmBlueprintRequiredCapability yours = iu == null || after.contains(item) ? null : getYourSoftware(iu, rmb);
				if(yours != null)
				{
					// the copy of the personal scope kept on this machine would bring it back
					profile.removeRequirement(ClientBlueprintRequirementScope.PERSONAL, ClientBlueprintServices.toRequirement(yours));
					context.delete(yours);
				}
			}
			saveAndSync(context, personal, profile, viewer);
		}
		catch(Exception e)
		{
			Logger.getLogger(AddFeatureFromCustomUpdateSiteAction.class.getPackage().getName()).log(Level.SEVERE, "Error changing the features of profile ({0}): {1}", new Object[] {rmb.getTitle(), e.getLocalizedMessage()});
		}
	}

	/**
	 * Saves the changes to the server, then reads the personal blueprint and the profile again
	 * from it and refreshes the tab's tree.
	 */
	static void saveAndSync(ModelContext context, RealmPersonalBlueprint personal, LazyBlueprint profile, TreeViewerSectionPart viewer) throws Exception
	{
		context.persist();
		context.forgetSets(personal, "RequiredCapabilities");
		context.forgetAttributes(personal);
		profile.syncNow(true);
		viewer.getTreeViewer().refresh();
	}

	/**
	 * Returns the My Profiles entry of the member blueprint, or null.
	 */
	static LazyBlueprint getProfile(RealmMemberBlueprint rmb)
	{
		LazyBlueprint profile = null;
		for(LazyBlueprint candidate : ModelServices.getInstance().getBlueprintsMonitor().getBlueprints())
		{
			if(rmb != null && candidate.containsID(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX + rmb.getId()))
			{
				profile = candidate;
			}
		}
		return profile;
	}

	/**
	 * Returns the feature a checked tree item stands for, or null for sites, categories and
	 * category units.
	 */
	private IInstallableUnit getFeature(Object item)
	{
		Object model = item instanceof LightweightTreeWrapper ? ((LightweightTreeWrapper) item).getModel() : null;
		if(!(model instanceof IInstallableUnit) || "true".equals(((IInstallableUnit) model).getProperty("org.eclipse.equinox.p2.type.category")))
		{
			return null;
		}
		return (IInstallableUnit) model;
	}
	
	/**
	 * Walks up nested wrappers until an update site or category is found. A category's parent is
	 * its update site. Returns null when the chain ends in anything else.
	 */
	protected RealmUpdateSite getUpdateSite(LightweightTreeWrapper ltw)
	{
		Object t = ltw.getParent();
		
		if(t instanceof RealmUpdateSite)
		{
			return (RealmUpdateSite) t;
		}
		else if(t instanceof CustomUpdateSiteCategory)
		{
			return ((CustomUpdateSiteCategory) t).getParent();
		}
		else if(t instanceof LightweightTreeWrapper)
		{
			return getUpdateSite((LightweightTreeWrapper) t);
		}
		else
		{
			return null;
		}
	}
	

	/**
	 * Matches by update-site URI, not identity, and returns the first match or null.
	 */
	protected RealmUpdateSite getUpdateSite(RealmUpdateSite owningUpdateSite, RealmMemberBlueprint parentBlueprint)
	{
		RealmUpdateSite rus = null;
		
		for(RealmUpdateSite site : parentBlueprint.getAllUpdateSites())
		{
			if(site.getUpdateSite().getURI().equals(owningUpdateSite.getUpdateSite().getURI()))
			{
				rus = site;
				break;
			}
		}
		
		return rus;
	}

	/**
	 * Only capabilities in the p2 IU namespace count, and they match by id alone, so any version
	 * matches.
	 */
	protected boolean containsSoftware(IInstallableUnit iu, RealmMemberBlueprint parentBlueprint)
	{
		boolean contained = false;
		
		for(RealmBlueprintRequiredCapability capability : parentBlueprint.getAllRequiredCapabilities())
		{
			if("org.eclipse.equinox.p2.iu".equals(capability.getNamespace()))
			{
				if(capability.getName().equals(iu.getId()))
				{
					contained = true;
					break;
				}				
			}
		}
		
		return contained;
	}
	
	
	/**
	 * Uses the same match as containsSoftware, but searches only the blueprint's own capabilities
	 * and returns the match or null.
	 */
	protected RealmBlueprintRequiredCapability getYourSoftware(IInstallableUnit iu, RealmMemberBlueprint parentBlueprint)
	{
		RealmBlueprintRequiredCapability rbrc = null;
		
		for(RealmBlueprintRequiredCapability capability : parentBlueprint.getYourRequiredCapabilities())
		{
			if("org.eclipse.equinox.p2.iu".equals(capability.getNamespace()))
			{
				if(capability.getName().equals(iu.getId()))
				{
					rbrc = capability;
					break;
				}				
			}
		}
		
		return rbrc;
	}
}
