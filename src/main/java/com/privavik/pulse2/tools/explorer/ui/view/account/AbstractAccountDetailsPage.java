/*
 * Builds the common top of an account details page in an Eclipse form and leaves the rest to a
 * subclass. The top is a large bold header label, a form text with register and login links, and
 * an info icon; createBody then fills the remaining space. Subclasses supply the parent grid
 * layout, the header text and the link markup. The constructor registers the page for user-change
 * events and dispose unregisters it. Each change schedules a UI-thread re-check that shows the
 * link text and icon only when there is no user or the user is anonymous.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.wizards.RegistrationUIHelper;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.widget.ReflectedLabel;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractAccountDetailsPage extends AbstractFormPart
    implements IDetailsPage, IUserChangedListener {

  /**
   * Subclass hyperlink listeners use this to move the explorer selection, and the register and
   * login links use its section's shell as the wizard parent.
   */
  protected ExplorerSectionPart explorerSectionPart;
  /**
   * Both widgets are null until createContents runs, so userChanged checks the form text before
   * scheduling any update.
   */
  private FormText anonymousInfoFormText;
  private Label anonymousInfoImageLabel;

  public AbstractAccountDetailsPage(ExplorerSectionPart explorerSectionPart) {
    this.explorerSectionPart = explorerSectionPart;
    // Registration happens at construction, so change events can arrive before createContents has
    // built the widgets.
    CommonCollabUIServices.getInstance().addUserChangedListener(this);
  }

  @Override
  public void createContents(final Composite composite) {
    FormToolkit toolkit = getManagedForm().getToolkit();

    // The info row below is given a span equal to this layout's column count, so it sits above the
    // whole body as one full-width row.
    GridLayout parentLayout = getParentLayout();
    composite.setLayout(parentLayout);

    Composite infoComposite = toolkit.createComposite(composite, SWT.NONE);
    GridLayout layout = new GridLayout(3, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.horizontalSpacing = 4;

    infoComposite.setLayout(layout);
    GridData data;
    // For example, a two-column parent gives the info row a horizontal span of 2, while a
    // single-column parent needs no span.
    if(parentLayout.numColumns > 1) {
      data = new GridData(SWT.FILL, SWT.FILL, true, false, parentLayout.numColumns, 1);
    } else {
      data = new GridData(SWT.FILL, SWT.FILL, true, false);
    }
    
    infoComposite.setLayoutData(data);

    /*
     * Header label  
     */
    final ReflectedLabel label = new ReflectedLabel(infoComposite);
    Color color = toolkit.getColors()
        .getColor(IFormColors.H_GRADIENT_START);
    // Each channel is halved with integer division, so a gradient start of (200, 221, 240) gives a
    // header colour of (100, 110, 120).
    final Color headerColor = new Color(composite.getDisplay(), color
        .getRed() / 2, color.getGreen() / 2, color.getBlue() / 2);
    label.setForeground(headerColor);
    label.setBackground(composite.getBackground());

    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

    Font old = label.getFont();
    FontData[] fd = old.getFontData();

    // Only the first FontData entry is used; its height is doubled and bold is added, so a 9-point
    // label font becomes 18-point bold.
    final Font headerFont = new Font(old.getDevice(), fd[0].getName(), (int) (fd[0]
        .getHeight() * 2.0), fd[0].getStyle() | SWT.BOLD);
    label.setFont(headerFont);
    // The header colour and font are made for this label alone and go with it.
    label.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        headerColor.dispose();
        headerFont.dispose();
      }
    });
    label.setText(getHeaderLabelString());

    anonymousInfoFormText = toolkit.createFormText(infoComposite, true);
    GridData formTextData = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
    anonymousInfoFormText.setLayoutData(formTextData);
    PulseToolkit.getDefault().adaptFormText(toolkit, anonymousInfoFormText);
    // The href values must match those in the subclass markup, "register" and "login"; any other
    // href is ignored.
    anonymousInfoFormText.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        if(e.getHref().equals("register")) { //$NON-NLS-1$
          RegistrationUIHelper.openRegistrationWizard(explorerSectionPart.getSection().getShell());
        } else if(e.getHref().equals("login")) { //$NON-NLS-1$
          RegistrationUIHelper.openLoginWizard(explorerSectionPart.getSection().getShell());
        }
      }
    });
    // The second argument asks FormText to parse the markup tags, and the third leaves URLs in the
    // text as plain text.
    anonymousInfoFormText.setText(getAnonymousInfoFormTextString(), true, false);

    anonymousInfoImageLabel = toolkit.createLabel(infoComposite, ""); //$NON-NLS-1$
    GridData imageLabelData = new GridData(SWT.FILL, SWT.FILL, false, false);
    anonymousInfoImageLabel.setLayoutData(imageLabelData);
    Image image = PulseExplorerActivator.getImage("/icons/actions24/info.png"); //$NON-NLS-1$
    anonymousInfoImageLabel.setImage(image);
    // Sets the initial visibility from the current user, since no change event may ever arrive.
    updateAnonymousInfoVisibility();

    // The body is added after the info row, so in grid order it fills the cells below it.
    createBody(composite, toolkit);
  }
  
  protected abstract void createBody(Composite composite, FormToolkit toolkit);
  protected abstract GridLayout getParentLayout();
  protected abstract String getHeaderLabelString();
  protected abstract String getAnonymousInfoFormTextString();

  protected void updateAnonymousInfoVisibility() {
    ClientUser clientUser = CommonCollabUIServices.getInstance().getUser();
    // A missing user is treated the same as an anonymous one, so the register and login prompt
    // shows.
    boolean show = clientUser == null ? true : clientUser.isAnonymous();
    anonymousInfoFormText.setVisible(show);
    anonymousInfoImageLabel.setVisible(show);
  }

  public void userChanged(int changeState) {
    // The update goes through asyncExec so it runs on the display's UI thread, which SWT requires
    // for widget access; nothing is scheduled once the display is disposed.
    if (anonymousInfoFormText != null && !anonymousInfoFormText.getDisplay().isDisposed()) {
      anonymousInfoFormText.getDisplay().asyncExec(
          new Runnable() {
            public void run() {
              updateAnonymousInfoVisibility();
            }
          });
    }
  }

  @Override
  public void dispose() {
    // Removes the listener registered in the constructor before the form part itself is disposed.
    CommonCollabUIServices.getInstance().removeUserChangedListener(this);
    super.dispose();
  }
}
