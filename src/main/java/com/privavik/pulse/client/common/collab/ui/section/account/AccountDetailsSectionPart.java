package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.User;
import com.privavik.pulse2.model.UserEmail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section with the current user's account: his name, user name, e-mail addresses and the realms
 * he is a member of, read from the server on each refresh.
 */
public class AccountDetailsSectionPart extends SizzleSectionPart {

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
		text.setText("", false, false); //$NON-NLS-1$
		section.setClient(text);
		section.childrenUpdated();
	}

	/**
	 * Shows the current user's account as the server has it.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if (text.isDisposed()) {
			return;
		}
		StringBuilder buffer = new StringBuilder("<form>"); //$NON-NLS-1$
		int userID = CommonCollabUIServices.getInstance().getUserID();
		Object found = userID < 0 ? null : ModelContext.createModelContext().get(User.class, userID);
		if (!(found instanceof User)) {
			buffer.append("<p>Your account information is not available.</p>"); //$NON-NLS-1$
		} else if (((User) found).isAnonymous()) {
			buffer.append("<p>You are using Pulse without an account.</p>"); //$NON-NLS-1$
		} else {
			User user = (User) found;
			appendValue(buffer, "Name", user.getDisplayName()); //$NON-NLS-1$
			appendValue(buffer, "User name", user.getName()); //$NON-NLS-1$
			List<String> emails = new ArrayList<String>();
			for (UserEmail email : user.getEmails()) {
				emails.add(email.isVerified() ? email.getId() : email.getId() + " (not verified)"); //$NON-NLS-1$
			}
			Collections.sort(emails);
			appendValue(buffer, "E-mail", join(emails)); //$NON-NLS-1$
			List<String> realms = new ArrayList<String>();
			for (RealmMember member : user.getRealms()) {
				Realm realm = member.getRealm();
				if (realm != null) {
					realms.add(realm.getName());
				}
			}
			Collections.sort(realms);
			appendValue(buffer, "Realms", join(realms)); //$NON-NLS-1$
		}
		buffer.append("</form>"); //$NON-NLS-1$
		text.setText(buffer.toString(), true, false);
		getSection().childrenUpdated();
	}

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

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
}
