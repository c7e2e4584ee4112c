/*
 * Shows and edits whom a profile's server-side shared blueprint is shared with. createContents
 * builds the status text, a single-selection table and three buttons, then calls load. load finds
 * the shared blueprint from the profile's represented IDs, decides whether the current user may
 * change sharing, fills the table with group and member rows, and writes the status. Each button
 * action sends its change through ModelServices, reports a failed call through fail, and calls
 * load again so the table and buttons follow the server. sharedBlueprint and canChange are the
 * state that load sets and that the actions and updateButtons read.
 */
package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.dialogs.SearchResultUser;
import com.privavik.pulse.client.common.collab.ui.internal.UserPermissionServices;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMemberPermissions;
import com.privavik.pulse2.model.RealmCustomizedBlueprintMode;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.dialogs.EditRealmCustomizedBlueprintAuthorizedGroupPermissionsDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.EditRealmCustomizedBlueprintAuthorizedMemberPermissionsDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.SelectUserDialog;
import com.privavik.pulse2.tools.explorer.ui.model.SharedWithGroup;
import com.privavik.pulse2.tools.explorer.ui.model.SharedWithMember;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The Collaboration tab of a profile: the groups and users its shared blueprint (realm customized
 * blueprint) is shared with and their permissions. The profile's owners may share it with another
 * user, edit a group's or user's permissions, and stop sharing it with a group or user.
 */
public class CollaborationTabFormPart extends ClientBlueprintTabFormPart {

	/**
	 * An ID with this prefix names a member blueprint, and the number after the prefix is its
	 * model ID; for example, "rmb-42" looks up member blueprint 42.
	 */
	private static final String MEMBER_BLUEPRINT_PREFIX = "rmb-"; //$NON-NLS-1$

	/**
	 * An ID with this prefix names the shared blueprint itself; for example, "rcb-7" looks up
	 * shared blueprint 7.
	 */
	private static final String CUSTOMIZED_BLUEPRINT_PREFIX = "rcb-"; //$NON-NLS-1$

	private FormText statusText;

	private TableViewer viewer;

	private Button shareButton;

	private Button permissionsButton;

	private Button unshareButton;

	/**
	 * The shared blueprint behind the shown profile; null when it has none on the server.
	 */
	private RealmCustomizedBlueprint sharedBlueprint;

	/**
	 * Set only by load: true when a shared blueprint exists and the current user may change its
	 * collaborators. It gates all three buttons.
	 */
	private boolean canChange;

	/**
	 * Creates the part; its contents are created when the tab is first shown.
	 */
	public CollaborationTabFormPart() {
	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		Composite composite = toolkit.createComposite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two grid columns: the status text spans both, the table fills the first, and the buttons
		// stack in the second.
		composite.setLayout(new GridLayout(2, false));

		statusText = toolkit.createFormText(composite, true);
		GridData statusData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		statusData.widthHint = 200;
		statusText.setLayoutData(statusData);
		statusText.setText("", false, false); //$NON-NLS-1$

		viewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		Table table = viewer.getTable();
		// The table spans three rows, so the three buttons created below sit beside it, one per
		// row.
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 3);
		tableData.heightHint = 100;
		table.setLayoutData(tableData);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] columns = { "Shared with", "Kind", "Permissions" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Widths match the column names index for index, so a new column needs a width here as
		// well.
		int[] widths = { 180, 70, 260 };
		for (int i = 0; i < columns.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(columns[i]);
			column.setWidth(widths[i]);
		}
		// ArrayContentProvider accepts both the List and the empty array that load passes as
		// input.
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new SharedWithLabelProvider());
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// A change of selection matters only to the buttons that need a row; shareButton
				// depends on canChange alone.
				updateButtons();
			}
		});

		shareButton = createButton(toolkit, composite, "Share with User..."); //$NON-NLS-1$
		shareButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shareWithUser();
			}
		});
		permissionsButton = createButton(toolkit, composite, "Permissions..."); //$NON-NLS-1$
		permissionsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editPermissions();
			}
		});
		unshareButton = createButton(toolkit, composite, "Stop Sharing"); //$NON-NLS-1$
		unshareButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				stopSharing();
			}
		});
		toolkit.paintBordersFor(composite);
		// The first load runs here, because load returns early while statusText is still null.
		load();
	}

	private static Button createButton(FormToolkit toolkit, Composite parent, String text) {
		Button button = toolkit.createButton(parent, text, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		return button;
	}

	/**
	 * Reads whom the shown profile is shared with from the server and shows it.
	 */
	@Override
	protected void load() {
		// load may be called before createContents or after disposal; it then does nothing and
		// leaves sharedBlueprint and canChange as they were.
		if (statusText == null || statusText.isDisposed()) {
			return;
		}
		LazyBlueprint blueprint = getBlueprint();
		if (blueprint == null) {
			sharedBlueprint = null;
			canChange = false;
			statusText.setText("", false, false); //$NON-NLS-1$
			viewer.setInput(new Object[0]);
			updateButtons();
			return;
		}
		sharedBlueprint = findSharedBlueprint(blueprint);
		// canChange needs both a shared blueprint and permission from UserPermissionServices for
		// the current user, so a profile with no shared blueprint can't be changed here.
		canChange = sharedBlueprint != null
				&& UserPermissionServices.canChangeCollaborativeUsers(CommonCollabUIServices.getInstance().getUser(), blueprint);
		List<Object> sharedWith = new ArrayList<Object>();
		if (sharedBlueprint != null) {
			List<Object> entries = ModelServices.getInstance().getSharedGroupsAndMembers(sharedBlueprint);
			// A null list from ModelServices is treated as shared with nobody.
			if (entries != null) {
				sharedWith.addAll(entries);
			}
		}
		StringBuilder status = new StringBuilder("<form><p>"); //$NON-NLS-1$
		if (sharedBlueprint == null) {
			status.append("This profile is not kept on the server, so it cannot be shared."); //$NON-NLS-1$
		} else {
			// The status sentences add up. For example, a public profile with no rows, viewed
			// without rights, reads "shared publicly", then "not shared with any group or user",
			// then the owners-only note.
			if (RealmCustomizedBlueprintMode.SHARED_PUBLIC.equals(sharedBlueprint.getMode())) {
				status.append("This profile is shared publicly. "); //$NON-NLS-1$
			}
			if (sharedWith.isEmpty()) {
				status.append("This profile is not shared with any group or user."); //$NON-NLS-1$
			} else {
				status.append("This profile is shared with the groups and users below."); //$NON-NLS-1$
			}
			if (!canChange) {
				status.append(" Only the profile's owners can change whom it is shared with."); //$NON-NLS-1$
			}
		}
		status.append("</p></form>"); //$NON-NLS-1$
		statusText.setText(status.toString(), true, false);
		viewer.setInput(sharedWith);
		updateButtons();
		// Lays out the parent with all its descendants, because the status text's length differs
		// from case to case.
		statusText.getParent().layout(true, true);
	}

	private void updateButtons() {
		// Only the first selected element counts, and the table is SWT.SINGLE in any case.
		boolean selected = getSelected() != null;
		shareButton.setEnabled(canChange);
		permissionsButton.setEnabled(canChange && selected);
		unshareButton.setEnabled(canChange && selected);
	}

	private Object getSelected() {
		return ((IStructuredSelection) viewer.getSelection()).getFirstElement();
	}

	/**
	 * Returns the shared blueprint behind the profile: the one it represents ("rcb-" id), or the
	 * one behind its member blueprint ("rmb-" id); null when it has none on the server.
	 */
	private static RealmCustomizedBlueprint findSharedBlueprint(LazyBlueprint blueprint) {
		// IDs are tried in order and the first that resolves wins. An "rcb-" ID resolves to the
		// shared blueprint itself, and an "rmb-" ID resolves to its member blueprint's shared
		// blueprint; an "rmb-" ID whose member blueprint has none is skipped.
		for (String id : blueprint.getRepresentedIDs()) {
			// A prefix followed by non-numeric text, such as "rcb-x", throws
			// NumberFormatException; the catch skips that ID and the loop goes on to the next.
			try {
				if (id.startsWith(CUSTOMIZED_BLUEPRINT_PREFIX)) {
					Object found = ModelServices.getInstance().getModelContext().get(RealmCustomizedBlueprint.class,
							Integer.parseInt(id.substring(CUSTOMIZED_BLUEPRINT_PREFIX.length())));
					if (found instanceof RealmCustomizedBlueprint) {
						return (RealmCustomizedBlueprint) found;
					}
				} else if (id.startsWith(MEMBER_BLUEPRINT_PREFIX)) {
					Object found = ModelServices.getInstance().getModelContext().get(RealmMemberBlueprint.class,
							Integer.parseInt(id.substring(MEMBER_BLUEPRINT_PREFIX.length())));
					if (found instanceof RealmMemberBlueprint && ((RealmMemberBlueprint) found).getBlueprint() != null) {
						return ((RealmMemberBlueprint) found).getBlueprint();
					}
				}
			} catch (NumberFormatException e) {
				// not a server id
			}
		}
		return null;
	}

	/**
	 * Lets the owner pick a user of the profile's realm and shares the profile with him.
	 */
	private void shareWithUser() {
		LazyBlueprint blueprint = getBlueprint();
		if (blueprint == null || sharedBlueprint == null) {
			return;
		}
		SelectUserDialog dialog = new SelectUserDialog(viewer.getControl().getShell(), "Share Profile", //$NON-NLS-1$
				blueprint.getRealmID(), Collections.<ClientGroupMember> emptyList());
		// Cancelling, or closing without choosing a user, changes nothing and skips the reload.
		if (dialog.open() != Window.OK || dialog.getSelectedUser() == null) {
			return;
		}
		SearchResultUser user = dialog.getSelectedUser();
		try {
			// A failed call is logged and shown, but load still runs afterwards, so the view
			// matches the server whether or not the call succeeded.
			ModelServices.getInstance().shareRealmCustomizedBlueprint(user, sharedBlueprint);
		} catch (Exception e) {
			fail("Unable to share the profile with " + user.getDisplayName(), e); //$NON-NLS-1$
		}
		load();
	}

	/**
	 * Lets the owner edit the permissions of the selected group or user and saves them.
	 */
	private void editPermissions() {
		Object selected = getSelected();
		if (sharedBlueprint == null || selected == null) {
			return;
		}
		try {
			if (selected instanceof SharedWithGroup) {
				SharedWithGroup group = (SharedWithGroup) selected;
				EditRealmCustomizedBlueprintAuthorizedGroupPermissionsDialog dialog = new EditRealmCustomizedBlueprintAuthorizedGroupPermissionsDialog(
						viewer.getControl().getShell(), group);
				if (dialog.open() != Window.OK || dialog.getCheckedPermissions() == null) {
					return;
				}
				// the dialog does not offer the reshare permissions, so those the group has stay
				group.getPermissions().retainAll(Arrays.asList(
						RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE,
						RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE));
				// The checked permissions are added on top of the reshare permissions that were
				// kept. For example, a group holding EVERYONE_RESHARE and X, where the user checks
				// Y, ends with EVERYONE_RESHARE and Y.
				for (Object permission : dialog.getCheckedPermissions()) {
					group.addPermission((RealmCustomizedBlueprintAuthorizedGroupPermissions) permission);
				}
				ModelServices.getInstance().setGroupPermissions(group, sharedBlueprint);
			} else if (selected instanceof SharedWithMember) {
				SharedWithMember member = (SharedWithMember) selected;
				EditRealmCustomizedBlueprintAuthorizedMemberPermissionsDialog dialog = new EditRealmCustomizedBlueprintAuthorizedMemberPermissionsDialog(
						viewer.getControl().getShell(), member);
				if (dialog.open() != Window.OK || dialog.getCheckedPermissions() == null) {
					return;
				}
				// Members follow the same rule: only RESHARE survives from the current set before
				// the checked permissions are added.
				member.getPermissions().retainAll(
						Collections.singleton(RealmCustomizedBlueprintAuthorizedMemberPermissions.RESHARE));
				for (Object permission : dialog.getCheckedPermissions()) {
					member.addPermission((RealmCustomizedBlueprintAuthorizedMemberPermissions) permission);
				}
				ModelServices.getInstance().setMemberPermissions(member, sharedBlueprint);
			}
		} catch (Exception e) {
			fail("Unable to change the permissions", e); //$NON-NLS-1$
		}
		// Reloads after success or failure, but not after a cancelled dialog, which returns
		// earlier.
		load();
	}

	/**
	 * Stops sharing the profile with the selected group or user, after asking.
	 */
	private void stopSharing() {
		Object selected = getSelected();
		if (sharedBlueprint == null || selected == null) {
			return;
		}
		// Any row that is not a SharedWithGroup is cast to SharedWithMember.
		String name = selected instanceof SharedWithGroup ? ((SharedWithGroup) selected).getName()
				: ((SharedWithMember) selected).getDisplayName();
		// Declining the confirmation returns without calling the server or reloading.
		if (!MessageDialog.openConfirm(viewer.getControl().getShell(), "Stop Sharing", //$NON-NLS-1$
				"Do you want to stop sharing this profile with " + name + "?")) { //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			if (selected instanceof SharedWithGroup) {
				ModelServices.getInstance().unshareRealmCustomizedBlueprint((SharedWithGroup) selected, sharedBlueprint);
			} else {
				ModelServices.getInstance().unshareRealmCustomizedBlueprint((SharedWithMember) selected, sharedBlueprint);
			}
		} catch (Exception e) {
			fail("Unable to stop sharing the profile with " + name, e); //$NON-NLS-1$
		}
		load();
	}

	private void fail(String message, Exception e) {
		Logger.getLogger(getClass().getName()).log(Level.WARNING, message, e);
		// The log entry and the error dialog carry the caller's message. The dialog adds a retry
		// hint and opens on the table's shell.
		MessageDialog.openError(viewer.getControl().getShell(), "Collaboration", message + "; please try again later."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Labels of the SharedWithGroup and SharedWithMember rows: name, kind, permissions.
	 */
	private static class SharedWithLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// Rows of any other type get an empty string in every column.
			if (element instanceof SharedWithGroup) {
				SharedWithGroup group = (SharedWithGroup) element;
				switch (columnIndex) {
				case 0:
					return group.getName();
				case 1:
					return "Group"; //$NON-NLS-1$
				default:
					// Every column index from 2 up shows the permissions.
					return join(group.getPermissions());
				}
			}
			if (element instanceof SharedWithMember) {
				SharedWithMember member = (SharedWithMember) element;
				switch (columnIndex) {
				case 0:
					return member.getDisplayName();
				case 1:
					return "User"; //$NON-NLS-1$
				default:
					return join(member.getPermissions());
				}
			}
			return ""; //$NON-NLS-1$
		}

		@Override
		public String getText(Object element) {
			// Where the provider is asked for a single label, it gives the name.
			return getColumnText(element, 0);
		}

		private static String join(Iterable<? extends Enum<?>> permissions) {
			List<String> names = new ArrayList<String>();
			for (Enum<?> permission : permissions) {
				// Enum constants become lower-case words; for example, EVERYONE_RESHARE reads
				// "everyone reshare".
				names.add(permission.name().toLowerCase().replace('_', ' '));
			}
			// Names are sorted alphabetically so the order doesn't depend on the set's iteration
			// order, then joined with ", ". No permissions give an empty string.
			Collections.sort(names);
			StringBuilder result = new StringBuilder();
			for (String name : names) {
				if (result.length() > 0) {
					result.append(", "); //$NON-NLS-1$
				}
				result.append(name);
			}
			return result.toString();
		}
	}
}
