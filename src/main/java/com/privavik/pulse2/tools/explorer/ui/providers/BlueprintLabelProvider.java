/*
 * Renders blueprints in the explorer tree as a title, subtitle and description with an icon,
 * striped backgrounds and an optional action on each row. Each getter first unwraps a
 * LightweightTreeWrapper to its model, then an authorized member or group to its blueprint, and
 * only then decides by type, so wrapped rows and membership rows show the underlying blueprint's
 * text. RealmCategory rows get only a title, in the large category font. update pushes the
 * getters' results into a ViewerCell. setAction installs one action that is shared by every
 * blueprint-type row.
 */
package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseOverlayIcon;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.MessageFormat;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class BlueprintLabelProvider extends AbstractBlueprintAndSoftwareLabelProvider
{
    /**
     * The single action offered on every blueprint-type row; null means no row has an action.
     */
    private IAction action;
    
    public BlueprintLabelProvider(PrettyTreeViewer viewer)
    {
        super( viewer );
    }
    
    public void update( ViewerCell cell )
    {
        // A cell without a row has nothing to draw into, so it is skipped.
        if ( cell.getViewerRow() == null )
        {
            return;
        }

        // The setters run in order, so if a getter throws one of the caught exceptions, the
        // properties set before it stay and the remaining ones keep their previous values.
        try
        {
            Object element = cell.getElement();
            cell.setText( getText( element ) );
            cell.setImage( getImage( element ) );
            cell.setBackground( getBackground( element ) );
            cell.setForeground( getForeground( element ) );
            cell.setFont( getFont( element ) );
        }
        catch ( NullPointerException e )
        {
            // ignored
        }
        catch ( SWTException e )
        {
            // ignored
        }
    }

    
    public String getDescription( Object element )
    {
        // The unwrap order matters: the wrapper is removed first, so a wrapped member or group is
        // then reduced to its blueprint as well. The same three steps open every getter below.
        if ( element instanceof LightweightTreeWrapper )
        {
            element = ((LightweightTreeWrapper) element).getModel();
        }
        
        if (element instanceof RealmCustomizedBlueprintAuthorizedMember)
        {
            element = ((RealmCustomizedBlueprintAuthorizedMember)element).getBlueprint();
        }

        if (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
        {
            element = ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint();
        }

        if ( element instanceof IRealmBlueprint )
        {
            return ((IRealmBlueprint) element).getDescription();
        }
        else
        {
            // Rows that are not blueprints, including categories, get an empty description rather
            // than null.
            return new String();
        }
    }

    public Font getDescriptionFont( Object element )
    {
        if ( element instanceof LightweightTreeWrapper )
        {
            element = ((LightweightTreeWrapper) element).getModel();
        }
        
        if (element instanceof RealmCustomizedBlueprintAuthorizedMember)
        {
            element = ((RealmCustomizedBlueprintAuthorizedMember)element).getBlueprint();
        }

        if (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
        {
            element = ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint();
        }

        if ( element instanceof IRealmBlueprint )
        {
            // Descriptions use the tree's own font; this method names a font only for blueprint
            // rows.
            return plainFont;
        }
        else
        {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider#getSubtitle(java.lang.Object)
     */
    public String getSubtitle( Object element )
    {
        if ( element instanceof LightweightTreeWrapper )
        {
            element = ((LightweightTreeWrapper) element).getModel();
        }
        
        if (element instanceof RealmCustomizedBlueprintAuthorizedMember)
        {
            element = ((RealmCustomizedBlueprintAuthorizedMember)element).getBlueprint();
        }

        if (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
        {
            element = ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint();
        }

        if ( element instanceof IRealmBlueprint )
        {
            IRealmBlueprint blueprint = (IRealmBlueprint)element;
            // MessageFormat inserts the audience after a leading space, so an audience of
            // Developers gives " for use by Developers".
            return MessageFormat.format( " for use by {0}", blueprint.getAudience() );
        }
        else
        {
            return new String();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider#getSubtitleFont(java.lang.Object)
     */
    public Font getSubtitleFont( Object element )
    {
        if ( element instanceof LightweightTreeWrapper )
        {
            element = ((LightweightTreeWrapper) element).getModel();
        }
        
        if (element instanceof RealmCustomizedBlueprintAuthorizedMember)
        {
            element = ((RealmCustomizedBlueprintAuthorizedMember)element).getBlueprint();
        }

        if (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
        {
            element = ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint();
        }

        if ( element instanceof IRealmBlueprint )
        {
            // Subtitles use the italic font, which the superclass derives at the tree font's size.
            return italicFont;
        }
        else
        {
            return null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider#getTitle(java.lang.Object)
     */
    public String getTitle( Object element )
    {
        if ( element instanceof LightweightTreeWrapper )
        {
            element = ((LightweightTreeWrapper) element).getModel();
        }
        
        if (element instanceof RealmCustomizedBlueprintAuthorizedMember)
        {
            element = ((RealmCustomizedBlueprintAuthorizedMember)element).getBlueprint();
        }

        if (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
        {
            element = ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint();
        }

        // RealmCategory is tested before IRealmBlueprint, so an object of both types would be
        // titled as a category.
        if ( element instanceof RealmCategory )
        {
            return ((RealmCategory) element).getTitle();
        }
        else if ( element instanceof IRealmBlueprint )
        {
            return ((IRealmBlueprint) element).getTitle();
        }
        else
        {
            return new String();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider#getTitleFont(java.lang.Object)
     */
    public Font getTitleFont( Object element )
    {
        if ( element instanceof LightweightTreeWrapper )
        {
            element = ((LightweightTreeWrapper) element).getModel();
        }
        
        if (element instanceof RealmCustomizedBlueprintAuthorizedMember)
        {
            element = ((RealmCustomizedBlueprintAuthorizedMember)element).getBlueprint();
        }

        if (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
        {
            element = ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint();
        }

        if ( element instanceof RealmCategory )
        {
            // Categories use the bold font 8 points above the base and blueprints use the bold
            // font 2 points above it, which matches the sizes getHeightHint measures.
            return categoryFont;
        }
        else if ( element instanceof IRealmBlueprint )
        {
            return boldFont;
        }
        else
        {
            return null;
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider#getImage(java.lang.Object)
     */
    public Image getImage( Object element )
    {
        if ( element instanceof LightweightTreeWrapper )
        {
            element = ((LightweightTreeWrapper) element).getModel();
        }
        
        if (element instanceof RealmCustomizedBlueprintAuthorizedMember)
        {
            element = ((RealmCustomizedBlueprintAuthorizedMember)element).getBlueprint();
        }

        if (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
        {
            element = ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint();
        }

        if ( element instanceof IRealmBlueprint )
        {
            IRealmBlueprint item = (IRealmBlueprint)element;

            ImageDescriptor descriptor;
            // Freelance blueprints get an overlay unless the system property
            // com.privavik.pulse.common.running.privatelabel is true. The property is read on
            // every call, defaulting to false.
            if (item.requiresFreelance() &&
        			!PropertyServices.getBooleanProperty("com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), false))
            {
            	// The base icon is looked up by icon key alone, while the overlay is resolved with
            	// a RealmScope built from the blueprint's realm.
            	ImageDescriptor imageDescriptor = PulseExplorerActivator.getImageDescriptor(item.getIcon());

                ImageDescriptor imageDescriptorOverlay = PulseExplorerActivator.getImageDescriptor( new RealmScope(item.getRealm()), "com.privavik.pulse.explorer.image.freelance.overlay" );
            	// Only the second of the four arrays holds an overlay; the other three are empty.
            	ImageDescriptor[][] overlays = { new ImageDescriptor[]{}, new ImageDescriptor[]{imageDescriptorOverlay}, new ImageDescriptor[]{}, new ImageDescriptor[]{}};

            	descriptor = new PulseOverlayIcon(imageDescriptor, overlays);
            }
            else
            {
            	descriptor = PulseExplorerActivator.getImageDescriptor( item.getIcon() );
            }
            
            // Both branches go through the descriptor cache, so the resulting image is disposed
            // together with this provider.
            return getImage( descriptor );
        }
        else
        {
            return null;
        }
    }

    public Color getForeground( Object element )
    {
        if ( element instanceof LightweightTreeWrapper )
        {
            element = ((LightweightTreeWrapper) element).getModel();
        }

        if (element instanceof RealmCustomizedBlueprintAuthorizedMember)
        {
            element = ((RealmCustomizedBlueprintAuthorizedMember)element).getBlueprint();
        }

        if (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
        {
            element = ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint();
        }

        // Every element gets null, which in SWT means the default foreground.
        return null;
    }

    
    public Color getBackground( Object element )
    {
        // Types are tested on the raw element, before any unwrapping, and RealmCategory rows are
        // never striped.
        if ( (element instanceof IRealmBlueprint)
            || (element instanceof RealmCustomizedBlueprintAuthorizedMember)
            || (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
            || (element instanceof LightweightTreeWrapper ) )
        {
            // Rows at even sibling positions are tinted, so indexes 0, 2 and 4 are shaded. An
            // element that is not found gives -1, and -1 % 2 is -1 in Java, so such a row stays
            // unshaded.
            if ((indexOf(element) % 2) == 0)
            {
                return alternateBackgroundColor;
            }
        }

        return null;
    }

    @Override
    public boolean actionIsEnabled(Object element)
    {
        // True exactly when getAction returns non-null, that is, when an action is set and the
        // element is one of the four row types.
        return ((getAction( element ) != null) ? true : false);
    }

    @Override
    public Image getActionImage(Object element)
    {
        // With no action set there is no image; otherwise the action's descriptor goes through the
        // shared image cache.
        if (action == null)
        {
            return null;
        }

        if ( (element instanceof IRealmBlueprint)
            || (element instanceof RealmCustomizedBlueprintAuthorizedMember)
            || (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
            || (element instanceof LightweightTreeWrapper ) )
        {
            return getImage( action.getImageDescriptor() );
        }

        return null;
    }

    @Override
    public IAction getAction(Object element)
    {
        // Uses the same four types as getBackground, so other elements, such as categories, never
        // get the action.
        if ( (element instanceof IRealmBlueprint)
            || (element instanceof RealmCustomizedBlueprintAuthorizedMember)
            || (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
            || (element instanceof LightweightTreeWrapper ) )
        {
            return action;
        }

        return null;
    }

    
    /**
     * The new action applies to every row the next time the row's label is queried.
     */
    public void setAction(IAction action)
    {
        this.action = action;
    }
}
