/*
 * Adds the feature selected in a tree to a profile whose realm ID matches the current realm. The
 * target profile and update site can be preset through the setters. If they are not, run asks for
 * the profile with a filtered dialog and finds the site by walking up the selected tree item. The
 * feature is refused when base, shared or personal scope already requires its id. Otherwise the
 * site is added to the personal scope if it is missing there, and then the feature is added. Every
 * path after a profile is chosen clears both targets, so the next run starts over.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.LazyBlueprintSelectionDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Shell;

public class AddInstallableUnitsToLazyBlueprintAction extends PulseBaseSelectionListenerAction
{
	/**
	 * Target profile. If it is set before run, the chooser dialog is skipped. It is reset to null
	 * by every run that gets past choosing a profile.
	 */
	private LazyBlueprint parentBlueprint;
	/**
	 * Site that provides the feature. If it is still null when the add happens, it is derived from
	 * the selected item's ancestors.
	 */
	private RealmUpdateSite owningUpdateSite;
	/**
	 * The last chosen profile, handed to the chooser dialog. Unlike parentBlueprint, it survives
	 * from one run to the next.
	 */
	private LazyBlueprint lastSelection;

	public AddInstallableUnitsToLazyBlueprintAction()
	{
		super("Add to Profile...");
		setText("Add to Profile...");
		setToolTipText("Add feature to existing profile");
		setImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.add.action"));
		setDisabledImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.add.action.disabled"));
	}

	@Override
	public void run()
	{
		// These guards repeat the tests in updateSelection; failing any of them ends the run
		// quietly.
		IStructuredSelection sel = getStructuredSelection();
		if(sel == null || sel.isEmpty())
		{
			return;
		}
		
		Object element = unwrap(sel.getFirstElement());
		if(!(element instanceof IInstallableUnit))
		{
			return;
		}
		final IInstallableUnit iu = (IInstallableUnit) element;
		
		if("true".equals(iu.getProperty("org.eclipse.equinox.p2.type.category")))
		{
			return;
		}
		
		final Shell shell = PulseExplorerActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		
		if(parentBlueprint == null)
		{							
			List<ViewerFilter> filters = new ArrayList<ViewerFilter>();
			
			// only offer profiles of the current realm
			filters.add(new ViewerFilter() {
				@Override
				public boolean select(Viewer viewer,
						Object parentElement, Object element)
				{
					if(element instanceof LazyBlueprint)
					{
						// Profiles are kept only when their realm ID matches the current realm's
						// ID. Elements that are not profiles always pass.
						return ((LazyBlueprint) element).getRealmID() == ModelServices.getInstance().getRealm().getId();
					}
					else
					{
						return true;
					}
				}
			});
			
			LazyBlueprintSelectionDialog dlg = new LazyBlueprintSelectionDialog(shell, "Choose the profile to add this feature to.",
					lastSelection, filters);
			
			// Cancelling leaves parentBlueprint null, so the check that follows ends the run.
			if(dlg.open() == IDialogConstants.OK_ID)
			{
				Object[] results = dlg.getResult();
				// Only the first result is used, cast to a profile.
				parentBlueprint = (LazyBlueprint) results[0];
			}
		}
		
		if(parentBlueprint == null)
		{
			return;
		}
		
		// Stored before the busy check, so even a busy profile is handed to the chooser next time.
		lastSelection = parentBlueprint;
		
		// Clears both targets, so the next run asks for a profile again.
		if(parentBlueprint.getTransientContext().isBusy())
		{
			MessageDialog.openWarning(shell, 
					"Profile Being Updated", 
					MessageFormat.format("The {0} profile is currently being updated; please wait until the profile changes are complete before adding this software.", 
							parentBlueprint.getBranding().getTitle()));
			
			parentBlueprint = null;
			owningUpdateSite = null;
			return;
		}
		
		// Scopes are tested in the order base, shared, personal, and the first that already
		// requires the id picks the message. For example, an id required in both base and personal
		// scope is reported as base software.
		boolean valid = !containsSoftwareAtScope(iu, ClientBlueprintRequirementScope.BASE);
		String iuName = null;
		
		if(valid)
		{
			valid = !containsSoftwareAtScope(iu, ClientBlueprintRequirementScope.SHARED);
			
			if(valid)
			{
				valid = !containsSoftwareAtScope(iu, ClientBlueprintRequirementScope.PERSONAL);
				
				if(valid)
				{
					if(owningUpdateSite == null)
					{
						// A site preset through setOwningUpdateSite wins over the one found from
						// the tree. The cast requires the selected element to be a
						// LightweightTreeWrapper.
						owningUpdateSite = getUpdateSite((LightweightTreeWrapper) sel.getFirstElement());
					}
					
					try
					{
						ModelServices ms = ModelServices.getInstance();
						// Reuses the personal-scope site with the same URI. Only when there is
						// none is the realm site added to the profile first, and the feature is
						// then tied to that site.
						ClientBlueprintUpdateSite cbus = getUpdateSite(owningUpdateSite, parentBlueprint);
						
						if(cbus == null)
						{
							cbus = ms.addUpdateSiteToBlueprint(parentBlueprint, owningUpdateSite, true, true);
						}
						
						ms.addFeatureToBlueprint(parentBlueprint, iu, cbus, true);
						// The display name is read for the confirmation only after the add
						// succeeded, in the locale that PropertyServices defines.
						iuName = IULicenseAndPropertyHelper.getIUProperty(iu, "org.eclipse.equinox.p2.name", 
								PropertyServices.getDefinedLocale());
						
						MessageDialog.openInformation(shell, 
								"Feature Added", MessageFormat.format("{0} was added to {1}", 
										iuName, parentBlueprint.getBranding().getTitle()));
					}
					catch(Exception e)
					{
						Logger.getLogger(AddInstallableUnitsToLazyBlueprintAction.class.getPackage().getName()).log(Level.SEVERE, "Error adding feature ({0}) to profile ({1}): {2}", new Object[] {iu.getProperty("org.eclipse.equinox.p2.name"), parentBlueprint.getBranding().getTitle(), e.getLocalizedMessage()});
						// The failure is logged and rethrown wrapped. The finally block still
						// clears both targets before the exception leaves run.
						throw new RuntimeException(e);
					}
					finally
					{
						parentBlueprint = null;
						owningUpdateSite = null;
					}
											
				}
				else
				{
					iuName = IULicenseAndPropertyHelper.getIUProperty(iu, "org.eclipse.equinox.p2.name", 
							PropertyServices.getDefinedLocale());
					
					MessageDialog.openInformation(shell, 
							"Software Already Exists in Profile", MessageFormat.format("{0} is already a part of personal software for {1}", 
									iuName, parentBlueprint.getBranding().getTitle()));
					
					// The "already exists" branches clear both targets too.
					parentBlueprint = null;
					owningUpdateSite = null;
				}
			}
			else
			{
				iuName = 
					IULicenseAndPropertyHelper.getIUProperty(iu, "org.eclipse.equinox.p2.name", 
							PropertyServices.getDefinedLocale());
				
				MessageDialog.openInformation(shell, 
						"Software Already Exists in Profile", MessageFormat.format("{0} is already a part of shared software for {1}", 
								iuName, parentBlueprint.getBranding().getTitle()));
				
				parentBlueprint = null;
				owningUpdateSite = null;
			}
		}
		else
		{
			iuName = IULicenseAndPropertyHelper.getIUProperty(iu, "org.eclipse.equinox.p2.name", 
					PropertyServices.getDefinedLocale());
			
			MessageDialog.openInformation(shell, 
					"Feature Already Exists in Profile", MessageFormat.format("{0} is already a part of base software for {1}", 
							iuName, parentBlueprint.getBranding().getTitle()));
			
			parentBlueprint = null;
			owningUpdateSite = null;
		}
	}
	
	/**
	 * Looks only at personal-scope requirements for a site whose URI equals the realm site's URI.
	 * Returns the first match, or null when none matches.
	 */
	private ClientBlueprintUpdateSite getUpdateSite(RealmUpdateSite owningUpdateSite,
			LazyBlueprint parentBlueprint)
	{
		ClientBlueprintUpdateSite ret = null;
		SortedSet<ClientBlueprintRequirement> requirements = parentBlueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL);
		
		for(ClientBlueprintRequirement cbru : requirements)
		{
			if(cbru instanceof ClientBlueprintUpdateSite)
			{
				ClientBlueprintUpdateSite cbus = (ClientBlueprintUpdateSite) cbru;
				
				if(cbus.getUpdateSiteURI().equals(owningUpdateSite.getUpdateSite().getURI()))
				{
					ret = cbus;
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Climbs the parent links of nested wrappers. A RealmUpdateSite parent is returned as it is, a
	 * category parent gives its own parent site, and any other parent gives null. For example, a
	 * feature under a category under a site resolves to that site.
	 */
	private RealmUpdateSite getUpdateSite(LightweightTreeWrapper ltw)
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
	 * Compares only the requirement's namespace and id, never its version. It reads
	 * parentBlueprint, so that field must be set before this is called.
	 */
	private boolean containsSoftwareAtScope(IInstallableUnit iu, ClientBlueprintRequirementScope scope)
	{
		boolean contained = false;
		
		SortedSet<ClientBlueprintRequirement> requirements = parentBlueprint.getRequirementsByScope(scope);
		
		for(ClientBlueprintRequirement cbr : requirements)
		{
			if(cbr instanceof ClientBlueprintRequiredCapability)
			{
				ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) cbr;
				
				if(capability.getNamespace().equals("org.eclipse.equinox.p2.iu"))
				{					
					if(capability.getName().equals(iu.getId()))
					{
						contained = true;
						break;
					}
				}
			}
		}
		
		return contained;
	}
	
	/**
	 * Enables the action only when the selection is non-empty and its first element unwraps to an
	 * installable unit not marked as a category. Any further selected elements are ignored.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection selection)
	{		
		if (selection == null || selection.isEmpty())
		{
			return false;
		}
		else
		{
			IInstallableUnit installableUnit;
			Object element = unwrap(selection.getFirstElement());
			
			if (element instanceof IInstallableUnit)
			{
				installableUnit = (IInstallableUnit) element;
			}
			else
			{
				return false;
			}
			
			if("true".equals(installableUnit.getProperty("org.eclipse.equinox.p2.type.category")))
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Presets the site for the next run. Run clears it in the same cases in which it clears the
	 * profile.
	 */
	public void setOwningUpdateSite(RealmUpdateSite owningUpdateSite)
	{
		this.owningUpdateSite = owningUpdateSite;
	}

	/**
	 * Presets the profile so that run skips the chooser. A run that gets past the profile step
	 * clears it again.
	 */
	public void setParentProfile(LazyBlueprint parentBlueprint)
	{
		this.parentBlueprint = parentBlueprint;
	}
}
