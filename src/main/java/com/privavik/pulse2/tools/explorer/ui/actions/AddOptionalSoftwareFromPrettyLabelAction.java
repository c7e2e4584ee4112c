/*
 * Behaves exactly like AddOptionalSoftwareAction and only adds an image, which
 * PulseExplorerActivator resolves under the system override scope.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

public class AddOptionalSoftwareFromPrettyLabelAction extends AddOptionalSoftwareAction
{

    public AddOptionalSoftwareFromPrettyLabelAction ( IBlueprintModelProvider modelProvider,
                                                      TreeViewerSectionPart sectionPart )
    {
        super( modelProvider, sectionPart );
        
        // The image is looked up by key, so only the icon differs from the parent action.
        setImageDescriptor( PulseExplorerActivator.getImageDescriptor( new SystemOverrideScope( ),  "com.privavik.pulse.explorer.image.add.action.32" ) );
    }
    
}
