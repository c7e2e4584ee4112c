/*
 * Shows a support web page inside an explorer section when the user selects the custom navigation
 * folder that stands for it. The constructor builds a margin-free container holding a browser that
 * fills the section. Each selection change from an explorer section passes a chain of early-return
 * checks. Only then does the page load, from a single sign-on URL or else the folder's own URL.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SupportSectionPart extends SizzleSectionPart implements IPartSelectionListener {
	
	private Browser browser;

	public SupportSectionPart(SizzleSection section, FormToolkit toolkit) {
		super(section);
		Composite container = toolkit.createComposite(section, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);
		section.setClient(container);	
		toolkit.paintBordersFor(container);
		
		// The browser is kept in a field because selectionChanged later checks its visibility and
		// points it at a new URL.
		browser = new Browser(container, PulseExplorerActivator.getBrowserStyle());
		toolkit.adapt(browser);
		// The browser grabs all spare space in both directions, with hints of 150 high and 50 wide
		// as its preferred size.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 150;
		gd.widthHint = 50;
		browser.setLayoutData(gd);

		// Tells the section that its client was replaced, after the browser has been added.
		section.childrenUpdated();
	}
	
	public void selectionChanged(IFormPart part, ISelection selection) {
		if (!(part instanceof ExplorerSectionPart)) 
			return;
		if (selection.isEmpty())
			return;
		
		// A hidden browser skips the sign-on request and the page load.
		if (!browser.isVisible())
			return;
		
		// Only the first selected element is looked at; the selection is cast to a structured one.
		Object o = ((IStructuredSelection)selection).getFirstElement();
		if (!(o instanceof NavigationFolder)) 
			return;
		
		NavigationFolder nf = (NavigationFolder)o;
		if (!NavigationFolderType.CUSTOM.equals(nf.getType()))
			return;
		
		String customTypeId = nf.getCustomTypeId();
		// Only a folder whose custom type id is exactly "pulseSupportPage" goes on; null or empty
		// ids stop here.
		if (customTypeId == null || customTypeId.length() < 1 ||
			!customTypeId.equals("pulseSupportPage"))
			return;
		
		SearchUtil.getInstance().setActiveSearchCatalog(null);
		String url = ModelServices.getInstance().doSingleSignon();
		// A null or empty sign-on URL falls back to the folder's own URL.
		if (url == null || url.length() < 1)
			url = nf.getUrl();
		browser.setUrl(url);
		
		// Lays out the section again, with all descendants, once the URL is set.
		getSection().layout(true, true);
	}

}
