/*
 * Shows, as forms markup, which actions the current user may take in the selected group. The
 * owning page passes the selection to refreshForSelection. That method chooses one of four texts
 * from the group's permission set: no permissions, pending, administrator, or a list built one
 * permission at a time. The pending text carries a link whose handler selects the notifications
 * folder through the ExplorerSectionPart given at construction.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section in the GroupsNavigationFolderDetailsPage that allows the current user
 * to view their permissions in the group.
 * 
 */
public class GroupPermissionsSectionPart extends SizzleSectionPart {

	/**
	 * Used only by the hyperlink handler, to move the explorer's selection to the notifications
	 * folder.
	 */
	private ExplorerSectionPart explorerSectionPart;
	private FormText groupPermissionsFormText;

	/**
	 * @param parent                 the parent for this section.
	 * @param toolkit                the form's toolkit.
	 * @param explorerSectionPart    the ExplorerSectionPart for the account that holds
	 *                               this section.
	 */
	public GroupPermissionsSectionPart(Composite parent, FormToolkit toolkit, ExplorerSectionPart explorerSectionPart) {
		super(parent, toolkit);
		this.explorerSectionPart = explorerSectionPart;
		createContents(toolkit);
	}

	/**
	 * Create the contents for this section.
	 * 
	 * @param toolkit
	 */
	private void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		
		section.setText("Authorized Actions for Selected Group");
		section.setImage(
				PulseExplorerActivator.getImage("/icons/sections48/permissions.png"));
		section.setInfoMessage(getSectionInfoMessage());
		
		Composite parent = toolkit.createComposite(getContentsParent(), SWT.NONE);
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		section.setClient(parent);

		this.groupPermissionsFormText = toolkit.createFormText(parent, true);
		GridData viewerLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The 100 by 100 hints set a preferred size, while FILL with grab lets the form text grow
		// with the section.
		viewerLayoutData.heightHint = 100;
		viewerLayoutData.widthHint = 100;
		this.groupPermissionsFormText.setLayoutData(viewerLayoutData);
		
		this.groupPermissionsFormText.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				// Only getPendingMessage emits this href, so any other link activation does
				// nothing.
				if (e.getHref().equals("goToNotifications")) {
					goToNotificationsNavigationFolder();
				}
			}
		});
		
		section.childrenUpdated();
	}

	protected void goToNotificationsNavigationFolder() {
		explorerSectionPart.setSelection(
				ModelServices.getInstance().getNotificationsNavigationFolder());
	}

	/**
	 * Invoked when another section (here, the
	 * GroupsNavigationFolderDetailsPage) indicates that the input to this page
	 * should change.
	 * 
	 * @param selection the selection holding the selected group.
	 */
	public void refreshForSelection(IStructuredSelection selection) {
		// With an empty selection this empty form replaces the previous group's text, clearing the
		// display.
		String text = "<form></form>";

		if (!selection.isEmpty()) {
			ClientGroup group = (ClientGroup) selection.getFirstElement();
			Set<RealmGroupMemberPermissions> permissions = group.getPermissions();
			// The order of checks matters. An empty set shows the no-permissions text. PENDING is
			// tested before ADMIN, so a set holding both shows the pending text. ADMIN shows the
			// full fixed list whatever else is present. Only the remaining sets reach
			// buildPermissionsMessage, so from this caller it never sees ADMIN or PENDING.
			if (permissions.isEmpty()) {
				text = getNoPermissionsMessage();
			} else if (permissions.contains(RealmGroupMemberPermissions.PENDING)) {
				text = getPendingMessage();
			} else if (permissions.contains(RealmGroupMemberPermissions.ADMIN)) {
				text = getAdminMessage();
			} else {
				text = buildPermissionsMessage(permissions);
			}
		}

		// parseTags true makes FormText render the markup; expandURLs false leaves plain URLs in
		// the text as plain text.
		groupPermissionsFormText.setText(text, true, false);
		getSection().childrenUpdated();
	}
	
	/**
	 * Passed a set of provided RealmGroupMemberPermissions, return the message to
	 * display.
	 */
	private String buildPermissionsMessage(Set<RealmGroupMemberPermissions> permissions) {
		// This builds an unordered list based on the provided permissions.
		// Removing yourself from the group always appears as the last item.
		StringBuilder buf = new StringBuilder();
		buf.append("<form>");
		buf.append("<p>You may perform the following actions:</p>");
		
		// Items follow the set's iteration order, which depends on the Set implementation the
		// group returns. Example: {VIEWMEMBERS, SHAREBLUEPRINTS} yields view, share and
		// stop-sharing items, then the fixed remove-yourself item, four in all.
		Iterator<RealmGroupMemberPermissions> it = permissions.iterator();
		while (it.hasNext()) {
			RealmGroupMemberPermissions permission = it.next();
			if (RealmGroupMemberPermissions.VIEWMEMBERS.equals(permission)) {
				buf.append(getViewMembersMessage());
			} else if (RealmGroupMemberPermissions.ADDMEMBERS.equals(permission)) {
				buf.append(getInviteMembersMessage());
			} else if (RealmGroupMemberPermissions.DELETEMEMBERS.equals(permission)) {
				buf.append(getRemoveMembersMessage());
			} else if (RealmGroupMemberPermissions.VIEWBLUEPRINTS.equals(permission)) {
				buf.append(getViewBlueprintsMessage());
			} else if (RealmGroupMemberPermissions.SHAREBLUEPRINTS.equals(permission)) {
				// This one permission produces two list items, share and stop sharing.
				buf.append(getShareMessage());
				buf.append(getStopSharingMessage());
			}
			// Ignore RealmGroupMemberPermission.ADMIN and PENDING
		}
		
		buf.append("<li>Remove yourself from this group</li>");
		
		buf.append("</form>");
		return buf.toString();
	}

	/**
	 * A fixed list containing every item buildPermissionsMessage can produce, in a set order,
	 * followed by a note about changing other members' authorizations.
	 */
	private String getAdminMessage() {
		StringBuilder buf = new StringBuilder();
		buf.append("<form>");
		buf.append("<p>You are an administrator of this group and may use any profiles shared with its members.");
		buf.append("<br></br><br></br>");
		buf.append("You may perform the following actions:</p>");
		buf.append(getViewMembersMessage());
		buf.append(getInviteMembersMessage());
		buf.append(getRemoveMembersMessage());
		buf.append(getViewBlueprintsMessage());
		buf.append(getShareMessage());
		buf.append(getStopSharingMessage());
		buf.append("<li>Remove yourself from this group</li>");
		buf.append("<p><br></br>You may also change authorizations for other members and profiles (if the original member ");
		buf.append("sharing the profile has given that authorization)</p>");
		buf.append("</form>");
		return buf.toString();
	}

	private String getViewMembersMessage() {
		return "<li>View all members of the group</li>";
	}

	private String getInviteMembersMessage() {
		return "<li>Add new members to the group</li>";
	}

	private String getRemoveMembersMessage() {
		return "<li>Remove members from the group</li>";
	}

	private String getViewBlueprintsMessage() {
		return "<li>View all profiles shared with the group</li>";
	}

	private String getShareMessage() {
		return "<li>Share profiles with the group</li>";
	}
	
	private String getStopSharingMessage() {
		return "<li>Stop sharing profiles with the group (if the original member sharing the profile has given that authorization)</li>";
	}

	private String getPendingMessage() {
		// The href here must equal the string tested by the hyperlink listener in createContents,
		// or the link does nothing.
		return "<form><p>You are a pending member to this group and can do nothing with it until you accept the <a href=\"goToNotifications\">invitation</a>.</p></form>";
	}

	private String getNoPermissionsMessage() {
		return "<form><p>You are not authorized to perform any actions in this group.<br></br><br></br></p><p>You are allowed to use any profiles shared with this group and can remove yourself from the group.</p></form>";
	}
	
	/**
	 * Form text for section header.
	 * @return
	 */
	private String getSectionInfoMessage() {
		StringBuffer buf = new StringBuffer();
		buf.append("<form><p><b>About Authorized Actions for Selected Group</b></p><p>");
		buf.append("Check out what you can do as a member of the selected group.  Talk to ");
		buf.append("a group administrator to change your authorized actions.");
		buf.append("</p></form>");
		return buf.toString();
	}
}
