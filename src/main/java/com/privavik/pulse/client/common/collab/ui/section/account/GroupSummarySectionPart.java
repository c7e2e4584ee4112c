/*
 * Builds a summary section listing the groups the current user belongs to in the services' current
 * realm, with a form-text link below the table. The constructor lays out the widgets once through
 * createContents. Each refresh then hands the current user to the titled composite, whose table
 * asks GroupsContentProvider for that user's groups in the realm and GroupsLabelProvider for each
 * row's name, member count and icon. Rows are ordered by PulseSorter, and the column provider
 * fixes two columns: name on the left, member count on the right. Both createContents and refresh
 * end by calling childrenUpdated on the section once its contents have changed.
 */
package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientRealm;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.properties.RealmScope;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Summary section with the current user's groups in the active realm and a link to the groups
 * page.
 */
public class GroupSummarySectionPart extends SizzleSectionPart {

	/**
	 * May be null; the link is then shown without a listener.
	 */
	private final IHyperlinkListener hyperlinkListener;

	/**
	 * Holds the table viewer; createContents sets it once, and each refresh gives it the current
	 * user as input.
	 */
	private TitledViewersScrolledComposite titledComposite;

	/**
	 * Creates the section in the parent; the listener is told when the link is activated.
	 */
	public GroupSummarySectionPart(Composite parent, FormToolkit toolkit, IHyperlinkListener hyperlinkListener) {
		super(parent, toolkit);
		this.hyperlinkListener = hyperlinkListener;
		// Called here rather than left to the super constructor, because createContents reads
		// hyperlinkListener, which is only assigned on the line above.
		createContents(toolkit);
	}

	private void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("My Groups"); //$NON-NLS-1$
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/groups.png")); //$NON-NLS-1$
		section.setInfoMessage("<form><p><b>About My Groups</b></p><p>This is a summary of the groups you are a member of. " //$NON-NLS-1$
				+ "Click the hyperlink to go to the Groups page to manage your groups.</p></form>"); //$NON-NLS-1$

		Composite client = toolkit.createComposite(getContentsParent(), SWT.NONE);
		client.setLayout(new GridLayout());
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setClient(client);

		titledComposite = new TitledViewersScrolledComposite(client, toolkit);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		// The table area is not made to grab space and asks for a height of 80 pixels, rather than
		// growing with the number of groups.
		gd.heightHint = 80;
		titledComposite.setLayoutData(gd);

		// The viewer goes into the scrolled composite's content composite and is registered with
		// addTitledSection; refresh passes its input through the composite, not through the viewer
		// itself.
		Composite container = (Composite) titledComposite.getContent();
		TitledTableViewer viewer = new TitledTableViewer(container, toolkit, new GroupsColumnProvider(), false);
		viewer.setTitle("Groups"); //$NON-NLS-1$
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		viewer.setContentProvider(new GroupsContentProvider());
		viewer.setLabelProvider(new GroupsLabelProvider());
		viewer.setSorter(new PulseSorter());
		titledComposite.addTitledSection(viewer);

		FormText text = toolkit.createFormText(client, true);
		// Tags are parsed so the anchor renders as a link; the href is not acted on here, and only
		// the listener attached below reacts to activation.
		text.setText("<form><p>Go to the <a href=\"groups\">Groups</a> page to manage your groups.</p></form>", //$NON-NLS-1$
				true, false);
		GridData textGd = new GridData(SWT.FILL, SWT.FILL, true, false);
		textGd.widthHint = 200;
		text.setLayoutData(textGd);
		if (hyperlinkListener != null) {
			text.addHyperlinkListener(hyperlinkListener);
		}
		section.childrenUpdated();
	}

	/**
	 * Shows the groups of the current user; nothing once disposed.
	 */
	@Override
	public void refresh() {
		super.refresh();
		// Returns before touching any widget once the section is disposed, because SWT widgets
		// throw when used after disposal.
		if (getSection().isDisposed()) {
			return;
		}
		// The user is fetched afresh on each refresh; choosing that user's groups in the current
		// realm is left to GroupsContentProvider.
		titledComposite.setInput(CommonCollabUIServices.getInstance().getUser());
		getSection().childrenUpdated();
	}

	private static class GroupsColumnProvider implements IColumnProvider {

		public int getNumberOfColumns() {
			return 2;
		}

		public String getColumnName(int index) {
			// Column 1 holds the member count; every other index, including 0, is the group-name
			// column.
			return index == 1 ? "members" : "group"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		public int getColumnStyle(int index) {
			return index == 1 ? SWT.RIGHT : SWT.LEFT;
		}
	}

	/**
	 * The groups of the user's active realm; nothing for any other input.
	 */
	private static class GroupsContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof ClientUser) {
				// The realm ID is read from the services on each call, so a change of realm shows
				// on the next refresh. A user with no such realm gets an empty array, as does any
				// input that is not a ClientUser.
				ClientRealm realm = ((ClientUser) inputElement).getRealmByID(CommonCollabUIServices.getInstance().getRealmID());
				if (realm != null) {
					return realm.getGroups().toArray();
				}
			}
			return new Object[0];
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private static class GroupsLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getImage(Object element) {
			// Delegates to column 0 so that a plain, non-table use of this provider still gets the
			// group icon.
			return getColumnImage(element, 0);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex != 0 || !(element instanceof ClientGroup)) {
				return null;
			}
			ClientGroup group = (ClientGroup) element;
			// Groups where the user has the ADMIN permission get the admin variant of the icon,
			// and the image is looked up scoped to the group's own realm.
			String key = group.getPermissions().contains(RealmGroupMemberPermissions.ADMIN)
					? "com.privavik.pulse.explorer.image.group.admin" //$NON-NLS-1$
					: "com.privavik.pulse.explorer.image.group"; //$NON-NLS-1$
			return CommonCollabUIActivator.getImage(new RealmScope(group.getRealm().getRealmID()), key);
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		public String getColumnText(Object element, int columnIndex) {
			if (!(element instanceof ClientGroup)) {
				return ""; //$NON-NLS-1$
			}
			ClientGroup group = (ClientGroup) element;
			if (columnIndex == 1) {
				int count = group.getMembers().size();
				// Worked example: 1 member gives "1 member", 0 gives "0 members", and 3 gives "3
				// members".
				return count == 1 ? "1 member" : count + " members"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return group.getGroupName();
		}
	}
}
