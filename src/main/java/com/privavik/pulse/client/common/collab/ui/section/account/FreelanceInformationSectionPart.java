package com.privavik.pulse.client.common.collab.ui.section.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.model.User;
import com.privavik.pulse2.model.UserEnablement;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section telling whether the current user has the paid Freelance access (its label is the
 * system property com.privavik.pulse.client.freelance.label): none, a trial, active, or expired,
 * with its end date. It only shows the user's enablement as the server has it; links open the
 * portal pages in the browser.
 */
public class FreelanceInformationSectionPart extends SizzleSectionPart {

	private static final String LABEL_KEY = "com.privavik.pulse.client.freelance.label"; //$NON-NLS-1$

	private static final String PORTAL_URL_KEY = "com.privavik.pulse.common.portal.freelance.url"; //$NON-NLS-1$

	private final FormText text;

	/**
	 * Creates the section in the parent.
	 */
	public FreelanceInformationSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		SizzleSection section = getSection();
		section.setText(getLabel());
		text = toolkit.createFormText(getContentsParent(), true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 200;
		text.setLayoutData(data);
		text.setText("", false, false); //$NON-NLS-1$
		text.addHyperlinkListener(new BrowserServices());
		section.setClient(text);
		section.childrenUpdated();
	}

	/**
	 * Shows the current user's Freelance access as the server has it.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if (text.isDisposed()) {
			return;
		}
		String label = escape(getLabel());
		UserEnablement enablement = getFreelanceEnablement();
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		StringBuilder buffer = new StringBuilder("<form><p>"); //$NON-NLS-1$
		if (enablement == null) {
			buffer.append("Your account does not have ").append(label).append(" access."); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			Date expiresOn = enablement.getExpiresOn();
			if (expiresOn != null && expiresOn.before(new Date())) {
				buffer.append("Your ").append(label).append(" access ended on ") //$NON-NLS-1$ //$NON-NLS-2$
						.append(dateFormat.format(expiresOn)).append('.');
			} else if (enablement.isTrial()) {
				buffer.append("You are trying ").append(label); //$NON-NLS-1$
				if (expiresOn != null) {
					buffer.append("; the trial ends on ").append(dateFormat.format(expiresOn)); //$NON-NLS-1$
				}
				buffer.append('.');
			} else {
				buffer.append("Your account has ").append(label).append(" access"); //$NON-NLS-1$ //$NON-NLS-2$
				if (expiresOn != null) {
					buffer.append(" until ").append(dateFormat.format(expiresOn)); //$NON-NLS-1$
				}
				buffer.append('.');
			}
		}
		buffer.append("</p>"); //$NON-NLS-1$
		String portal = PropertyServices.getStringProperty(PORTAL_URL_KEY, new SystemOverrideScope());
		if (portal != null && portal.length() > 0) {
			buffer.append("<p><a href=\"").append(escape(portal)).append("\">Learn more about ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(label).append("</a></p>"); //$NON-NLS-1$
		}
		buffer.append("</form>"); //$NON-NLS-1$
		text.setText(buffer.toString(), true, false);
		getSection().childrenUpdated();
	}

	/**
	 * Returns the current user's Freelance enablement, or null when he has none.
	 */
	private static UserEnablement getFreelanceEnablement() {
		int userID = CommonCollabUIServices.getInstance().getUserID();
		Object found = userID < 0 ? null : ModelContext.createModelContext().get(User.class, userID);
		if (!(found instanceof User) || ((User) found).getEnablements() == null) {
			return null;
		}
		for (UserEnablement enablement : ((User) found).getEnablements()) {
			if (enablement.getType() == UserEnablementType.FREELANCE) {
				return enablement;
			}
		}
		return null;
	}

	private static String getLabel() {
		return PropertyServices.getStringProperty(LABEL_KEY, new SystemOverrideScope(), "Freelance Team Edition"); //$NON-NLS-1$
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
