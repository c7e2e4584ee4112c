/*
 * Lets the user pick one user from a realm by searching for an exact email, and returns the chosen
 * search result unless that email belongs to one of the given group members. Typing enables the
 * Search button, and Enter or the button runs searchForUsers. searchForUsers shows a placeholder
 * row, then queues the realm search on the UI thread, and displaySearchResults fills the table
 * with the results. Each selection change sets selectedItem, and updateDecorations and
 * updateButtonEnablement then set the error marker and the OK state from it. Callers read
 * getSelectedUser after the dialog closes.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.dialogs.SearchResultUser;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UserIDServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class SelectUserDialog extends TitleAreaDialog {
	/**
	 * Realm passed to every user search; it stays fixed for the dialog's lifetime.
	 */
	protected final int realmID;

	/**
	 * Set only by the selection listener. It is null while nothing is selected or a placeholder
	 * text row is selected.
	 */
	protected SearchResultUser selectedItem;

	private String shellTitle;

	protected Text userSearchText;

	protected Button searchUsers;

	protected TableViewer usersViewer;

	/**
	 * Every email of every member given to the constructor, in one set. isUserEligible rejects a
	 * selected user whose email is in it, by exact string match.
	 */
	protected Set<String> existingMembersEmail;

	/**
	 * Error marker at the top-right corner of the results table, shown or hidden by
	 * updateDecorations.
	 */
	protected ControlDecoration decorator;

	public SelectUserDialog(Shell parentShell, String shellTitle, int realmID,
			Collection<ClientGroupMember> members) {
		super(parentShell);
		this.shellTitle = shellTitle;
		this.realmID = realmID;

		existingMembersEmail = new HashSet<String>();
		for (ClientGroupMember member : members) {
			for (String email : member.getEmails()) {
				existingMembersEmail.add(email);
			}
		}

		// SHELL_TRIM adds title-bar controls and resizing to the default dialog style.
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(shellTitle);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button but starts disabled; only updateButtonEnablement turns it on,
		// once an eligible user is selected.
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);

		// set the main message
		setTitle("Add User to Group");
		setMessage("Enter the complete email address of the user you are searching for.  No wildcards are allowed.");

		// search controls
		Composite searchControls = new Composite(area, SWT.NONE);
		searchControls.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		GridLayout gl = new GridLayout(2, false);
		gl.marginRight = 8;
		searchControls.setLayout(gl);

		// search text input box
		userSearchText = new Text(searchControls, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		userSearchText.setLayoutData(gd);
		// Enables Search only for non-blank text. It also fires when searchForUsers writes the
		// normalized text back.
		userSearchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String searchKey = userSearchText.getText().trim();
				searchUsers.setEnabled(searchKey.length() > 0);
			}
		});
		// Enter searches even while the Search button is disabled, because searchForUsers itself
		// returns early on blank text.
		userSearchText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CR) {
					searchForUsers();
				}
			}
		});

		// search users button
		searchUsers = new Button(searchControls, SWT.PUSH);
		searchUsers.setText("Search");
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		searchUsers.setLayoutData(gd);
		searchUsers.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				searchForUsers();
			}
		});
		searchUsers.setEnabled(false);

		// search results viewer
		Label searchLabel = new Label(searchControls, SWT.NONE);
		searchLabel.setText("Search results:");
		searchLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 2, 1));

		usersViewer = new TableViewer(searchControls, SWT.SINGLE | SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		gd = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
		gd.heightHint = 50;
		gd.widthHint = 400;
		Table usersTable = usersViewer.getTable();
		usersTable.setLayoutData(gd);
		usersTable.setHeaderVisible(true);
		usersTable.setLinesVisible(true);

		usersViewer.setUseHashlookup(true);
		usersViewer.setLabelProvider(new UsersLabelProvider());
		usersViewer.setContentProvider(new ArrayContentProvider());
		usersViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						Object objUser = ((IStructuredSelection) usersViewer
								.getSelection()).getFirstElement();
						// Cleared first so that selecting a placeholder string row, or clearing
						// the selection, leaves no stale user behind.
						selectedItem = null;
						if (objUser instanceof SearchResultUser) {
							selectedItem = (SearchResultUser) objUser;
						}

						updateDecorations();
						updateButtonEnablement();
					}
				});
		// Double-click or Enter on a row tries to finish. handleFinishDialog proceeds only when OK
		// is enabled, so placeholder rows and existing members cannot be accepted this way.
		usersViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				handleFinishDialog();
			}
		});
		decorator = new ControlDecoration(usersTable, SWT.TOP | SWT.RIGHT);

		TableLayout layout = new TableLayout();
		usersTable.setLayout(layout);
		TableColumn col = new TableColumn(usersTable, SWT.LEFT);
		col.setText("Display Name");
		// Weights 1 and 3 split the table width a quarter to three quarters, e.g. 100 and 300
		// pixels of a 400-pixel table.
		layout.addColumnData(new ColumnWeightData(1));
		col = new TableColumn(usersTable, SWT.LEFT);
		// The header text for the email column comes from a system property.
		col.setText(PropertyServices.getStringProperty(
				"com.privavik.pulse.explorer.select.user.userid",
				new SystemOverrideScope()));
		layout.addColumnData(new ColumnWeightData(3));

		return area;
	}

	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);

		// Buttons are built inside super.createContents, so getButton(OK) returns a button only
		// from here on. This call sets the initial disabled state.
		updateButtonEnablement();

		return c;
	}

	protected void searchForUsers() {
		// The normalized ID is written back into the box before the search, so the box shows
		// exactly what is sent.
		userSearchText.setText(UserIDServices.normalizeUserID(userSearchText
				.getText().trim()));
		final String searchText = userSearchText.getText();
		if (searchText.length() < 1) {
			return;
		}

		// A single string row acts as a status message. The label provider renders it in the first
		// column, and selecting it never enables OK.
		usersViewer.setInput(new String[] { "Searching for users..." });
		// asyncExec runs the search later on the UI thread, which gives the placeholder a chance
		// to paint first. The search call still holds the UI thread while it runs.
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				SearchResultUser[] results = null;
				try {
					results = CommonCollabUIServices.getInstance().searchUser(
							realmID, searchText, true);
				} catch (Exception e) {
					Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.dialogs")
							.log(Level.SEVERE,
									"Error searching for users: {0}",
									new Object[] { e.getLocalizedMessage() });
					// results stays null, so displaySearchResults shows that nothing was found.
				}
				displaySearchResults(results);
			}
		});
	}

	protected void displaySearchResults(SearchResultUser[] results) {
		// Only null shows the no-match message; an empty array leaves the table with no rows.
		if (results == null) {
			usersViewer.setInput(new String[] { "No matches found" });
		} else {
			usersViewer.setInput(Arrays.asList(results));
		}
	}

	protected void handleFinishDialog() {
		// Applies the same rule as the OK button to the open-event path.
		if (getButton(OK).isEnabled()) {
			okPressed();
		}
	}

	/**
	 * Requires a non-empty viewer selection that is a SearchResultUser and is not an existing
	 * member.
	 */
	protected void updateButtonEnablement() {
		getButton(OK).setEnabled(
				!usersViewer.getSelection().isEmpty() 
				&& selectedItem != null
				&& isUserEligible());
	}

	protected void updateDecorations() {
		// Three cases, checked in order: no usable selection, a user who is already a member, or
		// an eligible user, which hides the marker.
		if (selectedItem == null) {
			decorator.setDescriptionText("You must select a user");
			Image errorImage = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			decorator.setImage(errorImage);
			decorator.show();
		} else if (!isUserEligible()) {
			// The message comes from a system property, with the given English text as the
			// fallback.
			String errorText = PropertyServices
					.getStringProperty(
							"com.privavik.pulse.explorer.user.already.group.member.message",
							new SystemOverrideScope(),
							"The user is already member of the group.");
			decorator.setDescriptionText(errorText);
			Image errorImage = FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR)
					.getImage();
			decorator.setImage(errorImage);
			decorator.show();
		} else {
			decorator.setDescriptionText(null);
			decorator.hide();
		}
	}

	protected boolean isUserEligible() {
		if (selectedItem == null) {
			return false;
		}
		// Membership is judged by email alone, against the emails gathered in the constructor.
		if (existingMembersEmail.contains(selectedItem.getEmail())) {
			return false;
		}
		return true;
	}

	public SearchResultUser getSelectedUser() {
		return selectedItem;
	}

	/**
	 * Renders both placeholder strings and SearchResultUser rows across the two columns. Any other
	 * object gets empty text.
	 */
	private static class UsersLabelProvider implements ITableLabelProvider {
		public UsersLabelProvider() {
		}

		/**
		 * Only user rows get the user icon, and only in the name column.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if (!(element instanceof SearchResultUser)) {
				return null;
			}
			if (columnIndex == 0) {
				return PulseExplorerActivator.getImage(ModelServices
						.getInstance().getRealmScope(),
						"com.privavik.pulse.explorer.image.user");
			}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// Placeholder strings fill the first column and leave column 1 blank.
			if (element instanceof String) {
				if (columnIndex == 0) {
					return (String) element;
				} else if (columnIndex == 1) {
					return "";
				}
			}
			if (!(element instanceof SearchResultUser)) {
				return "";
			}
			SearchResultUser user = (SearchResultUser) element;
			if (columnIndex == 0) {
				return user.getDisplayName();
			} else if (columnIndex == 1) {
				return user.getEmail();
			}
			return "";
		}

		/**
		 * Listener registration is ignored; the provider never reports label changes.
		 */
		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

	}
}
