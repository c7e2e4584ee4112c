/*
 * Assigns the selected profiles to a profile category. The action is enabled only when every
 * selected element is a LazyBlueprint. run asks for a group in LazyBlueprintGroupSelectionDialog,
 * backed by the blueprints monitor from ModelServices, and writes the group's name into each
 * profile's personal-scope branding, adding that branding requirement when it is missing. Choosing
 * no group stores a null name.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.LazyBlueprintGroupSelectionDialog;

import java.util.Iterator;
import java.util.SortedSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class AssignBlueprintGroupAction extends PulseBaseSelectionListenerAction
{
    /**
     * Parent shell for the group dialog.
     */
    private final Shell shell;

    public AssignBlueprintGroupAction(Shell shell)
    {
        super("Assign Profile Category...");
        this.shell = shell;

        setText("Assign Profile Category...");
        setToolTipText("Assign profiles to a profile category");

        this.setImageDescriptor(PulseExplorerActivator.getImageDescriptor("/icons/actions16/assigngroup12.png"));
    }

    @Override
    public void run()
    {
        IStructuredSelection theSelection = getStructuredSelection();
        if (theSelection.isEmpty())
            return;

        LazyBlueprintsMonitor blueprintsMonitor = ModelServices.getInstance().getBlueprintsMonitor();
        LazyBlueprintGroupSelectionDialog dlg = new LazyBlueprintGroupSelectionDialog(shell, blueprintsMonitor);
        if (dlg.open() == IDialogConstants.OK_ID)
        {
            LazyBlueprintGroup selectedGroup = dlg.getSelectedGroup();
            // Non-blueprint elements are skipped here, although updateSelection already requires
            // every element to be a blueprint.
            for (Iterator< ? > it = theSelection.iterator(); it.hasNext();)
            {
                Object obj = it.next();
                if (obj instanceof LazyBlueprint)
                {
                    ClientBlueprintBranding branding = getPersonalBranding((LazyBlueprint) obj);
                    branding.setGroupName(selectedGroup == null ? null : selectedGroup.getName());
                }
            }
        }
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection)
    {
        // An empty selection disables the action, and a single element that is not a LazyBlueprint
        // disables the whole selection, such as two profiles plus a folder.
        if (selection.isEmpty())
            return false;

        for (Iterator< ? > it = selection.iterator(); it.hasNext();)
        {
            Object obj = it.next();
            if (!(obj instanceof LazyBlueprint))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the personal branding of the blueprint, adding one if it has none.
     * 
     * @param blueprint
     */
    private ClientBlueprintBranding getPersonalBranding(LazyBlueprint blueprint)
    {
        // Only the personal scope is searched and edited, so brandings in other scopes are never
        // changed here.
        ClientBlueprintRequirementScope scope = ClientBlueprintRequirementScope.PERSONAL;
        SortedSet<ClientBlueprintRequirement> set = blueprint.getRequirementsByScope(scope);
        ClientBlueprintBranding branding = getBrandingIfExists(set);
        if (branding == null)
        {
            branding = new ClientBlueprintBranding();
            try
            {
                // Each of the three checked failures is rethrown as IllegalStateException. That
                // exception leaves run, so profiles later in the selection keep their old group.
                blueprint.addRequirement(scope, branding);
            }
            catch (ConflictingRequirementsException e)
            {
                throw new IllegalStateException(e);
            }
            catch (InvalidRequirementException e)
            {
                throw new IllegalStateException(e);
            }
            catch (UnmodifiableScopeException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return branding;
    }

    /**
     * Returns the first branding in the set's sorted order, or null when there is none, including
     * for an empty set.
     */
    protected ClientBlueprintBranding getBrandingIfExists(SortedSet<ClientBlueprintRequirement> requirementSet)
    {
        for (Iterator< ? > it = requirementSet.iterator(); it.hasNext();)
        {
            ClientBlueprintRequirement r = (ClientBlueprintRequirement) it.next();
            if (r instanceof ClientBlueprintBranding)
            {
                return (ClientBlueprintBranding) r;
            }
        }
        return null;
    }
    
}
