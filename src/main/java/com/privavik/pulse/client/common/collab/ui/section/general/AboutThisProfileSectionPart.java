package com.privavik.pulse.client.common.collab.ui.section.general;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section about the profile the form shows (its input, a LazyBlueprint): its description, whom it
 * is for, whether it is shared, and where it is installed.
 */
public class AboutThisProfileSectionPart extends SizzleSectionPart {

	private FormText text;

	private LazyBlueprint blueprint;

	/**
	 * Creates the section in the parent.
	 */
	public AboutThisProfileSectionPart(Composite parent, FormToolkit toolkit) {
		super(parent, toolkit);
		SizzleSection section = getSection();
		section.setText("About This Profile"); //$NON-NLS-1$
		text = toolkit.createFormText(getContentsParent(), true);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.setText("", false, false); //$NON-NLS-1$
		section.setClient(text);
		section.childrenUpdated();
	}

	/**
	 * Shows the profile when it is the form's input.
	 */
	@Override
	public boolean setFormInput(Object input) {
		if (input instanceof LazyBlueprint) {
			blueprint = (LazyBlueprint) input;
			return true;
		}
		return false;
	}

	/**
	 * The profile is shown afresh on every refresh of the form, as its state changes.
	 */
	@Override
	public boolean isStale() {
		return true;
	}

	@Override
	public void refresh() {
		super.refresh();
		if (blueprint == null || text.isDisposed()) {
			return;
		}
		ClientBlueprintBranding branding = blueprint.getBranding();
		StringBuilder buffer = new StringBuilder("<form>"); //$NON-NLS-1$
		if (branding.getDescription() != null && branding.getDescription().length() > 0) {
			buffer.append("<p>").append(escape(branding.getDescription())).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (branding.getAudience() != null && branding.getAudience().length() > 0) {
			buffer.append("<p>For use by ").append(escape(branding.getAudience())).append(".</p>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (blueprint.isOrphanedFromServer()) {
			buffer.append("<p>This profile is no longer managed by the server.</p>"); //$NON-NLS-1$
		} else if (blueprint.isShared()) {
			buffer.append("<p>This profile is shared with other users.</p>"); //$NON-NLS-1$
		} else {
			buffer.append("<p>This profile is yours alone.</p>"); //$NON-NLS-1$
		}
		File folder = blueprint.getInstallFolder();
		if (blueprint.isInstalled() && folder != null) {
			buffer.append("<p>Installed in ").append(escape(folder.getAbsolutePath())).append(".</p>"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			buffer.append("<p>Not installed yet.</p>"); //$NON-NLS-1$
		}
		buffer.append("</form>"); //$NON-NLS-1$
		text.setText(buffer.toString(), true, false);
		getSection().childrenUpdated();
	}

	/**
	 * Escapes the markup characters of a text for a form text.
	 */
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
