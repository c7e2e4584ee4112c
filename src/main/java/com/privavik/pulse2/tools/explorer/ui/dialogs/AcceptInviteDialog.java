/*
 * Lists the current user's pending group invitations in a single-selection table and answers the
 * selected one through ModelServices. JFace runs createDialogArea before
 * createButtonsForButtonBar, so the table and message label exist when the buttons are built; only
 * then is the list first filled, because updateSelection enables Accept and Decline through
 * getButton. Each answer goes to the server and the invitation joins the answered set. The list is
 * then rebuilt from the user's notifications with answered ones skipped, so a handled invitation
 * leaves the table even if the model still shows its membership as pending.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberNotification;
import com.privavik.pulse2.model.UserInvitedToGroupNotification;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lists the group invitations the current user has not answered yet and lets him accept or
 * decline each, without going to the notifications page.
 */
public class AcceptInviteDialog extends Dialog {

	/**
	 * Both ids lie above CLIENT_ID, so buttonPressed can tell them from the standard ids and keep
	 * them away from super.buttonPressed.
	 */
	private static final int ACCEPT_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int DECLINE_ID = IDialogConstants.CLIENT_ID + 2;

	private TableViewer viewer;
	private Label messageLabel;

	/**
	 * Invitations answered while the dialog is open; they leave the list at once.
	 */
	private final Set<UserInvitedToGroupNotification> answered = new HashSet<UserInvitedToGroupNotification>();

	public AcceptInviteDialog(Shell shell) {
		super(shell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Accept Invitation");
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Label label = new Label(composite, SWT.WRAP);
		label.setText("Select an invitation to join a group and accept or decline it.");
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// SINGLE selection matters: getSelectedInvitation reads only the first element.
		viewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				// Every element comes from refreshInvitations and is an invitation, shown by its
				// displayed title.
				return ((RealmMemberNotification) element).getDisplayedTitle();
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateSelection();
			}
		});

		messageLabel = new Label(composite, SWT.WRAP);
		GridData messageData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The fixed hints keep the wrapping label from sizing the dialog to whatever message it
		// shows.
		messageData.widthHint = 400;
		messageData.heightHint = 60;
		messageLabel.setLayoutData(messageData);
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Accept is the default button, so Enter accepts the selected invitation.
		createButton(parent, ACCEPT_ID, "Accept", true);
		createButton(parent, DECLINE_ID, "Decline", false);
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
		// Must follow the button creation: updateSelection calls setEnabled on getButton's result,
		// which is null before the button exists.
		refreshInvitations();
	}

	protected void buttonPressed(int buttonId) {
		if (buttonId == ACCEPT_ID || buttonId == DECLINE_ID) {
			// The dialog stays open after an answer, so several invitations can be handled in
			// turn.
			answer(buttonId == ACCEPT_ID);
		} else if (buttonId == IDialogConstants.CLOSE_ID) {
			// Close ends the dialog with OK; answers already sent stay sent.
			setReturnCode(OK);
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Accepts or declines the selected invitation on the server, then lists the rest.
	 */
	private void answer(boolean accept) {
		UserInvitedToGroupNotification invitation = getSelectedInvitation();
		// With nothing selected both buttons are disabled, so this only guards.
		if (invitation == null)
			return;
		try {
			if (accept)
				ModelServices.getInstance().acceptGroupInvitation(invitation);
			else
				ModelServices.getInstance().declineGroupInvitation(invitation);
			// Reached only when the server call returns without an exception, so a failed
			// invitation stays listed and can be tried again.
			answered.add(invitation);
		} catch (Exception e) {
			Logger.getLogger(AcceptInviteDialog.class.getName()).log(Level.SEVERE,
					"Error answering group invitation", e);
			MessageDialog.openError(getShell(), "Accept Invitation",
					"The invitation could not be " + (accept ? "accepted" : "declined") + ".");
		}
		// Runs after success and failure alike, so the table and buttons match the current state
		// either way.
		refreshInvitations();
	}

	/**
	 * Lists the current user's invitations whose membership is still pending and not answered
	 * here; none shows a message instead.
	 */
	private void refreshInvitations() {
		List<UserInvitedToGroupNotification> invitations = new ArrayList<UserInvitedToGroupNotification>();
		RealmMember user = ModelServices.getInstance().getCurrentUser();
		// With no current user the list stays empty and the "no pending invitations" text is
		// shown.
		if (user != null) {
			for (RealmMemberNotification notification : user.getAllNotifications()) {
				// The answered set is a HashSet, so an invitation is skipped when it is equal to
				// one answered here.
				if (!(notification instanceof UserInvitedToGroupNotification) || answered.contains(notification))
					continue;
				RealmGroupMember membership = ((UserInvitedToGroupNotification) notification).getGroupMembership();
				// Invitations without a membership, or whose membership is no longer pending, are
				// left out.
				if (membership != null && membership.isPendingAccess())
					invitations.add((UserInvitedToGroupNotification) notification);
			}
		}
		viewer.setInput(invitations);
		// Selecting on the Table widget fires no viewer selection event, so updateSelection is
		// called explicitly next.
		if (!invitations.isEmpty())
			viewer.getTable().select(0);
		updateSelection();
		// Set after updateSelection, which would otherwise clear the label to an empty string.
		if (invitations.isEmpty())
			messageLabel.setText("You have no pending invitations.");
	}

	/**
	 * Shows the selected invitation's message and enables Accept and Decline while one is selected.
	 */
	private void updateSelection() {
		UserInvitedToGroupNotification invitation = getSelectedInvitation();
		// A null displayed message shows as an empty label.
		messageLabel.setText(invitation == null || invitation.getDisplayedMessage() == null ? ""
				: invitation.getDisplayedMessage());
		getButton(ACCEPT_ID).setEnabled(invitation != null);
		getButton(DECLINE_ID).setEnabled(invitation != null);
	}

	private UserInvitedToGroupNotification getSelectedInvitation() {
		// An empty selection gives null, which disables Accept and Decline.
		Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		return (UserInvitedToGroupNotification) selected;
	}

	protected Point getInitialSize() {
		return new Point(450, 350);
	}
}
