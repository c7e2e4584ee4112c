/*
 * Shows a red prompt with "register" and "login" links above a three-column notifications table,
 * and below it a stacked detail area that changes with the selected row. Rows come from the
 * current user's notifications when the part receives a NOTIFICATIONS navigation folder through
 * selectionChanged. Selecting a row marks it read and persists that, then updateStackComposite
 * raises one of four composites: empty, invitation, informational or shared profile. Every button
 * handler reads the first selected element of notificationsViewer. The three message labels share
 * one lazily created bold font, which dispose releases.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.common.collab.ui.wizards.RegistrationUIHelper;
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

import java.text.DateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section part for the notifications navigation folder, prompting anonymous users to register or log in.
 * 
 **/
public class AnonymousNotificationsNavigationFolderSectionPart extends SizzleSectionPart implements IPartSelectionListener, IMenuListener
{
    /**
     * Kept after construction because updateStackComposite builds a new PulsePrettyLabel with it
     * each time a shared-profile notification is shown.
     */
    private FormToolkit toolkit;
    
    /**
     * The explorer part is used in three ways: the register link changes its selection, its tree
     * viewer backs useBlueprintAction, and markNotificationRead refreshes that tree.
     */
    protected ExplorerSectionPart explorerSectionPart;
    
    /**
     * The table is single-selection, so the first selected element is the notification that every
     * button handler and updateStackComposite acts on.
     */
    protected TableViewer notificationsViewer;
    /**
     * Only the constructor and updateStackComposite set topControl; the four detail composites are
     * all children of stackComposite, and only topControl is visible.
     */
    private StackLayout stackLayout;
    private Composite stackComposite;
    
    private Composite emptyComposite;
    
    private Composite inviteUserComposite;
    private Label inviteUserMessageLabel;
    private TableViewer usersViewer;
    private TableViewer blueprintsViewer;
    
    private Composite informationalComposite;
    private Label informationMessageLabel;
    
    private Composite sharedBlueprintComposite;
    private Label sharedBlueprintMessageLabel;
    /**
     * Replaced on every shared-profile selection; the previous instance is disposed first so the
     * composite never holds two of them.
     */
    protected PulsePrettyLabel sharedBlueprintPrettyLabel;
    private Label sharedBlueprintAdditionalSoftwareLabel;
    /**
     * Built against the explorer tree viewer; useProfileNow feeds it a selection containing only
     * the blueprint before calling run.
     */
    protected final UseRealmCustomizedBlueprintAction useBlueprintAction;
    
    /**
     * Created once by the first layout method that finds it null and shared by three message
     * labels; the table's bold font is a separate instance owned by NotificationsLabelProvider.
     */
    private Font boldFont;
    /**
     * Enabled only while the table has rows; selectionChanged and refreshViewer recompute this
     * from the table's item count.
     */
    private final DeleteAllNotificationsAction deleteAllNotificationsAction;
    
    protected IModelContextPopulateListener modelListener;
    /**
     * Obtained from the toolkit's color registry under a fixed key, and used for both the prompt
     * text and its links.
     */
    private Color red;
    
    /**
     * Builds the whole UI once, top to bottom: spacer, prompt text, separator, notifications
     * table, separator, then the stacked detail area whose four children are laid out before the
     * empty one is raised.
     */
    public AnonymousNotificationsNavigationFolderSectionPart(SizzleSection section, FormToolkit toolkit,
            ExplorerSectionPart explorerSectionPart) {
        super(section);
        
        this.toolkit = toolkit;
        this.explorerSectionPart = explorerSectionPart;
        this.useBlueprintAction = new UseRealmCustomizedBlueprintAction(explorerSectionPart.getTreeViewer());
        
        // Master composite
        Composite mainComposite = toolkit.createComposite(section, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 10;
        layout.marginWidth = 3;
        mainComposite.setLayout(layout);
        section.setClient(mainComposite);
        toolkit.paintBordersFor(mainComposite);
        
        // An empty label in the single-column grid takes up one row, acting as a vertical spacer
        // above the prompt.
        toolkit.createLabel(mainComposite, ""); //$NON-NLS-1$
        
        red = toolkit.getColors().createColor("anonymous-notifications-red", 255, 0, 0); //$NON-NLS-1$
        
        FormText text = toolkit.createFormText(mainComposite, true);
        text.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, false));
        text.setForeground(red);
        
        HyperlinkSettings settings = text.getHyperlinkSettings();
        // The group copies the form text's current hyperlink settings and only overrides the
        // foreground, so the links keep the default hover colors but match the red text.
        HyperlinkGroup group = new HyperlinkGroup(getContentsParent().getDisplay());
        group.setForeground(red);
        group.setActiveBackground(settings.getActiveBackground());
        group.setActiveForeground(settings.getActiveForeground());
        group.setBackground(settings.getBackground());
        group.setHyperlinkUnderlineMode(settings.getHyperlinkUnderlineMode());
        text.setHyperlinkSettings(group);
        // The href strings tested here must match the ones in the markup set below; any other href
        // is ignored.
        text.addHyperlinkListener(new HyperlinkAdapter() {
            public void linkActivated(HyperlinkEvent e) {
                if (e.getHref().equals("register")) { //$NON-NLS-1$
                    // The register link does not open a wizard; it changes the explorer selection
                    // to the account navigation folder.
                    AnonymousNotificationsNavigationFolderSectionPart.this.explorerSectionPart.setSelection(ModelServices.getInstance().getAccountNavigationFolder());
                }
                else if (e.getHref().equals("login")) { //$NON-NLS-1$
                    RegistrationUIHelper.openLoginWizard(getContentsParent().getShell());
                }
            }});
        // The second argument makes FormText parse the form tags; the third turns off automatic
        // URL detection, so only the two anchors are links.
        text.setText("<form><p>Only <a href=\"register\">registered</a> users can receive notifications.  Already a member? <a href=\"login\">Login</a> to access your notifications.</p></form>", true, false);
        
        toolkit.createSeparator(mainComposite, SWT.HORIZONTAL)
            .setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        
        // SWT.SINGLE allows at most one selected notification, which is why handlers look only at
        // getFirstElement.
        Table notificationsTable = toolkit.createTable(mainComposite, SWT.SINGLE|SWT.FULL_SELECTION|SWT.V_SCROLL|SWT.H_SCROLL);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableData.heightHint = 300;
        tableData.widthHint = 500;
        notificationsTable.setLayoutData(tableData);
        notificationsTable.setHeaderVisible(true);
        notificationsTable.setLinesVisible(true);
        notificationsViewer = new TableViewer(notificationsTable);
        // Hash lookup lets refresh and selection find rows by element identity through equals and
        // hashCode instead of a linear scan.
        notificationsViewer.setUseHashlookup(true);
        notificationsViewer.setLabelProvider(new NotificationsLabelProvider(notificationsTable) );
        notificationsViewer.setContentProvider(new NotificationsContentProvider());
        // Marking the row read comes first: markNotificationRead persists the change and refreshes
        // the rows so the bold font clears, then the detail area is rebuilt for the same
        // selection.
        notificationsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                markNotificationRead();
                updateStackComposite();
            }});
        
        // TableLayout shares width by weight, 4:10:5 out of 19. With the 500-pixel width hint that
        // gives Type about 105, Title about 263 and Time about 132 pixels, before borders and
        // scrollbars.
        notificationsTable.setLayout(new TableLayout());
        TableColumn col = new TableColumn(notificationsTable, SWT.LEFT);
        col.setText("Type"); //$NON-NLS-1$
        ColumnWeightData cw = new ColumnWeightData(4);
        ((TableLayout) notificationsTable.getLayout()).addColumnData(cw);
        col = new TableColumn(notificationsTable, SWT.LEFT);
        col.setText("Title"); //$NON-NLS-1$
        cw = new ColumnWeightData(10);
        ((TableLayout) notificationsTable.getLayout()).addColumnData(cw);
        col = new TableColumn(notificationsTable, SWT.LEFT);
        col.setText("Time"); //$NON-NLS-1$
        cw = new ColumnWeightData(5);
        ((TableLayout) notificationsTable.getLayout()).addColumnData(cw);
        
        // Starts disabled because the table has no input until selectionChanged delivers a
        // notifications folder.
        deleteAllNotificationsAction = new DeleteAllNotificationsAction(notificationsViewer, explorerSectionPart);
        deleteAllNotificationsAction.setEnabled(false);
        
        ToolBarManager toolBarManager = section.getToolBarManager();
        toolBarManager.add(deleteAllNotificationsAction);
        toolBarManager.update(true);
        
        // The action also tracks the table selection, in addition to its toolbar entry.
        notificationsViewer.addSelectionChangedListener(deleteAllNotificationsAction);
        
        // The "additions" separator only exists until the first showing.
        MenuManager contextMenuManager = new MenuManager();
        contextMenuManager.add(new Separator("additions")); //$NON-NLS-1$
        // The menu is emptied before every showing and menuAboutToShow adds nothing, so the menu
        // stays empty: the "additions" separator added above is gone after the first showing.
        contextMenuManager.setRemoveAllWhenShown(true);
        // This part is the menu listener, so menuAboutToShow runs each time the context menu
        // opens.
        contextMenuManager.addMenuListener( this );
        Menu contextMenu = contextMenuManager.createContextMenu(notificationsTable);
        notificationsTable.setMenu(contextMenu);
        
        new Label(mainComposite, SWT.SEPARATOR|SWT.HORIZONTAL)
            .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        // All four detail composites share this cell; StackLayout sizes each of them but paints
        // only topControl.
        stackComposite = toolkit.createComposite(mainComposite, SWT.NONE);
        stackLayout = new StackLayout();
        stackComposite.setLayout(stackLayout);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        stackComposite.setLayoutData(layoutData);
        
        // Has no children. It is the blank detail area shown for no selection and for
        // email-verification notices.
        emptyComposite = toolkit.createComposite(stackComposite, SWT.NONE);
        GridLayout emptyLayout = new GridLayout();
        emptyLayout.marginHeight = 0;
        emptyLayout.marginWidth = 0;
        emptyComposite.setLayout(emptyLayout);
        GridData emptyLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        emptyComposite.setLayoutData(emptyLayoutData);
        
        inviteUserComposite = toolkit.createComposite(stackComposite, SWT.NONE);
        GridLayout inviteLayout = new GridLayout();
        inviteLayout.marginHeight = 0;
        inviteLayout.marginWidth = 0;
        inviteUserComposite.setLayout(inviteLayout);
        GridData inviteLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        inviteUserComposite.setLayoutData(inviteLayoutData);
        
        // Must run after inviteUserComposite is assigned, since the layout method adds children to
        // that field. Running first, it is also the call that creates boldFont.
        layoutInviteUserComposite();
        
        informationalComposite = toolkit.createComposite(stackComposite, SWT.NONE);
        GridLayout informationalLayout = new GridLayout();
        informationalLayout.marginHeight = 0;
        informationalLayout.marginWidth = 0;
        informationalComposite.setLayout(informationalLayout);
        GridData informationalLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        informationalComposite.setLayoutData(informationalLayoutData);
        
        layoutInformationalComposite();
        
        sharedBlueprintComposite = toolkit.createComposite(stackComposite, SWT.NONE);
        GridLayout sharedProfileLayout = new GridLayout();
        sharedProfileLayout.marginHeight = 0;
        sharedProfileLayout.marginWidth = 0;
        sharedBlueprintComposite.setLayout(sharedProfileLayout);
        GridData sharedProfileLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        sharedBlueprintComposite.setLayoutData(sharedProfileLayoutData);
        
        layoutSharedProfileComposite();
        
        // Nothing is selected yet, so the blank area is shown.
        stackLayout.topControl = emptyComposite;
        section.childrenUpdated();
    }
    
    /**
     * Because the manager removes all items before each showing, the menu is rebuilt here every
     * time and ends up holding just the delete-all action.
     */
    public void menuAboutToShow(IMenuManager manager)
    {
    	manager.add(this.deleteAllNotificationsAction);
    }
    
    /**
     * Only the shared bold font is released here. JFace viewers dispose their label providers when
     * their control is disposed, and that is how NotificationsLabelProvider frees its own font.
     */
    @Override
    public void dispose() {
        if (boldFont != null) boldFont.dispose();
        super.dispose();
    }
    
    /**
     * Rows from top: spacer, bold message, spacer, "Profile details:", additional-software note, a
     * filler that takes the extra height, and the button row. updateStackComposite later inserts
     * the PulsePrettyLabel above the note.
     */
    private void layoutSharedProfileComposite() {
        toolkit.createLabel(sharedBlueprintComposite, "").setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false)); //$NON-NLS-1$
        
        sharedBlueprintMessageLabel = toolkit.createLabel(sharedBlueprintComposite, "", SWT.WRAP); //$NON-NLS-1$
        GridData labelData = new GridData(SWT.CENTER, SWT.FILL, false, false);
        labelData.widthHint = 450;
        sharedBlueprintMessageLabel.setLayoutData(labelData);
        
        // By the time this runs, layoutInviteUserComposite has already created the font, so this
        // branch only matters if the call order changes. The font copies the first FontData of the
        // label's font with SWT.BOLD added to its style.
        if (boldFont == null) {
            FontData[] fdArray = sharedBlueprintMessageLabel.getFont().getFontData();
            FontData fd = fdArray[0];
            boldFont = new Font(getContentsParent().getDisplay(), fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD); 
        }
        sharedBlueprintMessageLabel.setFont(boldFont);
        
        toolkit.createLabel(sharedBlueprintComposite, "").setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false)); //$NON-NLS-1$
        toolkit.createLabel(sharedBlueprintComposite, "Profile details:", SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false)); //$NON-NLS-1$
        
        sharedBlueprintAdditionalSoftwareLabel =toolkit.createLabel(sharedBlueprintComposite, "This profile has additional software", SWT.NONE); //$NON-NLS-1$
        GridData addSoftLabelData = new GridData(SWT.FILL, SWT.FILL, true, false);
        sharedBlueprintAdditionalSoftwareLabel.setLayoutData(addSoftLabelData);
        
        // An empty composite that takes up all spare vertical space, pushing the button row to the
        // bottom of the detail area.
        toolkit.createComposite(sharedBlueprintComposite, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Composite buttonComposite = toolkit.createComposite(sharedBlueprintComposite, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.numColumns = 3;
        buttonLayout.makeColumnsEqualWidth = false;
        buttonLayout.marginHeight = 0;
        buttonLayout.marginWidth = 0;
        buttonComposite.setLayout(buttonLayout);
        
        // The first of three columns is an empty label that takes up all spare width, so the two
        // buttons sit flush right.
        toolkit.createLabel(buttonComposite, "").setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); //$NON-NLS-1$
        
        // Adds the shared blueprint through useBlueprintAction, then deletes the notification (see
        // useProfileNow).
        Button useNowButton = toolkit.createButton(buttonComposite, "Add to My Profiles", SWT.PUSH); //$NON-NLS-1$
        useNowButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        useNowButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                useProfileNow();
            }});
        
        Button deleteButton = toolkit.createButton(buttonComposite, "Delete Notification", SWT.PUSH); //$NON-NLS-1$
        deleteButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        deleteButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                deleteNotification();
            }});
    }
    
    /**
     * A centered bold message that takes up both directions, with one delete button below it; both
     * message and button apply to every type for which isInformationalNotification is true.
     */
    private void layoutInformationalComposite() {
        informationMessageLabel = toolkit.createLabel(informationalComposite, "", SWT.WRAP); //$NON-NLS-1$
        GridData labelData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        labelData.widthHint = 450;
        informationMessageLabel.setLayoutData(labelData);
        
        // Same lazy bold-font creation as the other layout methods; when the constructor order is
        // kept, the font already exists here.
        if (boldFont == null) {
            FontData[] fdArray = informationMessageLabel.getFont().getFontData();
            FontData fd = fdArray[0];
            boldFont = new Font(getContentsParent().getDisplay(), fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD); 
        }
        informationMessageLabel.setFont(boldFont);

        Button button = toolkit.createButton(informationalComposite, "Delete Notification", SWT.PUSH); //$NON-NLS-1$
        button.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                deleteNotification();
            }});
    }
    
    /**
     * Rows: spacer, bold invitation message, spacer, a two-column area listing group members and
     * shared profiles, and a right-aligned accept/decline button row.
     */
    private void layoutInviteUserComposite() {
        toolkit.createLabel(inviteUserComposite, "").setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false)); //$NON-NLS-1$
        
        inviteUserMessageLabel = toolkit.createLabel(inviteUserComposite, "", SWT.WRAP); //$NON-NLS-1$
        GridData labelData = new GridData(SWT.CENTER, SWT.FILL, false, false);
        labelData.widthHint = 450;
        inviteUserMessageLabel.setLayoutData(labelData);
        
        if (boldFont == null) {
            FontData[] fdArray = inviteUserMessageLabel.getFont().getFontData();
            FontData fd = fdArray[0];
            boldFont = new Font(getContentsParent().getDisplay(), fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD); 
        }
        inviteUserMessageLabel.setFont(boldFont);
        
        toolkit.createLabel(inviteUserComposite, "").setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false)); //$NON-NLS-1$
        
        Composite listComp = toolkit.createComposite(inviteUserComposite, SWT.NONE);
        listComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout tableLayout = new GridLayout();
        tableLayout.numColumns = 2;
        // Equal column widths give the users list and the profiles list the same share of the
        // width.
        tableLayout.makeColumnsEqualWidth = true;
        tableLayout.marginHeight = 0;
        tableLayout.marginWidth = 0;
        listComp.setLayout(tableLayout);
        
        toolkit.createLabel(listComp, "Users in group:", SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false)); //$NON-NLS-1$
        toolkit.createLabel(listComp, "Profiles shared in group:", SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false)); //$NON-NLS-1$
        
        Table users = toolkit.createTable(listComp, SWT.SINGLE|SWT.FULL_SELECTION|SWT.V_SCROLL|SWT.H_SCROLL);
        GridData usersData = new GridData(SWT.FILL, SWT.FILL, true, true);
        usersData.widthHint = 100;
        usersData.heightHint = 50;
        users.setLayoutData(usersData);
        usersViewer = new TableViewer(users);
        usersViewer.setUseHashlookup(true);
        usersViewer.setLabelProvider(new UsersLabelProvider());
        // ArrayContentProvider accepts either an array or a collection, so the empty Object[] and
        // the group's member collection both work as input.
        usersViewer.setContentProvider(new ArrayContentProvider());
        // A plain ViewerSorter orders rows by the text from the label provider, so members sort by
        // display name plus any suffix.
        usersViewer.setSorter(new ViewerSorter());

        Table blueprints = toolkit.createTable(listComp, SWT.SINGLE|SWT.FULL_SELECTION|SWT.V_SCROLL|SWT.H_SCROLL);
        GridData blueData = new GridData(SWT.FILL, SWT.FILL, true, true);
        blueData.widthHint = 100;
        blueData.heightHint = 50;
        blueprints.setLayoutData(blueData);
        blueprintsViewer = new TableViewer(blueprints);
        blueprintsViewer.setUseHashlookup(true);
        blueprintsViewer.setLabelProvider(new BlueprintsLabelProvider(blueprints, toolkit));
        blueprintsViewer.setContentProvider(new ArrayContentProvider());
        // Profiles sort by blueprint title, the text that BlueprintsLabelProvider returns.
        blueprintsViewer.setSorter(new ViewerSorter());
        
        Composite buttonComposite = toolkit.createComposite(inviteUserComposite, SWT.NONE);
        buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.numColumns = 3;
        buttonLayout.makeColumnsEqualWidth = false;
        buttonLayout.marginHeight = 0;
        buttonLayout.marginWidth = 0;
        buttonComposite.setLayout(buttonLayout);
        
        toolkit.createLabel(buttonComposite, "").setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false)); //$NON-NLS-1$
        
        Button acceptButton = toolkit.createButton(buttonComposite, "Accept Invitation", SWT.PUSH); //$NON-NLS-1$
        acceptButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        acceptButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                acceptInvitation();
            }});
        
        Button declineButton = toolkit.createButton(buttonComposite, "Decline Invitation", SWT.PUSH); //$NON-NLS-1$
        declineButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        declineButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                declineInvitation();
            }});
    }
    
    /**
     * Picks the detail composite from the concrete type of the selected notification and fills it.
     * An invitation fills the message and both lists; the informational types fill the message; a
     * user or group profile share shows the blueprint; email verification and an empty selection
     * show the blank area. A notification matching none of these branches leaves the previous
     * topControl raised.
     */
    protected void updateStackComposite() {
        Object selectedItem = ((IStructuredSelection) notificationsViewer.getSelection()).getFirstElement();
        
        // instanceof is already false for null, so the null test adds nothing to the outcome.
        if (selectedItem != null && selectedItem instanceof RealmMemberNotification) {
            RealmMemberNotification item = (RealmMemberNotification) selectedItem;
            if (item instanceof UserInvitedToGroupNotification) {
                stackLayout.topControl = inviteUserComposite;
                
                UserInvitedToGroupNotification invitation = (UserInvitedToGroupNotification) item;
                inviteUserMessageLabel.setText(invitation.getDisplayedMessage());
                
                // The group is reached through the invitation's membership record; when it is
                // null, both lists are cleared instead of keeping the previous invitation's rows.
                RealmGroup group = invitation.getGroupMembership().getGroup();
                if (group == null) {
                    // group not available, show empty lists
                    usersViewer.setInput(new Object[0]);
                    blueprintsViewer.setInput(new Object[0]);
                }
                else {
                    usersViewer.setInput(group.getMembers());
                    blueprintsViewer.setInput(group.getAuthorizedBlueprints());
                }
            }
            else if (isInformationalNotification(item)) {
                stackLayout.topControl = informationalComposite;
                informationMessageLabel.setText(item.getDisplayedMessage());
            }
            else if (item instanceof UserAuthorizedForProfileNotification) {
                stackLayout.topControl = sharedBlueprintComposite;
                UserAuthorizedForProfileNotification userAuth = (UserAuthorizedForProfileNotification) item;
                sharedBlueprintMessageLabel.setText(userAuth.getDisplayedMessage());
                
                // Each selection builds a fresh pretty label for the current blueprint; disposing
                // the old one first keeps exactly one in the composite.
                if (sharedBlueprintPrettyLabel != null) sharedBlueprintPrettyLabel.dispose();
                
                RealmCustomizedBlueprint blueprint = userAuth.getAuthorizedMember().getBlueprint();
                ImageDescriptor imgDesc = PulseExplorerActivator.getImageDescriptor(blueprint.getIcon());
                sharedBlueprintPrettyLabel = new PulsePrettyLabel(sharedBlueprintComposite, toolkit, 
                        imgDesc, blueprint.getTitle(), " for use by " + blueprint.getAudience(),  //$NON-NLS-1$
                        blueprint.getDescription());
                // New children are appended after the button row, so the label is moved up to sit
                // between "Profile details:" and the additional-software note.
                sharedBlueprintPrettyLabel.moveAbove(sharedBlueprintAdditionalSoftwareLabel);
                
                // The note is shown only when the blueprint lists at least one required
                // capability. GridLayout still reserves space for a hidden control, so the row
                // height stays the same.
                boolean hasCaps = blueprint.getRequiredCapabilities().size() > 0;
                sharedBlueprintAdditionalSoftwareLabel.setVisible(hasCaps);
            }
            else if (item instanceof GroupAuthorizedForProfileNotification) {
                stackLayout.topControl = sharedBlueprintComposite;
                GroupAuthorizedForProfileNotification groupAuth = (GroupAuthorizedForProfileNotification) item;
                sharedBlueprintMessageLabel.setText(groupAuth.getDisplayedMessage());
                
                if (sharedBlueprintPrettyLabel != null) sharedBlueprintPrettyLabel.dispose();
                
                // Same display as the user branch above, except that the blueprint comes from the
                // authorized group record instead of the authorized member.
                RealmCustomizedBlueprint blueprint = groupAuth.getAuthorizedGroup().getBlueprint();
                ImageDescriptor imgDesc = PulseExplorerActivator.getImageDescriptor(blueprint.getIcon());
                sharedBlueprintPrettyLabel = new PulsePrettyLabel(sharedBlueprintComposite, toolkit, 
                        imgDesc, blueprint.getTitle(), " for use by " + blueprint.getAudience(),  //$NON-NLS-1$
                        blueprint.getDescription());
                sharedBlueprintPrettyLabel.moveAbove(sharedBlueprintAdditionalSoftwareLabel);
                
                boolean hasCaps = blueprint.getRequiredCapabilities().size() > 0;
                sharedBlueprintAdditionalSoftwareLabel.setVisible(hasCaps);
            }
            else if (item instanceof EmailVerifiedNotification) {
                stackLayout.topControl = emptyComposite;
            }
        }
        else {
            stackLayout.topControl = emptyComposite;
        }
        
        // Lays out all descendants again, not just the direct children, so the new topControl and
        // any new pretty label get their sizes.
        getContentsParent().layout(true, true);
    }
    
    /**
     * True for the five types shown through the informational composite: plain information,
     * invitation accepted or declined, and a profile removed from a group or from a user.
     */
    private boolean isInformationalNotification(RealmMemberNotification item)
    {
        if (item instanceof InformationalNotification ||
                item instanceof InvitationAcceptedNotification ||
                item instanceof InvitationDeclinedNotification ||
                item instanceof GroupUnauthorizedForProfileNotification ||
                item instanceof UserUnauthorizedForProfileNotification) 
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * Only acts on an unread selection: it marks it read, persists the model and drops the cached
     * "Notifications" set of the current user. If persisting throws, the error is logged with the
     * notification id, but the row has still been marked read in memory and both viewers are
     * refreshed.
     */
    protected void markNotificationRead()
    {
        IStructuredSelection selection = (IStructuredSelection) notificationsViewer.getSelection();
        final RealmMemberNotification item = (RealmMemberNotification) selection.getFirstElement();
        if (item == null) 
            return;
        
        if (!item.hasBeenRead())
        {
            item.markRead();
            try
            {
                ModelContext modelContext = ModelServices.getInstance().getModelContext();
                modelContext.persist();
                // Forgetting the cached set makes the next read of the current user's
                // notifications come from the model instead of the stale set.
                modelContext.forgetSets(ModelServices.getInstance().getCurrentUser(), new String[] {"Notifications"}); //$NON-NLS-1$
            }
            catch (Exception e)
            {
                Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account").log
                    (Level.SEVERE, "Error marking notification as read ({0}): {1}", //$NON-NLS-1$
                    new Object[]{item.getId(), e.getLocalizedMessage()});
            }
            // refresh(true) also refreshes labels, so the row's getFont runs again and the text
            // drops from bold to normal; the explorer tree is relabeled the same way.
            notificationsViewer.refresh(true);
            explorerSectionPart.getTreeViewer().refresh(true);
        }
    }

    /**
     * Works only for user or group profile-share notifications, since getBlueprint returns null
     * for every other type. The action's selection is replaced with the blueprint alone before
     * run, and the notification is deleted right after.
     */
    protected void useProfileNow() {
        IStructuredSelection iss = (IStructuredSelection) notificationsViewer.getSelection();
        Object item = iss.getFirstElement();
        RealmCustomizedBlueprint blueprint = getBlueprint(item);
        if (blueprint == null) return;
        
        useBlueprintAction.selectionChanged(new StructuredSelection(blueprint));
        useBlueprintAction.run();
        deleteNotification();
    }
    
    /**
     * Returns the blueprint behind a profile-share notification; any other element, including
     * null, gives null.
     */
    private RealmCustomizedBlueprint getBlueprint(Object item) {
        if (item instanceof UserAuthorizedForProfileNotification) {
            UserAuthorizedForProfileNotification userAuth = (UserAuthorizedForProfileNotification) item;
            return userAuth.getAuthorizedMember().getBlueprint();
        }
        if (item instanceof GroupAuthorizedForProfileNotification) {
            GroupAuthorizedForProfileNotification groupAuth = (GroupAuthorizedForProfileNotification) item;
            return groupAuth.getAuthorizedGroup().getBlueprint();
        }
        
        return null;
    }
    
    /**
     * Deletes the selected notification from the model, persists, then asks ModelServices to
     * refresh notifications. A failure in any of these steps is logged with the notification id,
     * and the table is refreshed in either case.
     */
    protected void deleteNotification() {
        IStructuredSelection selection = (IStructuredSelection) notificationsViewer.getSelection();
        RealmMemberNotification item = (RealmMemberNotification) selection.getFirstElement();
        if (item == null) return;
     
        try {
            ModelContext modelContext = ModelServices.getInstance().getModelContext();
            modelContext.delete(item);
            modelContext.persist();
            ModelServices.getInstance().refreshNotifications();
        } catch (Exception e) {
            Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account").log //$NON-NLS-1$
            (Level.SEVERE, "Error deleting notification ({0}): {1}", //$NON-NLS-1$
            new Object[]{item.getId(), e.getLocalizedMessage()});
        }
        
        notificationsViewer.refresh();
    }

    /**
     * The cast holds because the accept and decline buttons live only on the invite composite,
     * which is raised only while a UserInvitedToGroupNotification is selected. Failures are
     * logged, and the table is refreshed either way.
     */
    protected void acceptInvitation() {
        IStructuredSelection selection = (IStructuredSelection) notificationsViewer.getSelection();
        UserInvitedToGroupNotification item = (UserInvitedToGroupNotification) selection.getFirstElement();
        if (item == null) return;
        
        try {
            ModelServices.getInstance().acceptGroupInvitation(item);
        } catch (Exception e) {
            Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account").log //$NON-NLS-1$
                (Level.SEVERE, "Error accepting group invitation: {0}", //$NON-NLS-1$
                new Object[]{e.getLocalizedMessage()});
        }
        notificationsViewer.refresh();
    }

    /**
     * Mirrors acceptInvitation, with the same cast assumption, but calls declineGroupInvitation.
     */
    protected void declineInvitation() {
        IStructuredSelection selection = (IStructuredSelection) notificationsViewer.getSelection();
        UserInvitedToGroupNotification item = (UserInvitedToGroupNotification) selection.getFirstElement();
        if (item == null) return;
        
        try {
            ModelServices.getInstance().declineGroupInvitation(item);
        } catch (Exception e) {
            Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.view.account").log //$NON-NLS-1$
                (Level.SEVERE, "Error declining group invitation: {0}", //$NON-NLS-1$
                new Object[]{e.getLocalizedMessage()});
        }
        notificationsViewer.refresh();
    }

    /**
     * Reacts only when this part is visible, the event comes from an ExplorerSectionPart, and the
     * first selected element is a NOTIFICATIONS navigation folder. It then clears the active
     * search catalog, loads the folder as input, enables delete-all when rows exist, and rebuilds
     * the detail area.
     */
    public void selectionChanged(IFormPart part, ISelection selection) {
        if (!getContentsParent().isVisible()) return;
        // are we interested in the event?
        if (!(part instanceof ExplorerSectionPart)) return;
        
        if (selection.isEmpty()) return;
        Object selected = ((IStructuredSelection) selection).getFirstElement();
        if (!(selected instanceof NavigationFolder)) return; 
        NavigationFolder folder = (NavigationFolder) selected;
        if (!folder.getType().equals( NavigationFolderType.NOTIFICATIONS ))
            return;
        
        SearchUtil.getInstance().setActiveSearchCatalog(null);
        
        // The folder only marks the input as a notifications view; NotificationsContentProvider
        // ignores its contents and reads the current user's notifications.
        notificationsViewer.setInput(folder);
        deleteAllNotificationsAction.setEnabled( notificationsViewer.getTable().getItemCount() > 0 );
        
        // A new input can clear or keep the table selection, so the detail area is recomputed from
        // whatever is selected now.
        updateStackComposite();
    }

	/**
	 * Re-reads the rows and brings the delete-all action's enabled state back in line with the new
	 * row count.
	 */
	public void refreshViewer() 
	{
		this.notificationsViewer.refresh();
		this.deleteAllNotificationsAction.setEnabled(this.notificationsViewer.getTable().getItemCount() > 0);
	}

	/**
	 * Exposes the notifications table itself, not a copy of its rows.
	 */
	public Table getTable() { return this.notificationsViewer.getTable(); }
	
    /**
     * Any NavigationFolder input yields all notifications of the current user, in the order
     * returned by getAllNotifications; with no current user, or any other kind of input, the table
     * is empty.
     */
    private static class NotificationsContentProvider implements IStructuredContentProvider {

        public NotificationsContentProvider() {
            // default constructor
        }
        
        public Object[] getElements(Object inputElement) {
            if (inputElement instanceof NavigationFolder) {
                RealmMember currentUser = ModelServices.getInstance().getCurrentUser();
                if (currentUser == null) return new Object[0];
                
                return currentUser.getAllNotifications().toArray();
            }
            
            return new Object[0];
        }

        public void dispose() { }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
    }
    
    /**
     * Fills the Type, Title and Time columns and shows unread notifications in bold. The bold font
     * is derived from the table's own font at construction, so it matches the table even though it
     * is a separate instance from the part's boldFont.
     */
    private static class NotificationsLabelProvider implements ITableLabelProvider, IFontProvider
    {
        private DateFormat dateFormat;
        private Font boldFont;
        
        public NotificationsLabelProvider(Table table) {
            // The default date-time style for the default locale formats each notification's time.
            this.dateFormat = DateFormat.getDateTimeInstance();
            FontData[] fdArray = table.getFont().getFontData();
            FontData fd = fdArray[0];
            boldFont = new Font(table.getDisplay(), fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD); 
        }
        
        public Image getColumnImage(Object element, int columnIndex) { return null; }

        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof RealmMemberNotification) {
                RealmMemberNotification note = (RealmMemberNotification) element;
                // Column indices follow the order in which the constructor created the columns: 0
                // Type, 1 Title, 2 Time. Any other index, or a non-notification element, gives an
                // empty string.
                if (columnIndex == 0) {
                    return getTypeLabel(note);
                }
                else if (columnIndex == 1) {
                    return note.getDisplayedTitle();
                }
                else if (columnIndex == 2) {
                    return dateFormat.format(note.getNotifiedAt());
                }
            }
            
            return ""; //$NON-NLS-1$
        }

        /**
         * Returns bold only for unread notifications; null tells the viewer to use the table's
         * normal font.
         */
        public Font getFont(Object element) {
            if (element instanceof RealmMemberNotification) {
                RealmMemberNotification note = (RealmMemberNotification) element;
                if (!note.hasBeenRead()) {
                    return boldFont;
                }
            }
            
            return null;
        }
        
        /**
         * The checks run in order and the first matching type wins. An unmatched type shows an
         * error label instead of throwing.
         */
        private String getTypeLabel(RealmMemberNotification notification) {
            if (notification instanceof EmailVerifiedNotification) {
                return "Email verification";
            }
            else if (notification instanceof InformationalNotification) {
                return "Information";
            }
            else if (notification instanceof UserInvitedToGroupNotification) {
                return "Group invite";
            }
            else if (notification instanceof UserAuthorizedForProfileNotification) {
                return "Profile shared with you";
            }
            else if (notification instanceof UserUnauthorizedForProfileNotification) {
                return "Profile removed from you";
            }
            else if (notification instanceof GroupAuthorizedForProfileNotification) {
                return "Profile shared with group";
            }
            else if (notification instanceof GroupUnauthorizedForProfileNotification) {
                return "Profile removed from group";
            }
            else if (notification instanceof InvitationAcceptedNotification) {
                return "Invitation accepted";
            }
            else if (notification instanceof InvitationDeclinedNotification) {
                return "Invitation declined";
            }
            else {
                return "Error - unknown notification type";
            }
        }

        public void addListener(ILabelProviderListener listener) { }

        /**
         * Runs when the viewer disposes its label provider, and releases the bold font this
         * provider created.
         */
        public void dispose() {
            boldFont.dispose();
        }

        /**
         * Always false, so property updates never relabel a row on their own; callers use refresh
         * instead, as markNotificationRead does.
         */
        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) { }
        
    }
    
    /**
     * Labels a group membership by the member's display name, with a pending suffix and then a
     * current-user suffix. For example, a pending entry for the current user reads "<name>
     * (Membership pending) - You".
     */
    private static class UsersLabelProvider extends LabelProvider
    {
        public UsersLabelProvider() { 
            // default constructor
        }
        
        public String getText(Object element) {
            if (element instanceof RealmGroupMember) {
                RealmGroupMember member = (RealmGroupMember) element;
                RealmMember user = member.getMember();
                StringBuffer out = new StringBuffer();
                out.append(user.getDisplayName());
                if (member.isPendingAccess()) {
                    out.append(" (Membership pending)");
                }
                // The current user is matched by id, not by object identity, since the member
                // object comes from the group and not from ModelServices.
                if (user.getId() == ModelServices.getInstance().getCurrentUser().getId()) {
                    out.append(" - You");
                }
                return out.toString();
            }
            else {
                return super.getText(element);
            }
        }

        /**
         * Picks one image per member, with pending membership taking precedence over the
         * current-user image, and the group-user image as the fallback. Each image is looked up in
         * the member's realm scope.
         */
        public Image getImage(Object element) {
            if (element instanceof RealmGroupMember) {       
                RealmGroupMember member = (RealmGroupMember) element;
                RealmMember user = member.getMember();
                if (member.isPendingAccess()) {
                    return PulseExplorerActivator.getImage(new RealmScope(user.getRealm()),
                            "com.privavik.pulse.explorer.image.pending.user"); //$NON-NLS-1$
                }
                
                if (user.getId() == ModelServices.getInstance().getCurrentUser().getId()) {
                    return PulseExplorerActivator.getImage(new RealmScope(user.getRealm()),
                            "com.privavik.pulse.explorer.image.current.user"); //$NON-NLS-1$
                }
                
                return PulseExplorerActivator.getImage(new RealmScope(user.getRealm()),
                            "com.privavik.pulse.explorer.image.group.user"); //$NON-NLS-1$
            }
            else {
                return super.getImage(element);
            }
        }
    }
    
    /**
     * Labels each authorized-group record by its blueprint's title, and uses an image chosen by
     * the blueprint's mode.
     */
    private static class BlueprintsLabelProvider extends LabelProvider
    {
        public BlueprintsLabelProvider(Table blueprints, FormToolkit toolkit) {
            // default constructor
        }
        
        @Override
        public String getText(Object element) {
            if (element instanceof RealmCustomizedBlueprintAuthorizedGroup) {
                RealmCustomizedBlueprintAuthorizedGroup item = (RealmCustomizedBlueprintAuthorizedGroup) element;
                return item.getBlueprint().getTitle();
            }
            else {
                return super.getText(element);
            }
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof RealmCustomizedBlueprintAuthorizedGroup) {
                RealmCustomizedBlueprintAuthorizedGroup item = (RealmCustomizedBlueprintAuthorizedGroup) element;
                RealmCustomizedBlueprint blueprint = item.getBlueprint();
                String imageKey = "com.privavik.pulse.explorer.image.shared.profile"; //$NON-NLS-1$
                // PRIVATE blueprints get the plain profile image; any other mode keeps the
                // shared-profile image.
                if (blueprint.getMode().equals(RealmCustomizedBlueprintMode.PRIVATE)) {
                    imageKey = "com.privavik.pulse.explorer.image.profile"; //$NON-NLS-1$
                }
                // The image is resolved in the blueprint's realm scope, the same way member images
                // use the member's realm.
                return PulseExplorerActivator.getImage(new RealmScope(blueprint.getRealm()), imageKey);
            }
            else {
                return super.getImage(element);
            }
        }
    }
}
