/*
 * A dialog that shows the optional capabilities required by one RealmSoftware as a check list and
 * reports which ones the user checked. createDialogArea fills a checkbox table from
 * software.getRequiredCapabilities(), hides the non-optional entries with a filter, and pre-checks
 * entries whose names match the given blueprint capabilities. The OK button stays disabled while
 * the checked set equals that starting set. The label provider turns each capability into a
 * RealmSoftware or an installable unit and registers the dialog with IULazyLoader; iuLoaded
 * refreshes the table and close unregisters the dialog.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.client.contrib.ui.provisional.software.IIULazyLoaderListener;
import com.privavik.pulse.client.contrib.ui.provisional.software.IULazyLoader;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectOptionalSoftwareDialog extends TitleAreaDialog implements
		IIULazyLoaderListener {

	private RealmSoftware software;
	private Set<RealmBlueprintRequiredCapability> initialCapabilities;
	/**
	 * Snapshot of the checked elements taken right after pre-checking. It stays null when
	 * initialCapabilities is null, and Arrays.equals(null, array) is false, so in that case any
	 * check change enables OK.
	 */
	private Object[] initialCheckedItems;
	/**
	 * Picks the prompt text and labels the cancel button "Skip" instead of Cancel.
	 */
	private boolean addingMaster;
	protected CheckboxTableViewer viewer;
	/**
	 * Set only in okPressed, so it stays null when the dialog is cancelled or closed another way.
	 */
	private Object[] checkedSoftware;
	
	public SelectOptionalSoftwareDialog(Shell shell, RealmSoftware software, Set<RealmBlueprintRequiredCapability> initialCapabilities, boolean addingMaster) {
		super(shell);

		// SHELL_TRIM adds the title bar, close, minimize, maximize and resize trim, so the user
		// can resize the dialog.
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
		
		this.software = software;
		this.addingMaster = addingMaster;
		this.initialCapabilities = initialCapabilities;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		
		shell.setText("Select Related Software");
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK starts disabled. Only updateButtonEnablement, driven by check changes, turns it on.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true).setEnabled(false);
		
		String label = null;
		if (addingMaster) {
			label = "Skip";
		} else {
			label = IDialogConstants.CANCEL_LABEL;
		}
		
		createButton(parent, IDialogConstants.CANCEL_ID, label,
				false);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		
		setTitle("Select Related Software");
		if (addingMaster) {
			setMessage("This software has related software that can be added at this time.  Check any that you want to add.  You will be able to add related software later, as well.");
		} else {
			setMessage("Check any related software that you want to add.");
		}

		Composite c = new Composite(dialogArea, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		c.setLayout(new GridLayout());
		
		viewer = CheckboxTableViewer.newCheckList(
		        c, SWT.SINGLE | SWT.FULL_SELECTION | 
				SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.setContentProvider(new ArrayContentProvider());
		// The label provider's constructor registers this dialog with IULazyLoader. The
		// registration is undone in close.
		viewer.setLabelProvider(new RealmSoftwareRequiredCapabilityLabelProvider(this));
		// A plain ViewerSorter orders rows by their label text, which is the resolved title or IU
		// name, not the raw capability name.
		viewer.setSorter(new ViewerSorter());
		
		viewer.addFilter(new OptionalRealmSoftwareRequiredCapabilityFilter());
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getTable().setLayoutData(gridData);
		
		viewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateButtonEnablement();
			}
		});
		
		// The input must be set before setInitialCheckedElements, which reads the elements back
		// from this input.
		viewer.setInput(software.getRequiredCapabilities());
		
		setInitialCheckedElements();
		
		return dialogArea;
	}
	
	private void setInitialCheckedElements() {
		if (initialCapabilities == null) {
			return;
		}
		
		Object[] elements = ((IStructuredContentProvider)viewer.getContentProvider()).getElements(viewer.getInput());
		
		List checked = new ArrayList();
		// Matches by name only and stops at the first element with that name. For example,
		// starting capabilities {A, B} against elements [A, C] check only A.
		for (RealmBlueprintRequiredCapability initialCapability : initialCapabilities) {
			for (Object element : elements) {
				if (element instanceof RealmSoftwareRequiredCapability) {
					RealmSoftwareRequiredCapability obj = (RealmSoftwareRequiredCapability) element;
					
					if (obj.getName().equals(initialCapability.getName())) {
						checked.add(obj);
						break;
					}
				}
			}
		}
		
		viewer.setCheckedElements(checked.toArray());
		// Read back from the viewer so that later comparisons use the same element order that
		// getCheckedElements returns.
		initialCheckedItems = viewer.getCheckedElements();
	}
	
	protected void updateButtonEnablement() {
		boolean enabled = true;
		// Arrays.equals is order- and element-sensitive. Checking an item and then unchecking it
		// returns to the snapshot and disables OK again.
		if (Arrays.equals(initialCheckedItems, viewer.getCheckedElements())) {
			enabled = false;
		}
		
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
	}

	protected void okPressed() {
		// Captured before super.okPressed closes the dialog and disposes the table.
		checkedSoftware = viewer.getCheckedElements();
		
		super.okPressed();
	}
	
	@Override
	public boolean close() {
		// Unregisters first, so the loader does not call iuLoaded on a closed dialog.
		IULazyLoader.getDefault().removeListener(this);
		
		return super.close();
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(500, 400);
	}
	
	private static class OptionalRealmSoftwareRequiredCapabilityFilter extends ViewerFilter {
		
		public OptionalRealmSoftwareRequiredCapabilityFilter() {
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			if (element instanceof RealmSoftwareRequiredCapability) {
				// Only optional capabilities are shown. Any element that is not a
				// RealmSoftwareRequiredCapability is hidden.
				return ((RealmSoftwareRequiredCapability) element).isOptional();
			}
			
			return false;
		}
		
	}
	
	private static class RealmSoftwareRequiredCapabilityLabelProvider extends LabelProvider {
		private Map<String, IInstallableUnit> iuCache = new HashMap<String, IInstallableUnit>();
		
		public RealmSoftwareRequiredCapabilityLabelProvider(IIULazyLoaderListener listener) {
		    IULazyLoader.getDefault().addListener(listener);
		}
		
		@Override
		public String getText(Object element) {
			if (element instanceof RealmSoftwareRequiredCapability) {
				// The capability is swapped for the object it resolves to. If that is null,
				// super.getText returns an empty string.
				element = getObject((RealmSoftwareRequiredCapability) element);
			}
			
			if (element instanceof RealmSoftware) {
				return ((RealmSoftware) element).getTitle();
			}
			
			if (element instanceof IInstallableUnit) {
				IInstallableUnit iu = (IInstallableUnit) element;
				String name = IULicenseAndPropertyHelper.getIUProperty(iu,
						IInstallableUnit.PROP_NAME, PropertyServices.getDefinedLocale());
				
				// With no localized name, the id is used with a trailing ".feature.group" removed.
				// For example, "org.x.feature.group" becomes "org.x".
				if (name == null) {
					name = iu.getId();
					
					if (name.endsWith(".feature.group")) {
						name = name.substring(0, name.length() - ".feature.group".length());
					}
				}
				
				return name;
			}
			
			return super.getText(element);
		}
		
		private Object getObject(RealmSoftwareRequiredCapability obj) {
			String namespace = obj.getNamespace();
			
			if (namespace.equals("com.privavik.pulse2.realmSoftwareNamespace")) {
				// In the realm software namespace the capability name holds a numeric software id.
				// A non-numeric name throws NumberFormatException.
				int id = Integer.parseInt(obj.getName());
				return ModelServices.getInstance().getSoftware(id);
			} else if (namespace.equals("org.eclipse.equinox.p2.iu")) {
				return lookupIU(obj);
			}
			
			return null;
	    }

	    /**
	     * Tries iuCache, then the CollabP2Tools cache, and otherwise gets a placeholder IU from
	     * IULazyLoader built from the owning software's update site URIs. When the real unit
	     * loads, iuLoaded refreshes the viewer and the label is resolved again.
	     */
	    public IInstallableUnit lookupIU( RealmSoftwareRequiredCapability realmCapability ) {
	        IInstallableUnit iu = iuCache.get( realmCapability.getName() );
	        if( iu != null ) return iu;
	        
	        iu = CollabP2Tools.getInstance().getCachedInstallableUnit(realmCapability.getName());
	        
	        if( iu != null ) return iu;
	        
	        return IULazyLoader.getDefault().getPlaceholderIU(
	            realmCapability.getName(),
	            new HashSet<>(realmCapability.getSoftware().getUpdateSiteURIs())
	        );
	    }
	}
	
	public Object[] getInitialCheckedItems() {
		return initialCheckedItems;
	}
	
	/**
	 * Null unless OK was pressed.
	 */
	public Object[] getCheckedSoftware() {
		return checkedSoftware;
	}

	@Override
	public void iuLoaded() {
		// The loader can call back before createDialogArea has built the viewer or after the table
		// is disposed. In both cases there is nothing to refresh.
		if( viewer == null || viewer.getControl().isDisposed() )
			return;
		
		// The refresh is posted to the display thread with asyncExec; the dialog may be closed by
		// the time it runs.
		viewer.getControl().getDisplay().asyncExec( new Runnable() 
		{
			@Override
			public void run() {
				if( !viewer.getControl().isDisposed() )
					viewer.refresh( true );
			}
		} );
	}
}
