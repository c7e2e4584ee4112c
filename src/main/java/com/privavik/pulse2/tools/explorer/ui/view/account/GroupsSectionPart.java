/*
 * Shows the current user's groups in the active realm as a two-column table of group name and
 * member count, inside a section with toolbar and context-menu actions. The constructor builds the
 * widgets and then registers this part for user-refreshed and user-changed events with
 * CommonCollabUIServices, and dispose removes both registrations. A user change calls refresh,
 * which sets the user as the table input; the content provider then finds that user's realm by the
 * services' realm ID and returns its groups. A user refresh only re-renders the current input,
 * posted to the display thread. The group-modification property decides whether the add and remove
 * actions, their toolbar buttons, menu entries and help text exist at all.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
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
import com.privavik.pulse2.client.common.provisioning.user.ClientRealm;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.AddGroupAction;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.RemoveGroupAction;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class GroupsSectionPart extends SizzleSectionPart implements
		IMenuListener, IUserRefreshedListener, IUserChangedListener {
	
	/**
	 * Read once per instance, against the realm scope current at construction. When it is false,
	 * addAction and removeAction are never created and stay null, so every use of them below is
	 * guarded by this same flag.
	 */
	private boolean groupModificationEnabled = PropertyServices.getProperty(
			"com.privavik.pulse.common.capability.group.modification",
			CommonCollabUIServices.getInstance().getRealmScope(), true);

	protected TitledViewersScrolledComposite titledComposite;
	
	private AddGroupAction addAction;
	private RemoveGroupAction removeAction;
	private RefreshAboutMeAction refreshAboutMeAction;

	/**
	 * createContents runs before the listeners are registered, so titledComposite already exists
	 * when a user event calls refresh or userRefreshed.
	 */
	public GroupsSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		createContents(toolkit);
		CommonCollabUIServices.getInstance().addUserRefreshedListener(this);
		CommonCollabUIServices.getInstance().addUserChangedListener(this);
	}

	private void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("Groups");
		section.setImage(PulseExplorerActivator
				.getImage("/icons/sections48/groups.png")); // $NON-NLS-1$
		section.setInfoMessage(getSectionInfoMessage());
		// The keys "addImg" and "removeImg" must match the value attributes written by
		// getSectionInfoMessage, which emits those list items only under the same flag.
		if (groupModificationEnabled) {
			section.setInfoMessageImage("addImg", PulseExplorerActivator  // $NON-NLS-1$
					.getImage("/icons/actions16/Add12.png")); // $NON-NLS-1$ //$NON-NLS-2$
			section.setInfoMessageImage("removeImg", PulseExplorerActivator // $NON-NLS-1$
					.getImage("/icons/actions16/Cancel12.png")); // $NON-NLS-1$ //$NON-NLS-2$
		}
		section.setInfoMessageImage("refreshImg", CommonCollabUIActivator  // $NON-NLS-1$
				.getImage("/icons/actions16/refresh12.png")); // $NON-NLS-1$ //$NON-NLS-2$

		Composite client = toolkit.createComposite(getContentsParent(),
				SWT.NONE);
		client.setLayout(new GridLayout());
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setClient(client);

		titledComposite = new TitledViewersScrolledComposite(client, toolkit);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// set some minimum height
		gd.heightHint = 100;

		titledComposite.setLayoutData(gd);
		// The scrolled composite's content is the container that holds the titled viewers, so the
		// table must be created as its child.
		Composite container = (Composite) titledComposite.getContent();

		TitledTableViewer viewer = new TitledTableViewer(container, toolkit,
				new GroupsColumnProvider(), false);
		viewer.setTitle("Groups");
		viewer.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.TOP, true, false));
		viewer.setContentProvider(new GroupsContentProvider());
		viewer.setLabelProvider(new GroupsLabelProvider());
		viewer.setSorter(new PulseSorter());
		titledComposite.addTitledSection(viewer);
		viewer.setInfoMessage(getViewerInfoMessage());
		if (groupModificationEnabled) {
			viewer.setInfoMessageImage("addImg", PulseExplorerActivator // $NON-NLS-1$
					.getImage("/icons/actions16/Add12.png")); // $NON-NLS-1$ //$NON-NLS-2$
			viewer.setInfoMessageImage("removeImg", PulseExplorerActivator // $NON-NLS-1$
					.getImage("/icons/actions16/Cancel12.png")); // $NON-NLS-1$ //$NON-NLS-2$
		}

		if (groupModificationEnabled) {
			addAction = new AddGroupAction(titledComposite);
			removeAction = new RemoveGroupAction(titledComposite);
			// Remove starts disabled because nothing is selected yet; below it is added as a
			// selection listener on the viewer, which is how it hears about selected groups.
			removeAction.setEnabled(false);
		}
		refreshAboutMeAction = new RefreshAboutMeAction();

		// Must come after the actions are created, since initializeToolBar adds them to the
		// toolbar.
		initializeToolBar();

		if (groupModificationEnabled) {
			viewer.addSelectionChangedListener(removeAction);
		}

		MenuManager mm = new MenuManager();
		mm.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		// With remove-all-when-shown, the menu is emptied each time it opens and menuAboutToShow
		// fills it again.
		mm.setRemoveAllWhenShown(true);
		mm.addMenuListener(this);
		Menu menu = mm.createContextMenu(titledComposite);
		titledComposite.setMenu(menu);

		section.childrenUpdated();
	}

	/**
	 * Returns early once the section is disposed, because user events can still arrive. Otherwise
	 * it makes the current user the table input, so the rows are recomputed, and enables Add only
	 * for non-anonymous users. The user is dereferenced here, so a null user is not expected.
	 */
	public final void refresh() {
		if (getSection().isDisposed())
			return;

		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		titledComposite.setInput(user);
		if (groupModificationEnabled) {
			addAction.setEnabled(!user.isAnonymous());
		}
		getSection().childrenUpdated();
	}

	/**
	 * Every change type leads to the same full refresh, and it runs on the calling thread, unlike
	 * userRefreshed.
	 */
	public void userChanged(int changeType) {
		refresh();
	}

	/**
	 * asyncExec posts the re-render to the UI thread. Disposal is checked only before posting, not
	 * again inside run.
	 */
	public void userRefreshed() {
		if (getSection().isDisposed())
			return;
		getSection().getDisplay().asyncExec(new Runnable() {
			public void run() {
				titledComposite.refresh();
			}
		});
	}

	/**
	 * Both listeners are removed before super.dispose so the services stop calling back into
	 * disposed widgets.
	 */
	@Override
	public void dispose() {
		CommonCollabUIServices.getInstance().removeUserRefreshedListener(this);
		CommonCollabUIServices.getInstance().removeUserChangedListener(this);
		super.dispose();
	}

	/**
	 * Lets outside code observe group selections made in the titled composite's viewers.
	 */
	public void addSelectionListener(ISelectionChangedListener listener) {
		titledComposite.addSelectionListener(listener);
	}

	/**
	 * Toolbar order is Add, separator, Remove, separator, Refresh; with modification disabled only
	 * Refresh remains. update(true) forces the toolbar to rebuild its items.
	 */
	private void initializeToolBar() {
		ToolBarManager tbm = getSection().getToolBarManager();

		if (groupModificationEnabled) {
			tbm.add(addAction);
			Separator12.addSeparator(tbm);

			tbm.add(removeAction);
			Separator12.addSeparator(tbm);
		}

		tbm.add(refreshAboutMeAction);
		tbm.update(true);
	}

	/**
	 * Called each time the menu opens. When modification is disabled nothing is added, so the menu
	 * has no entries.
	 */
	public void menuAboutToShow(IMenuManager mgr) {
		if (groupModificationEnabled) {
			mgr.add(addAction);
			mgr.add(new Separator());
			mgr.add(removeAction);
		}
	}

	/**
	 * Builds FormText markup. Each li value names an image key registered in createContents, so a
	 * key missing there would show no icon.
	 */
	private String getSectionInfoMessage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form>");

		buffer.append("<p><b>About Groups</b></p>");
		buffer.append("<p>");
		buffer.append("Browse the groups you are currently a member of, or for groups ");
		buffer.append("you are an administrator choose to invite other users to the group.");
		buffer.append("</p>");

		buffer.append("<p><b>Actions</b></p>");
		if(groupModificationEnabled) {
			buffer.append("<li style=\"image\" value=\"addImg\">");
			buffer.append("Add... - Add a new group");
			buffer.append("</li>");
			buffer.append("<li style=\"image\" value=\"removeImg\">");
			buffer.append("Remove - Remove the group or if you are not a group ");
			buffer.append("administrator remove yourself from the group");
			buffer.append("</li>");
		}
		buffer.append("<li style=\"image\" value=\"refreshImg\">");
		buffer.append("Refresh - Refresh your group information from the Pulse server");
		buffer.append("</li>");

		buffer.append("</form>");
		return buffer.toString();
	}

	/**
	 * The paragraph opened here is closed by the final append either way; when modification is
	 * enabled, that closing tag ends the removal paragraph instead.
	 */
	private String getViewerInfoMessage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form>");

		buffer.append("<p><b>About Groups</b></p>");
		buffer.append("<p>");
		buffer.append("This is the groups you are a member of.");
		if (groupModificationEnabled) {
			buffer.append("</p>");
			buffer.append("<p>");
			buffer.append("If you want to add another group, click the \"Add...\" ");
			buffer.append("toolbar button (<img href=\"addImg\" align=\"bottom\"></img>).");
			buffer.append("</p>");

			buffer.append("<p>");
			buffer.append("To remove a group, click the \"Remove\" ");
			buffer.append("toolbar button (<img href=\"removeImg\" align=\"bottom\"></img>).  ");
			buffer.append("If you are not an administrator of a group this button will ");
			buffer.append("allow you to remove yourself from the group.");
		}
		buffer.append("</p>");

		buffer.append("</form>");
		return buffer.toString();
	}

	/**
	 * Index 1 is the right-aligned "members" column; any other index, including 0, is the
	 * left-aligned "group" column.
	 */
	private static class GroupsColumnProvider implements IColumnProvider {
		public int getNumberOfColumns() {
			return 2;
		}

		public String getColumnName(int index) {
			if (index == 1) {
				return "members";
			}
			return "group";
		}

		public int getColumnStyle(int index) {
			if (index == 1) {
				return SWT.RIGHT;
			}
			return SWT.LEFT;
		}

	}

	private static class GroupsContentProvider implements
			IStructuredContentProvider {
		/**
		 * Any input that is not a ClientUser, such as null, and a user with no realm matching the
		 * services' realm ID both give an empty table.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof ClientUser) {
				ClientRealm realm = ((ClientUser) inputElement)
						.getRealmByID(CommonCollabUIServices.getInstance()
								.getRealmID());
				if (realm == null) {
					return new Object[0];
				}
				return realm.getGroups().toArray();
			}
			return new Object[0];
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	private static class GroupsLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		/**
		 * Only column 0 gets an icon. A group whose permissions contain ADMIN uses the admin group
		 * image key, and any other group uses the plain one, each looked up in a RealmScope built
		 * from the group's realm ID.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0 && element instanceof ClientGroup) {
				ClientGroup group = (ClientGroup) element;
				if (group.getPermissions().contains(
						RealmGroupMemberPermissions.ADMIN)) {
					return CommonCollabUIActivator
							.getImage(
									new RealmScope(group.getRealm().getRealmID()),
									"com.privavik.pulse.explorer.image.group.admin");
				}
				return CommonCollabUIActivator
						.getImage(
								new RealmScope(group.getRealm().getRealmID()),
								"com.privavik.pulse.explorer.image.group");
			}
			return null;
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		/**
		 * Column 1 pluralizes the member count: 1 gives "1 member", 0 gives "0 members", 3 gives
		 * "3 members". Other columns and non-group elements give an empty string.
		 */
		public String getColumnText(Object element, int columnIndex) {

			if (element instanceof ClientGroup) {
				ClientGroup group = (ClientGroup) element;
				if (columnIndex == 0) {
					return group.getGroupName();
				} else if (columnIndex == 1) {
					int count = group.getMembers().size();
					if (count == 1) {
						return count + " member";
					}
					return count + " members";
				}
			}
			return "";
		}
	}
}
