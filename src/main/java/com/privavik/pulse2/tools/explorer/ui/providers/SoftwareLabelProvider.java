/*
 * Supplies the text, fonts, icon and row background for tree rows that show software and
 * categories. Every method except getBackground first unwraps a LightweightTreeWrapper to its
 * model, then chooses by model type. Software gets a title, a description and an audience
 * subtitle, and categories get only a title. Anything else gets empty text and a null font or
 * image. The fonts, the alternate color, indexOf and the descriptor-taking getImage come from the
 * superclass. Software that requires freelance gets its icon overlaid with a realm-specific image
 * unless the private-label property is set.
 */
package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseOverlayIcon;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.MessageFormat;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class SoftwareLabelProvider extends
        AbstractBlueprintAndSoftwareLabelProvider {

    public SoftwareLabelProvider(PrettyTreeViewer treeViewer) {
        super(treeViewer);
    }

    /**
     * Returns an empty string rather than null for categories and other elements, so callers
     * always receive text.
     */
    public String getDescription(Object element) {
        if (element instanceof LightweightTreeWrapper)
            element = ((LightweightTreeWrapper) element).getModel();
        if (element instanceof RealmSoftware) {
            return ((RealmSoftware) element).getDescription();
        } else
            return "";
    }

    public Font getDescriptionFont(Object element) {
        if (element instanceof LightweightTreeWrapper)
            element = ((LightweightTreeWrapper) element).getModel();
        if (element instanceof RealmSoftware)
            return plainFont;
        else
            return null;
    }

    public String getSubtitle(Object element) {
        if (element instanceof LightweightTreeWrapper)
            element = ((LightweightTreeWrapper) element).getModel();
        if (element instanceof RealmSoftware) {
            RealmSoftware software = (RealmSoftware) element;
            // For an audience of "Developers" this yields " for use by Developers", with the
            // leading space kept. MessageFormat renders a null audience as the word null.
            return MessageFormat.format(" for use by {0}", software.getAudience());
        } else
            return "";
    }

    public Font getSubtitleFont(Object element) {
        if (element instanceof LightweightTreeWrapper)
            element = ((LightweightTreeWrapper) element).getModel();
        if (element instanceof RealmSoftware)
            return italicFont;
        else
            return null;
    }

    /**
     * Only software and categories have titles. Both are unwrapped first, so a wrapped blueprint's
     * model type decides the title.
     */
    public String getTitle(Object element) {
        if (element instanceof LightweightTreeWrapper)
            element = ((LightweightTreeWrapper) element).getModel();
        if (element instanceof RealmSoftware) {
            return ((RealmSoftware) element).getTitle();
        } else if (element instanceof RealmCategory) {
            return ((RealmCategory) element).getTitle();
        } else
            return "";
    }

    public Font getTitleFont(Object element) {
        if (element instanceof LightweightTreeWrapper)
            element = ((LightweightTreeWrapper) element).getModel();
        if (element instanceof RealmSoftware)
            return boldFont;
        else if (element instanceof RealmCategory)
            return categoryFont;
        else
            return null;
    }

    public Image getImage(Object element) {
        if (element instanceof LightweightTreeWrapper)
            element = ((LightweightTreeWrapper) element).getModel();
        if (element instanceof RealmSoftware) {
            RealmSoftware software = (RealmSoftware) element;
            ImageDescriptor descriptor = null;
            // The property defaults to false when it is unset, so the freelance overlay is shown
            // unless private-label mode is switched on explicitly.
            if (software.requiresFreelance()
                    && !PropertyServices.getBooleanProperty(
                            "com.privavik.pulse.common.running.privatelabel",
                            new SystemOverrideScope(), false)) {
                ImageDescriptor img = PulseExplorerActivator
                        .getImageDescriptor(software.getIcon());
                // The overlay image is resolved in the software's own realm scope, so each realm
                // can supply a different overlay image.
                ImageDescriptor overlay = PulseExplorerActivator
                        .getImageDescriptor(new RealmScope(software.getRealm()),
                                "com.privavik.pulse.explorer.image.freelance.overlay");
                // Of the four position arrays, only the second holds the overlay and the other
                // three stay empty.
                ImageDescriptor[][] overlays = new ImageDescriptor[][] {
                        new ImageDescriptor[] {}, new ImageDescriptor[] { overlay },
                        new ImageDescriptor[] {}, new ImageDescriptor[] {} };
                descriptor = new PulseOverlayIcon(img, overlays);
            } else
                descriptor = PulseExplorerActivator.getImageDescriptor(software
                        .getIcon());
            // The descriptor overload inherited from the superclass turns the chosen descriptor
            // into the Image that is returned.
            return getImage(descriptor);
        } else
            return null;
    }

    /**
     * Unlike the other methods, this one does not unwrap, so indexOf receives the wrapper or
     * software itself. Even indexes such as 0 and 2 get alternateBackgroundColor and odd ones get
     * null, the default. Java's % keeps the sign, so a negative odd index also yields null.
     */
    public Color getBackground(Object element) {
        if (element instanceof RealmSoftware
                || element instanceof LightweightTreeWrapper) {
            int index = indexOf(element);
            if (index % 2 != 0)
                return null;
            else
                return alternateBackgroundColor;
        } else
            return null;
    }
}
