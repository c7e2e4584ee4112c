/*
 * Shows the blueprints of a tree-type catalog and offers use and run actions from the toolbar, the
 * context menu and the label provider. When the explorer selects a catalog folder whose catalog
 * has the BLUEPRINTS_TREE type, the part becomes the active search catalog and sets that catalog
 * as tree input, unless that folder is already shown. If ModelServices holds a pending blueprint
 * selection, the part also schedules a UI job that expands the tree to that blueprint and selects
 * it once the tree is visible. The lazily created content and label providers are reused by the
 * viewer setup and by later calls.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprints;

import com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.common.ui.BlueprintAndSoftwareSearchFilter;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCatalogType;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.tools.explorer.ui.ISearchableCatalog;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.actions.RunRealmBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.RunRealmBlueprintFromPrettyLabelAction;
import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintTransfer;
import com.privavik.pulse2.tools.explorer.ui.providers.BlueprintLabelProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.TreeBlueprintCatalogContentProvider;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.PrettyTreeSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.SectionUtils;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.progress.UIJob;

public class TreeBlueprintCatalogSectionPart extends PrettyTreeSectionPart
    implements IPartSelectionListener, ISearchableCatalog {

  /**
   * The folder currently shown. It is used to skip reloading when the same folder is selected
   * again, and the selection job reads its catalog.
   */
  protected NavigationFolder folder;
  private final UseRealmBlueprintAction useProfileAction;
  private final RunRealmBlueprintAction runProfileAction;
  /**
   * Reached through the label provider via setAction, not through the toolbar or the menu.
   */
  private final RunRealmBlueprintFromPrettyLabelAction runBlueprintFromLabelAction;
  private String lastSearchText;
  private BlueprintAndSoftwareSearchFilter filter;
  private BlueprintLabelProvider labelProvider;
  protected TreeBlueprintCatalogContentProvider contentProvider;
  /**
   * Holds the pending selection job; it is set back to null once the job has run with the tree
   * visible.
   */
  protected UIJob selectionJob;

  public TreeBlueprintCatalogSectionPart(SizzleSection section,
      FormToolkit toolkit,
      TreeViewerSectionPart explorerSectionPart) {
    super(section, toolkit);

    useProfileAction = new UseRealmBlueprintAction(explorerSectionPart
        .getTreeViewer());
    useProfileAction.setEnabled(false);
    treeViewer.addSelectionChangedListener(useProfileAction);

    runProfileAction = new RunRealmBlueprintAction();
    runProfileAction.setEnabled(false);
    treeViewer.addSelectionChangedListener(runProfileAction);

    runBlueprintFromLabelAction = new RunRealmBlueprintFromPrettyLabelAction();
    runBlueprintFromLabelAction.setEnabled(false);
    treeViewer.addSelectionChangedListener(runBlueprintFromLabelAction);

    // labelProvider has no field initializer, so a value assigned by getLabelProvider while the
    // superclass constructor runs is kept; this line needs it to be set by then.
    labelProvider.setAction(runBlueprintFromLabelAction);

    ToolBarManager tbm = section.getToolBarManager();
    tbm.add(useProfileAction);
    tbm.add(runProfileAction);
    tbm.update(true);

    SectionUtils.fixTabOrder(section);

    treeViewer.getTree().setLinesVisible(true);

    filter = new BlueprintAndSoftwareSearchFilter(true);
    treeViewer.addFilter(filter);

    section.childrenUpdated();
  }

  @Override
  protected void createHeader(Composite parent, FormToolkit toolkit) {
  }

  public void menuAboutToShow(IMenuManager menu) {
    menu.add(useProfileAction);
    menu.add(runProfileAction);
  }

  /**
   * Every rejected event simply returns and leaves the current input alone. A folder must be of
   * the CATALOG type and have a non-null catalog of the BLUEPRINTS_TREE type; for example, a
   * CATALOG folder with a null catalog is ignored.
   */
  public void selectionChanged(IFormPart part, ISelection selection) {
    if (!getSection().isVisible())
      return;
    if (!(part instanceof ExplorerSectionPart))
      return;
    if (selection.isEmpty())
      return;

    Object obj = ((IStructuredSelection) selection).getFirstElement();
    if (!(obj instanceof NavigationFolder)) {
      return;
    }
    NavigationFolder folder = (NavigationFolder) obj;
    if (!NavigationFolderType.CATALOG.equals(folder.getType())) {
      return;
    }
    RealmCatalog catalog = folder.getCatalog();
    if (catalog == null) {
      return;
    }
    if (!RealmCatalogType.BLUEPRINTS_TREE.equals(catalog.getType())) {
      return;
    }

    // Set before the same-folder check, so reselecting the folder already shown still makes this
    // part the search target.
    SearchUtil.getInstance().setActiveSearchCatalog(this);
    if (this.folder != null && this.folder.equals(obj))
      return;

    // Remembering the folder before setting the input lets the selection job read the new catalog.
    this.folder = folder;
    treeViewer.setInput(this.folder.getCatalog());

    // get the selection in catalog and select it in the tree
    final RealmBlueprint selectionInCatalog = ModelServices.getInstance()
        .getSelectionInCatalog();
    // Runs only when a pending blueprint selection exists; the job first runs after a 100 ms
    // delay.
    if (selectionInCatalog != null) {
      // set selection
      selectionJob = new UIJob(Display.getDefault(), "Set catalog selection") {

        @Override
        public IStatus runInUIThread(IProgressMonitor monitor) {
          // While the tree is hidden, the job reschedules itself every 100 ms and leaves the
          // pending selection in place. Once the tree is visible, it clears the pending selection,
          // expands the blueprint's parent category one level and selects the wrapper the content
          // provider holds for that blueprint. If there is no wrapper, nothing is selected.
          if (getTreeViewer().getTree().isVisible()) {
            ModelServices.getInstance().resetSelectionInCatalog();
            RealmCategory parentOfBP = ModelServices.getInstance()
                .getRealmBlueprintParent(selectionInCatalog.getId(),
                    TreeBlueprintCatalogSectionPart.this.folder.getCatalog());
            getTreeViewer().expandToLevel(parentOfBP, 1);
            LightweightTreeWrapper wrapper = contentProvider
                .getWrapper(selectionInCatalog);
            if (wrapper != null)
              getTreeViewer().setSelection(new StructuredSelection(wrapper));
            selectionJob = null;
          } else {
            // reschedule
            schedule(100);
          }
          return Status.OK_STATUS;
        }
      };
      // Marked as a system job, so the Eclipse jobs framework treats it as internal work rather
      // than a user action.
      selectionJob.setSystem(true);
      selectionJob.schedule(100);
    }
  }

  @Override
  protected ITreeContentProvider getContentProvider() {
    // Created once and reused, so the wrapper lookup in the selection job uses the same provider
    // as the viewer.
    if (contentProvider == null)
      contentProvider = new TreeBlueprintCatalogContentProvider();
    return contentProvider;
  }

  @Override
  protected PrettyTreeLabelProvider getLabelProvider() {
    if (labelProvider == null)
      labelProvider = new BlueprintLabelProvider(treeViewer);
    return labelProvider;
  }

  @Override
  protected Transfer getTransfer() {
    return RealmBlueprintTransfer.getInstance();
  }

  public String getLastSearchText() {
    return lastSearchText;
  }

  /**
   * Only changes the filter's text; the tree input stays as it was loaded.
   */
  public void search(String searchText) {
    filter.setSearchText(treeViewer, searchText);
  }

  public void setLastSearchText(String lastSearchText) {
    this.lastSearchText = lastSearchText;
  }
}
