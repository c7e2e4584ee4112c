/*
 * Shows, in a one-column table, the profiles (blueprints) shared with a selected group. It offers
 * share, remove and permissions actions on the section toolbar and in a context menu. Construction
 * builds the section, table and actions with all actions disabled, then registers for user-refresh
 * events. refreshForSelection stores the selected group and enables sharing only for ADMIN or
 * SHAREBLUEPRINTS permission. It then hands the group to each action and makes it the viewer
 * input, from which the content provider reads the blueprints. User refreshes re-run the viewer
 * refresh on the UI thread, and dispose unregisters.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserRefreshedListener;
import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupBlueprint;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.BlueprintPermissionsAction;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.RemoveBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.ShareBlueprintAction;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class GroupBlueprintsSectionPart extends SizzleSectionPart implements IMenuListener, IUserRefreshedListener {

  /**
   * Null until refreshForSelection runs, and null again after an empty selection.
   */
  private ClientGroup currentGroup;
  /**
   * Holds the profile table; the actions, menu and outside selection listeners are all attached
   * here rather than to the table itself.
   */
  protected TitledViewersScrolledComposite titledComposite;
  
  private ShareBlueprintAction shareAction;
  private RemoveBlueprintAction removeAction;
  private BlueprintPermissionsAction permissionsAction;
  
  public GroupBlueprintsSectionPart(Composite parent, FormToolkit toolkit) {
    super(parent, toolkit);

    // Contents are built after the superclass constructor so that getSection is available. The
    // refresh listener is registered afterwards, so userRefreshed never sees a null
    // titledComposite.
    createContents(toolkit);
    CommonCollabUIServices.getInstance().addUserRefreshedListener(this);
  }
  
  private void createContents(FormToolkit toolkit) {
    SizzleSection section = getSection();
    section.setText("Profiles of Selected Group");
    section.setImage(PulseExplorerActivator
        .getImage("/icons/sections48/group-blueprints.png")); //$NON-NLS-1$
    section.setInfoMessage(getSectionInfoMessage());
    // The keys "shareImg", "removeImg" and "permissionsImg" must match the value attributes of the
    // list items in getSectionInfoMessage.
    section.setInfoMessageImage("shareImg",
            PulseExplorerActivator.getImage("/icons/actions16/Add12.png")); //$NON-NLS-1$
    section.setInfoMessageImage("removeImg",
            PulseExplorerActivator.getImage("/icons/actions16/Cancel12.png")); //$NON-NLS-1$
    section.setInfoMessageImage("permissionsImg",
            PulseExplorerActivator.getImage("/icons/actions16/permissions12.png")); //$NON-NLS-1$
    
    Composite composite = toolkit.createComposite(getContentsParent(), SWT.NONE);
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    section.setClient(composite);
    
    titledComposite = new TitledViewersScrolledComposite(composite, toolkit);
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    // The height hint gives the scrolled area a preferred height of 100 pixels.
    data.heightHint = 100;
    titledComposite.setLayoutData(data);
    // The table is created inside the scrolled composite's content composite so that it scrolls
    // with it.
    Composite content = (Composite)titledComposite.getContent();
    
    TitledTableViewer tv = new TitledTableViewer(content, toolkit, new BlueprintsColumnProvider(), false);
    tv.setTitle("Group Profiles");
    tv.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    tv.setContentProvider(new BlueprintsContentProvider());
    tv.setLabelProvider(new BlueprintsLabelProvider());
    // Rows are ordered by PulseSorter rather than in the order the group's blueprint collection
    // returns them.
    tv.setSorter(new PulseSorter());
    titledComposite.addTitledSection(tv);
    tv.setInfoMessage(getViewerInfoMessage());
    // Same image keys again, here referenced by the img href attributes in getViewerInfoMessage.
    tv.setInfoMessageImage("shareImg",
            PulseExplorerActivator.getImage("/icons/actions16/Add12.png")); //$NON-NLS-1$
    tv.setInfoMessageImage("removeImg",
            PulseExplorerActivator.getImage("/icons/actions16/Cancel12.png")); //$NON-NLS-1$
    tv.setInfoMessageImage("permissionsImg",
            PulseExplorerActivator.getImage("/icons/actions16/permissions12.png")); //$NON-NLS-1$

    // All three actions start disabled. Share is never a selection listener, so its enabled state
    // changes only in refreshForSelection.
    shareAction = new ShareBlueprintAction(titledComposite);
    shareAction.setEnabled(false);
    
    removeAction = new RemoveBlueprintAction(titledComposite);
    removeAction.setEnabled(false);

    permissionsAction = new BlueprintPermissionsAction(titledComposite);
    permissionsAction.setEnabled(false);
    
    initializeToolBar();
    
    // Remove and permissions receive the table's selection events directly, in addition to the
    // current group set in refreshForSelection.
    titledComposite.addSelectionListener(removeAction);
    titledComposite.addSelectionListener(permissionsAction);
    
    MenuManager menuMgr = new MenuManager();
    menuMgr.add(new Separator("additions")); //$NON-NLS-1$
    // With remove-all-when-shown, the menu is emptied before each display and menuAboutToShow
    // refills it, so the "additions" separator added above does not survive the first showing.
    menuMgr.setRemoveAllWhenShown(true);
    menuMgr.addMenuListener(this);
    Menu menu = menuMgr.createContextMenu(titledComposite);
    titledComposite.setMenu(menu);

    // Tells the section its children changed after the whole client area has been built.
    section.childrenUpdated();
  }
  
  public void refreshForSelection(IStructuredSelection selection) {
    // Update the model object
    currentGroup = (ClientGroup)selection.getFirstElement();

    boolean enabled = false;
    // For example, a group whose permissions contain only SHAREBLUEPRINTS enables sharing. A group
    // with neither ADMIN nor SHAREBLUEPRINTS, or a null group, leaves it disabled.
    if (currentGroup != null) {
      enabled = currentGroup.getPermissions().contains(RealmGroupMemberPermissions.ADMIN) 
          || currentGroup.getPermissions().contains(RealmGroupMemberPermissions.SHAREBLUEPRINTS);
    }

    shareAction.setEnabled(enabled);
    // Each action is given the group even when it is null, so none keeps a stale group from an
    // earlier selection.
    shareAction.setCurrentGroup(currentGroup);
    removeAction.setCurrentGroup(currentGroup);
    permissionsAction.setCurrentGroup(currentGroup);

    // Refresh the view
    titledComposite.setInput(currentGroup);

    // The section is told its children changed, as after construction, now that the table content
    // may have changed size.
    getSection().childrenUpdated();
  }

  public void addSelectionListener(ISelectionChangedListener listener) {
    // Outside listeners are added to the titled composite, the same source the remove and
    // permissions actions listen to.
    titledComposite.addSelectionListener(listener);
  }

  public void userRefreshed() {
    // A refresh arriving after the section is disposed is dropped; otherwise the viewer refresh is
    // posted to the UI thread with asyncExec, as SWT requires for widget access.
    if (getSection().isDisposed()) {
      return;
    }

    getSection().getDisplay().asyncExec(new Runnable() {
      public void run() {
        titledComposite.refresh();
      }
    });
  }

  public void dispose() {
    // Removes the listener registered in the constructor before the superclass disposes the
    // section.
    CommonCollabUIServices.getInstance().removeUserRefreshedListener(this);
    super.dispose();
  }

  private void initializeToolBar() {
    // Toolbar order is share, remove, permissions, with a Separator12 between each; update(true)
    // forces the toolbar to rebuild its items.
    ToolBarManager toolBarManager = getSection().getToolBarManager();
    
    toolBarManager.add(shareAction);
    Separator12.addSeparator(toolBarManager);
    
    toolBarManager.add(removeAction);
    Separator12.addSeparator(toolBarManager);

    toolBarManager.add(permissionsAction);

    toolBarManager.update(true);
  }

  /**
   * Rebuilds the context menu in the same order as the toolbar, using plain separators. It runs on
   * every showing because the menu manager removes all items before each display.
   */
  public void menuAboutToShow(IMenuManager manager) {
    manager.add(shareAction);
    manager.add(new Separator());
    manager.add(removeAction);
    manager.add(new Separator());
    manager.add(permissionsAction);
  }
  
  private String getSectionInfoMessage() {
    // Builds FormText markup; each list item's value names an image key registered in
    // createContents, and every fragment is marked as not to be translated.
    StringBuffer infoMessage = new StringBuffer();
    infoMessage.append("<form>"); //$NON-NLS-1$
    infoMessage.append("<p><b>About Profiles of Selected Group</b></p>"); //$NON-NLS-1$
    infoMessage.append("<p>"); //$NON-NLS-1$
    infoMessage.append("View, or manage if an administrator, the profiles shared "); //$NON-NLS-1$
    infoMessage.append("with the selected group"); //$NON-NLS-1$
    infoMessage.append("</p>"); //$NON-NLS-1$
    infoMessage.append("<p><b>Actions</b></p>"); //$NON-NLS-1$
    infoMessage.append("<li style=\"image\" value=\"shareImg\">"); //$NON-NLS-1$
    infoMessage.append("Share... - Share a profile with the group</li>"); //$NON-NLS-1$
    infoMessage.append("<li style=\"image\" value=\"removeImg\">"); //$NON-NLS-1$
    infoMessage.append("Remove - Remove a profile shared with the group</li>"); //$NON-NLS-1$
    infoMessage.append("<li style=\"image\" value=\"permissionsImg\">"); //$NON-NLS-1$
    infoMessage.append("Permissions... - Manage the authorized actions for the selected profile</li>"); //$NON-NLS-1$
    infoMessage.append("</form>"); //$NON-NLS-1$
    return infoMessage.toString();
  }
  
  private String getViewerInfoMessage() {
    // Each img href here refers to an image key registered on the viewer in createContents.
    StringBuffer infoMessage = new StringBuffer();
    infoMessage.append("<form>"); //$NON-NLS-1$
    infoMessage.append("<p><b>About Group Profiles</b></p>"); //$NON-NLS-1$
    infoMessage.append("<p>"); //$NON-NLS-1$
    infoMessage.append("This is the list of profiles shared with the selected group."); //$NON-NLS-1$
    infoMessage.append("</p>"); //$NON-NLS-1$
    infoMessage.append("<p>"); //$NON-NLS-1$
    infoMessage.append("If you want to share another profile, click the \"Share...\" "); //$NON-NLS-1$
    infoMessage.append("toolbar button (<img href=\"shareImg\" align=\"bottom\"></img>)."); //$NON-NLS-1$
    infoMessage.append("</p>"); //$NON-NLS-1$
    infoMessage.append("<p>"); //$NON-NLS-1$
    infoMessage.append("To remove a profile, click the \"Remove\" "); //$NON-NLS-1$
    infoMessage.append("toolbar button (<img href=\"removeImg\" align=\"bottom\"></img>)."); //$NON-NLS-1$
    infoMessage.append("</p>"); //$NON-NLS-1$
    infoMessage.append("<p>"); //$NON-NLS-1$   
    infoMessage.append("Lastly, to manage the authorized actions for a profile, click the \"Permissions...\" "); //$NON-NLS-1$
    infoMessage.append("toolbar button (<img href=\"permissionsImg\" align=\"bottom\"></img>)"); //$NON-NLS-1$
    infoMessage.append("</p>"); //$NON-NLS-1$
    infoMessage.append("</form>"); //$NON-NLS-1$
    return infoMessage.toString();
  }

  /**
   * Describes a single left-aligned column; the column name is the same for any index passed in.
   */
  private static class BlueprintsColumnProvider implements IColumnProvider {
    public String getColumnName(int column) {
      return "blueprint"; //$NON-NLS-1$
    }

    public int getColumnStyle(int column) {
      return SWT.LEFT;
    }

    public int getNumberOfColumns() {
      return 1;
    }
  }

  private static class BlueprintsContentProvider implements IStructuredContentProvider {
    /**
     * Any input other than a ClientGroup, including null, yields an empty array.
     */
    public Object[] getElements(Object element) {
      if (element instanceof ClientGroup) {
        return ((ClientGroup)element).getBlueprints().toArray();
      }
      
      return new Object[] {};
    }

    public void dispose() {
    }

    public void inputChanged(
        Viewer viewer, Object oldInput, Object newInput) {
    }
  }
  
  private static class BlueprintsLabelProvider extends LabelProvider implements ITableLabelProvider {
    public Image getImage(Object element) {
      return getColumnImage(element, 0);
    }

    public Image getColumnImage(Object element, int columnIndex) {
      // An image is returned only for column 0 and a blueprint, looked up by the realm scope of
      // the blueprint's group realm; everything else gets null.
      if (columnIndex == 0 && element instanceof ClientGroupBlueprint) {
        ClientGroupBlueprint blueprint = (ClientGroupBlueprint)element;
        return PulseExplorerActivator.getImage(new RealmScope(blueprint.getGroup().getRealm().getRealmID()),
            "com.privavik.pulse.explorer.image.shared.profile"); //$NON-NLS-1$
      }

      return null;
    }

    public String getText(Object element) {
      return getColumnText(element, 0);
    }

    public String getColumnText(Object element, int columnIndex) {
      // A blueprint shows its title in any column; other elements show an empty string.
      if (element instanceof ClientGroupBlueprint) {
        return ((ClientGroupBlueprint)element).getTitle();
      }
      
      return "";
    }
  }
}
