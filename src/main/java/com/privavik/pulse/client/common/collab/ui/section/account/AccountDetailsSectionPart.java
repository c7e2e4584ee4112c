/*
 * Builds the account section's markup from the server's User for the current user id each time
 * refresh runs, and answers its two kinds of link. refresh writes hrefs "name" and
 * "verify:<address>"; the listener sends them to changeName and verify. Both of those call
 * ModelServices and then refresh, so the text follows the server after every action. Names, user
 * name and addresses go through escape before they enter the markup.
 */
package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.User;
import com.privavik.pulse2.model.UserEmail;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section with the current user's account: his name, user name, e-mail addresses and the realms
 * he is a member of, read from the server on each refresh. Links change the name and verify an
 * address that is not verified yet.
 */
public class AccountDetailsSectionPart extends SizzleSectionPart {

	/**
	 * The single widget holding the whole section; refresh replaces its entire content each time.
	 */
	private final FormText text;

	/**
	 * Creates the section in the parent.
	 */
	public AccountDetailsSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		SizzleSection section = getSection();
		section.setText("Account Details"); //$NON-NLS-1$
		text = toolkit.createFormText(getContentsParent(), true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 200;
		text.setLayoutData(data);
		// Stays empty, with tags not parsed, until the first refresh fills it.
		text.setText("", false, false); //$NON-NLS-1$
		text.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Only refresh writes hrefs here, and every one is a string. The markup parser
				// turns the escaped entities back into characters, so the text after "verify:" is
				// the address as stored, which verify compares with each email id.
				String href = (String) e.getHref();
				if ("name".equals(href)) { //$NON-NLS-1$
					changeName();
				} else if (href.startsWith("verify:")) { //$NON-NLS-1$
					verify(href.substring("verify:".length())); //$NON-NLS-1$
				}
			}
		});
		section.setClient(text);
		section.childrenUpdated();
	}

	/**
	 * Shows the current user's account as the server has it.
	 */
	@Override
	public void refresh() {
		super.refresh();
		// refresh can arrive after the section's widgets are disposed; writing to the text then
		// would fail.
		if (text.isDisposed()) {
			return;
		}
		StringBuilder buffer = new StringBuilder("<form>"); //$NON-NLS-1$
		int userID = CommonCollabUIServices.getInstance().getUserID();
		// The id -1 means no user is set, so the server is not asked. A missing user gives null,
		// which the instanceof test below treats like any non-User.
		Object found = userID < 0 ? null : ModelContext.createModelContext().get(User.class, userID);
		if (!(found instanceof User)) {
			buffer.append("<p>Your account information is not available.</p>"); //$NON-NLS-1$
		} else if (((User) found).isAnonymous()) {
			buffer.append("<p>You are using Pulse without an account.</p>"); //$NON-NLS-1$
		} else {
			User user = (User) found;
			buffer.append("<p><b>Name:</b> ").append(escape(String.valueOf(user.getDisplayName()))) //$NON-NLS-1$
					.append(" <a href=\"name\">Change...</a></p>"); //$NON-NLS-1$
			appendValue(buffer, "User name", user.getName()); //$NON-NLS-1$
			List<String> emails = new ArrayList<String>();
			for (UserEmail email : user.getEmails()) {
				emails.add(email.isVerified() ? escape(email.getId()) : escape(email.getId())
						+ " (not verified, <a href=\"verify:" + escape(email.getId()) + "\">verify</a>)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Collections.sort(emails);
			if (!emails.isEmpty()) {
				buffer.append("<p><b>E-mail:</b> ").append(join(emails)).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			List<String> realms = new ArrayList<String>();
			for (RealmMember member : user.getRealms()) {
				Realm realm = member.getRealm();
				if (realm != null) {
					realms.add(realm.getName());
				}
			}
			Collections.sort(realms);
			// When the user is in no realm, the joined string is empty and appendValue writes no
			// Realms line.
			appendValue(buffer, "Realms", join(realms)); //$NON-NLS-1$
		}
		buffer.append("</form>"); //$NON-NLS-1$
		// Tags are parsed this time, so the links and bold labels render; URLs in plain text are
		// not turned into links.
		text.setText(buffer.toString(), true, false);
		getSection().childrenUpdated();
	}

	/**
	 * Asks for a new display name and has the server change it.
	 */
	private void changeName() {
		InputDialog dialog = new InputDialog(getSection().getShell(), "Change Name", //$NON-NLS-1$
				"Enter your name as others should see it.", //$NON-NLS-1$
				CommonCollabUIServices.getInstance().getUser().getDisplayName(), new IInputValidator() {
					public String isValid(String newText) {
						// Only a blank name is refused; the name is trimmed again before it is
						// sent.
						return newText.trim().length() == 0 ? "You must enter a name." : null; //$NON-NLS-1$
					}
				});
		if (dialog.open() != Window.OK) {
			return;
		}
		try {
			ModelServices.getInstance().changeDisplayName(dialog.getValue().trim());
			// Reading the user again updates the ClientUser whose display name seeds this dialog
			// next time. A failure here reaches the same error dialog as a failed change.
			CommonCollabUIServices.getInstance().refreshCurrentUser();
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not change the name", e); //$NON-NLS-1$
			MessageDialog.openError(getSection().getShell(), "Change Name", "Your name could not be changed."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Runs on success and on failure, so the section shows whatever name the server now has.
		refresh();
	}

	/**
	 * Asks the server to verify the current user's e-mail address.
	 */
	private void verify(String address) {
		// The user is read again, so only an address the server still lists for him is verified.
		Object found = ModelContext.createModelContext().get(User.class, CommonCollabUIServices.getInstance().getUserID());
		if (!(found instanceof User)) {
			return;
		}
		for (UserEmail email : ((User) found).getEmails()) {
			if (address.equals(email.getId())) {
				boolean failed;
				try {
					// verifyEmail answers true when the server reports an error
					failed = ModelServices.getInstance().verifyEmail(email);
					// Runs only when verifyEmail returned without throwing.
					ModelServices.getInstance().refreshNotifications();
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not verify " + address, e); //$NON-NLS-1$
					failed = true;
				}
				if (failed) {
					MessageDialog.openError(getSection().getShell(), "Verify E-mail", //$NON-NLS-1$
							"The address " + address + " could not be verified."); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		// Redraws so a newly verified address loses its verify link.
		refresh();
	}

	/**
	 * Null or empty values produce no line at all, rather than a bare label.
	 */
	private static void appendValue(StringBuilder buffer, String label, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		buffer.append("<p><b>").append(label).append(":</b> ").append(escape(value)).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String join(List<String> values) {
		StringBuilder result = new StringBuilder();
		for (String value : values) {
			if (result.length() > 0) {
				result.append(", "); //$NON-NLS-1$
			}
			result.append(value);
		}
		return result.toString();
	}

	/**
	 * & is replaced first so the entities added by the later replacements are not escaped again;
	 * "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
