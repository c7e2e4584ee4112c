/*
 * Drop-down toolbar action labelled "Add..." that is its own menu creator and shows an ordered
 * list of contributed actions and items. Callers register entries with addContribution. Each menu
 * request rebuilds the shared MenuManager from that list, so entries added later appear the next
 * time the menu opens. Clicking the button itself opens the same menu below the tool item instead
 * of running an action.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class RealmMemberBlueprintAddMenuAction extends Action implements IMenuCreator {

    /**
     * Entries are kept in the order they were added, and the manager is refilled from this list on
     * every menu request.
     */
    private List<IContributionItem> contributions = new ArrayList<IContributionItem>();

    private MenuManager manager = new MenuManager();

    /**
     * The menu of the last cascade request; disposed, with its items, at the next request and at
     * dispose.
     */
    private Menu cascadeMenu;
    
    public RealmMemberBlueprintAddMenuAction() {
        super("Add...", Action.AS_DROP_DOWN_MENU);
        // With this object as menu creator, the drop-down arrow calls getMenu(Control) or
        // getMenu(Menu).
        setMenuCreator(this);
        setImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(), 
            "com.privavik.pulse.explorer.image.add.action"));
        setDisabledImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(), 
            "com.privavik.pulse.explorer.image.add.action.disabled"));
    }

    public void runWithEvent(Event event) {
        // The cast requires the event to come from a tool item, as it does when the action sits on
        // a toolbar.
        ToolItem item = (ToolItem) event.widget;
        ToolBar parent = item.getParent();
        Menu menu = getMenu(parent);
        Rectangle bounds = item.getBounds();
        // Puts the menu's top-left corner at the item's bottom-left edge in screen coordinates.
        // For item bounds x=40, y=0, height=22, the toolbar point (40, 22) is converted through
        // toDisplay.
        menu.setLocation(parent.toDisplay(bounds.x, bounds.y + bounds.height));
        menu.setVisible(true);
    }
    
    public void addContribution(Action action) {
        contributions.add(new ActionContributionItem(action));
    }
    
    public void addContribution(IContributionItem item) {
        contributions.add(item);
    }
    
    public Menu getMenu(Control parent) {
        // Clearing first stops entries from being added twice when the menu is requested again.
        manager.removeAll();
        
        for (Iterator<IContributionItem> it = contributions.iterator(); it.hasNext(); ) {
            manager.add(it.next());
        }
        return manager.createContextMenu(parent);
    }
    
    /**
     * Cascade variant. Each ActionContributionItem tracks a single widget, so a new item around
     * the same action is filled into this menu. The items already in the manager are not refilled.
     * The menu of the previous request is disposed first.
     */
    public Menu getMenu(Menu parent) {
        manager.removeAll();
        if (cascadeMenu != null) {
            cascadeMenu.dispose();
        }
        
        for (Iterator<IContributionItem> it = contributions.iterator(); it.hasNext(); ) {
            manager.add(it.next());
        }

        Menu menu = new Menu(parent);
        cascadeMenu = menu;
        // Items that are not action items are filled as they are, and fill with index -1 appends
        // each one at the end, keeping the list order.
        for(IContributionItem item: manager.getItems()) {
            Object addItem = item;
            if (item instanceof ActionContributionItem) {
                IAction action = ((ActionContributionItem) item).getAction();
                // fill a fresh contribution item wrapping the same action
                addItem = new ActionContributionItem(action);
            }
            ((IContributionItem) addItem).fill(menu, -1);
        }
        return menu;
    }

    public void dispose() {
        if (cascadeMenu != null) {
            cascadeMenu.dispose();
            cascadeMenu = null;
        }
    }

}
