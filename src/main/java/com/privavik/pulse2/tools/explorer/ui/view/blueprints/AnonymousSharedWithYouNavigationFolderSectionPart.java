/*
 * Lists profiles from a "shared with you" navigation folder, under a red notice that only
 * registered users can receive shared profiles, with register and login links. The constructor
 * wires use and run actions to the tree's selection and to the section toolbar, then installs a
 * search filter. selectionChanged accepts only SHAREDWITHYOU folders from the ExplorerSectionPart,
 * makes this part the active search catalog, and sets the folder as the tree input. search passes
 * text to the filter, while lastSearchText is only stored and returned for callers.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprints;

import com.privavik.pulse.client.common.collab.ui.wizards.RegistrationUIHelper;
import com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.common.ui.BlueprintAndSoftwareSearchFilter;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.tools.explorer.ui.ISearchableCatalog;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.actions.RunRealmCustomizedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmCustomizedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintTransfer;
import com.privavik.pulse2.tools.explorer.ui.providers.BlueprintLabelProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.SharedWithYouNavigationFolderContentProvider;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.PrettyTreeSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.SectionUtils;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AnonymousSharedWithYouNavigationFolderSectionPart extends
		PrettyTreeSectionPart implements IPartSelectionListener, ISearchableCatalog  {

	/**
	 * Kept so the explorer tree viewer can be handed to the use action.
	 */
	protected ExplorerSectionPart explorerSectionPart;

	protected final UseRealmCustomizedBlueprintAction useProfileAction;
	protected final RunRealmCustomizedBlueprintAction runProfileAction;
	
	/**
	 * Created through the toolkit's colour registry under the key "anonymous-shared-red", then
	 * used for both the notice text and its links.
	 */
	private Color red;

	/**
	 * Only set through setLastSearchText; search itself never updates it.
	 */
	private String lastSearchText;

	private BlueprintAndSoftwareSearchFilter filter;
	
	public AnonymousSharedWithYouNavigationFolderSectionPart(SizzleSection section,
			FormToolkit toolkit, ExplorerSectionPart explorerSectionPart) {
		super(section, toolkit);
		this.explorerSectionPart = explorerSectionPart;
		
		// The use action gets the explorer's tree viewer, while the listener registration below
		// makes it follow this part's own tree selection.
		useProfileAction = new UseRealmCustomizedBlueprintAction( explorerSectionPart.getTreeViewer());
		useProfileAction.setEnabled( false);
		treeViewer.addSelectionChangedListener( useProfileAction);
		runProfileAction = new RunRealmCustomizedBlueprintAction();
		runProfileAction.setEnabled( false);
		treeViewer.addSelectionChangedListener( runProfileAction);
		
		ToolBarManager manager = section.getToolBarManager();
		manager.add( useProfileAction);
		manager.add( runProfileAction);
		// Forces the toolbar to rebuild so the two added actions appear.
		manager.update( true);
		
	    SectionUtils.fixTabOrder( section);
	    
	    filter = new BlueprintAndSoftwareSearchFilter( false);
	    treeViewer.addFilter( filter);
	    
	    section.childrenUpdated();
	}
	
	@Override
	protected void createHeader(Composite composite, FormToolkit toolkit) {

		// Empty label used as top spacing above the notice.
		toolkit.createLabel(composite, "");
		red = toolkit.getColors().createColor("anonymous-shared-red", 255, 0, 0);
		
		FormText introText = toolkit.createFormText( composite, true);
		introText.setLayoutData( new GridData(SWT.CENTER, SWT.BEGINNING, true, false));
		introText.setForeground( red);
		// The new link group copies the original active colours, background and underline mode,
		// and changes only the foreground to red, so links match the notice text but still react
		// on hover.
		HyperlinkSettings origHyperlinkSettings = introText.getHyperlinkSettings();
	    HyperlinkGroup hyperlinkGroup = new HyperlinkGroup(getSection().getDisplay());
	    hyperlinkGroup.setForeground( red);
	    hyperlinkGroup.setActiveBackground(origHyperlinkSettings.getActiveBackground());
	    hyperlinkGroup.setActiveForeground(origHyperlinkSettings.getActiveForeground());
	    hyperlinkGroup.setBackground(origHyperlinkSettings.getBackground());
	    hyperlinkGroup.setHyperlinkUnderlineMode(origHyperlinkSettings.getHyperlinkUnderlineMode());
	    introText.setHyperlinkSettings(hyperlinkGroup);

		
	    introText.addHyperlinkListener( new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Dispatches on the href values set in the markup below; any other href does
				// nothing.
				if( e.getHref().equals( "register")) {
					RegistrationUIHelper.openRegistrationWizard( getSection().getShell());
				} else if( e.getHref().equals( "login")) {
					RegistrationUIHelper.openLoginWizard( getSection().getShell());
				}
			}
	    	
	    });
	    
	    // The href values "register" and "login" must match the strings checked in the listener
	    // above.
	    introText.setText( "<form><p>Only <a href=\"register\">registered</a> users can have profiles shared with them.  Already a member? <a href=\"login\">Login</a> to access your profiles.</p></form>", true, false);
		
		Control separator = toolkit.createSeparator(composite, SWT.HORIZONTAL);
		separator.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false));

	}

	/**
	 * The context menu offers the same two actions as the toolbar.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		manager.add( useProfileAction);
		manager.add( runProfileAction);
	}
	
    public void selectionChanged(IFormPart part, ISelection selection) {
        
        if( ! getSection().isVisible()) {
            return;
        }
        
        if( ! (part instanceof ExplorerSectionPart)) {
            return;
        }
        
        if( selection.isEmpty()) {
            return;
        }
        
        Object firstElement = ((IStructuredSelection) selection).getFirstElement();
        if( ! (firstElement instanceof NavigationFolder)) {
            return;
        }
        
        NavigationFolder navigationFolder = (NavigationFolder) firstElement;
        if( ! NavigationFolderType.SHAREDWITHYOU.equals( navigationFolder.getType())) {
            return;
        }
        
        // From here on, searches are routed to this part's search method.
        SearchUtil.getInstance().setActiveSearchCatalog(this);
        
        // Input is reset on every matching selection, even when the same folder is selected again.
        treeViewer.setInput( navigationFolder);

    }
    
	@Override
	protected ITreeContentProvider getContentProvider() {
		return new SharedWithYouNavigationFolderContentProvider();
	}

	@Override
	protected PrettyTreeLabelProvider getLabelProvider() {
		return new BlueprintLabelProvider(treeViewer);
	}

	/**
	 * Drag and drop carries realm blueprints, the same transfer that the flat catalog part uses.
	 */
	@Override
	protected Transfer getTransfer() {
		return RealmBlueprintTransfer.getInstance();
	}

    @Override
    public String getLastSearchText() {
        return lastSearchText;
    }

    @Override
    public void search(String searchText) {
        filter.setSearchText(treeViewer, searchText);
    }

    @Override
    public void setLastSearchText(String searchText) {
        this.lastSearchText = searchText;
    }

}
