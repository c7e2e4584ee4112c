/*
 * Shows the "My Account" page for the account navigation folder as two equal columns of section
 * parts under the shared header. The left column holds account details and a notification summary.
 * The right column holds freelance information, skipped when running as private label, and a group
 * summary. Each section is added to the managed form. Links in the notification and group
 * summaries move the explorer selection to the matching navigation folder. Each part is refreshed
 * when the explorer selects the ACCOUNT folder.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.section.account.AccountDetailsSectionPart;
import com.privavik.pulse.client.common.collab.ui.section.account.FreelanceInformationSectionPart;
import com.privavik.pulse.client.common.collab.ui.section.account.GroupSummarySectionPart;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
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
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AccountNavigationFolderDetailsPage extends
    AbstractAccountDetailsPage implements IDetailsPage {

  private AccountDetailsSectionPart accountPart;
  private FreelanceInformationSectionPart freelancePart;
  /**
   * Section parts are created in createBody and reused; selectionChanged refreshes them rather
   * than rebuilding them.
   */
  private NotificationSummarySectionPart notificationPart;
  private GroupSummarySectionPart groupPart;

  public AccountNavigationFolderDetailsPage(
      ExplorerSectionPart explorerSectionPart) {
    super(explorerSectionPart);
  }

  @Override
  protected void createBody(final Composite composite, FormToolkit toolkit) {
    final IManagedForm managedForm = getManagedForm();

    // The two column composites fill the two cells of the parent layout in creation order, so
    // column1 is on the left and column2 on the right.
    Composite column1 = toolkit.createComposite(composite, SWT.NONE);
    GridLayout column1Layout = new GridLayout();
    column1Layout.marginWidth = 0;
    column1Layout.marginHeight = 0;
    column1Layout.verticalSpacing = 4;
    column1.setLayout(column1Layout);
    column1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    Composite column2 = toolkit.createComposite(composite, SWT.NONE);
    GridLayout column2Layout = new GridLayout();
    column2Layout.marginWidth = 0;
    column2Layout.marginHeight = 0;
    column2Layout.verticalSpacing = 4;
    column2.setLayout(column2Layout);
    column2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    /*
     * The account details section
     */
    accountPart = new AccountDetailsSectionPart(column1, toolkit);
    GridData accountData = new GridData(SWT.FILL, SWT.FILL, true, false);
    accountPart.getSection().setLayoutData(accountData);
    managedForm.addPart(accountPart);

    /*
     * Freelance information section, if not private label
     */
    if (!CommonCollabUIServices.getInstance().runningPrivateLabel()) {
      // freelancePart stays null when running private label, which is why selectionChanged tests
      // it before refreshing.
      freelancePart = new FreelanceInformationSectionPart(column2, toolkit);
      GridData freelanceData = new GridData(SWT.FILL, SWT.FILL, true, false);
      freelancePart.getSection().setLayoutData(freelanceData);
      managedForm.addPart(freelancePart);
    }

    /*
     * The notification list
     */
    notificationPart = new NotificationSummarySectionPart(column1,
        toolkit, getNotificationSummaryHyperlinkListener());
    GridData notificationData = new GridData(SWT.FILL, SWT.FILL, true, false);
    notificationPart.getSection().setLayoutData(notificationData);
    managedForm.addPart(notificationPart);

    /*
     * The group list
     */
    groupPart = new GroupSummarySectionPart(column2, toolkit,
        getGroupSummaryHyperlinkListener());
    GridData groupData = new GridData(SWT.FILL, SWT.FILL, true, false);
    groupPart.getSection().setLayoutData(groupData);
    managedForm.addPart(groupPart);
  }

  protected GridLayout getParentLayout() {
    // Two equal-width columns: the base class spans its info row across both, and the body's two
    // column composites take one each.
    GridLayout layout = new GridLayout(2, true);
    layout.marginWidth = 6;
    layout.marginHeight = 6;
    layout.verticalSpacing = 4;
    layout.horizontalSpacing = 8;
    
    return layout;
  }

  protected String getHeaderLabelString() {
    return "My Account";
  }

  protected String getAnonymousInfoFormTextString() {
    // The hrefs "register" and "login" are the two values the base class link listener reacts to.
    return "<form><p>Only <a href=\"register\">registered</a> users can manage their account.  Already registered? <a href=\"login\">Login</a> to access your account.</p></form>";
  }

  private IHyperlinkListener getGroupSummaryHyperlinkListener() {
    return new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        // Clicking a link in the group summary selects the groups navigation folder in the
        // explorer, which shows that folder's own details page.
        explorerSectionPart.setSelection(ModelServices.getInstance()
            .getGroupsNavigationFolder());
      }
    };
  }

  private IHyperlinkListener getNotificationSummaryHyperlinkListener() {
    return new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        explorerSectionPart.setSelection(ModelServices.getInstance()
            .getNotificationsNavigationFolder());
      }
    };
  }

  public void selectionChanged(IFormPart part, ISelection selection) {
    // Make sure the selection is from the expected source
    if (!(part instanceof ExplorerSectionPart)) {
      return;
    }

    // The selection is cast to a structured selection, and only its first element is considered.
    Object selectedElement = ((IStructuredSelection) selection)
        .getFirstElement();
    if (!(selectedElement instanceof NavigationFolder)) {
      return;
    }

    NavigationFolder navFolder = (NavigationFolder) selectedElement;
    // Folders of any other type leave the page untouched.
    if (!NavigationFolderType.ACCOUNT.equals(navFolder.getType())) {
      return;
    }

    // The active search catalog is set to null before the sections are refreshed.
    SearchUtil.getInstance().setActiveSearchCatalog(null);

    // Every section is refreshed each time the account folder is selected, including reselection;
    // the freelance part only if it was created.
    accountPart.refresh();
    if(freelancePart != null) {
      freelancePart.refresh();
    }
    notificationPart.refresh();
    groupPart.refresh();
  }
}
