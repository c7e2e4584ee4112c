package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.tools.explorer.ui.dialogs.BlueprintBrandingDialog;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * The Overview tab of a profile: its name, description, program group and workspace name. For a
 * profile kept on the server its owner edits them in the BlueprintBrandingDialog; the new values
 * go to the member blueprint, and its name and description, as the profile's personal branding,
 * to its requirements.
 */
public class OverviewTabFormPart extends ClientBlueprintTabFormPart {

	private FormText brandingText;

	private Hyperlink editLink;

	/**
	 * Creates the part; its contents are created when the tab is first shown.
	 */
	public OverviewTabFormPart() {
	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		Composite composite = toolkit.createComposite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));
		brandingText = toolkit.createFormText(composite, true);
		GridData textData = new GridData(SWT.FILL, SWT.TOP, true, false);
		textData.widthHint = 200;
		brandingText.setLayoutData(textData);
		editLink = toolkit.createHyperlink(composite, "Edit Branding...", SWT.NONE); //$NON-NLS-1$
		editLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				editBranding();
			}
		});
		load();
	}

	@Override
	protected void load() {
		if (brandingText == null || brandingText.isDisposed()) {
			return;
		}
		LazyBlueprint blueprint = getBlueprint();
		RealmMemberBlueprint rmb = blueprint == null ? null : findMemberBlueprint(blueprint);
		StringBuilder text = new StringBuilder("<form>"); //$NON-NLS-1$
		if (rmb != null) {
			row(text, "Name", rmb.getTitle()); //$NON-NLS-1$
			row(text, "Description", rmb.getDescription()); //$NON-NLS-1$
			row(text, "Program group", rmb.getProgramGroupName()); //$NON-NLS-1$
			row(text, "Workspace name", rmb.getWorkspaceName()); //$NON-NLS-1$
		} else if (blueprint != null) {
			row(text, "Name", blueprint.getBranding().getTitle()); //$NON-NLS-1$
			row(text, "Description", blueprint.getBranding().getDescription()); //$NON-NLS-1$
		}
		text.append("</form>"); //$NON-NLS-1$
		brandingText.setText(text.toString(), true, false);
		editLink.setEnabled(rmb != null);
		brandingText.getParent().layout(true, true);
	}

	private static void row(StringBuilder text, String label, String value) {
		text.append("<p><b>").append(label).append(":</b> "); //$NON-NLS-1$ //$NON-NLS-2$
		text.append(escape(value == null ? "" : value)).append("</p>"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	/**
	 * Opens the branding dialog on the profile and keeps what the user chose.
	 */
	public void editBranding() {
		LazyBlueprint blueprint = getBlueprint();
		RealmMemberBlueprint rmb = blueprint == null ? null : findMemberBlueprint(blueprint);
		if (rmb == null) {
			return;
		}
		BlueprintBrandingDialog dialog = new BlueprintBrandingDialog(brandingText.getShell(), rmb);
		if (dialog.open() != Window.OK) {
			return;
		}
		rmb.setTitle(dialog.getTitle());
		rmb.setDescription(dialog.getDescription());
		rmb.setProgramGroupName(dialog.getProgramGroup());
		rmb.setWorkspaceName(dialog.getWorkspaceName());
		try {
			ClientBlueprintBranding branding = null;
			for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)) {
				if (requirement instanceof ClientBlueprintBranding) {
					branding = (ClientBlueprintBranding) requirement;
					blueprint.removeRequirement(ClientBlueprintRequirementScope.PERSONAL, branding);
					break;
				}
			}
			branding = branding == null ? new ClientBlueprintBranding() : branding;
			branding.setTitle(dialog.getTitle());
			branding.setShortcutName(dialog.getTitle());
			branding.setDescription(dialog.getDescription());
			blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, branding);
			// reading it again tells the page and the lists that its name changed
			blueprint.syncNow(false);
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Unable to change the profile's branding", e); //$NON-NLS-1$
			MessageDialog.openError(brandingText.getShell(), "Edit Profile Branding", //$NON-NLS-1$
					"Unable to change the profile's branding; please try again later."); //$NON-NLS-1$
		}
		load();
	}
}
