package com.privavik.pulse2.tools.explorer.ui.view.account;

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
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.actions.DeleteAllNotificationsAction;
import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmCustomizedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.composites.PulsePrettyLabel;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;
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
import org.eclipse.jface.viewers.ISelection;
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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Notifications folder page: a table of the current user's notifications above a stack that shows
 * a details page chosen by the selected notification's type.
 */
public class NotificationsNavigationFolderSectionPart extends
		SizzleSectionPart implements IPartSelectionListener, IMenuListener {

	private FormToolkit toolkit;

	protected TreeViewerSectionPart explorerSectionPart;
	protected TableViewer notificationsViewer;

	private StackLayout stackLayout;
	private Composite stackComposite;
	private Composite emptyComposite;
	private Composite inviteUserComposite;
	private Composite informationalComposite;
	private Composite sharedBlueprintComposite;

	private Label inviteUserMessageLabel;
	private TableViewer usersViewer;
	private TableViewer blueprintsViewer;

	private Label informationMessageLabel;

	private Label sharedBlueprintMessageLabel;
	protected PulsePrettyLabel sharedBlueprintPrettyLabel;
	private Label sharedBlueprintAdditionalSoftwareLabel;
	protected final UseRealmCustomizedBlueprintAction useBlueprintAction;

	private Font boldFont;

	private final DeleteAllNotificationsAction deleteAllNotificationsAction;

	protected IModelContextPopulateListener modelListener;

	/**
	 * Builds every page up front, which is why the stack only switches topControl later. The
	 * blueprint action is bound to the explorer tree viewer.
	 */
	public NotificationsNavigationFolderSectionPart(SizzleSection section,
			FormToolkit toolkit,
			TreeViewerSectionPart explorerSectionPart) {
		super(section);
		this.toolkit = toolkit;
		this.explorerSectionPart = explorerSectionPart;

		this.useBlueprintAction = new UseRealmCustomizedBlueprintAction(
				explorerSectionPart.getTreeViewer());

		Composite client = toolkit.createComposite(section, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 3;
		client.setLayout(layout);
		section.setClient(client);
		toolkit.paintBordersFor(client);

		Table table = toolkit.createTable(client, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData tableData = new GridData(SWT.FILL, GridData.FILL, true, true);
		tableData.heightHint = 300;
		tableData.widthHint = 500;
		table.setLayoutData(tableData);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		this.notificationsViewer = new TableViewer(table);

		// Hash lookup requires notifications to keep a stable equals/hashCode while they are in
		// the table.
		notificationsViewer.setUseHashlookup(true);

		notificationsViewer.setLabelProvider(new NotificationsLabelProvider(table));
		notificationsViewer.setContentProvider(new NotificationsContentProvider());
		notificationsViewer.setSorter(new NotificationsSorter());

		// Marking read comes before updating the detail page. It only schedules a Job, so the
		// details appear at once while the read state is saved in the background.
		notificationsViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						markNotificationRead();
						updateStackComposite();
					}
				});

		// The column weights 4:10:5 split the width 19 ways. At the 500 px width hint that is
		// roughly 105, 263 and 132 px for Type, Title and Time.
		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);

		TableColumn col = new TableColumn(table, SWT.LEFT);
		col.setText("Type");
		tableLayout.addColumnData(new ColumnWeightData(4));

		col = new TableColumn(table, SWT.LEFT);
		col.setText("Title");
		tableLayout.addColumnData(new ColumnWeightData(10));

		col = new TableColumn(table, SWT.LEFT);
		col.setText("Time");
		tableLayout.addColumnData(new ColumnWeightData(5));

		// Delete-all starts disabled. selectionChanged and refreshViewer enable it once the table
		// has rows.
		this.deleteAllNotificationsAction = new DeleteAllNotificationsAction(
				notificationsViewer, explorerSectionPart);
		deleteAllNotificationsAction.setEnabled(false);

		ToolBarManager toolBarManager = section.getToolBarManager();
		toolBarManager.add(deleteAllNotificationsAction);
		toolBarManager.update(true);

		notificationsViewer.addSelectionChangedListener(deleteAllNotificationsAction);

		MenuManager menuManager = new MenuManager();
		menuManager.add(new Separator("additions"));
		// Since the menu is emptied before each showing, menuAboutToShow must add the delete-all
		// action again every time.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this);
		table.setMenu(menuManager.createContextMenu(table));

		// spacer
		new Label(client, SWT.SEPARATOR | SWT.HORIZONTAL)
				.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
						true, false));

		this.stackComposite = toolkit.createComposite(client, SWT.NONE);
		this.stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);
		GridData stackData = new GridData(SWT.FILL, SWT.FILL, true, true);
		stackComposite.setLayoutData(stackData);

		this.emptyComposite = toolkit.createComposite(stackComposite,
				SWT.NONE);
		GridLayout emptyGridLayout = new GridLayout();
		emptyGridLayout.marginHeight = 0;
		emptyGridLayout.marginWidth = 0;
		emptyComposite.setLayout(emptyGridLayout);
		GridData emptyData = new GridData(SWT.FILL, SWT.FILL, true, true);
		emptyComposite.setLayoutData(emptyData);

		this.inviteUserComposite = toolkit.createComposite(stackComposite,
				SWT.NONE);
		GridLayout inviteGridLayout = new GridLayout();
		inviteGridLayout.marginHeight = 0;
		inviteGridLayout.marginWidth = 0;
		inviteUserComposite.setLayout(inviteGridLayout);
		GridData inviteData = new GridData(SWT.FILL, SWT.FILL, true, true);
		inviteUserComposite.setLayoutData(inviteData);
		// The invite page is laid out first, so its message label's font is the one the shared
		// boldFont is derived from. The informational and shared-profile pages reuse that same
		// font instead of creating their own.
		layoutInviteUserComposite();

		this.informationalComposite = toolkit.createComposite(stackComposite,
				SWT.NONE);
		GridLayout infoGridLayout = new GridLayout();
		infoGridLayout.marginHeight = 0;
		infoGridLayout.marginWidth = 0;
		informationalComposite.setLayout(infoGridLayout);
		GridData infoData = new GridData(SWT.FILL, SWT.FILL, true, true);
		informationalComposite.setLayoutData(infoData);
		layoutInformationalComposite();

		this.sharedBlueprintComposite = toolkit.createComposite(stackComposite,
				SWT.NONE);
		GridLayout sharedBlueprintGridLayout = new GridLayout();
		sharedBlueprintGridLayout.marginHeight = 0;
		sharedBlueprintGridLayout.marginWidth = 0;
		sharedBlueprintComposite.setLayout(sharedBlueprintGridLayout);
		GridData sharedBlueprintData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		sharedBlueprintComposite.setLayoutData(sharedBlueprintData);
		layoutSharedProfileComposite();

		// With no notification selected, the empty page is shown.
		stackLayout.topControl = emptyComposite;

		section.childrenUpdated();
	}

	public void menuAboutToShow(IMenuManager manager) {
		manager.add(deleteAllNotificationsAction);
	}

	/**
	 * boldFont is the single bold font shared by all three detail pages, so it is disposed only
	 * here, once. The table's bold font belongs to NotificationsLabelProvider and is disposed
	 * through that provider.
	 */
	public void dispose() {
		if (boldFont != null) {
			boldFont.dispose();
		}
		super.dispose();
	}

	private void layoutSharedProfileComposite() {
		toolkit.createLabel(sharedBlueprintComposite, "").setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, false, false));

		this.sharedBlueprintMessageLabel = toolkit.createLabel(
				sharedBlueprintComposite, "", SWT.WRAP);
		GridData labelData = new GridData(SWT.CENTER, SWT.FILL, false,
				false);
		labelData.widthHint = 450;
		sharedBlueprintMessageLabel.setLayoutData(labelData);

		// Creates the bold font only if another page has not already done so. All pages share one
		// font so that dispose() frees exactly one.
		if (boldFont == null) {
			FontData fontData = sharedBlueprintMessageLabel.getFont()
					.getFontData()[0];
			boldFont = new org.eclipse.swt.graphics.Font(
					getSection().getDisplay(), fontData.getName(),
					fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
		}
		sharedBlueprintMessageLabel.setFont(boldFont);

		toolkit.createLabel(sharedBlueprintComposite, "").setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, false, false));

		toolkit.createLabel(sharedBlueprintComposite, "Profile details:", SWT.NONE)
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		this.sharedBlueprintAdditionalSoftwareLabel = toolkit.createLabel(
				sharedBlueprintComposite, "This profile has additional software",
				SWT.NONE);
		GridData additionalSoftwareData = new GridData(GridData.FILL,
				GridData.FILL, true, false);
		sharedBlueprintAdditionalSoftwareLabel.setLayoutData(additionalSoftwareData);

		// filler that pushes the buttons to the bottom
		toolkit.createComposite(sharedBlueprintComposite, SWT.NONE).setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite buttonsComposite = toolkit.createComposite(
				sharedBlueprintComposite, SWT.NONE);
		buttonsComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, false));
		GridLayout buttonsLayout = new GridLayout();
		buttonsLayout.numColumns = 3;
		buttonsLayout.makeColumnsEqualWidth = false;
		buttonsLayout.marginHeight = 0;
		buttonsLayout.marginWidth = 0;
		buttonsComposite.setLayout(buttonsLayout);

		// An empty label that grabs the spare width pushes the buttons in the next two columns to
		// the right edge.
		toolkit.createLabel(buttonsComposite, "").setLayoutData(
				new GridData(GridData.FILL, GridData.FILL, true, false));

		Button acceptButton = toolkit.createButton(buttonsComposite,
				"Add to My Profiles", SWT.PUSH);
		acceptButton.setLayoutData(new GridData(SWT.END,
				GridData.CENTER, false, false));
		acceptButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				useProfileNow();
			}
		});

		Button deleteButton = toolkit.createButton(buttonsComposite,
				"Delete Notification", SWT.PUSH);
		deleteButton.setLayoutData(new GridData(SWT.END,
				GridData.CENTER, false, false));
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				deleteNotification();
			}
		});
	}

	private void layoutInformationalComposite() {
		this.informationMessageLabel = toolkit.createLabel(informationalComposite, "",
				SWT.WRAP);
		GridData labelData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		labelData.widthHint = 450;
		informationMessageLabel.setLayoutData(labelData);

		if (boldFont == null) {
			FontData fontData = informationMessageLabel.getFont().getFontData()[0];
			boldFont = new org.eclipse.swt.graphics.Font(getSection().getDisplay(),
					fontData.getName(), fontData.getHeight(), fontData.getStyle()
							| SWT.BOLD);
		}
		informationMessageLabel.setFont(boldFont);

		Button deleteButton = toolkit.createButton(informationalComposite,
				"Delete Notification", SWT.PUSH);
		deleteButton.setLayoutData(new GridData(SWT.END,
				GridData.CENTER, false, false));
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				deleteNotification();
			}
		});
	}

	private void layoutInviteUserComposite() {
		toolkit.createLabel(inviteUserComposite, "").setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, false, false));

		this.inviteUserMessageLabel = toolkit.createLabel(inviteUserComposite, "",
				SWT.WRAP);
		GridData labelData = new GridData(SWT.CENTER, SWT.FILL, false, false);
		labelData.widthHint = 450;
		inviteUserMessageLabel.setLayoutData(labelData);

		if (boldFont == null) {
			FontData fontData = inviteUserMessageLabel.getFont().getFontData()[0];
			boldFont = new org.eclipse.swt.graphics.Font(getSection().getDisplay(),
					fontData.getName(), fontData.getHeight(), fontData.getStyle()
							| SWT.BOLD);
		}
		inviteUserMessageLabel.setFont(boldFont);

		toolkit.createLabel(inviteUserComposite, "").setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, false, false));

		Composite listsComposite = toolkit.createComposite(inviteUserComposite,
				SWT.NONE);
		listsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true));
		GridLayout listsLayout = new GridLayout();
		listsLayout.numColumns = 2;
		listsLayout.makeColumnsEqualWidth = true;
		listsLayout.marginHeight = 0;
		listsLayout.marginWidth = 0;
		listsComposite.setLayout(listsLayout);

		toolkit.createLabel(listsComposite, "Users in group:", SWT.NONE)
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		toolkit.createLabel(listsComposite, "Profiles shared in group:", SWT.NONE)
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		Table usersTable = toolkit.createTable(listsComposite, SWT.SINGLE
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData usersData = new GridData(GridData.FILL, GridData.FILL, true,
				true);
		usersData.widthHint = 100;
		usersData.heightHint = 50;
		usersTable.setLayoutData(usersData);
		usersViewer = new TableViewer(usersTable);
		usersViewer.setUseHashlookup(true);
		usersViewer.setLabelProvider(new UsersLabelProvider());
		usersViewer.setContentProvider(new ArrayContentProvider());
		usersViewer.setSorter(new ViewerSorter());

		Table blueprintsTable = toolkit.createTable(listsComposite, SWT.SINGLE
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData blueprintsData = new GridData(GridData.FILL, GridData.FILL,
				true, true);
		blueprintsData.widthHint = 100;
		blueprintsData.heightHint = 50;
		blueprintsTable.setLayoutData(blueprintsData);
		blueprintsViewer = new TableViewer(blueprintsTable);
		blueprintsViewer.setUseHashlookup(true);
		blueprintsViewer.setLabelProvider(new BlueprintsLabelProvider(blueprintsTable, toolkit));
		blueprintsViewer.setContentProvider(new ArrayContentProvider());
		blueprintsViewer.setSorter(new ViewerSorter());

		Composite buttonsComposite = toolkit.createComposite(inviteUserComposite,
				SWT.NONE);
		buttonsComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, true, false));
		GridLayout buttonsLayout = new GridLayout();
		buttonsLayout.numColumns = 3;
		buttonsLayout.makeColumnsEqualWidth = false;
		buttonsLayout.marginHeight = 0;
		buttonsLayout.marginWidth = 0;
		buttonsComposite.setLayout(buttonsLayout);

		toolkit.createLabel(buttonsComposite, "").setLayoutData(
				new GridData(GridData.FILL, GridData.FILL, true, false));

		Button acceptButton = toolkit.createButton(buttonsComposite,
				"Accept Invitation", SWT.PUSH);
		acceptButton.setLayoutData(new GridData(SWT.END,
				GridData.CENTER, false, false));
		acceptButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				acceptInvitation();
			}
		});

		Button declineButton = toolkit.createButton(buttonsComposite,
				"Decline Invitation", SWT.PUSH);
		declineButton.setLayoutData(new GridData(SWT.END,
				GridData.CENTER, false, false));
		declineButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				declineInvitation();
			}
		});
	}

	/**
	 * Picks the stack page for the first selected notification and fills it in. The final layout
	 * call is needed so that the new topControl and any recreated label are shown.
	 */
	protected void updateStackComposite() {
		IStructuredSelection selection = (IStructuredSelection) notificationsViewer
				.getSelection();
		Object obj = selection.getFirstElement();
		if (obj != null && obj instanceof RealmMemberNotification) {
			RealmMemberNotification notification = (RealmMemberNotification) obj;
			if (notification instanceof UserInvitedToGroupNotification) {
				stackLayout.topControl = inviteUserComposite;
				UserInvitedToGroupNotification invitationNotification = (UserInvitedToGroupNotification) notification;
				inviteUserMessageLabel.setText(invitationNotification
						.getDisplayedMessage());

				RealmGroup group = invitationNotification.getGroupMembership()
						.getGroup();
				// A membership with no group shows two empty lists rather than the previous
				// invitation's members and profiles.
				if (group == null) {
					usersViewer.setInput(new Object[0]);
					blueprintsViewer.setInput(new Object[0]);
				} else {
					usersViewer.setInput(group.getMembers());
					blueprintsViewer.setInput(group.getAuthorizedBlueprints());
				}

			} else if (isInformationalNotification(notification)) {
				stackLayout.topControl = informationalComposite;
				informationMessageLabel.setText(notification.getDisplayedMessage());

			} else if (notification instanceof UserAuthorizedForProfileNotification) {
				this.stackLayout.topControl = sharedBlueprintComposite;
				UserAuthorizedForProfileNotification authorizedNotification = (UserAuthorizedForProfileNotification) notification;
				sharedBlueprintMessageLabel.setText(authorizedNotification
						.getDisplayedMessage());

				// The pretty label is rebuilt on every selection, so the previous one is disposed
				// first to keep only one in the composite.
				if (sharedBlueprintPrettyLabel != null) {
					sharedBlueprintPrettyLabel.dispose();
				}
				RealmCustomizedBlueprint blueprint = authorizedNotification
						.getAuthorizedMember().getBlueprint();
				ImageDescriptor imageDescriptor = PulseExplorerActivator
						.getImageDescriptor(blueprint.getIcon());
				sharedBlueprintPrettyLabel = new PulsePrettyLabel(sharedBlueprintComposite, toolkit, imageDescriptor,
						blueprint.getTitle(), " for use by "
								+ blueprint.getAudience(), blueprint.getDescription());
				// A new child is added last in the grid. Moving it above the additional-software
				// label places it just below "Profile details:".
				sharedBlueprintPrettyLabel.moveAbove(sharedBlueprintAdditionalSoftwareLabel);

				// The "additional software" line shows only when the blueprint lists at least one
				// required capability.
				this.sharedBlueprintAdditionalSoftwareLabel.setVisible(
						blueprint.getRequiredCapabilities().size() > 0 );

			} else if (notification instanceof GroupAuthorizedForProfileNotification) {
				this.stackLayout.topControl = sharedBlueprintComposite;
				GroupAuthorizedForProfileNotification authorizedNotification = (GroupAuthorizedForProfileNotification) notification;
				sharedBlueprintMessageLabel.setText(authorizedNotification
						.getDisplayedMessage());

				if (sharedBlueprintPrettyLabel != null) {
					sharedBlueprintPrettyLabel.dispose();
				}
				RealmCustomizedBlueprint blueprint = authorizedNotification
						.getAuthorizedGroup().getBlueprint();
				ImageDescriptor imageDescriptor = PulseExplorerActivator
						.getImageDescriptor(blueprint.getIcon());
				sharedBlueprintPrettyLabel = new PulsePrettyLabel( sharedBlueprintComposite, toolkit,
						imageDescriptor, blueprint.getTitle(), " for use by "
								+ blueprint.getAudience(), blueprint.getDescription());
				sharedBlueprintPrettyLabel.moveAbove(sharedBlueprintAdditionalSoftwareLabel);

				this.sharedBlueprintAdditionalSoftwareLabel.setVisible(
						blueprint.getRequiredCapabilities().size() > 0);

			} else if (notification instanceof EmailVerifiedNotification) {
				// An email-verification notice has no details page and shows the empty one.
				stackLayout.topControl = emptyComposite;
			}
		} else {
			this.stackLayout.topControl = emptyComposite;
		}

		getSection().layout(true, true);
	}

	/**
	 * These types have nothing to act on beyond the message, so they share the page with only a
	 * Delete button.
	 */
	private boolean isInformationalNotification(
			RealmMemberNotification notification) {
		if (notification instanceof InformationalNotification
				|| notification instanceof InvitationAcceptedNotification
				|| notification instanceof InvitationDeclinedNotification
				|| notification instanceof GroupUnauthorizedForProfileNotification
				|| notification instanceof UserUnauthorizedForProfileNotification) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing when nothing is selected or the notification is already read. This keeps
	 * reselecting a read row from scheduling another persist.
	 */
	protected void markNotificationRead() {
		IStructuredSelection selection = (IStructuredSelection) notificationsViewer
				.getSelection();
		final RealmMemberNotification notification = (RealmMemberNotification) selection
				.getFirstElement();
		if (notification == null || notification.hasBeenRead()) {
			return;
		}

		// Marking read, persisting and evicting the cached set run in a Job so the UI thread is
		// not blocked. The notification is captured as final because the Job may run after the
		// table selection has changed.
		Job job = new Job("Marking Read...") {
			protected IStatus run(IProgressMonitor monitor) {
				notification.markRead();
				try {
					final ModelContext modelContext = ModelServices.getInstance().getModelContext();
					modelContext.persist();
					// Forgetting the current user's "Notifications" set makes the next read come
					// back from the model context, not from the cached copy.
					modelContext.forgetSets(ModelServices.getInstance().getCurrentUser(), new String[]{"Notifications"});
				} catch (Exception e) {
					Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account").log(
						Level.SEVERE, "Error marking notification as read ({0}): {1}",
						new Object[] { notification.getId(),
								e.getLocalizedMessage() });
					notification.setRead(false);
					return new Status(IStatus.ERROR,
							"com.privavik.pulse2.tools.explorer.ui",
							"Error marking notification as read: "
									+ notification.getId(), e);
				}
				// The Job runs off the UI thread, so both viewer refreshes are posted to the
				// display thread. After the refresh the row drops its bold font. If persisting
				// fails, the method returns an error status before this point, and the row stays
				// bold.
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
	 * Adds the shared profile from the selected notification, then removes the notification.
	 */
	protected void useProfileNow() {
		IStructuredSelection selection = (IStructuredSelection) notificationsViewer
				.getSelection();
		RealmCustomizedBlueprint blueprint = getBlueprint(selection
				.getFirstElement());
		if (blueprint == null) {
			return;
		}

		// The action acts on its current selection, so the blueprint must be passed in before
		// run(). After that, the notification is deleted whether or not the action changed
		// anything.
		this.useBlueprintAction.selectionChanged(new StructuredSelection(blueprint));
		useBlueprintAction.run();

		deleteNotification();
	}

	/**
	 * Only the two "profile shared" notification types carry a blueprint; any other type, or null,
	 * returns null.
	 */
	private RealmCustomizedBlueprint getBlueprint(Object notification) {
		if (notification instanceof UserAuthorizedForProfileNotification) {
			return ((UserAuthorizedForProfileNotification) notification)
					.getAuthorizedMember().getBlueprint();
		} else if (notification instanceof GroupAuthorizedForProfileNotification) {
			return ((GroupAuthorizedForProfileNotification) notification)
					.getAuthorizedGroup().getBlueprint();
		}

		return null;
	}

	/**
	 * Deletes the selected notification, persists, and reloads notifications. A failure is only
	 * logged, and the table is refreshed either way so it reflects the model.
	 */
	protected void deleteNotification() {
		IStructuredSelection selection = (IStructuredSelection) notificationsViewer
				.getSelection();
		RealmMemberNotification notification = (RealmMemberNotification) selection
				.getFirstElement();

		if (notification == null) {
			return;
		}

		try {
			ModelContext modelContext = ModelServices.getInstance()
					.getModelContext();
			modelContext.delete(notification);
			modelContext.persist();
			ModelServices.getInstance().refreshNotifications();
		} catch (Exception e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account").log(
					Level.SEVERE, "Error deleting notification ({0}): {1}",
					new Object[] { notification.getId(),
							e.getLocalizedMessage() });
		}

		notificationsViewer.refresh();
	}

	/**
	 * A failed accept is only logged, and the table is still refreshed.
	 */
	protected void acceptInvitation() {
		IStructuredSelection selection = (IStructuredSelection) notificationsViewer
				.getSelection();
		// The cast relies on the Accept and Decline buttons existing only on the invite page. That
		// page is shown only for UserInvitedToGroupNotification.
		UserInvitedToGroupNotification invitationNotification = (UserInvitedToGroupNotification) selection
				.getFirstElement();
		if (invitationNotification == null) {
			return;
		}

		try {
			ModelServices.getInstance().acceptGroupInvitation(
					invitationNotification);
		} catch (Exception e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account").log(
					Level.SEVERE, "Error accepting group invitation: {0}",
					new Object[] { e.getLocalizedMessage() });
		}

		notificationsViewer.refresh();
	}

	protected void declineInvitation() {
		// Same pattern as acceptInvitation: failures are only logged, and the table is refreshed
		// regardless.
		IStructuredSelection selection = (IStructuredSelection) notificationsViewer
				.getSelection();
		UserInvitedToGroupNotification invitationNotification = (UserInvitedToGroupNotification) selection
				.getFirstElement();
		if (invitationNotification == null) {
			return;
		}

		try {
			ModelServices.getInstance().declineGroupInvitation(
					invitationNotification);
		} catch (Exception e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account").log(
					Level.SEVERE, "Error declining group invitation: {0}",
					new Object[] { e.getLocalizedMessage() });
		}

		notificationsViewer.refresh();
	}

	/**
	 * Reacts only while this section is visible, and only to the notifications folder selected in
	 * an ExplorerSectionPart. Any other selection leaves the table as it is.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		if (!getSection().isVisible()) {
			return;
		}

		if (!(part instanceof ExplorerSectionPart)) {
			return;
		}

		if (selection.isEmpty()) {
			return;
		}

		Object selectedElement = ((IStructuredSelection) selection)
				.getFirstElement();

		if (!(selectedElement instanceof NavigationFolder)) {
			return;
		}

		NavigationFolder folder = (NavigationFolder) selectedElement;
		if (!folder.getType().equals(NavigationFolderType.NOTIFICATIONS))
			return;

		// Clears the active search catalog when the notifications folder is opened.
		SearchUtil.getInstance().setActiveSearchCatalog(null);
		this.notificationsViewer.setInput(folder);
		// Delete-all is enabled only when the new input produced at least one row. refreshViewer
		// applies the same rule.
		this.deleteAllNotificationsAction.setEnabled(this.notificationsViewer
				.getTable().getItemCount() > 0);
		updateStackComposite();
	}

	/**
	 * Reloads rows without changing the input and re-evaluates whether delete-all has anything to
	 * act on.
	 */
	public void refreshViewer() {
		this.notificationsViewer.refresh();
		this.deleteAllNotificationsAction.setEnabled(this.notificationsViewer
				.getTable().getItemCount() > 0);
	}

	/**
	 * Orders notifications oldest first by notifiedAt. Every notification is expected to carry a
	 * date.
	 */
	private static class NotificationsSorter extends ViewerSorter {

		public NotificationsSorter() {
			super();
		}

		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof RealmMemberNotification
					&& e2 instanceof RealmMemberNotification) {
				RealmMemberNotification notification1 = (RealmMemberNotification) e1;
				RealmMemberNotification notification2 = (RealmMemberNotification) e2;

				Date date1 = notification1.getNotifiedAt();
				Date date2 = notification2.getNotifiedAt();

				// Equal timestamps compare as 0, so their relative order is left to the viewer.
				if (date1.equals(date2))
					return 0;
				return date1.before(date2) ? -1 : 1;
			}

			return super.compare(viewer, e1, e2);
		}
	}

	private static class NotificationsContentProvider implements
			IStructuredContentProvider {

		public NotificationsContentProvider() {
			super();
		}

		/**
		 * The folder only gates the call. The rows are always the current user's notifications,
		 * and there are none when no user is signed in.
		 */
		public Object[] getElements(Object inputElement) {
			if (!(inputElement instanceof NavigationFolder))
				return new Object[0];

		   final RealmMember currentUser = ModelServices.getInstance()
							.getCurrentUser();
		   if (currentUser == null) {
		      return new Object[0];
		   }

			return currentUser.getAllNotifications().toArray();
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Shows unread notifications in bold. The viewer disposes this provider along with the table,
	 * which frees the provider's own bold font.
	 */
	private static class NotificationsLabelProvider implements  ITableLabelProvider, IFontProvider {

		private DateFormat dateFormat;
		private Font boldFont;

		public NotificationsLabelProvider(Table table) {
			this.dateFormat = DateFormat.getDateTimeInstance();
			FontData fontData = table.getFont().getFontData()[0];
			this.boldFont = new org.eclipse.swt.graphics.Font(table.getDisplay(),
					fontData.getName(), fontData.getHeight(), fontData.getStyle()
							| SWT.BOLD);
		}

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
			this.boldFont.dispose();
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column indices follow the order the columns were created: 0 Type, 1 Title, 2 Time. Any
		 * other index gives an empty cell.
		 */
		public String getColumnText(Object o, int columnIndex) {
			if (!(o instanceof RealmMemberNotification))
				return "";

			RealmMemberNotification notification = (RealmMemberNotification) o;
			if (columnIndex == 0) {
				return getTypeLabel(notification);
			} else if (columnIndex == 1) {
				return notification.getDisplayedTitle();
			} else if (columnIndex == 2) {
				return dateFormat.format(notification.getNotifiedAt());
			} else {
				return "";
			}
		}

		/**
		 * Returning null keeps the table's default font for read rows.
		 */
		public Font getFont(Object element) {
			if (element instanceof RealmMemberNotification) {
				if (!((RealmMemberNotification) element).hasBeenRead()) {
					return this.boldFont;
				}
			}
			return null;
		}

		private String getTypeLabel(
				RealmMemberNotification notification) {
			if (notification instanceof EmailVerifiedNotification) {
				return "Email verification";
			} else if (notification instanceof InformationalNotification) {
				return "Information";
			} else if (notification instanceof UserInvitedToGroupNotification) {
				return "Group invite";
			} else if (notification instanceof UserAuthorizedForProfileNotification) {
				return "Profile shared with you";
			} else if (notification instanceof UserUnauthorizedForProfileNotification) {
				return "Profile removed from you";
			} else if (notification instanceof GroupAuthorizedForProfileNotification) {
				return "Profile shared with group";
			} else if (notification instanceof GroupUnauthorizedForProfileNotification) {
				return "Profile removed from group";
			} else if (notification instanceof InvitationAcceptedNotification) {
				return "Invitation accepted";
			} else if (notification instanceof InvitationDeclinedNotification) {
				return "Invitation declined";
			} else {
				return "Error - unknown notification type";
			}
		}
	}

	/**
	 * Text has the form "<display name> (Membership pending) - You". The two suffixes are
	 * independent.
	 */
	private static class UsersLabelProvider extends LabelProvider {
		public UsersLabelProvider() {
			super();
		}

		public String getText(Object element) {
			if (element instanceof RealmGroupMember) {
				RealmGroupMember groupMember = (RealmGroupMember) element;
				RealmMember member = groupMember.getMember();

				StringBuffer buf = new StringBuffer();
				buf.append(member.getDisplayName());
				if (groupMember.isPendingAccess()) {
					buf.append(" (Membership pending)");
				}

				if (member.getId() == ModelServices.getInstance()
						.getCurrentUser().getId()) {
					buf.append(" - You");
				}

				return buf.toString();
			}

			return super.getText(element);
		}

		public Image getImage(Object element) {
			if (element instanceof RealmGroupMember) {
				RealmGroupMember groupMember = (RealmGroupMember) element;
				RealmMember member = groupMember.getMember();

				// The pending icon takes priority over the current-user icon, so a pending current
				// user shows as pending.
				if (groupMember.isPendingAccess()) {
					return PulseExplorerActivator.getImage(new RealmScope(member.getRealm()),
							"com.privavik.pulse.explorer.image.pending.user");
				}

				if (member.getId() == ModelServices.getInstance()
						.getCurrentUser().getId()) {
					return PulseExplorerActivator.getImage(new RealmScope(member.getRealm()),
							"com.privavik.pulse.explorer.image.current.user");
				}

				return PulseExplorerActivator.getImage(new RealmScope(member.getRealm()),
						"com.privavik.pulse.explorer.image.group.user");
			}

			return super.getImage(element);
		}
	}

	private static class BlueprintsLabelProvider extends LabelProvider {

		public BlueprintsLabelProvider(Table table, FormToolkit toolkit) {
			super();
		}

		public String getText(Object element) {
			if (element instanceof RealmCustomizedBlueprintAuthorizedGroup) {
				RealmCustomizedBlueprintAuthorizedGroup authorizedGroup = (RealmCustomizedBlueprintAuthorizedGroup) element;
				return authorizedGroup.getBlueprint().getTitle();
			}
			return super.getText(element);
		}

		public Image getImage(Object element) {
			if (element instanceof RealmCustomizedBlueprintAuthorizedGroup) {
				RealmCustomizedBlueprintAuthorizedGroup authorizedGroup = (RealmCustomizedBlueprintAuthorizedGroup) element;
				RealmCustomizedBlueprint authorizedBlueprint = authorizedGroup
						.getBlueprint();

				// PRIVATE blueprints get the plain profile icon, and every other mode gets the
				// shared-profile icon. Images are looked up within the blueprint's realm.
				final String imageId = authorizedBlueprint.getMode().equals(
						RealmCustomizedBlueprintMode.PRIVATE) ? "com.privavik.pulse.explorer.image.profile"
						: "com.privavik.pulse.explorer.image.shared.profile";

				return PulseExplorerActivator.getImage(
						new RealmScope(authorizedBlueprint.getRealm()), imageId);
			}
			return super.getImage(element);
		}
	}

}
