package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.launcher.UpdateSiteCacheServices;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSitesContentProvider;
import com.privavik.pulse2.common.ui.providers.InstallableUnitsFeatureFilter;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ExplorerP2Services;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.providers.CustomUpdateSitesLabelProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * Dialog to manage the currently defined update sites within the system.  It allows the user to add
 * new sites and optionally view what features are available.
 * 
 */
public class UpdateSiteManagementDialog extends TitleAreaDialog implements IMenuListener {

    /**
     * The tree viewer elements - user -> site -> updates
     */
    private TreeViewer viewer;
    
    /**
     * The add button 
     */
    private Button addButton;
	
	/**
	 * The delete button
	 */
	private Button deleteButton;
	
	/**
	 * The refresh button to update the contents of the feature set in the update site
	 */
	private Button refreshButton;
	
	/**
	 * The show URLs button
	 */
	private Button showURLsButton;
	
	/**
	 * The show Ids button
	 */
	private Button showIdsButton;

	
	/**
	 * The label provider assigned to the viewer
	 */
	private CustomUpdateSitesLabelProvider labelProvider;
	
	/**
	 * The context menu actions
	 */
	
	/**
	 * The add site action
	 */
	private Action addAction = new Action("Add...") {
	            @Override
	            public void run() {
	                addUpdateSite();
	            }
	};
	
	/**
	 * The delete site action
	 */
	private Action deleteAction = new Action ("Delete") {
        @Override
        public void run() {
            deleteUpdateSite();
        }
	};
	
	/**
	 * The refresh action
	 */
	private Action refreshAction = new Action ("Refresh") {
        @Override
        public void run() {
            fetchFeaturesFromUpdateSite();
        }
	};
	
    /**
     * The show URLs action
     */
    private Action showURLsAction = new Action ("Show URLs",Action.AS_CHECK_BOX) {
        @Override
        public void run() {
            toggleShowURLsFromAction();
        }
    };

    /**
     * The show Ids action
     */
    private Action showIdsAction = new Action ("Show Ids",Action.AS_CHECK_BOX) {
        @Override
        public void run() {
            toggleShowIdsFromAction();
        }
    };
	
	/**
	 * Constructs a new update site management dialog
	 * @param parentShell  the parent shell
	 */
	public UpdateSiteManagementDialog(Shell parentShell) {
		super(parentShell);
		// Adding SWT.SHELL_TRIM makes the dialog resizable, so the tree can grow with the window.
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
	}

	@Override
	/**
	 * Configures the shell as the dialog is created.  Forces the title to be assigned.
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Manage Update Site Bookmarks"); // TODO: NON-NLS
	}
	
    @Override
    /**
     * Creates the button for the button bar.  Only a close button is needed.
     */
    protected void createButtonsForButtonBar(Composite parent) {
    	createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
    }	
    
	@Override
    /**
     * Creates the body of the dialog
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        
        // overall title 
        setTitle("Manage Update Site Bookmarks"); // TODO: NON-NLS	
        setMessage("Add and remove update site bookmarks.  You can also view the features of the update sites.");
        
        // The logo is shown unless the private label property is true; if the property is absent,
        // the default of false means the logo is shown.
        if (!PropertyServices.getBooleanProperty(
                "com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), false)) {
		    setTitleImage(PulseExplorerActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.freelance.logo"));
        }
		
        Composite dialogPanel = new Composite(composite, SWT.NONE);
        dialogPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // There are two columns: the tree on the left, and the buttons stacked in the right-hand
        // column.
        dialogPanel.setLayout(new GridLayout(2, false));
        
        // the tree viewer of sites and features
    	viewer = new TreeViewer(dialogPanel, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER );

    	viewer.setContentProvider(new CustomUpdateSitesContentProvider(viewer));
    	labelProvider = new CustomUpdateSitesLabelProvider(); 
    	viewer.setLabelProvider(labelProvider);
    	viewer.setSorter(new PulseSorter());
    	viewer.addFilter(new InstallableUnitsFeatureFilter());
        // The vertical span of 5 matches the five controls in the second column: add, delete,
        // refresh, show URLs and show Ids.
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5);
    	Tree tree = viewer.getTree();
    	tree.setLayoutData(data);
    	
    	viewer.addSelectionChangedListener(new ISelectionChangedListener() {				
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonEnablement();			
			}
		});    	
                
        // The buttons
    	addButton = new Button(dialogPanel, SWT.FLAT);
    	addButton.setText("Add..."); // TODO: NON-NLS
		data = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		addButton.setLayoutData(data);
    	addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addUpdateSite();
			}
		});
    	
    	deleteButton = new Button(dialogPanel, SWT.FLAT);
    	deleteButton.setText("Delete"); // TODO: NON-NLS
		data = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		deleteButton.setLayoutData(data);
    	deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteUpdateSite();
			}
		});
    	
    	refreshButton = new Button(dialogPanel, SWT.FLAT);
    	refreshButton.setText("Refresh"); // TODO: NON-NLS
		data = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		refreshButton.setLayoutData(data);
    	refreshButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fetchFeaturesFromUpdateSite();
			}
		});
    	
    	showURLsButton = new Button(dialogPanel, SWT.CHECK);
    	showURLsButton.setText("Show URLs"); 
		// Grabbing the spare vertical space, with END alignment, pushes Show URLs and the Show Ids
		// box below it to the bottom of the button column.
		data = new GridData(SWT.FILL, SWT.END, false, true);
		showURLsButton.setLayoutData(data);
		// The button, the menu action and the label provider must start with the same value. The
		// toggle methods only copy one into the others, so a mismatched start would stay
		// mismatched.
		showURLsButton.setSelection(true);
		labelProvider.setShowURLs(true);
		showURLsAction.setChecked(true);
    	showURLsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toggleShowURLsFromButton();
			}
		});
    	
    	showIdsButton = new Button(dialogPanel, SWT.CHECK);
    	showIdsButton.setText("Show Ids"); 
		data = new GridData(SWT.FILL, SWT.END, false, false);
		showIdsButton.setLayoutData(data);
		showIdsButton.setSelection(false);
		labelProvider.setShowIds(false);
		showIdsAction.setChecked(false);
    	showIdsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				toggleShowIdsFromButton();
			}
		});
    	
        // setup the context menu
        MenuManager menuManager = new MenuManager();
        menuManager.add(new Separator("additions")); // TODO: NON-NLS
        // The menu is emptied before each showing, so menuAboutToShow must add every entry again.
        // The "additions" separator added above does not survive the first showing.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(this);
        Menu menu = menuManager.createContextMenu(tree);
        tree.setMenu(menu);
        
        // set the model
        viewer.setInput(ModelServices.getInstance().getCurrentUser());
        
        // With nothing selected yet, this disables delete and refresh.
        updateButtonEnablement();

        return composite;
	  }
	
    /**
     * Runs before each showing of the context menu. The order of these adds is the order of the
     * menu entries.
     */
    public void menuAboutToShow(IMenuManager menuManager) {
        menuManager.add(addAction);
        menuManager.add(new Separator());
        menuManager.add(deleteAction);
        menuManager.add(new Separator());
        menuManager.add(refreshAction);
        menuManager.add(new Separator());
        menuManager.add(showURLsAction);
        menuManager.add(showIdsAction);

    }	
	
	/**
	 * Updates the status of the buttons based on the current selection
	 */
	protected void updateButtonEnablement() {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		
		// Delete and refresh apply only to update site rows. An empty selection or a feature row
		// disables them. The tree is SWT.SINGLE, so the first element is the whole selection.
		boolean val = ((!selection.isEmpty() && selection.getFirstElement() instanceof RealmUpdateSite));
		
		deleteButton.setEnabled(val);
		deleteAction.setEnabled(val);
		refreshButton.setEnabled(val);
		refreshAction.setEnabled(val);
	}

	/**
	 * Toggles the show URLs setting
	 */
	protected void toggleShowURLsFromButton() {
		// The button's state is copied into the action rather than flipped, so both controls
		// always show the same value. The refresh re-labels every row.
		boolean val = showURLsButton.getSelection();
		showURLsAction.setChecked(val);
		labelProvider.setShowURLs(val);
		viewer.refresh();
	}
	
    /**
     * Toggles the show URLs setting
     */
    protected void toggleShowURLsFromAction() {
        // This mirrors toggleShowURLsFromButton, with the menu action as the source of the value.
        boolean val = showURLsAction.isChecked();
        showURLsButton.setSelection(val);
        labelProvider.setShowURLs(val);
        viewer.refresh();
    }
	
	/**
	 * Toggles the show Ids setting
	 */
	protected void toggleShowIdsFromButton() {
		// The button's state is copied into the action rather than flipped, so both controls
		// always show the same value.
		boolean val = showIdsButton.getSelection();
		showIdsAction.setChecked(val);
		labelProvider.setShowIds(val);
		viewer.refresh();
	}
	
    /**
     * Toggles the show Ids setting
     */
    protected void toggleShowIdsFromAction() {
        // This mirrors toggleShowIdsFromButton, with the menu action as the source of the value.
        boolean val = showIdsAction.isChecked();
        showIdsButton.setSelection(val);
        labelProvider.setShowIds(val);
        viewer.refresh();
    }
	
	/**
	 * Dialog to add a new update site
	 */
	protected void addUpdateSite() {
		
		NewCustomUpdateSiteDialog dlg = new NewCustomUpdateSiteDialog(getShell());
		// If the input dialog is cancelled, nothing changes.
		if (dlg.open() == OK) {
			String name = dlg.getName();
			String url = dlg.getURL();
			
			RealmUpdateSite newSite = null;
			try {
				// If this throws, for example on a URL that URIUtil cannot parse, newSite stays
				// null and the cache is not touched. The error is logged and the tree is still
				// refreshed.
				newSite = ModelServices.getInstance().addFavoriteUpdateSite(name, URIUtil.fromString(url));
				// make sure that the update site is always cached
				UpdateSiteCacheServices.addUpdateSiteToCache(name,
						URIUtil.fromString(url));
			} catch (Exception ex) {
				Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.dialogs").log(Level.SEVERE, "Error adding update site ({0}): {1}", new Object[] {url, ex.getLocalizedMessage()}); //$NON-NLS-1$
			}
			
			viewer.refresh();
			
			// Expansion happens after the refresh so the new site is already a tree item, and only
			// when the model add succeeded.
			if (newSite != null) {
				viewer.setExpandedState(newSite, true);
			}
		}		
	}
	
	/**
	 * Deletes the selected update site.  Prompts the user if they really want to delete it.
	 */
	protected void deleteUpdateSite() {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		Object o = selection.getFirstElement();
		// Guards calls from the menu or button when no update site is selected.
		if (!(o instanceof RealmUpdateSite)) {
			return;
		}
		RealmUpdateSite site = (RealmUpdateSite) o;
		// If the user answers no, the model and the cache are left untouched.
		if (MessageDialog.openQuestion(getShell(), "Delete Update Site", "Are you sure you want to delete " + site.getName() + "?")) { //$NON-NLS-1$ //$NON-NLS-2$
			try {
				ModelServices.getInstance().deleteFavoriteUpdateSite(site);
				// Cache removal runs only if the model deletion did not throw.
				UpdateSiteCacheServices.removeUpdateSiteFromCache(
						site.getName(), site.getUpdateSite().getURI());
			} catch (Exception e) {
				Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.dialogs").log(Level.SEVERE, "Error deleting update site ({0}): {1}", new Object[] {site.getName(), e.getLocalizedMessage()}); //$NON-NLS-1$
			}
			
			viewer.refresh();		
		}
	}
	
	/**
	 * Fetches the features from the selected update site.
	 */
	protected void fetchFeaturesFromUpdateSite() {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		Object o = selection.getFirstElement();
		if (!(o instanceof RealmUpdateSite)) {
			return;
		}
		RealmUpdateSite site = (RealmUpdateSite) o;
		try {
			// On a ProvisionException the site contents stay as they were, and the tree is still
			// refreshed and expanded.
			ExplorerP2Services.getInstance().refreshUpdateSite(site);
		} catch (ProvisionException e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.dialogs").log(Level.SEVERE, "Error refreshing update site ({0}): {1}", new Object[] {site.getName(), e.getLocalizedMessage()}); //$NON-NLS-1$
		}
		viewer.refresh();
		// The site is expanded after the refresh so its fetched features are visible.
		viewer.setExpandedState(site, true);
	}

	/**
	 * Closes the dialog when the close button is pressed.
	 */
	@Override
	protected void buttonPressed(int buttonId){
        if(IDialogConstants.CLOSE_ID == buttonId) {
            // Adds and deletes take effect immediately, so Close has nothing to confirm and
            // reports CANCEL.
            setReturnCode(CANCEL);
            close();
        } else {
        	super.buttonPressed(buttonId);
        }
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
	 */
	@Override
    protected Point getInitialSize() {
		// Fixed initial size of 500 by 500 pixels; the user can resize afterwards.
		return new Point(500, 500);
	}
}
