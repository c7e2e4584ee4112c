package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import java.util.Set;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.IStructuredSelection;

public class AddFeatureFromCustomUpdateSiteAction extends PulseBaseSelectionListenerAction
{

	public AddFeatureFromCustomUpdateSiteAction(
			IBlueprintModelProvider provider, TreeViewerSectionPart viewer)
	{
		super("Add Feature from Update Site...");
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

	@Override
	public void run()
	{
	}
	
	/**
	 * Walks up nested wrappers until an update site or category is found. A category's parent is
	 * cast to RealmUpdateSite. Returns null when the chain ends in anything else.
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
			return (RealmUpdateSite) ((CustomUpdateSiteCategory) t).getParent();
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
		
		for(RealmUpdateSite sel : (Set<RealmUpdateSite>) (Set) parentBlueprint.getAllUpdateSites())
		{
			if(sel.getUpdateSite().getURI().equals(owningUpdateSite.getUpdateSite().getURI()))
			{
				rus = sel;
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
		
		for(RealmBlueprintRequiredCapability sel : (Set<RealmBlueprintRequiredCapability>) (Set) parentBlueprint.getAllRequiredCapabilities())
		{
			if("org.eclipse.equinox.p2.iu".equals(sel.getNamespace()))
			{
				if(sel.getName().equals(iu.getId()))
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
		
		for(RealmBlueprintRequiredCapability sel : (Set<RealmBlueprintRequiredCapability>) (Set) parentBlueprint.getYourRequiredCapabilities())
		{
			if("org.eclipse.equinox.p2.iu".equals(sel.getNamespace()))
			{
				if(sel.getName().equals(iu.getId()))
				{
					rbrc = sel;
					break;
				}				
			}
		}
		
		return rbrc;
	}
}
