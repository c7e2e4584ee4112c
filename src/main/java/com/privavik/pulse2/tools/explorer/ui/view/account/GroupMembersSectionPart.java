/*
 * Shows the members of one selected group in a single-column table and offers add, remove,
 * permissions and refresh actions for them. A capability flag, read once, decides whether the add
 * and remove actions exist at all. When it is false they are never created, and every toolbar,
 * menu, help-text and selection path checks the same flag before touching them. The owning page
 * calls refreshForSelection with the chosen group, which becomes the table input and is handed to
 * the actions. User-refresh notifications redraw the table on the UI thread.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserRefreshedListener;
import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.section.account.actions.RefreshAboutMeAction;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.InviteUserAction;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.RemoveUserAction;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.UserPermissionsAction;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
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

/**
 * Section in the GroupsNavigationFolderDetailsPage that allows the current
 * user to view the members of the current selected group.  Depending on their
 * permissions they may be able to add, remove, or modify permissions for the
 * group members.
 * 
 */
public class GroupMembersSectionPart extends SizzleSectionPart
		implements IMenuListener, IUserRefreshedListener {
	
	/**
	 * Group last passed to refreshForSelection, also used as the table input; null when that
	 * selection was empty.
	 */
	private ClientGroup currentGroup;
	protected TitledViewersScrolledComposite titledComposite;
	
	/**
	 * This and removeAction are created only when groupModificationEnabled is true and stay null
	 * otherwise, so each use must sit behind that flag.
	 */
	private InviteUserAction inviteAction;
	private RemoveUserAction removeAction;
	private UserPermissionsAction permissionsAction;

	private RefreshAboutMeAction refreshAboutMeAction;
	/**
	 * Read from the realm-scoped property, defaulting to true when unset. As a field initializer
	 * it runs after the superclass constructor returns and before createContents, so it is ready
	 * for all widget setup. It is never re-read, so a property change only affects a newly built
	 * section.
	 */
	private boolean groupModificationEnabled = PropertyServices.getProperty("com.privavik.pulse.common.capability.group.modification", CommonCollabUIServices.getInstance().getRealmScope(), true);
	
	/**
	 * @param parent the parent for this section. 
	 * @param toolkit the form's toolkit.
	 */
	public GroupMembersSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		// Contents are built before the listener is added, so userRefreshed never runs against an
		// unset titledComposite.
		createContents(toolkit);
		
		CommonCollabUIServices.getInstance().addUserRefreshedListener(this);
	}

	/**
	 * Create the contents for this section.
	 * 
	 * @param toolkit
	 */
	private void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		
		section.setText("Users of Selected Group");
		section.setImage(
				PulseExplorerActivator.getImage("/icons/sections48/group-members.png"));
		// The image keys registered below must match the value attributes emitted by
		// getSectionInfoMessage. The add and remove images are registered only under the flag,
		// exactly as their list items are emitted only under it.
		section.setInfoMessage(getSectionInfoMessage());
		if (groupModificationEnabled)
		{
			section.setInfoMessageImage(
					"inviteImg",
					PulseExplorerActivator.getImage("/icons/actions16/Add12.png"));
			section.setInfoMessageImage(
					"removeImg",
					PulseExplorerActivator.getImage("/icons/actions16/Cancel12.png"));
		}
		section.setInfoMessageImage(
				"permissionsImg",
				PulseExplorerActivator.getImage("/icons/actions16/permissions12.png"));
		section.setInfoMessageImage(
				"refreshImg", 
				CommonCollabUIActivator.getImage("/icons/actions16/refresh12.png"));
		
		Composite parent = toolkit.createComposite(getContentsParent(), SWT.NONE);
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		section.setClient(parent);
		
		this.titledComposite = new TitledViewersScrolledComposite(
				parent, toolkit);
		GridData viewerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The 100-pixel height hint gives the scrolled composite a preferred height, while FILL
		// with grab lets it take any extra space.
		viewerLayoutData.heightHint = 100;
		this.titledComposite.setLayoutData(viewerLayoutData);
		
		Composite content = (Composite)this.titledComposite.getContent();
		TitledTableViewer viewer = new TitledTableViewer(
				content, 
				toolkit, 
				new MembersColumnProvider(), 
				false);
		viewer.setTitle("Group Members");
		viewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.TOP, true, false));
		
		viewer.setContentProvider(new MembersContentProvider());
		viewer.setLabelProvider(new MembersLabelProvider());
		viewer.setSorter(new PulseSorter());
		this.titledComposite.addTitledSection(viewer);
		
		// Same pairing as for the section: these keys are the href values in getViewerInfoMessage,
		// and no refresh image is registered because that text never mentions refresh.
		viewer.setInfoMessage(getViewerInfoMessage());
		if (groupModificationEnabled)
		{
			viewer.setInfoMessageImage(
					"inviteImg",
					PulseExplorerActivator.getImage("/icons/actions16/Add12.png"));
			viewer.setInfoMessageImage(
					"removeImg",
					PulseExplorerActivator.getImage("/icons/actions16/Cancel12.png"));
		}
		viewer.setInfoMessageImage(
				"permissionsImg",
				PulseExplorerActivator.getImage("/icons/actions16/permissions12.png"));
		
		if (groupModificationEnabled)
		{
			inviteAction = new InviteUserAction(this.titledComposite);
			// Stays disabled until refreshForSelection finds ADMIN or ADDMEMBERS in the selected
			// group's permissions.
			inviteAction.setEnabled(false); // Disabled to start
	
			removeAction = new RemoveUserAction(this.titledComposite);
			removeAction.setEnabled(false);
		}
		
		permissionsAction = new UserPermissionsAction(this.titledComposite);
		// Remove and permissions also start disabled; no code in this class enables them, so their
		// state depends on the selection events they are registered for below.
		permissionsAction.setEnabled(false);
		
		refreshAboutMeAction = new RefreshAboutMeAction();
		
		// initializeToolBar reads the action fields, so it must run after they are created.
		initializeToolBar();

		// The invite action is not a selection listener; it only receives the group through
		// setCurrentGroup.
		if (groupModificationEnabled)
			this.titledComposite.addSelectionListener(this.removeAction);
		this.titledComposite.addSelectionListener(this.permissionsAction);
		
		MenuManager menuManager = new MenuManager();
		Separator separator = new Separator("additions");
		menuManager.add(separator);
		// With remove-all-when-shown, the manager empties the menu before each display and
		// menuAboutToShow refills it, so the context menu always follows the flag.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this);
		
		Menu menu = menuManager.createContextMenu(this.titledComposite);
		this.titledComposite.setMenu(menu);
		
		section.childrenUpdated();
	}

	/**
	 * Invoked when another section (here, the GroupsNavigationFolderDetailsPage)
	 * indicates that the input to this page should change. 
	 * 
	 * @param selection the selection holding the selected group.
	 */
	public void refreshForSelection(IStructuredSelection selection) {
		// Returning early keeps the widget calls below from running on a disposed section.
		if (getSection().isDisposed()) {
			return;
		}
		// An empty selection yields null here. That null goes to the actions and the table input,
		// and MembersContentProvider then shows no rows. The cast assumes the first element is a
		// ClientGroup.
		currentGroup = (ClientGroup)selection.getFirstElement();

		if (groupModificationEnabled)
		{
			boolean enabled = false;
	
			// Example: permissions {VIEWMEMBERS} leave invite disabled, {ADDMEMBERS} or {ADMIN}
			// enable it, and a null group always disables it.
			if (currentGroup != null) {
				// Adding members requires admin or add-members permission
				enabled = (this.currentGroup.getPermissions().contains(RealmGroupMemberPermissions.ADMIN) ||
						this.currentGroup.getPermissions().contains(RealmGroupMemberPermissions.ADDMEMBERS));
			}	
	
			this.inviteAction.setEnabled(enabled);
			this.inviteAction.setCurrentGroup(currentGroup);
			this.removeAction.setCurrentGroup(currentGroup);
		}
		this.permissionsAction.setCurrentGroup(currentGroup);
		this.titledComposite.setInput(this.currentGroup);
		getSection().childrenUpdated();
	}

	public void userRefreshed() {
		// This takes care of the case where users are refreshed in the background
		// (e.g., we switch accounts)
		if (getSection().isDisposed()) {
			return;
		}
		// asyncExec queues the refresh on the display's UI thread, which SWT requires for widget
		// access when the notification comes from another thread, and returns without waiting.
		getSection().getDisplay().asyncExec(new Runnable() {
			public void run() {
				titledComposite.refresh();
			}
		});
	}

	@Override
	public void dispose() {
		// Without this removal the shared service would keep a reference to this disposed part and
		// keep calling userRefreshed.
		CommonCollabUIServices.getInstance().removeUserRefreshedListener(this);
		super.dispose();
	}

	/**
	 * Add the member actions, permissions action and refresh action to the 
	 * toolbar.
	 */
	private void initializeToolBar() {
		ToolBarManager toolBarManager = getSection().getToolBarManager();
		if (groupModificationEnabled)
		{
			toolBarManager.add(this.inviteAction);
			Separator12.addSeparator(toolBarManager);
			toolBarManager.add(this.removeAction);
			Separator12.addSeparator(toolBarManager);
		}
		toolBarManager.add(this.permissionsAction);
		Separator12.addSeparator(toolBarManager);
		toolBarManager.add(this.refreshAboutMeAction);
		// Passing true forces the toolbar to rebuild its items now that every action has been
		// added.
		toolBarManager.update(true);
	}

	/**
	 * Implements IMenuListener
	 */
	public void menuAboutToShow(IMenuManager manager) {
		// Runs each time the context menu opens, after the manager has cleared it. Only the flag
		// decides whether invite and remove appear; disabled actions are still added and show
		// greyed.
		if (groupModificationEnabled)
		{
			manager.add(this.inviteAction);
			manager.add(new Separator());
			manager.add(this.removeAction);
			manager.add(new Separator());
		}
		manager.add(this.permissionsAction);
	}
	
	/**
	 * Form text for section header.
	 * @return
	 */
	private String getSectionInfoMessage() {
		StringBuffer buf = new StringBuffer();
		// Forms markup for the section's info popup; each list item's value names an image
		// registered in createContents.
		buf.append("<form><p><b>About Users of Selected Group</b></p><p>");
		buf.append("View, or manage if an administrator, the members of the ");
		buf.append("selected group");
		buf.append("</p><p><b>Actions</b></p>");
		if (groupModificationEnabled)
		{
			buf.append("<li style=\"image\" value=\"inviteImg\">");
			buf.append("Add... - Add a member to the group</li>");
			buf.append("<li style=\"image\" value=\"removeImg\">");
			buf.append("Remove - Remove a member from the group</li>");
		}
		buf.append("<li style=\"image\" value=\"permissionsImg\">");
		buf.append("Permissions... - Manage the authorized actions for the selected group member</li>");
		buf.append("<li style=\"image\" value=\"refreshImg\">");
		buf.append("Refresh - Refresh your group information from the Pulse server</li>");
		buf.append("</form>");
		return buf.toString();
	}
	
	/**
	 * Form text for viewer header.
	 * @return
	 */
	private String getViewerInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About Group Members</b></p><p>");
		buf.append("This is the list of members of the selected group.");
		buf.append("</p><p>");
		// Both branches leave a paragraph open that the final append closes.
		if (groupModificationEnabled)
		{
			buf.append("If you want to add another member, click the \"Add...\" ");
			buf.append("toolbar button (<img href=\"inviteImg\" align=\"bottom\"></img>).");
			buf.append("</p><p>");
			buf.append("To remove a member, click the \"Remove\" ");
			buf.append("toolbar button (<img href=\"removeImg\" align=\"bottom\"></img>).");
			buf.append("</p><p>");
			buf.append("Lastly, to manage the authorized actions for a member, click the \"Permissions...\" ");
			buf.append("toolbar button (<img href=\"permissionsImg\" align=\"bottom\"></img>)");
		}
		else
		{
			buf.append("If you want to manage the authorized actions for a member, click the \"Permissions...\" ");
			buf.append("toolbar button (<img href=\"permissionsImg\" align=\"bottom\"></img>)");
		}
		buf.append("</p></form>");
		return buf.toString();
	}
	
	/**
	 * The only column in this table is the member name
	 *
	 */
	private static class MembersColumnProvider implements IColumnProvider {
		/**
		 * Every index gets the same name and style; getNumberOfColumns declares a single column.
		 */
		public String getColumnName(int index) {
			return "member";
		}

		public int getColumnStyle(int index) {
			return SWT.LEFT;
		}

		public int getNumberOfColumns() {
			return 1;
		}
	}
	
	/**
	 * Provides the list of group members in the group.
	 *
	 */
	private static class MembersContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof ClientGroup) {
				ClientGroup group = (ClientGroup)inputElement;
				// toArray builds a new array of the group's current members on each call, so
				// titledComposite.refresh picks up membership changes. Any other input, including
				// null, gives an empty table.
				return group.getMembers().toArray();
			} else {
				return new Object[0];
			}
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
	
	private static class MembersLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		@Override
		public Image getImage(Object element) {
			// getImage and getText delegate to column 0, so the plain label API and the table API
			// give the same result.
			return getColumnImage(element, 0);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			// Only column 0 carries an image, and non-member elements get none.
			if (columnIndex != 0 || (!(element instanceof ClientGroupMember))) {
				return null;
			}
			ClientGroupMember member = (ClientGroupMember)element;
			int realmId = member.getGroup().getRealm().getRealmID();
			
			// Pending is tested first, so a pending entry for the current user shows the pending
			// image, not the current-user image. Each image key is resolved in the member's own
			// realm scope.
			if (member.isPendingAccess()) {
				return PulseExplorerActivator.getImage(new RealmScope(realmId), "com.privavik.pulse.explorer.image.pending.user");
			} else if (member.getUserId() == CommonCollabUIServices.getInstance().getUserID()) {
				return PulseExplorerActivator.getImage(new RealmScope(realmId), "com.privavik.pulse.explorer.image.current.user");
			} else {
				return PulseExplorerActivator.getImage(new RealmScope(realmId), "com.privavik.pulse.explorer.image.group.user");
			}
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof ClientGroupMember)) {
				return "";
			}
			
			ClientGroupMember member = (ClientGroupMember)element;
			StringBuffer buf = new StringBuffer();
			buf.append(member.getDisplayName());
			// Unlike the image, both suffixes can apply: a pending current user reads "name
			// (Membership pending) - You".
			if (member.isPendingAccess()) {
				buf.append(" (Membership pending)");
			}
			if (member.getUserId() == CommonCollabUIServices.getInstance().getUserID()) {
				buf.append(" - You");
			}
			return buf.toString();
		}
	}
}
