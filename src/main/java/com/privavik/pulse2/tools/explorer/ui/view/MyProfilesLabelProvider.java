/*
 * Labels the profile tree built by MyProfilesContentProvider: text and icons for blueprints,
 * groups and the LOADING placeholder, plus a gray foreground for blueprints outside a chosen
 * realm. The constructor creates bold and italic variants of the tree's first font and a gray
 * color on the tree's display. These SWT resources are owned here and released in dispose.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class MyProfilesLabelProvider extends LabelProvider implements IFontProvider, IColorProvider {

    private Font boldFont;
    private Font italicFont;
    /**
     * -1 means no realm is highlighted; any value of 0 or more grays out blueprints from other
     * realms.
     */
    private int highlightRealm = -1;
    private Color gray;

    public MyProfilesLabelProvider(Tree tree, FormToolkit toolkit) {
        FontData fd = tree.getFont().getFontData()[0];
        boldFont = new Font(tree.getDisplay(), fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD);
        italicFont = new Font(tree.getDisplay(), fd.getName(), fd.getHeight(), fd.getStyle() | SWT.ITALIC);
        gray = new Color(tree.getDisplay(), 150, 150, 150);
    }

    /**
     * String elements such as LOADING are shown as they are. A busy blueprint gets a suffix that
     * depends on its install state: a title Dev that is busy and not installed gives Dev
     * (installing), while an installed one gives Dev (updating).
     */
    public String getText(Object element) {
        if (element instanceof String) {
            return (String) element;
        }
        if (element instanceof LazyBlueprint) {
            LazyBlueprint blueprint = ((LazyBlueprint) element);
            String text = blueprint.getBranding().getTitle();
            if (blueprint.getTransientContext().isBusy()) {
                if (blueprint.isInstalled()) {
                    text += " (updating)";
                } else {
                    text += " (installing)";
                }
            }
            return text;
        }
        if (element instanceof LazyBlueprintGroup) {
            return ((LazyBlueprintGroup) element).getName();
        }
        return super.getText(element);
    }

    public Image getImage(Object element) {
        // Reference comparison works because the content provider adds this same constant object.
        if (element == MyProfilesContentProvider.LOADING) {
            return CommonCollabUIActivator.getImage("/icons/actions16/profile-busy.png");
        }
        if (element instanceof LazyBlueprint) {
            LazyBlueprint blueprint = ((LazyBlueprint) element);
            if (blueprint.getTransientContext().isBusy()) {
                return CommonCollabUIActivator.getImage("/icons/actions16/profile-busy.png");
            }
            // Icon keys are resolved by the activator through a SystemOverrideScope. Orphaned wins
            // over shared: the orphaned check runs last, so a shared, orphaned blueprint gets the
            // orphaned key.
            SystemOverrideScope scope = new SystemOverrideScope();
            String key = null;
            if (blueprint.isShared()) {
                key = "com.privavik.pulse.explorer.image.shared.profile";
            } else {
                key = "com.privavik.pulse.explorer.image.profile";
            }
            if (blueprint.isOrphanedFromServer()) {
                key = "com.privavik.pulse.explorer.image.orphaned.profile";
            }
            return PulseExplorerActivator.getImage(scope, key);
        }
        if (element instanceof LazyBlueprintGroup) {
            return PulseExplorerActivator.getImage("/icons/view16/group.png");
        }
        return super.getImage(element);
    }

    @Override
    public Font getFont(Object element) {
        return null;
    }

    /**
     * Releases the fonts and color the constructor allocated, since SWT resources are not freed by
     * garbage collection.
     */
    public void dispose() {
        if (boldFont != null) {
            boldFont.dispose();
        }
        if (italicFont != null) {
            italicFont.dispose();
        }
        if (gray != null) {
            gray.dispose();
        }
        super.dispose();
    }

    public Color getBackground(Object element) {
        return null;
    }

    public Color getForeground(Object element) {
        // With highlightRealm 3, a blueprint in realm 5 returns gray and one in realm 3 returns
        // null, the default color; groups and strings are never grayed.
        if (highlightRealm >= 0 && (element instanceof LazyBlueprint)) {
            LazyBlueprint bp = (LazyBlueprint) element;
            if (bp.getRealmID() != highlightRealm) {
                return gray;
            }
        }
        return null;
    }

    public void setHighlightRealm(int realm) {
        this.highlightRealm = realm;
    }

    public int getHighlightRealm() {
        return highlightRealm;
    }

}
