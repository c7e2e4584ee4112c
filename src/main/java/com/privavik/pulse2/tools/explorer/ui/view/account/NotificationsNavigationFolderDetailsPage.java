/*
 * Details page for the notifications navigation folder. createBody builds a
 * NotificationsSectionPart that fills the parent and registers it with the managed form.
 * selectionChanged refreshes that part only when the explorer part selects a folder of type
 * NOTIFICATIONS, and it clears the active search catalog first.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class NotificationsNavigationFolderDetailsPage extends AbstractAccountDetailsPage implements IDetailsPage {

	private NotificationsSectionPart notificationsPart;

	public NotificationsNavigationFolderDetailsPage(ExplorerSectionPart explorerSectionPart) {
		super(explorerSectionPart);
	}

	@Override
	protected void createBody(Composite parent, FormToolkit toolkit) {
		IManagedForm mform = getManagedForm();
		notificationsPart = new NotificationsSectionPart(parent, toolkit, explorerSectionPart);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		notificationsPart.getSection().setLayoutData(gd);

		// Adding the part to the managed form puts it under the form's part lifecycle, including
		// dispose.
		mform.addPart(notificationsPart);
	}

	@Override
	protected GridLayout getParentLayout() {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 6;
		layout.marginHeight = 6;
		layout.verticalSpacing = 4;
		layout.horizontalSpacing = 8;
		return layout;
	}

	@Override
	protected String getHeaderLabelString() {
		return "Notifications";
	}

	/**
	 * Markup for anonymous users; it has two links with the hrefs "register" and "login".
	 */
	@Override
	protected String getAnonymousInfoFormTextString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<form>");
		sb.append("<p>Only <a href=\"register\">registered</a> users");
		sb.append(" can receive notifications.  Already registered? ");
		sb.append("<a href=\"login\">Login</a> to access your notifications.</p>");
		sb.append("</form>");
		return sb.toString();
	}

	/**
	 * Each guard returns silently: the selection must come from an ExplorerSectionPart, its first
	 * element must be a NavigationFolder, and that folder's type must be NOTIFICATIONS. The
	 * selection is cast to IStructuredSelection without a check, so the explorer part is assumed
	 * to publish structured selections.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {

		if (!(part instanceof ExplorerSectionPart))
			return;
		Object obj = ((IStructuredSelection) selection).getFirstElement();
		if (!(obj instanceof NavigationFolder))
			return;

		NavigationFolder folder = (NavigationFolder) obj;
		if (!NavigationFolderType.NOTIFICATIONS.equals(folder.getType()))
			return;

		SearchUtil.getInstance().setActiveSearchCatalog(null);

		notificationsPart.refresh();
	}
}
