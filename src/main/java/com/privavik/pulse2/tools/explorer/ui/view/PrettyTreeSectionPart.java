package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider;
import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;
import com.privavik.pulse2.tools.explorer.ui.dnd.BlueprintAndSoftwareDragListener;
import com.privavik.pulse2.tools.explorer.ui.providers.IPulseDragSelectionProvider;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Base of the catalog sections: an optional header above a pretty tree of blueprints or software,
 * whose rows can be dragged to My Profiles and which has a context menu that the subclass fills
 * in menuAboutToShow. The subclass supplies the tree's content and label providers and the drag
 * transfer.
 */
public abstract class PrettyTreeSectionPart extends SizzleSectionPart implements
		IMenuListener, IPulseDragSelectionProvider {

	/**
	 * Created in the constructor before the providers are asked for, so getLabelProvider may use
	 * it.
	 */
	protected PrettyTreeViewer treeViewer;

	public PrettyTreeSectionPart(SizzleSection section, FormToolkit toolkit) {
		super(section);

		Composite client = toolkit.createComposite(section, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginBottom = 2;
		layout.verticalSpacing = 0;
		client.setLayout(layout);
		toolkit.paintBordersFor(client);
		section.setClient(client);

		// The header is left out of the layout when the subclass puts nothing into it.
		Composite header = toolkit.createComposite(client, SWT.NULL);
		GridLayout headerLayout = new GridLayout();
		headerLayout.marginHeight = 0;
		headerLayout.marginWidth = 0;
		header.setLayout(headerLayout);
		GridData headerData = new GridData(SWT.FILL, SWT.TOP, true, false);
		header.setLayoutData(headerData);
		createHeader(header, toolkit);
		if (header.getChildren().length == 0) {
			headerData.exclude = true;
			header.setVisible(false);
		}

		treeViewer = new PrettyTreeViewer(client, SWT.SINGLE | SWT.FULL_SELECTION
				| SWT.H_SCROLL | SWT.V_SCROLL);
		Tree tree = treeViewer.getTree();
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 200;
		gd.heightHint = 200;
		tree.setLayoutData(gd);
		treeViewer.setContentProvider(getContentProvider());
		treeViewer.setLabelProvider(getLabelProvider());
		// Rows sort by their label; the label providers also rank a row among its peers with it.
		treeViewer.setComparator(new PulseSorter());

		// The menu is emptied before every show and refilled by the subclass's menuAboutToShow.
		MenuManager menuManager = new MenuManager();
		menuManager.add(new Separator("additions")); //$NON-NLS-1$
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this);
		tree.setMenu(menuManager.createContextMenu(tree));

		// Rows are dragged as the subclass's transfer; the listener refuses anything but
		// blueprints and software and tells the global drag listeners.
		DragSource source = new DragSource(tree, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		source.setTransfer(new Transfer[] { getTransfer() });
		source.addDragListener(new BlueprintAndSoftwareDragListener(this));
	}

	/**
	 * Fills the header above the tree; the composite has a one-column grid layout. Empty by
	 * default, which hides the header.
	 */
	protected void createHeader(Composite composite, FormToolkit formToolkit) {
	}

	/**
	 * Returns the content provider of the tree; called once, from the constructor.
	 */
	protected abstract ITreeContentProvider getContentProvider();

	/**
	 * Returns the label provider of the tree; called from the constructor once treeViewer exists.
	 */
	protected abstract PrettyTreeLabelProvider getLabelProvider();

	/**
	 * Returns the transfer the tree's rows are dragged as.
	 */
	protected abstract Transfer getTransfer();

	/**
	 * Returns the text last searched for in this section; null here, searchable subclasses keep
	 * their own.
	 */
	public String getLastSearchText() {
		return null;
	}

	/**
	 * Returns the tree, as the provider of the section's selection.
	 */
	public ISelectionProvider getSelectionProvider() {
		return treeViewer;
	}

	/**
	 * Returns the tree viewer of the section.
	 */
	public PrettyTreeViewer getTreeViewer() {
		return treeViewer;
	}

	/**
	 * Returns the first selected row, possibly a tree wrapper, or null when nothing is selected.
	 * A row of a profile shared with the user or a group stands for the shared profile.
	 */
	public Object getSelectedItem() {
		ISelection selection = treeViewer.getSelection();
		if (!(selection instanceof IStructuredSelection))
			return null;
		Object item = ((IStructuredSelection) selection).getFirstElement();
		if (item instanceof RealmCustomizedBlueprintAuthorizedMember)
			return ((RealmCustomizedBlueprintAuthorizedMember) item).getBlueprint();
		if (item instanceof RealmCustomizedBlueprintAuthorizedGroup)
			return ((RealmCustomizedBlueprintAuthorizedGroup) item).getBlueprint();
		return item;
	}
}
