/*
 * Summarizes the current member's unread notifications in a one-column table, followed by a form
 * text whose hyperlink leads to the full notifications page. The caller's hyperlink listener, when
 * not null, is attached to that text, and it is the only thing that reacts to the link. No model
 * listeners are registered, so the table changes only when refresh is called, which sets
 * ModelServices' current user as the input and lets the content provider pull that member's unread
 * notifications.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberNotification;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class NotificationSummarySectionPart extends SizzleSectionPart {

	/**
	 * May be null, in which case the link is drawn but no listener is attached.
	 */
	private final IHyperlinkListener hyperlinkListener;

	private TitledViewersScrolledComposite titledComposite;

	public NotificationSummarySectionPart(Composite parent, FormToolkit toolkit,
			IHyperlinkListener hyperlinkListener) {
		super(parent, toolkit);
		this.hyperlinkListener = hyperlinkListener;
		createContents(toolkit);
	}

	private void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("My Notifications");
		section.setImage(PulseExplorerActivator.getImage("/icons/sections48/notifications.png")); // $NON-NLS-1$
		section.setInfoMessage(getSectionInfoMessage());

		Composite client = toolkit.createComposite(getContentsParent(), SWT.NONE);
		client.setLayout(new GridLayout());
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.setClient(client);

		titledComposite = new TitledViewersScrolledComposite(client, toolkit);
		// Unlike the groups section, this composite does not grab extra space in either direction,
		// so its size comes mainly from the 80-pixel height hint.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		// set some minimum height
		gd.heightHint = 80;
		titledComposite.setLayoutData(gd);

		Composite container = (Composite) titledComposite.getContent();

		TitledTableViewer viewer = new TitledTableViewer(container, toolkit,
				new NotificationsColumnProvider(), false);
		viewer.setTitle("Notifications");
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		viewer.setContentProvider(new NotificationsContentProvider());
		viewer.setLabelProvider(new NotificationsLabelProvider());
		titledComposite.addTitledSection(viewer);

		FormText text = toolkit.createFormText(client, true);
		// FormText.setText with parseTags true and expandURLs false, so the markup is parsed and
		// plain URLs are not turned into links. The href value is not checked here; link events
		// just go to the listener.
		text.setText(
				"<form><p>Go to <a href=\"asdf\">Notifications</a> page to browse all notifications.</p></form>",
				true, false);
		GridData textGd = new GridData(SWT.FILL, SWT.FILL, true, false);
		textGd.widthHint = 200;
		text.setLayoutData(textGd);
		if (hyperlinkListener != null) {
			text.addHyperlinkListener(hyperlinkListener);
		}
		section.childrenUpdated();
	}

	/**
	 * Returns early once disposed. A new input makes the content provider fetch the member's
	 * unread notifications again, and childrenUpdated lets the section react to the changed rows.
	 */
	public final void refresh() {
		if (getSection().isDisposed())
			return;

		RealmMember user = ModelServices.getInstance().getCurrentUser();
		titledComposite.setInput(user);
		getSection().childrenUpdated();
	}

	private String getSectionInfoMessage() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<form>");

		buffer.append("<p><b>About My Notifications</b></p>");
		buffer.append("<p>");
		buffer.append("This is a summary view of your notifications.  Click the hyperlink to go to ");
		buffer.append("the Notifications page to manage your notifications.");
		buffer.append("</p>");
		buffer.append("</form>");
		return buffer.toString();
	}

	/**
	 * Has a single column, so the index is ignored by both getColumnName and getColumnStyle.
	 */
	private static class NotificationsColumnProvider implements IColumnProvider {

		public int getNumberOfColumns() {
			return 1;
		}

		public String getColumnName(int index) {
			return "notification";
		}

		public int getColumnStyle(int index) {
			return SWT.LEFT;
		}

	}

	private static class NotificationsContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			// Only unread notifications are listed; any input that is not a RealmMember gives an
			// empty table.
			if (inputElement instanceof RealmMember) {
				return ((RealmMember) inputElement).getUnreadNotifications().toArray();
			}
			return new Object[0];
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	private static class NotificationsLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		/**
		 * Every notification gets the same image, looked up in a SystemOverrideScope; other
		 * columns and elements get none.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0 && element instanceof RealmMemberNotification) {
				return PulseExplorerActivator.getImage(new SystemOverrideScope(),
						"com.privavik.pulse.explorer.image.notification");
			}
			return null;
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		/**
		 * Only column 0 shows text, the notification's displayed message.
		 */
		public String getColumnText(Object element, int columnIndex) {
			if (element instanceof RealmMemberNotification) {
				if (columnIndex == 0) {
					return ((RealmMemberNotification) element).getDisplayedMessage();
				}
			}
			return ""; // $NON-NLS-1$
		}

	}
}
