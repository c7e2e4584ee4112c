package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Details page for the Groups navigation folder. A selection in the groups section drives the
 * permissions, members and blueprints sections.
 */
public class GroupsNavigationFolderDetailsPage
		extends AbstractAccountDetailsPage
		implements IDetailsPage, ISelectionChangedListener {

	private GroupsSectionPart groupsPart;
	private GroupPermissionsSectionPart permissionsPart;
	private GroupMembersSectionPart membersPart;
	private GroupBlueprintsSectionPart blueprintsPart;
	
	/**
	 * Constructor
	 * @param explorerSectionPart the ExplorerSectionPart to which this part belongs.
	 */
	public GroupsNavigationFolderDetailsPage(ExplorerSectionPart explorerSectionPart) {
		super(explorerSectionPart);
	}

	/**
	 * Creates the body for the details page.  
	 * 
	 * @param parent the Composite parent object.
	 * @param toolkit the toolkit to use to create 'form' widgets.
	 */
	protected void createBody(Composite parent, FormToolkit toolkit) {
		IManagedForm managedForm = getManagedForm();
		
		// Parts fill the two-column grid in creation order: groups and permissions in the first
		// row, members and blueprints in the second.
		this.groupsPart = new GroupsSectionPart(parent, toolkit);
		GridData groupLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.groupsPart.getSection().setLayoutData(groupLayoutData);
		managedForm.addPart(this.groupsPart);
		
		this.permissionsPart = new GroupPermissionsSectionPart(
				parent, toolkit, this.explorerSectionPart);
		GridData permissionsLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.permissionsPart.getSection().setLayoutData(permissionsLayoutData);
		managedForm.addPart(this.permissionsPart);
		
		this.membersPart = new GroupMembersSectionPart(parent, toolkit);
		GridData membersLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.membersPart.getSection().setLayoutData(membersLayoutData);
		managedForm.addPart(this.membersPart);
		
		this.blueprintsPart = new GroupBlueprintsSectionPart(parent, toolkit);
		GridData blueprintsLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.blueprintsPart.getSection().setLayoutData(blueprintsLayoutData);
		managedForm.addPart(this.blueprintsPart);

		// Registered only after all parts exist, because selectionChanged calls into each of the
		// other three.
		this.groupsPart.addSelectionListener(this);
	}

	/**
	 * Provide the layout for the details page.
	 * 
	 * @return the GridLayout.
	 */
	protected GridLayout getParentLayout() {
		// Two equal-width columns hold the four section parts.
		GridLayout layout = new GridLayout(2, true);
		layout.marginWidth = 6;
		layout.marginHeight = 6;
		layout.verticalSpacing = 4;
		layout.horizontalSpacing = 8; 
		return layout;
	}

	/**
	 * @return the label to display at the top of the details page.
	 */
	protected String getHeaderLabelString() {
		return "Groups";
	}

	/**
	 * @return the form text to display for the last content row if we are
	 * currently in the anonymous user mode. 
	 */
	@Override
	protected String getAnonymousInfoFormTextString() {
		return "<form><p>" + "Only <a href=\"register\">registered</a> users can " + "manage groups.  Already registered? <a href=\"login\">Login</a> " + "to access your groups." + "</p></form>";
	}

	/**
	 * Implement ISelectionChangedListener.
	 * 
	 * Called when the user selects a group in the Groups section.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		// Assumes the groups part always publishes a structured selection.
		IStructuredSelection selection = (IStructuredSelection)event.getSelection();
		this.permissionsPart.refreshForSelection(selection);
		this.membersPart.refreshForSelection(selection);
		this.blueprintsPart.refreshForSelection(selection);
	}

	/**
	 * Invoked when the user selects a particular item.
	 * @param part the part that was selected.
	 * @param selection the IStructuredSelection containing the selected item.
	 */
	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		// Only explorer selections of the GROUPS navigation folder cause a refresh. All other
		// parts and elements are ignored.
		if (!(part instanceof ExplorerSectionPart)) {
			return;
		}
		Object candidate = ((IStructuredSelection)selection).getFirstElement();
		if (!(candidate instanceof NavigationFolder)) {
			return;
		}
		NavigationFolder navFolder = (NavigationFolder)candidate;
		if (!NavigationFolderType.GROUPS.equals(navFolder.getType())) {
			return;
		}
		
		// If the user selected GROUPS, then force the UI to refresh.
		SearchUtil.getInstance().setActiveSearchCatalog(null);
		this.groupsPart.refresh();
	}
}
