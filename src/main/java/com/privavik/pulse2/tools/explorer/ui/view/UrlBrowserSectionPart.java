/*
 * Embeds a browser in a sizzle section and follows selections made in the explorer section part.
 * When a different navigation folder is selected, it blanks the browser with a page in the
 * section's background colour. For browser and my-profiles folders it then loads the folder's URL
 * after hostname replacement. The last folder handled is kept, so selecting it again does not
 * reload the page.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class UrlBrowserSectionPart extends SizzleSectionPart implements IPartSelectionListener {
	/**
	 * A blank page whose body colour matches the client composite, built once in the constructor
	 * and reused by clearBrowser.
	 */
	private String clearHtml;

	/**
	 * The last folder handled by selectionChanged; null until the first folder is selected.
	 */
	protected NavigationFolder navigationFolder;
	
	protected Browser browser;

	public UrlBrowserSectionPart(SizzleSection section, FormToolkit toolkit) {
		super(section);

		Composite comp = toolkit.createComposite(section, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		comp.setLayout(layout);
		section.setClient(comp);
		toolkit.paintBordersFor(comp);
		
		// The background is read from the composite before the browser exists, so the browser and
		// the blank page both match the section.
		Color bg = comp.getBackground();
		browser = new Browser(comp, PulseExplorerActivator.getBrowserStyle());
		toolkit.adapt(browser);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Small size hints with grab in both directions let the browser fill whatever space the
		// section gets.
		gd.heightHint = 150;
		gd.widthHint = 50;
		browser.setLayoutData(gd);
		browser.setBackground(bg);
		clearHtml = new StringBuilder()
			.append("<html><head><title></title></head><body style=\"background-color: #")
			.append(getRGBString(bg)).append("\"></body></html>").toString();
		clearBrowser();
	}
	
	/**
	 * Each channel is written as two lowercase hex digits, always six characters in all:
	 * RGB(240,240,240) gives "f0f0f0" and RGB(1,2,3) gives "010203".
	 */
	private String getRGBString(Color color){
		StringBuffer sb = new StringBuffer(6);
		
		sb.append(getPaddedHex(color.getRed()));
		sb.append(getPaddedHex(color.getGreen()));
		sb.append(getPaddedHex(color.getBlue()));
		
		return sb.toString();		
	}
	
	private String getPaddedHex(int value){
		// Masking with 0xFF keeps the value between 0 and 255, so the hex form has one or two
		// digits, and a single digit gets a leading zero.
		String hex = Integer.toHexString(value & 0xFF);
		if(hex.length()==1)
			return new StringBuilder().append('0').append(hex).toString();
		else
			return hex;
	}
	
	/**
	 * The guards run in order: the event must come from an explorer part, be non-empty, arrive
	 * while the browser is visible, and hold a NavigationFolder. The active search catalog is
	 * reset before the duplicate check, so selecting the same folder again still resets it without
	 * reloading the page.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		if(!(part instanceof ExplorerSectionPart))
			return; // skip all others
		if (selection.isEmpty()) {
			return;
		}
		if(!browser.isVisible())
			return;
		
		Object candidate = ((IStructuredSelection)selection).getFirstElement();
		if (!(candidate instanceof NavigationFolder)) {
			return;
		}
		
		SearchUtil.getInstance().setActiveSearchCatalog(null);		
		
		if(navigationFolder!=null && navigationFolder.equals(candidate))
				return;
		
		// The field is updated for every new folder. Folders that are not browser or my-profiles
		// types just leave the blank page showing.
		navigationFolder = (NavigationFolder)candidate;

		// clear the previously shown page
		clearBrowser();						
		// load the folder's URL for browser-type folders
		NavigationFolderType folderType = navigationFolder.getType();
		if (NavigationFolderType.BROWSER.equals(folderType) ||
				NavigationFolderType.MYPROFILES.equals(folderType)) {
			// The folder is taken now, so a newer selection made before the runnable runs does not
			// change the URL it loads.
			final NavigationFolder folder = navigationFolder;
			browser.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// The URL is passed through hostname replacement before it is loaded.
					browser.setUrl(HostnameReplacementServices.replaceHostnameIfNeeded(folder.getUrl()));
				}
			});
		}		
	}

	private void clearBrowser() {
		browser.setText(clearHtml);
	}
	

}
