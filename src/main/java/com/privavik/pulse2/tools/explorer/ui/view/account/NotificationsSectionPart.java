/*
 * Shows the current user's notifications in a table and, under it, a detail pane that changes with
 * the selected row. The table's input is set by refresh() from the explorer tree's selection, but
 * the rows themselves come from the current user held by ModelServices. Selecting a row first
 * marks it read in a background job, then updateStackComposite() puts the matching detail page on
 * top of a StackLayout and fills it from the notification. The pages' buttons accept or decline a
 * group invitation, add a shared profile, or delete the notification; each reads the table's
 * selection again when clicked. The bold font and the two collaboration listeners are acquired
 * while the part is built and released in dispose().
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.IUserRefreshedListener;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.model.EmailVerifiedNotification;
import com.privavik.pulse2.model.GroupAuthorizedForProfileNotification;
import com.privavik.pulse2.model.GroupUnauthorizedForProfileNotification;
import com.privavik.pulse2.model.InformationalNotification;
import com.privavik.pulse2.model.InvitationAcceptedNotification;
import com.privavik.pulse2.model.InvitationDeclinedNotification;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintMode;
import com.privavik.pulse2.model.RealmGroup;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberNotification;
import com.privavik.pulse2.model.UserAuthorizedForProfileNotification;
import com.privavik.pulse2.model.UserInvitedToGroupNotification;
import com.privavik.pulse2.model.UserUnauthorizedForProfileNotification;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.actions.DeleteAllNotificationsAction;
import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmCustomizedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.composites.PulsePrettyLabel;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.maynstall.model.core.IModelContextPopulateListener;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section part that owns the notifications table, the stacked detail pages and their actions; it
 * registers itself as the table's context menu listener and as a collaboration user listener.
 */
public class NotificationsSectionPart extends SizzleSectionPart implements IMenuListener, IUserRefreshedListener, IUserChangedListener {

	/**
	 * Explorer tree part; its selection drives refresh(), and its tree is refreshed after a
	 * notification is marked read.
	 */
	protected TreeViewerSectionPart explorerSectionPart;
	/**
	 * Main table; its first selected element is what every button handler and
	 * updateStackComposite() act on.
	 */
	protected TableViewer notificationsViewer;

	/**
	 * Exactly one of the four page composites below is topControl at a time; it changes only when
	 * the section is laid out again.
	 */
	private StackLayout stackLayout;
	private Composite stackComposite;
	private Composite emptyComposite;
	private Composite inviteUserComposite;
	private Composite informationalComposite;
	private Composite sharedBlueprintComposite;
	
	/**
	 * Widgets of the invitation page, filled in for each selected UserInvitedToGroupNotification.
	 */
	private Label inviteUserMessageLabel;
	private TableViewer usersViewer;
	private TableViewer blueprintsViewer;

	private Label informationMessageLabel;

	private Label sharedBlueprintMessageLabel;
	/**
	 * Rebuilt on each profile-shared selection: the previous instance is disposed before a new one
	 * is created in the same composite.
	 */
	protected PulsePrettyLabel sharedBlueprintPrettyLabel;
	private Label sharedBlueprintAdditionalSoftwareLabel;

	/**
	 * Bound to the explorer tree viewer; useProfileNow() feeds it a one-element selection before
	 * running it.
	 */
	protected UseRealmCustomizedBlueprintAction useBlueprintAction;
	
	/**
	 * One bold font shared by the message labels of three pages; the first layout method to run
	 * creates it and dispose() frees it.
	 */
	private Font boldFont;

	/**
	 * Shown both on the section toolbar and in the table's context menu; enabled only while the
	 * table has rows.
	 */
	private DeleteAllNotificationsAction deleteAllNotificationsAction;

	protected IModelContextPopulateListener modelListener;

	public NotificationsSectionPart(Composite parent, FormToolkit toolkit,
		TreeViewerSectionPart explorerSectionPart) {
		// createContents() relies on getSection() from the superclass, so it can only run after
		// super() has built the section.
		super(parent, toolkit);
		this.explorerSectionPart = explorerSectionPart;
		createContents(toolkit);
		// Registered here and removed in dispose(); the two callbacks themselves do nothing.
		CommonCollabUIServices.getInstance().addUserRefreshedListener(this);
		CommonCollabUIServices.getInstance().addUserChangedListener(this);
	}

	/**
	 * Builds, top to bottom: the notifications table with its columns, toolbar action and context
	 * menu, a separator, and the stacked detail pages. The empty page starts on top.
	 */
	private void createContents(FormToolkit toolkit) {
		final SizzleSection section = getSection();
		section.setText("Notifications");
		section.setImage(PulseExplorerActivator.getImage("/icons/sections48/notifications.png"));
		section.setInfoMessage(getSectionInfoMessage());
		// The key "removeAllImg" is the value used by the list item in getSectionInfoMessage(), so
		// the info text can show this image next to "Delete All".
		section.setInfoMessageImage("removeAllImg", PulseExplorerActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.delete.all.action"));
		
		// Created before the pages so the shared-profile page's button can use it.
		useBlueprintAction = new UseRealmCustomizedBlueprintAction(explorerSectionPart.getTreeViewer());

		Composite client = toolkit.createComposite(section, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 3;
		client.setLayout(layout);
		section.setClient(client);
		toolkit.paintBordersFor(client);

		// SWT.SINGLE means getFirstElement() on the selection is always the only selected row.
		Table table = toolkit.createTable(client, SWT.SINGLE | SWT.FULL_SELECTION
			| SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 300;
		gd.widthHint = 500;
		table.setLayoutData(gd);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		notificationsViewer = new TableViewer(table);
		// Hash lookup speeds up finding a row's table item, but it relies on notifications keeping
		// a stable equals/hashCode while they are shown.
		notificationsViewer.setUseHashlookup(true);
		notificationsViewer.setLabelProvider(new NotificationsLabelProvider(table));
		notificationsViewer.setContentProvider(new NotificationsContentProvider());
		notificationsViewer.setSorter(new NotificationsSorter());

		// Order matters: the read flag is requested first, then the detail page is switched to
		// match the new selection.
		notificationsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				markNotificationRead();
				updateStackComposite();
			}
		});

		// Column widths are shared by weight: with 4, 10 and 5 the total is 19, so Title gets
		// 10/19, about 53%, of the table width. Column order must match the indexes 0, 1 and 2 in
		// NotificationsLabelProvider.getColumnText().
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);

		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText("Type");
		tableLayout.addColumnData(new ColumnWeightData(4));

		column = new TableColumn(table, SWT.LEFT);
		column.setText("Title");
		tableLayout.addColumnData(new ColumnWeightData(10));

		column = new TableColumn(table, SWT.LEFT);
		column.setText("Time");
		tableLayout.addColumnData(new ColumnWeightData(5));

		// Disabled until refresh() or refreshViewer() finds rows in the table.
		deleteAllNotificationsAction = 
			new DeleteAllNotificationsAction(notificationsViewer, explorerSectionPart);
		deleteAllNotificationsAction.setEnabled(false);
		ToolBarManager toolBarManager = section.getToolBarManager();
		toolBarManager.add(deleteAllNotificationsAction);
		toolBarManager.update(true);
		
		// Also registered as a selection listener, so the action sees every selection change in
		// the table.
		notificationsViewer.addSelectionChangedListener(deleteAllNotificationsAction);

		// With setRemoveAllWhenShown(true) the menu is emptied before every showing, including the
		// "additions" separator; menuAboutToShow() puts the delete-all action back each time.
		MenuManager menuManager = new MenuManager();
		menuManager.add(new Separator("additions"));
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this);
		Menu menu = menuManager.createContextMenu(table);
		table.setMenu(menu);

		Label horizontalSpacerLabel = new Label(client, SWT.SEPARATOR | SWT.HORIZONTAL);
		horizontalSpacerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The stack area sits under the separator and grabs the remaining space; each page is a
		// child of it and laid out by the StackLayout.
		stackComposite = toolkit.createComposite(client, SWT.NONE);
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);
		GridData sgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		stackComposite.setLayoutData(sgd);

		emptyComposite = toolkit.createComposite(stackComposite, SWT.NONE);
		GridLayout ecl = new GridLayout();
		ecl.marginHeight = 0;
		ecl.marginWidth = 0 ;
		emptyComposite.setLayout(ecl);
		GridData egd = new GridData(SWT.FILL, SWT.FILL, true, true);
		emptyComposite.setLayoutData(egd);

		// Each page needs its own GridLayout with zero margins so its widgets line up with the
		// table above.
		inviteUserComposite = toolkit.createComposite(stackComposite, SWT.NONE);
		GridLayout icl = new GridLayout();
		icl.marginHeight = 0;
		icl.marginWidth = 0;
		inviteUserComposite.setLayout(icl);
		GridData igd = new GridData(SWT.FILL, SWT.FILL, true, true);
		inviteUserComposite.setLayoutData(igd);
		layoutInviteUserComposite(toolkit);
		
		informationalComposite = toolkit.createComposite(stackComposite, SWT.NONE);
		GridLayout iml = new GridLayout();
		iml.marginHeight = 0;
		iml.marginWidth = 0;
		informationalComposite.setLayout(iml);
		GridData imgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		informationalComposite.setLayoutData(imgd);
		layoutInformationalComposite(toolkit);
		
		sharedBlueprintComposite = toolkit.createComposite(stackComposite, SWT.NONE);
		GridLayout scl = new GridLayout();
		scl.marginHeight = 0;
		scl.marginWidth = 0;
		sharedBlueprintComposite.setLayout(scl);
		GridData scgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		sharedBlueprintComposite.setLayoutData(scgd);
		layoutSharedProfileComposite(toolkit);
		
		// Until a notification is selected, the blank page is shown.
		stackLayout.topControl = emptyComposite;
		
		// Lets the section recompute its size now that all children exist.
		section.childrenUpdated();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.IMenuListener#menuAboutToShow(org.eclipse.jface.action.IMenuManager)
	 */
	public void menuAboutToShow(IMenuManager manager) {
		// Runs each time the menu opens; because the menu was emptied first, the action appears
		// once rather than accumulating.
		manager.add(deleteAllNotificationsAction);
	}

	@Override
	public void dispose() {
		// Frees only the font this part created; the label provider frees its own bold font when
		// its viewer disposes it.
		if (boldFont != null) {
			boldFont.dispose();
		}
		// Unregisters the listeners added in the constructor so the shared services keep no
		// reference to a disposed part.
		CommonCollabUIServices.getInstance().removeUserRefreshedListener(this);
		CommonCollabUIServices.getInstance().removeUserChangedListener(this);
		super.dispose();
	}
	
	/**
	 * Builds the shared-profile page. Child order sets the grid rows: spacer, bold message,
	 * spacer, "Profile details:", the additional-software note, a filler that takes the vertical
	 * slack, then the button row. updateStackComposite() inserts the profile label just above the
	 * additional-software note.
	 */
	private void layoutSharedProfileComposite(FormToolkit toolkit) {

		Label label = toolkit.createLabel(sharedBlueprintComposite, "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// SWT.WRAP labels need a width hint; without the 450 pixel hint the label asks for a
		// single line of text and does not wrap.
		sharedBlueprintMessageLabel = toolkit.createLabel(sharedBlueprintComposite, "", SWT.WRAP);
		GridData gd = new GridData(SWT.CENTER, SWT.FILL, false, false);
		gd.widthHint = 450;
		sharedBlueprintMessageLabel.setLayoutData(gd);
		// Only the first page built creates the font; later pages reuse it, so dispose() has
		// exactly one font to release.
		if (boldFont == null) {
			FontData fontData = sharedBlueprintMessageLabel.getFont().getFontData()[0];
			boldFont = new Font(getSection().getDisplay(), fontData.getName(), fontData.getHeight(),
					fontData.getStyle() | SWT.BOLD);			
		}
		sharedBlueprintMessageLabel.setFont(boldFont);

		label = toolkit.createLabel(sharedBlueprintComposite, "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		label = toolkit.createLabel(sharedBlueprintComposite, "Profile details:", SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		sharedBlueprintAdditionalSoftwareLabel = toolkit.createLabel(sharedBlueprintComposite, "This profile has additional software", SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		sharedBlueprintAdditionalSoftwareLabel.setLayoutData(gd);
		// Empty composite that grabs extra vertical space, pushing the buttons to the bottom of
		// the page.
		Composite c = toolkit.createComposite(sharedBlueprintComposite, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		c = toolkit.createComposite(sharedBlueprintComposite, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		c.setLayout(layout);
		// Empty label in the first of three columns takes the horizontal slack, so both buttons
		// are pushed to the right edge.
		label = toolkit.createLabel(c, "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		// Adds the selected shared profile through the action and then deletes this notification.
		Button button = toolkit.createButton(c, "Add to My Profiles", SWT.PUSH);
		button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				useProfileNow();
			}
		});

		button = toolkit.createButton(c, "Delete Notification", SWT.PUSH);
		button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteNotification();
			}
		});

	}
	
	/**
	 * Builds the page used for notifications that carry only a message: a centered wrapped bold
	 * label and a delete button.
	 */
	private void layoutInformationalComposite(FormToolkit toolkit) {

		informationMessageLabel = toolkit.createLabel(informationalComposite, "", SWT.WRAP);
		GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		gd.widthHint = 450;
		informationMessageLabel.setLayoutData(gd);
		// In construction order this page comes after the invitation page, so the font normally
		// exists already and is only reused here.
		if (boldFont == null) {
			FontData fontData = informationMessageLabel.getFont().getFontData()[0];
			boldFont = new Font(getSection().getDisplay(), fontData.getName(), fontData.getHeight(),
					fontData.getStyle() | SWT.BOLD);			
		}
		informationMessageLabel.setFont(boldFont);

		Button button = toolkit.createButton(informationalComposite, "Delete Notification", SWT.PUSH);
		button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteNotification();
			}
		});

	}
	
	/**
	 * Builds the invitation page: a bold message, two equal-width columns listing the group's
	 * members and its shared profiles, and accept/decline buttons at the bottom right.
	 */
	private void layoutInviteUserComposite(FormToolkit toolkit) {

		Label label = toolkit.createLabel(inviteUserComposite, "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		inviteUserMessageLabel = toolkit.createLabel(inviteUserComposite, "", SWT.WRAP);
		GridData gd = new GridData(SWT.CENTER, SWT.FILL, false, false);
		gd.widthHint = 450;
		inviteUserMessageLabel.setLayoutData(gd);
		if (boldFont == null) {
			FontData fontData = inviteUserMessageLabel.getFont().getFontData()[0];
			boldFont = new Font(getSection().getDisplay(), fontData.getName(), fontData.getHeight(),
					fontData.getStyle() | SWT.BOLD);			
		}
		inviteUserMessageLabel.setFont(boldFont);

		label = toolkit.createLabel(inviteUserComposite, "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// The first row holds the two headings and the second holds the two tables, because
		// GridLayout fills two columns row by row.
		Composite c = toolkit.createComposite(inviteUserComposite, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		c.setLayout(layout);
		label = toolkit.createLabel(c, "Users in group:", SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		label = toolkit.createLabel(c, "Profiles shared in group:", SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// The small width and height hints keep the lists compact; the tables still grab any space
		// left over.
		Table table = toolkit.createTable(c, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 100;
		gd.heightHint = 50;
		table.setLayoutData(gd);
		usersViewer = new TableViewer(table);
		usersViewer.setUseHashlookup(true);
		usersViewer.setLabelProvider(new UsersLabelProvider());
		usersViewer.setContentProvider(new ArrayContentProvider());
		// The default ViewerSorter orders rows by their label text, here the member display names
		// with their suffixes.
		usersViewer.setSorter(new ViewerSorter());
		
		table = toolkit.createTable(c, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 100;
		gd.heightHint = 50;
		table.setLayoutData(gd);
		blueprintsViewer = new TableViewer(table);
		blueprintsViewer.setUseHashlookup(true);
		blueprintsViewer.setLabelProvider(new BlueprintsLabelProvider(table, toolkit));
		blueprintsViewer.setContentProvider(new ArrayContentProvider());
		blueprintsViewer.setSorter(new ViewerSorter());

		// Button row built like the one on the shared-profile page: a filler label in column one
		// and right-aligned buttons.
		c = toolkit.createComposite(inviteUserComposite, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		layout = new GridLayout();
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		c.setLayout(layout);
		label = toolkit.createLabel(c, "");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Button button = toolkit.createButton(c, "Accept Invitation", SWT.PUSH);
		button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				acceptInvitation();
			}
		});

		button = toolkit.createButton(c, "Decline Invitation", SWT.PUSH);
		button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				declineInvitation();
			}
		});

	}
	
	/**
	 * Chooses and fills the detail page for the table's first selected element, then lays out the
	 * whole section so the StackLayout shows the new topControl. An empty selection or a
	 * non-notification element shows the blank page.
	 */
	protected void updateStackComposite() {
		IStructuredSelection selection = (IStructuredSelection)notificationsViewer.getSelection();
		Object firstElement = selection.getFirstElement();
		if (firstElement == null || !(firstElement instanceof RealmMemberNotification)) {
			stackLayout.topControl = emptyComposite;
			getSection().layout(true, true);
			return;
		}
		
		RealmMemberNotification notification = (RealmMemberNotification)firstElement;
		// Invitation: the message comes from the notification, the member and profile lists from
		// the group of its membership.
		if (notification instanceof UserInvitedToGroupNotification) {
				
			stackLayout.topControl = inviteUserComposite;
			
			UserInvitedToGroupNotification invitation = (UserInvitedToGroupNotification)notification;
			inviteUserMessageLabel.setText(invitation.getDisplayedMessage());
			
			// A membership with no group clears both lists with empty arrays instead of keeping
			// the previous invitation's rows.
			RealmGroup group = invitation.getGroupMembership().getGroup();
			if (group == null) {
				usersViewer.setInput(new Object[] {});
				blueprintsViewer.setInput(new Object[] {});
			} else {
				usersViewer.setInput(group.getMembers());
				blueprintsViewer.setInput(group.getAuthorizedBlueprints());				
			}
			
		} else if (isInformationalNotification(notification)) {

			stackLayout.topControl = informationalComposite;
			informationMessageLabel.setText(notification.getDisplayedMessage());

		} else if (notification instanceof UserAuthorizedForProfileNotification) {
				
			stackLayout.topControl = sharedBlueprintComposite;
			
			UserAuthorizedForProfileNotification authorization = (UserAuthorizedForProfileNotification)notification;
			sharedBlueprintMessageLabel.setText(authorization.getDisplayedMessage());
			
			// The old profile label is disposed before a new one is built, so at most one profile
			// label is in the page at a time.
			if (sharedBlueprintPrettyLabel != null)
				sharedBlueprintPrettyLabel.dispose();

			// Blueprint from the member authorization; the group case below takes it from the
			// group authorization, and the page is filled the same way.
			RealmCustomizedBlueprint blueprint = authorization.getAuthorizedMember().getBlueprint();
			ImageDescriptor imageDescriptor = PulseExplorerActivator.getImageDescriptor(blueprint.getIcon()); 
			sharedBlueprintPrettyLabel = new PulsePrettyLabel(sharedBlueprintComposite,
					getManagedForm().getToolkit(), imageDescriptor, blueprint.getTitle(),
					" for use by " + blueprint.getAudience(),
					blueprint.getDescription());
			// New widgets are appended as the last child; moving it above the additional-software
			// note places it in the "Profile details" area rather than under the buttons.
			sharedBlueprintPrettyLabel.moveAbove(sharedBlueprintAdditionalSoftwareLabel);
			// The note shows only when the blueprint has at least one required capability, for
			// example hidden for 0 and shown for 2.
			sharedBlueprintAdditionalSoftwareLabel.setVisible(blueprint.getRequiredCapabilities().size() > 0); 

		} else if (notification instanceof GroupAuthorizedForProfileNotification) {
				
			stackLayout.topControl = sharedBlueprintComposite;
			
			GroupAuthorizedForProfileNotification authorization = (GroupAuthorizedForProfileNotification)notification;
			sharedBlueprintMessageLabel.setText(authorization.getDisplayedMessage());

			if (sharedBlueprintPrettyLabel != null)
				sharedBlueprintPrettyLabel.dispose();

			RealmCustomizedBlueprint blueprint = authorization.getAuthorizedGroup().getBlueprint();
			ImageDescriptor imageDescriptor = PulseExplorerActivator.getImageDescriptor(blueprint.getIcon()); 
			sharedBlueprintPrettyLabel = new PulsePrettyLabel(sharedBlueprintComposite,
					getManagedForm().getToolkit(), imageDescriptor, blueprint.getTitle(),
					" for use by " + blueprint.getAudience(),
					blueprint.getDescription());
			sharedBlueprintPrettyLabel.moveAbove(sharedBlueprintAdditionalSoftwareLabel);
			sharedBlueprintAdditionalSoftwareLabel.setVisible(blueprint.getRequiredCapabilities().size() > 0); 

		} else if (notification instanceof EmailVerifiedNotification) {
			
			// An email verification has nothing to act on, so the blank page is shown.
			stackLayout.topControl = emptyComposite;
			
		}
		
		// Both flags are true so nested composites are laid out again too; without this the
		// StackLayout keeps showing the old page.
		getSection().layout(true, true);
	}

	/**
	 * Notification types whose only action is deletion, so they all share the message-only page.
	 */
	private boolean isInformationalNotification(RealmMemberNotification notification) {
		return (notification instanceof InformationalNotification)
			|| (notification instanceof InvitationAcceptedNotification)
			|| (notification instanceof InvitationDeclinedNotification)
			|| (notification instanceof GroupUnauthorizedForProfileNotification)
			|| (notification instanceof UserUnauthorizedForProfileNotification);
	}

	/**
	 * Sets the read flag on the selected notification and saves it in a background user job, so
	 * the UI thread does not wait on persistence. Already-read notifications and an empty
	 * selection return at once.
	 */
	protected void markNotificationRead() {
		IStructuredSelection selection = (IStructuredSelection)notificationsViewer.getSelection();
		final RealmMemberNotification notification = (RealmMemberNotification)selection.getFirstElement();
		if (notification == null || notification.hasBeenRead()) {
			return;
		}

		// setUser(true) below shows the job to the user as a user-initiated operation with
		// progress feedback.
		Job job = new Job("Marking Read...") {
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The flag is set on the model object before persisting. If persist throws, the
				// flag is cleared again, the error status is returned and the views are not
				// refreshed.
				notification.markRead();
				try {
					ModelContext modelContext = ModelServices.getInstance().getModelContext();
					modelContext.persist();
					// After a successful save, the cached "Notifications" set for the current user
					// is forgotten so the next fetch reloads it.
					modelContext.forgetSets(ModelServices.getInstance().getCurrentUser(), 
							new String [] { "Notifications" } );
				} catch (Exception e) {
					Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account")
					.log(Level.SEVERE, 
							"Error marking notification as read ({0}): {1}",
							new Object[]{ notification.getId(), e.getLocalizedMessage() });
					notification.setRead(false);
					return new Status(IStatus.ERROR, "com.privavik.pulse2.tools.explorer.ui",
							"Error marking notification as read: " + notification.getId(), e);
				}

				// Widgets may only be touched on the UI thread, so the refresh is posted there; by
				// the time it runs either view may have been closed, hence the isDisposed checks.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						if (!notificationsViewer.getControl().isDisposed())
							notificationsViewer.refresh(true);
						if (!explorerSectionPart.getTreeViewer().getControl().isDisposed())
							explorerSectionPart.getTreeViewer().refresh(true);
					}
				});
				return Status.OK_STATUS;
			}
			
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Works only for profile-shared notifications; for any other selection getBlueprint() returns
	 * null and nothing happens. The notification is deleted after the action has run.
	 */
	protected void useProfileNow() {

		IStructuredSelection selection = (IStructuredSelection)notificationsViewer.getSelection();
		Object firstElement = selection.getFirstElement();
		RealmCustomizedBlueprint blueprint = getBlueprint(firstElement);
		if (blueprint == null) 
			return;

		// The action acts on its current selection, so it is given the blueprint as a one-element
		// selection before run().
		useBlueprintAction.selectionChanged(new StructuredSelection(blueprint));
		useBlueprintAction.run();
		
		deleteNotification();
	}

	/**
	 * Returns the blueprint of a member or group authorization notification, or null for anything
	 * else, including null.
	 */
	private RealmCustomizedBlueprint getBlueprint(Object element) {

		if (element instanceof UserAuthorizedForProfileNotification) {
			UserAuthorizedForProfileNotification authorization = (UserAuthorizedForProfileNotification) element;
			return authorization.getAuthorizedMember().getBlueprint();
		}

		if (element instanceof GroupAuthorizedForProfileNotification) {
			GroupAuthorizedForProfileNotification authorization = (GroupAuthorizedForProfileNotification) element;
			return authorization.getAuthorizedGroup().getBlueprint();
		}

		return null;
	}

	/**
	 * Deletes the selected notification from the model, saves, and asks ModelServices to reload
	 * notifications. A failure is logged and not rethrown.
	 */
	protected void deleteNotification() {

		IStructuredSelection selection = (IStructuredSelection)notificationsViewer.getSelection();
		Object firstElement = selection.getFirstElement();
		if (firstElement == null) 
			return;

		RealmMemberNotification notification = (RealmMemberNotification)firstElement;
		try {
			ModelContext modelContext = ModelServices.getInstance().getModelContext();
			modelContext.delete(notification);
			modelContext.persist();
			ModelServices.getInstance().refreshNotifications();
		} catch (Exception e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account")
				.log(Level.SEVERE, 
						"Error deleting notification ({0}): {1}",
						new Object[]{ notification.getId(), e.getLocalizedMessage() });
		}

		// The table is refreshed whether or not the delete succeeded.
		notificationsViewer.refresh();
	}

	/**
	 * Reached only from the invitation page's button, which is visible only while an invitation is
	 * selected; that is why the selection is cast straight to UserInvitedToGroupNotification.
	 */
	protected void acceptInvitation() {

		IStructuredSelection selection = (IStructuredSelection)notificationsViewer.getSelection();
		Object firstElement = selection.getFirstElement();
		if (firstElement == null) 
			return;

		UserInvitedToGroupNotification notification = (UserInvitedToGroupNotification)firstElement;
		try {
			ModelServices.getInstance().acceptGroupInvitation(notification);
		} catch (Exception e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account")
				.log(Level.SEVERE, 
						"Error accepting group invitation: {0}",
						new Object[]{ e.getLocalizedMessage() });
		}

		// Failures are logged only, and the table is refreshed in either case.
		notificationsViewer.refresh();
	}

	/**
	 * Mirror of acceptInvitation(): same selection rule, logging and refresh, calling the decline
	 * service instead.
	 */
	protected void declineInvitation() {

		IStructuredSelection selection = (IStructuredSelection)notificationsViewer.getSelection();
		Object firstElement = selection.getFirstElement();
		if (firstElement == null) 
			return;

		UserInvitedToGroupNotification notification = (UserInvitedToGroupNotification)firstElement;
		try {
			ModelServices.getInstance().declineGroupInvitation(notification);
		} catch (Exception e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account")
				.log(Level.SEVERE, 
						"Error declining group invitation: {0}",
						new Object[]{ e.getLocalizedMessage() });
		}

		notificationsViewer.refresh();
	}

	/**
	 * Required by IUserChangedListener; this part takes no action when the user changes.
	 */
	public void userChanged(int reason) {
	}

	public void userRefreshed() {
	}

	/**
	 * Reloads the table when the explorer tree has a notifications folder selected; any other
	 * selection, or a disposed section, leaves the view as it is.
	 */
	public final void refresh() {
		if (getSection().isDisposed())
			return;
		
		IStructuredSelection selection = (IStructuredSelection)explorerSectionPart.getTreeViewer().getSelection();
		Object firstElement = selection.getFirstElement();
		if (!(firstElement instanceof NavigationFolder))
			return;
		
		NavigationFolder folder = (NavigationFolder)firstElement; 
		// The folder type must be NOTIFICATIONS; other navigation folders are ignored here.
		if (!folder.getType().equals(NavigationFolderType.NOTIFICATIONS))
			return;
		
		getSection().setText("Notifications for " + folder.getRealm().getName());
		// Setting the input makes the content provider fetch the current user's notifications; the
		// folder itself is only checked for its type there.
		notificationsViewer.setInput(folder);
		// Delete-all is enabled only when at least one row exists, for example disabled for 0 rows
		// and enabled for 3.
		deleteAllNotificationsAction.setEnabled(notificationsViewer.getTable().getItemCount() > 0);

		updateStackComposite();
	}
	
	/**
	 * Re-reads the current input without changing it and updates delete-all the same way refresh()
	 * does; the detail page is not touched.
	 */
	public void refreshViewer() {
		notificationsViewer.refresh();
		deleteAllNotificationsAction.setEnabled(notificationsViewer.getTable().getItemCount() > 0);
	}

	/**
	 * Builds the form-text markup for the section's info message; the list item's value
	 * "removeAllImg" must match the image key set in createContents().
	 */
	private String getSectionInfoMessage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form><p><b>About Notifications</b></p><p>");
		buffer.append("Select a notification and, depending on it's type, you ");
		buffer.append("can act upon it or simply delete it. For instance, ");
		buffer.append("a 'Shared Profile' notification will allow you to add ");
		buffer.append("the profile to 'My Profiles' or you can delete the notification. The ");
		buffer.append("profile will still appear under 'Shared with You' if ");
		buffer.append("you choose to add it later.");
		buffer.append("</p><p><b>Actions</b></p>");
		buffer.append("<li style=\"image\" value=\"removeAllImg\">");
		buffer.append("Delete All - Delete all notifications</li>");
		buffer.append("</form>");
		return buffer.toString();
	}

	/**
	 * Supplies the text for the three table columns and a bold font for unread notifications; it
	 * creates its own bold font from the table's font.
	 */
	private static class NotificationsLabelProvider implements
		ITableLabelProvider, IFontProvider {

		/**
		 * Uses the default locale's default date and time style for the Time column.
		 */
		private DateFormat dateFormat = DateFormat.getDateTimeInstance();
		private Font boldFont;

		public NotificationsLabelProvider(Table table) {
			FontData fontData = table.getFont().getFontData()[0];
			boldFont = new Font(table.getDisplay(), fontData.getName(), fontData.getHeight(),
					fontData.getStyle() | SWT.BOLD);			
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 is the type label, 1 the title and 2 the notified time, matching the Type,
		 * Title and Time columns; any other index or a non-notification element gives an empty
		 * string.
		 */
		public String getColumnText(Object element, int columnIndex) {

			if (!(element instanceof RealmMemberNotification)) {
				return "";
			}

			RealmMemberNotification notification = (RealmMemberNotification)element;
			if (columnIndex == 0) { 
				return getTypeLabel(notification);
			}

			if (columnIndex == 1) {
				return notification.getDisplayedTitle();
			}
			
			if (columnIndex == 2) {
				return dateFormat.format(notification.getNotifiedAt());
			}
			
			return "";
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
			boldFont.dispose();
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		/**
		 * Unread notifications are bold; null tells the viewer to use the table's normal font.
		 */
		public Font getFont(Object element) {
			if (!(element instanceof RealmMemberNotification))
				return null;
			
			if (((RealmMemberNotification)element).hasBeenRead())
				return null;
			
			return boldFont;
		}

		/**
		 * Maps each notification class to its Type column text; the first matching check wins, and
		 * a type not listed shows an error label instead of failing.
		 */
		private String getTypeLabel(RealmMemberNotification notification) {
			if (notification instanceof EmailVerifiedNotification)
				return "Email verification";
			else if (notification instanceof InformationalNotification)
				return "Information";
			else if (notification instanceof UserInvitedToGroupNotification)
				return "Group invite";
			else if (notification instanceof UserAuthorizedForProfileNotification)
				return "Profile shared with you";
			else if (notification instanceof UserUnauthorizedForProfileNotification)
				return "Profile removed from you";
			else if (notification instanceof GroupAuthorizedForProfileNotification)
				return "Profile shared with group";
			else if (notification instanceof GroupUnauthorizedForProfileNotification)
				return "Profile removed from group";
			else if (notification instanceof InvitationAcceptedNotification)
				return "Invitation accepted";
			else if (notification instanceof InvitationDeclinedNotification)
				return "Invitation declined";
			else 
				return "Error - unknown notification type";
		};

	}

	/**
	 * Orders notifications by notifiedAt, oldest first; pairs that are not both notifications fall
	 * back to ViewerSorter's label comparison.
	 */
	private static class NotificationsSorter extends ViewerSorter {

		public int compare(Viewer viewer, Object e1, Object e2) {
			if (!(e1 instanceof RealmMemberNotification) || !(e2 instanceof RealmMemberNotification))
				return super.compare(viewer, e1, e2);

			RealmMemberNotification notification1 = (RealmMemberNotification)e1;
			RealmMemberNotification notification2 = (RealmMemberNotification)e2;
			
			Date notifiedAt1 = notification1.getNotifiedAt();
			Date notifiedAt2 = notification2.getNotifiedAt();

			// Equal times give 0; a notification at 10:00 compared with one at 11:00 gives -1, so
			// the 10:00 row is shown above.
			if (notifiedAt1.equals(notifiedAt2))
				return 0;
			
			if (notifiedAt1.before(notifiedAt2))
				return -1;

			return 1;
		}
		
	}

	/**
	 * Returns every notification of the current user for any NavigationFolder input; the folder's
	 * realm does not filter the rows.
	 */
	private static class NotificationsContentProvider implements
		IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * A non-folder input or no current user gives an empty array, so the table shows no rows
		 * rather than failing.
		 */
		public Object[] getElements(Object inputElement) {
			if (!(inputElement instanceof NavigationFolder))
				return new Object[] {};
			
			RealmMember currentUser = ModelServices.getInstance().getCurrentUser();
			if (currentUser == null)
				return new Object [] {};
			
			return currentUser.getAllNotifications().toArray();
		}
	}

	/**
	 * Labels the invitation page's profile list from each element's blueprint; other elements fall
	 * back to LabelProvider's default toString() text.
	 */
	private static class BlueprintsLabelProvider extends LabelProvider {

		public BlueprintsLabelProvider(Table table, FormToolkit toolkit) {
		}
		
		public String getText(Object element) {
			if (element instanceof RealmCustomizedBlueprintAuthorizedGroup) 
				return ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint().getTitle();

			return super.getText(element);
		};
		
		@Override
		public Image getImage(Object element) {
			if (element instanceof RealmCustomizedBlueprintAuthorizedGroup) {
				RealmCustomizedBlueprint blueprint = ((RealmCustomizedBlueprintAuthorizedGroup)element).getBlueprint();
				
				// PRIVATE blueprints get the plain profile image and every other mode the
				// shared-profile image, both looked up in the blueprint's realm.
				String imageId = blueprint.getMode().equals(RealmCustomizedBlueprintMode.PRIVATE) 
					? "com.privavik.pulse.explorer.image.profile" : "com.privavik.pulse.explorer.image.shared.profile"; 
				return PulseExplorerActivator.getImage(new RealmScope(blueprint.getRealm()), 
						imageId);
			}
			return super.getImage(element);
		}
	}
	
	/**
	 * Labels the invitation page's member list, marking pending members and the current user.
	 */
	private static class UsersLabelProvider extends LabelProvider {

		public UsersLabelProvider() {
		}
		
		/**
		 * Suffixes are added in order: a pending current user shows as "Name (Membership pending)
		 * - You", an active other member just as "Name".
		 */
		public String getText(Object element) {
			if (element instanceof RealmGroupMember) { 
				RealmGroupMember groupMember = (RealmGroupMember)element;
				RealmMember member = groupMember.getMember();
				StringBuffer label = new StringBuffer();
				label.append(member.getDisplayName());
				if (groupMember.isPendingAccess()) {
					label.append(" (Membership pending)");
				}
				if (member.getId() == ModelServices.getInstance().getCurrentUser().getId()) {
					label.append(" - You");
				}
				return label.toString();
			}
			return super.getText(element);
		};
		
		@Override
		public Image getImage(Object element) {
			if (element instanceof RealmGroupMember) { 
				RealmGroupMember groupMember = (RealmGroupMember)element;
				RealmMember member = groupMember.getMember();
				// A pending member gets the pending image even when that member is the current
				// user; only non-pending members are checked against the current user.
				if (groupMember.isPendingAccess()) {
					return PulseExplorerActivator.getImage(new RealmScope(member.getRealm()), 
							"com.privavik.pulse.explorer.image.pending.user");
				} else if (member.getId() == ModelServices.getInstance().getCurrentUser().getId()) {
					return PulseExplorerActivator.getImage(new RealmScope(member.getRealm()), 
							"com.privavik.pulse.explorer.image.current.user");
				} else {
					return PulseExplorerActivator.getImage(new RealmScope(member.getRealm()), 
							"com.privavik.pulse.explorer.image.group.user");
				}
			}
			return super.getImage(element);
		}
	}

}
