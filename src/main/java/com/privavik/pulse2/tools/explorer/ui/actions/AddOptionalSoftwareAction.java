package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;

public class AddOptionalSoftwareAction extends PulseBaseSelectionListenerAction
{

    public AddOptionalSoftwareAction( IBlueprintModelProvider modelProvider, TreeViewerSectionPart sectionPart )
    {
        super( "Add Related Software..." );
        setText( "Add Related Software..." );
        setToolTipText( "Add software related to the selected software" );
    }

    @Override
    protected boolean updateSelection( IStructuredSelection selection )
    {
        return canRunAction( selection );
    }

    public boolean canRunAction( IStructuredSelection theSelection )
    {
        if ( theSelection == null || theSelection.isEmpty( ) )
            return false;

        Object obj = theSelection.getFirstElement( );
        
        if ( !( obj instanceof ClientBlueprintRequiredSoftware ))
            return false;
        
        ClientBlueprintRequiredSoftware reqSoftware = (ClientBlueprintRequiredSoftware) obj;
        
        RealmSoftware rSoftware = null;
        
        try
        {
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
    
    protected RealmBlueprintRequiredCapability getAdditionalSoftware ( RealmSoftwareRequiredCapability capability, RealmMemberBlueprint realmBlueprint )
    {
        String ns = capability.getNamespace( );
        
        String name = capability.getName( );
        
        RealmBlueprintRequiredCapability rSBReqCap = null;
        
        for ( RealmBlueprintRequiredCapability s : (Set<RealmBlueprintRequiredCapability>) (Set) realmBlueprint.getSharedRequiredCapabilities( ))
        {
            if ( ns.equals( s.getNamespace( )) && name.equals( s.getName( )) )
            {
                rSBReqCap = s;
                break;
            }
        }
        
        if ( rSBReqCap != null )
            return rSBReqCap;
        
        for ( RealmBlueprintRequiredCapability yours : (Set<RealmBlueprintRequiredCapability>) (Set) realmBlueprint.getYourRequiredCapabilities( ))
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

        if ( !canRunAction( theSelection ) )
            return;
        
        
    }

}
