/*
 * Offers an "Add Related Software..." action for a profile tree. When the selected entry stands
 * for catalog software with optional capabilities, run opens SelectOptionalSoftwareDialog with the
 * optional capabilities the member blueprint already requires pre-checked. It then turns the
 * difference between the checked items before and after the dialog into model edits. Newly checked
 * capabilities become personal RealmBlueprintRequiredCapability rows with the selected capability
 * as master, and unchecked ones are removed from both the profile's personal scope and the model.
 * The profile comes from AddFeatureFromCustomUpdateSiteAction, which also saves and syncs the
 * result, and canRunAction gates both enablement and run.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmPersonalBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.dialogs.SelectOptionalSoftwareDialog;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.maynstall.model.core.ModelContext;

public class AddOptionalSoftwareAction extends PulseBaseSelectionListenerAction
{
    /**
     * Supplies the member blueprint whose shared and personal capabilities run reads and edits.
     */
    private IBlueprintModelProvider modelProvider;

    /**
     * Its tree viewer's shell parents the dialog, and it is passed on to the save-and-sync step.
     */
    private TreeViewerSectionPart sectionPart;

    public AddOptionalSoftwareAction( IBlueprintModelProvider modelProvider, TreeViewerSectionPart sectionPart )
    {
        super( "Add Related Software..." );
        this.modelProvider = modelProvider;
        this.sectionPart = sectionPart;
        setText( "Add Related Software..." );
        setToolTipText( "Add software related to the selected software" );
    }

    @Override
    protected boolean updateSelection( IStructuredSelection selection )
    {
        // Enablement uses the same test that run repeats before acting.
        return canRunAction( selection );
    }

    /**
     * Only the first element of the selection is considered, and a null or empty selection
     * disables the action.
     */
    public boolean canRunAction( IStructuredSelection theSelection )
    {
        if ( theSelection == null || theSelection.isEmpty( ) )
            return false;

        Object obj = theSelection.getFirstElement( );
        
        // a capability of the Software tab stands for its catalog software
        if ( obj instanceof RealmBlueprintRequiredCapability )
        {
            // getRelatedSoftware returns null outside the catalog-software namespace, so such
            // capabilities disable the action.
            RealmSoftware related = getRelatedSoftware( (RealmBlueprintRequiredCapability) obj );
            return related != null && related.containsOptionalCapabilities( );
        }

        if ( !( obj instanceof ClientBlueprintRequiredSoftware ))
            return false;
        
        ClientBlueprintRequiredSoftware reqSoftware = (ClientBlueprintRequiredSoftware) obj;
        
        RealmSoftware rSoftware = null;
        
        try
        {
            // The catalog software is looked up by ID in the shared model context, and any lookup
            // failure counts as "cannot run" instead of being propagated.
            rSoftware = (RealmSoftware) ModelServices.getInstance( ).getModelContext( ).get( RealmSoftware.class, reqSoftware.getCatalogSoftwareID( ) );
        }
        catch ( Exception e )
        {
            return false;
        }
        
        if ( rSoftware == null )
            return false;

        return rSoftware.containsOptionalCapabilities( );
    }
    
    /**
     * Matches by namespace and name, checking the shared list before the member's own list. A
     * capability present in both returns the shared entry, and one present in neither returns
     * null.
     */
    protected RealmBlueprintRequiredCapability getAdditionalSoftware ( RealmSoftwareRequiredCapability capability, RealmMemberBlueprint realmBlueprint )
    {
        String ns = capability.getNamespace( );
        
        String name = capability.getName( );
        
        RealmBlueprintRequiredCapability rSBReqCap = null;
        
        for ( RealmBlueprintRequiredCapability s : realmBlueprint.getSharedRequiredCapabilities( ))
        {
            if ( ns.equals( s.getNamespace( )) && name.equals( s.getName( )) )
            {
                rSBReqCap = s;
                break;
            }
        }
        
        if ( rSBReqCap != null )
            return rSBReqCap;
        
        for ( RealmBlueprintRequiredCapability yours : realmBlueprint.getYourRequiredCapabilities( ))
        {
            if ( ns.equals( yours.getNamespace( )) && name.equals( yours.getName( )) )
            {
                rSBReqCap = yours;
                break;
            }
        }
        
        return rSBReqCap;        
    }

    @Override
    public void run( )
    {
        IStructuredSelection theSelection = getStructuredSelection( );

        // Repeats the enablement test so run acts only on a selection canRunAction accepts.
        if ( !canRunAction( theSelection ) )
            return;
        
        RealmBlueprintRequiredCapability master = (RealmBlueprintRequiredCapability) theSelection.getFirstElement( );
        RealmSoftware software = getRelatedSoftware( master );
        RealmMemberBlueprint rmb = modelProvider.getRealmMemberBlueprint( );
        // A null profile ends the run before any dialog opens.
        LazyBlueprint profile = AddFeatureFromCustomUpdateSiteAction.getProfile( rmb );
        if ( profile == null )
            return;

        Set<RealmBlueprintRequiredCapability> initial = new HashSet<RealmBlueprintRequiredCapability>( );
        // Pre-checks only optional capabilities the blueprint already carries, because mandatory
        // ones yield null from the conditional and are skipped.
        for ( RealmSoftwareRequiredCapability capability : software.getRequiredCapabilities( ) )
        {
            RealmBlueprintRequiredCapability additional = capability.isOptional( ) ? getAdditionalSoftware( capability, rmb ) : null;
            if ( additional != null )
                initial.add( additional );
        }
        SelectOptionalSoftwareDialog dialog = new SelectOptionalSoftwareDialog( sectionPart.getTreeViewer( ).getControl( ).getShell( ), software, initial, false );
        if ( dialog.open( ) != Window.OK )
            return;

        // The dialog's checked items when opened and when confirmed. Their difference drives the
        // edits, so items checked in both lists are left untouched.
        List<Object> before = Arrays.asList( dialog.getInitialCheckedItems( ) );
        List<Object> after = Arrays.asList( dialog.getCheckedSoftware( ) );
        ModelContext context = ModelServices.getInstance( ).getModelContext( );
        RealmPersonalBlueprint personal = rmb.getPersonalBlueprint( );
        try
        {
            for ( Object item : after )
            {
                RealmSoftwareRequiredCapability capability = (RealmSoftwareRequiredCapability) item;
                // Skips items already checked at open and items the blueprint already holds at
                // shared or personal level, so no duplicate personal row is created.
                if ( before.contains( item ) || getAdditionalSoftware( capability, rmb ) != null )
                    continue;
                RealmBlueprintRequiredCapability added = context.create( RealmBlueprintRequiredCapability.class );
                added.setBlueprint( personal );
                added.setNamespace( capability.getNamespace( ) );
                added.setName( capability.getName( ) );
                added.setMaster( master );
                // In the catalog-software namespace the capability name holds a numeric software
                // ID, so a name of "42" links catalog software 42. A non-numeric name throws
                // NumberFormatException, which the catch below logs.
                if ( ClientBlueprintServices.REALM_SOFTWARE_NAMESPACE.equals( capability.getNamespace( ) ) )
                    added.setRelatedSoftware( ModelServices.getInstance( ).getSoftware( Integer.parseInt( capability.getName( ) ) ) );
            }
            // Removals search only the member's own capabilities, so unchecking an item held only
            // at shared level changes nothing.
            for ( Object item : before )
            {
                if ( after.contains( item ) )
                    continue;
                RealmSoftwareRequiredCapability capability = (RealmSoftwareRequiredCapability) item;
                for ( RealmBlueprintRequiredCapability yours : rmb.getYourRequiredCapabilities( ) )
                {
                    if ( capability.getNamespace( ).equals( yours.getNamespace( ) ) && capability.getName( ).equals( yours.getName( ) ) )
                    {
                        // the copy of the personal scope kept on this machine would bring it back
                        profile.removeRequirement( ClientBlueprintRequirementScope.PERSONAL, ClientBlueprintServices.toRequirement( yours ) );
                        // Only the first matching row is deleted, after its requirement has left
                        // the profile.
                        context.delete( yours );
                        break;
                    }
                }
            }
            // Runs once after all additions and removals, so every edit is saved together. Any
            // exception from the loops or the save is only logged.
            AddFeatureFromCustomUpdateSiteAction.saveAndSync( context, personal, profile, sectionPart );
        }
        catch ( Exception e )
        {
            Logger.getLogger( AddOptionalSoftwareAction.class.getPackage( ).getName( ) ).log( Level.SEVERE, "Error changing the related software of profile ({0}): {1}", new Object[] { rmb.getTitle( ), e.getLocalizedMessage( ) } );
        }
    }

    /**
     * Returns the catalog software a capability in the catalog-software namespace stands for, or
     * null.
     */
    private RealmSoftware getRelatedSoftware( RealmBlueprintRequiredCapability capability )
    {
        if ( !ClientBlueprintServices.REALM_SOFTWARE_NAMESPACE.equals( capability.getNamespace( ) ) )
            return null;
        return capability.getRelatedSoftware( );
    }

}
