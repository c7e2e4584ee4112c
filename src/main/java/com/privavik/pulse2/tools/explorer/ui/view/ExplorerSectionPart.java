/*
 * Builds and runs the explorer section of a form: a realm combo above a navigation tree, with a
 * context menu. Choosing a realm switches the model to that realm under a busy cursor, then
 * refreshes the tree, re-expands chosen top-level folders and restores or picks a selection. Tree
 * selections reach the managed form only when the last non-empty selection changes. Two background
 * jobs share the viewer: one waits until the tree is visible and then sets a default selection,
 * the other checks the server every three minutes and refreshes user data, model data and the
 * tree. Nested providers, filters and a sorter decide which navigation items show, their order,
 * text, icon and font.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmCustomizedBlueprintMode;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.Visibility;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.actions.AboutPulseAction;
import com.privavik.pulse2.tools.explorer.ui.actions.ManageCustomUpdateSitesAction;
import com.privavik.pulse2.tools.explorer.ui.actions.OpenPreferencesAction;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.progress.UIJob;

/**
 * Explorer form section
 */
public class ExplorerSectionPart extends TreeViewerSectionPart
                                 implements
                                 IMenuListener,
                                 IUserChangedListener
{
  /**
   * Delay in milliseconds between refresh runs: 3 * 60 * 1000 = 180000 ms, which is three minutes,
   * passed to Job.schedule.
   */
  private static final int REFRESH_RATE = 3 * 60 * 1000;
  
  /**
   * Listens to tree selection changes (registered in the constructor) and starts disabled until a
   * selection enables it.
   */
  private final ManageCustomUpdateSitesAction updateSitesAction;
  /**
   * Stays null when the about capability property is false at construction.
   */
  private final AboutPulseAction aboutPulseAction;
  private final OpenPreferencesAction openPreferencesAction;
  
  /**
   * Combo of all available realms; its selection listener drives realm switching through
   * updateExplorerForNewRealm.
   */
  private ComboViewer realmsViewer;
  /**
   * Set true only around programmatic combo selections that must not trigger a realm switch;
   * updateExplorerForNewRealm returns at once while it is true.
   */
  private boolean internalSelection = false;

  /**
   * Holds whatever was last reported to the form. The tree listener stores an ISelection here,
   * while setupDefaultSelection stores a bare tree element. updateExplorerForNewRealm passes the
   * element to changeRealm.
   */
  protected Object lastSelection = null;

  /**
   * Disabled entry labelled "Loading..." that menuAboutToShow shows in place of the real actions
   * while a blueprint is loading.
   */
  private Action loadingPlaceholderAction;

  /**
   * Constructor.
   * 
   * @param section the associated section
   * @param toolkit the toolkit
   * @param parent the owning master details block
   */
  public ExplorerSectionPart(SizzleSection section,
                             FormToolkit toolkit,
                             PulseExplorerMasterDetails parent)
  {
    // The superclass keeps the section; getSection and getManagedForm below depend on it.
    super(section);
    
    // Everything below is placed in this single-column container, so the combo sits above the
    // tree.
    Composite container = toolkit.createComposite(section, SWT.NULL);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.marginBottom = 2;
    layout.verticalSpacing = 0;
    container.setLayout(layout);
    toolkit.paintBordersFor(container);
    section.setClient(container);
    this.realmsViewer = new ComboViewer(container);
    GridData gdRealms = new GridData(SWT.FILL, GridData.CENTER, true, false);
    gdRealms.minimumWidth = 75;
    this.realmsViewer.getCombo().setLayoutData(gdRealms);
    this.realmsViewer.setContentProvider(new ArrayContentProvider());
    this.realmsViewer.setLabelProvider(new RealmLabelProvider());
    // A plain ViewerSorter orders the realms by the text from RealmLabelProvider, so they appear
    // sorted by name.
    this.realmsViewer.setSorter(new ViewerSorter());
    this.realmsViewer.addSelectionChangedListener(new ISelectionChangedListener()
      {
        public void selectionChanged(SelectionChangedEvent event)
        {
          // Runs for user picks and for setRealm; the constructor's own selection is suppressed
          // through internalSelection.
          updateExplorerForNewRealm();
        }
      });
    
    Tree tree;
    {
      // The toolkit border style is cleared while the tree is created so the tree gets no toolkit
      // border. The finally block restores the saved style even if creation throws, so later
      // widgets from the same toolkit keep their normal border.
      int borderStyle = toolkit.getBorderStyle();
      toolkit.setBorderStyle(SWT.NULL);
      try
      {
        tree = toolkit.createTree(container, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
      }
      finally
      {
        toolkit.setBorderStyle(borderStyle);
      }
      
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      gd.widthHint = 150;
      gd.heightHint = 300;
      tree.setLayoutData(gd);
    }
    this.viewer = new TreeViewer(tree);
    // Hash lookup speeds mapping elements to tree items, which relies on the model elements'
    // equals and hashCode staying consistent while they are shown.
    this.viewer.setUseHashlookup(true);
    this.viewer.setLabelProvider(new NavigationLabelProvider(tree, toolkit));
    this.viewer.setContentProvider(new NavigationContentProvider());
    this.viewer.setSorter(new NavigationSorter());
    // All three filters must accept an element for it to show: favourites only among member
    // blueprints, folder visibility by blueprint, and then MyProfilesFilter.
    this.viewer.addFilter(new NavigationFilter());
    this.viewer.addFilter(new NavigationFolderVisibilityFilter());
    this.viewer.addFilter(new MyProfilesFilter());
    this.viewer.addSelectionChangedListener(new ISelectionChangedListener()
      {
        public void selectionChanged(SelectionChangedEvent event)
        {
          // Empty selections are dropped by updateSelection, so clicking empty space keeps the
          // previous non-empty selection.
          updateSelection(event.getSelection());
          // The test compares references, so the form is notified once for each new selection
          // object and not again when the same stored selection is seen.
          if (lastSelection == null || lastSelection != getLastNonEmptySelection())
          {
            getManagedForm().fireSelectionChanged(ExplorerSectionPart.this,
                                                  getLastNonEmptySelection());
            // After this, lastSelection holds an ISelection; setupDefaultSelection later stores a
            // bare element instead.
            lastSelection = getLastNonEmptySelection();
          }
        }
      });
    this.viewer.addDoubleClickListener(new IDoubleClickListener()
      {
        /**
         * Double clicks just toggle the expanded or collapsed state of a folder.
         */
        public void doubleClick(DoubleClickEvent event)
        {
          StructuredSelection selection = (StructuredSelection) event.getSelection();
          Object element = selection.getFirstElement();
          // Only folders toggle; double-clicking any other element does nothing here.
          if (element instanceof NavigationFolder)
          {
            NavigationFolder folder = (NavigationFolder) element;
            // Flips the state: an expanded folder collapses and a collapsed one expands.
            viewer.setExpandedState(folder, ! viewer.getExpandedState(folder));
          }
        }
      });

    this.loadingPlaceholderAction = new Action()
    {
    };
    this.loadingPlaceholderAction.setText("Loading...");
    this.loadingPlaceholderAction.setEnabled(false);

    /* create actions */
    this.updateSitesAction = new ManageCustomUpdateSitesAction();
    this.updateSitesAction.setEnabled(false);
    // The same property is read again in menuAboutToShow each time the menu opens.
    if (PropertyServices.getProperty("com.privavik.pulse.explorer.capability.about.action",
                                     new SystemOverrideScope(),
                                     true))
    {
      this.aboutPulseAction = new AboutPulseAction();
    }
    else
    {
      this.aboutPulseAction = null;
    }
    this.openPreferencesAction = new OpenPreferencesAction();

    /*
     * enable actions based on selection of custom site
     */
    this.viewer.addSelectionChangedListener(this.updateSitesAction);

    /*
     * create context menu
     */
    MenuManager menuMgr = new MenuManager();
    menuMgr.add(new Separator("additions"));
    // Because every entry is removed when the menu shows, menuAboutToShow must refill the whole
    // menu each time.
    menuMgr.setRemoveAllWhenShown(true); // handle our own additions in menuListener
    menuMgr.addMenuListener(this);
    Menu menu = menuMgr.createContextMenu(tree);
    tree.setMenu(menu);

    ModelServices delegate = ModelServices.getInstance();
    // The input must be set before the selection below, or the combo has no item matching the
    // current realm.
    this.realmsViewer.setInput(delegate.getAllAvailableRealms());
    Realm currentRealm = delegate.getRealm();
    if (currentRealm != null)
    {
      // Guards the programmatic selection so that opening the view does not re-run changeRealm for
      // the realm already active.
      this.internalSelection = true;
      this.realmsViewer.setSelection(new StructuredSelection(currentRealm));
      this.internalSelection = false;
    }
    
    // NavigationContentProvider ignores the input value and reads the navigation root from
    // ModelServices; setting the input is what triggers the first population.
    this.viewer.setInput(CommonCollabUIServices.getInstance().getUser());
    // Expansion is computed only after the input is set, because findElementsToExpand asks the
    // content provider for the current top-level elements.
    this.viewer.setExpandedElements(findElementsToExpand());

    this.selectionJob = new UIJob(Display.getDefault(), "Set default selection")
      {
        /* (non-Javadoc)
         * @see org.eclipse.ui.progress.UIJob#runInUIThread(org.eclipse.core.runtime.IProgressMonitor)
         */
        public IStatus runInUIThread(IProgressMonitor monitor)
        {
          // The default selection waits until the tree is visible; otherwise the job retries every
          // 100 ms. Once it succeeds the field is cleared so the job is not reused.
          if (ExplorerSectionPart.this.viewer.getTree().isVisible())
          {
            setupDefaultSelection();
            ExplorerSectionPart.this.selectionJob = null;
          }
          else
          {
            ExplorerSectionPart.this.selectionJob.schedule(100L);
          }
          return Status.OK_STATUS;
        }
      };
    // A system job does not appear in the progress views.
    this.selectionJob.setSystem(true);
    // First attempt runs 100 ms after construction.
    this.selectionJob.schedule(100L);
    
    // Paired with removeUserChangedListener in dispose.
    CommonCollabUIServices.getInstance().addUserChangedListener(this);
    
    // The first refresh run happens only after one full REFRESH_RATE delay.
    startRefreshJob();

    getSection().childrenUpdated();
  }

  protected ISelection getLastNonEmptySelection()
  {
    return this.lastNonEmptySelection;
  }

  /**
   * Keeps the most recent non-empty selection; empty selections leave the stored value unchanged.
   */
  protected void updateSelection(ISelection selection)
  {
    if (selection.isEmpty())
      return ;

    this.lastNonEmptySelection = selection;
  }

  private Job refreshJob;
  protected UIJob selectionJob;
  private ISelection lastNonEmptySelection;

  /**
   * A change in realm occurred.
   */
  protected void updateExplorerForNewRealm()
  {
    // Ignores combo changes made by the constructor itself.
    if (this.internalSelection)
    {
      return;
    }

    // The realm is read on the UI thread before the runnable starts, and is final so the runnable
    // can use it.
    final Realm realm = (Realm) ((IStructuredSelection) this.realmsViewer.getSelection()).getFirstElement();
    try
    {
      IWorkbench workbench = PlatformUI.getWorkbench();
      IProgressService progressService = workbench.getProgressService();
      IRunnableWithProgress op = new IRunnableWithProgress()
      {
        public void run(IProgressMonitor monitor)
        {
          ModelServices delegate = ModelServices.getInstance();
          // The stored value may be an ISelection from the tree listener or a bare element from
          // setupDefaultSelection; both are reduced to one element before changeRealm.
          Object selection = getLastSelection();
          if (selection instanceof IStructuredSelection)
          {
            selection = ((IStructuredSelection) selection).getFirstElement();
          }
          delegate.changeRealm(realm, selection, monitor);
          // busyCursorWhile runs the operation outside the UI thread, so the tree refresh is
          // posted back to the display with asyncExec, and only while the display is still open.
          final Display display = PlatformUI.getWorkbench().getDisplay();
          if (! display.isDisposed())
          {
            display.asyncExec(new Runnable()
            {
              public void run()
              {
                refreshForNewRealm();
              }
            });
          }
        }
      };
      // Blocks with a busy cursor until the realm switch finishes; a longer operation may show a
      // progress dialog.
      progressService.busyCursorWhile(op);
    }
    catch (InvocationTargetException e)
    {
      // InvocationTargetException wraps any exception thrown inside the runnable; it is logged
      // with the realm name and the view stays on its current content.
      Logger.getLogger(ExplorerSectionPart.class.getName()).log(Level.SEVERE,
                                                                "Could not switch to realm: "
                                                                    + realm.getName(),
                                                                e);
    }
    catch (InterruptedException e)
    {
      // ignore
    }
  }

  /**
   * Start a job to refresh the collaboration view periodically.
   */
  private void startRefreshJob()
  {
    // Self-rescheduling job. Each run first checks that the server is reachable, then refreshes
    // the user and model, then refreshes the tree on the UI thread. Any exception while building
    // the URL or running the check counts as unreachable; the run then skips all refresh work and
    // tries again in 3 minutes. A relative check URL, such as the default, is a path on the server.
    this.refreshJob = new Job("Refreshing data...")
      {
        protected IStatus run(IProgressMonitor monitor)
        {
          // Starts true and is cleared by any failed check below.
          boolean serverVisible = true;

          try
          {
            URL u = new URL(new URL("http://" + MaynstallActionServices.getInstance().getMaynstallClient().getHost() + "/"),
                            PropertyServices.getProperty("com.privavik.pulse.client.server.connectivity.check.url",
                                                         new SystemOverrideScope(),
                                                         "/pulse/action/model"));
            if (!CommunicationsServices.getActiveLibrary().checkPulseSiteAccessible(URIUtil.toURI(u))
              .isOK())
            {
              serverVisible = false;
            }
          }
          catch (Exception e)
          {
            serverVisible = false;
          }
          
          if (!serverVisible)
          {
            // While unreachable the job keeps retrying every three minutes, but stops rescheduling
            // once the tree is disposed.
            if (!ExplorerSectionPart.this.viewer.getTree().isDisposed())
              schedule(REFRESH_RATE);
            return Status.OK_STATUS;
          }

          // The tree is captured once and rechecked before and inside the UI runnable, since the
          // view can close at any point while the job runs.
          Tree tree = ExplorerSectionPart.this.viewer.getTree();
          if (tree.isDisposed())
          {
            return Status.OK_STATUS;
          }

          try
          {
            CommonCollabUIServices.getInstance().refreshCurrentUser();
            ModelServices delegate = ModelServices.getInstance();
            delegate.refreshNotifications();
            // Asks the model context to forget the "AuthorizedBlueprints" and "Blueprints" sets
            // for the current user after the user and notifications are refreshed.
            delegate.getModelContext()
              .forgetSets(delegate.getCurrentUser(), new String[]
                                                       {
                                                         "AuthorizedBlueprints",
                                                         "Blueprints"
                                                       });
          }
          catch(Exception x)
          {
            // A failure while refreshing data skips the tree refresh for this run, but the job is
            // still rescheduled below.
            serverVisible = false;
          }

          
          if (tree.isDisposed())
          {
            return Status.OK_STATUS;
          }

          if (serverVisible)
          {
            tree.getDisplay().asyncExec(new Runnable()
              {
                public void run()
                {
                  // The view can also close before this runs.
                  if (tree.isDisposed())
                    return;
                  viewer.refresh();
                  // Re-fires the tree's current selection so form parts update against the
                  // refreshed data.
                  getManagedForm().fireSelectionChanged(ExplorerSectionPart.this,
                                                        getTreeViewer().getSelection());
                }
              });
          }
          // Reached whether or not the data refresh succeeded, so refreshing continues until the
          // tree is disposed or the job is cancelled.
          schedule(REFRESH_RATE);
          return Status.OK_STATUS;
        }
      };

    // Runs hidden from progress views and is not treated as user-started.
    this.refreshJob.setSystem(true);
    this.refreshJob.setUser(false);
    this.refreshJob.schedule(REFRESH_RATE);
  }

  /**
   * Returns the top-level folders to expand. Non-folder roots, store roots and folders marked
   * do-not-expand are skipped, and an ACCOUNT folder counts only when the current user has at
   * least one unread notification. For example, with zero unread notifications the account folder
   * stays collapsed; with 2 it is expanded.
   */
  protected Object[] findElementsToExpand()
  {
    List<NavigationFolder> folders = new ArrayList<NavigationFolder>();
    
    // getElements ignores its argument, so passing null still returns the navigation root's
    // children.
    Object[] roots = ((NavigationContentProvider) this.viewer.getContentProvider()).getElements(null);
    for(Object root : roots)
    {
      if (! (root instanceof NavigationFolder))
        continue;
      
      NavigationFolder folder = (NavigationFolder) root;
      if (folder.isStoreRoot() || folder.isDoNotExpandFolder()) // do not expand store folders
        continue;
      
      if (NavigationFolderType.ACCOUNT.equals(folder.getType()))
      {
        // expand it only if we have unread notifications
        RealmMember user = ModelServices.getInstance().getCurrentUser();
        // A missing user is treated like having no unread notifications.
        if (user == null || user.getUnreadNotifications().size() < 1)
          continue;
      }
      
      folders.add(folder);
    }
    
    return folders.toArray();
  }

  public Object getLastSelection()
  {
    return this.lastSelection;
  }

  /**
   * Makes setupDefaultSelection run once; refreshForNewRealm clears it to allow a new default
   * after a realm switch.
   */
  private boolean setDefault;

  /**
   * Tries three choices in order: the realm's last selection, the first folder with a profile
   * catalog, then the first top-level tree item. An element that is filtered out leaves the viewer
   * selection empty, which falls through to the next choice. An empty tree leaves nothing
   * selected.
   */
  protected void setupDefaultSelection()
  {
    // Later calls return at once, so the selection job and a realm refresh do not both apply
    // defaults.
    if (this.setDefault)
      return;
    this.setDefault = true;

    StructuredSelection selection = null;
    Object element = ModelServices.getInstance().getLastSelectionForRealm();
    if (element == null)
    {
      element = ModelServices.getInstance().getFirstNavigationFolderWithProfileCatalog();
    }
    if (element != null)
    {
      selection = new StructuredSelection(element);
      // The true argument reveals the element, expanding its parents and scrolling to it.
      this.viewer.setSelection(selection, true);
    }
    // An element that the filters hide, or that is not in the tree, leaves the viewer selection
    // empty and falls through to the first top-level item.
    if ((this.viewer.getSelection() == null) || this.viewer.getSelection()
      .isEmpty())
    {
      // Takes the data of the first visible top-level tree item; a tree with zero items yields
      // null.
      element = this.viewer.getTree().getItemCount() == 0 ? null : this.viewer.getTree().getItem(0).getData();
      selection = element == null ? StructuredSelection.EMPTY : new StructuredSelection(element);
      this.viewer.setSelection(selection, true);
    }
    // The form is told of the chosen selection directly, so detail parts update even if the tree
    // listener did not fire for this change.
    getManagedForm().fireSelectionChanged(this, selection);

    this.lastSelection = element;
  }

  /**
   * Fill the context menu.
   * 
   * @param manager menu to fill
   */
  public void menuAboutToShow(IMenuManager manager)
  {
    // While a blueprint is loading, only the disabled "Loading..." entry is shown and the real
    // actions are left out.
    if (ModelServices.getInstance().isLoadingBlueprint())
    {
      manager.add(this.loadingPlaceholderAction);
      return;
    }

    manager.add(this.updateSitesAction);
    manager.add(new Separator());
    manager.add(this.openPreferencesAction);
    // Re-reads the capability property each time the menu opens, before adding the about action
    // after its own separator.
    if (PropertyServices.getProperty("com.privavik.pulse.explorer.capability.about.action",
                                     new SystemOverrideScope(),
                                     true))
    {
      manager.add(new Separator());
      manager.add(this.aboutPulseAction);
    }
  }

  /**
   * Position the explorer view at the given object.
   * 
   * @param object object to position at. expecting instance of {@link NavigationFolder}
   */
  public void setSelection(Object object)
  {
    // The object is wrapped as given; the true argument reveals it in the tree.
    IStructuredSelection selection = new StructuredSelection(object);
    this.viewer.setSelection(selection, true);
    // Fires the form change itself in addition to whatever the tree listener does for the same
    // selection.
    getManagedForm().fireSelectionChanged(this, selection);
  }

  /**
   * Set the current realm.
   * 
   * @param realm realm to go to
   */
  public void setRealm(Realm realm)
  {
    // Unlike the constructor, this does not set internalSelection, so the combo listener runs
    // updateExplorerForNewRealm and performs a full realm switch.
    IStructuredSelection selection = new StructuredSelection(realm);
    this.realmsViewer.setSelection(selection, true);
  }

  /**
   * Stops hearing of user changes and stops the periodic refresh.
   */
  @Override
  public void dispose()
  {
    // Listener removal and job cancellation come before super.dispose, so a user change or refresh
    // starts no new UI work for this part once disposal begins.
    CommonCollabUIServices.getInstance().removeUserChangedListener(this);
    this.refreshJob.cancel();
    super.dispose();
  }

  /**
   * Refresh the view when the user changes.
   * 
   * @see com.privavik.pulse.client.common.collab.ui.IUserChangedListener#userChanged(int)
   */
  public void userChanged(int changeType)
  {
    // Notifications arriving after the section is disposed are ignored; otherwise the update is
    // posted to the UI thread.
    if (this.getSection()
      .isDisposed())
    {
      return;
    }
    this.getSection()
      .getDisplay()
      .asyncExec(new Runnable()
      {
        public void run()
        {
          // refresh UI elements after asynchronous update
          getTreeViewer().refresh();
          getManagedForm().fireSelectionChanged(ExplorerSectionPart.this,
                                                getTreeViewer().getSelection());
          for (IFormPart part : getManagedForm().getParts())
          {
            if (part instanceof IRegisteredUserRefreshPart)
            {
              ((IRegisteredUserRefreshPart) part).refreshActionsForRegisteredUser();
            }
          }
          viewer.setExpandedElements(findElementsToExpand());
        }
      });
  }

  /**
   * Reload content for new realm.
   */
  public void refreshForNewRealm()
  {
    // The tree is refreshed and re-expanded before any selection is restored, so the element to
    // select is already present.
    getTreeViewer().refresh();
    this.viewer.setExpandedElements(findElementsToExpand());
    // If no element was remembered for the realm, or the remembered element cannot be selected,
    // the one-shot guard is cleared and the default-selection steps run again.
    Object element = ModelServices.getInstance().getLastSelectionForRealm();
    if (element == null)
    {
      this.setDefault = false;
      setupDefaultSelection();
    }
    else
    {
      setSelection(element);
      if ((this.viewer.getSelection() == null) || this.viewer.getSelection()
        .isEmpty())
      {
        this.setDefault = false;
        setupDefaultSelection();
      }
    }
  }

  /**
   * Supplies the tree from the navigation root held by ModelServices and ignores the viewer input.
   */
  private static class NavigationContentProvider
                                                implements
                                                ITreeContentProvider
  {
    public Object[] getChildren(Object parentElement)
    {
      if (parentElement instanceof NavigationFolder)
      {
        NavigationFolder navigationFolder = (NavigationFolder) parentElement;
        // A MYPROFILES folder reports no children, so hasChildren is false and it shows no expand
        // control.
        if (NavigationFolderType.MYPROFILES.equals(navigationFolder.getType()))
        {
          return new Object[0];
        }
        else
        {
          // Other folders show their children collection as an array, in whatever order it
          // iterates; NavigationSorter orders them afterwards.
          return ((NavigationFolder) parentElement).getChildren()
            .toArray();
        }
      }
      else
      {
        return new Object[0];
      }
    }

    /**
     * Member blueprints and client blueprints both report the my-profiles folder as parent; any
     * other non-folder element has no parent.
     */
    public Object getParent(Object element)
    {
      Object parent = null;
      if (element instanceof NavigationFolder)
      {
        parent = ((NavigationFolder) element).getParentFolder();
      }
      else if (element instanceof RealmMemberBlueprint)
      {
        parent = ModelServices.getInstance()
          .getMyProfilesNavigationFolder();
      }
      else if (element instanceof ClientBlueprint)
      {
        parent = ModelServices.getInstance()
          .getMyProfilesNavigationFolder();
      }
      return parent;
    }

    public boolean hasChildren(Object element)
    {
      if (element instanceof NavigationFolder)
      {
        // Built on getChildren, so a MYPROFILES folder or one with zero children counts as a leaf.
        if (getChildren(element).length > 0)
        {
          return true;
        }
      }
      return false;
    }

    public Object[] getElements(Object inputElement)
    {
      NavigationFolder root = ModelServices.getInstance()
        .getNavigationRoot();
      // A missing root or a missing children set gives an empty tree instead of an exception.
      if (null == root)
      {
        return new Object[0];
      }
      
      Set children = root.getChildren();
      if (null == children)
      {
        return new Object[0];
      }
      return children.toArray();
    }

    public void dispose()
    {
      // nothing to do here
    }

    public void inputChanged(Viewer viewer,
                             Object oldInput,
                             Object newInput)
    {
      // nothing to do here
    }
  }

  /**
   * Hides member blueprints that are not favourites; every other element passes.
   */
  private static class NavigationFilter
                                        extends
                                        ViewerFilter
  {
    public boolean select(Viewer viewer,
                          Object parentElement,
                          Object element)
    {
      if (element instanceof RealmMemberBlueprint)
      {
        return ((RealmMemberBlueprint) element).isFavorite();
      }
      return true;
    }
  }
  
  private static class NavigationFolderVisibilityFilter
                                                       extends ViewerFilter
  {
    public boolean select(Viewer viewer,
                          Object parentElement,
                          Object element)
    {
      // Only folders are checked; all other elements pass this filter.
      if (element instanceof NavigationFolder)
      {
        // A folder without visibility is always shown. Otherwise it is shown only if the current
        // user's blueprints include one whose catalog ID is in the folder's set. An empty set
        // hides the folder, and so does a missing current user.
        Visibility vis = ((NavigationFolder) element).getVisibility();
        if (vis == null)
          return true;
        RealmMember member = ModelServices.getInstance().getCurrentUser();
        if (member == null)
          return false; // not set up yet
        boolean canView = false;
        Set<String> authorizedIDs = vis.getBlueprintIds();
        // Blueprints come from the monitor kept for the current user's ID; the loop stops at the
        // first catalog ID found in the folder's set.
        for (LazyBlueprint info : LazyBlueprintsMonitor.getMonitorForUser(member.getUser().getId()).getBlueprints())
        {
          if (authorizedIDs.contains(info.getCatalogID()))
          {
            canView = true;
            break;
          }
        }
        return canView;
      }
      return true;
    }
  }
  
  /**
   * Provide labels to navigation folders.
   */
  private static class NavigationLabelProvider
                                              extends
                                              LabelProvider
                                              implements
                                              IFontProvider,
                                              IColorProvider
  {
    /**
     * The bold font for display of root level folders.
     */
    private Font boldFont;

    /**
     * The italic font.
     */
    private Font italicFont;

    /**
     * Create the bold and italic fonts from the tree font.
     */
    public NavigationLabelProvider(Tree tree, FormToolkit toolkit)
    {
      // Only the first FontData of the tree font is used; the derived fonts keep its name and
      // height and add bold or italic to its style.
      FontData fontData = tree.getFont().getFontData()[0];
      // These fonts are created here and released in dispose, since the provider owns them.
      this.boldFont = new Font(tree.getDisplay(), fontData.getName(),
                               fontData.getHeight(), fontData.getStyle()
                                                          | SWT.BOLD);
      this.italicFont = new Font(tree.getDisplay(), fontData.getName(),
                                 fontData.getHeight(),
                                 fontData.getStyle()
                                                          | SWT.ITALIC);
    }

    public String getText(Object element)
    {
      if (element instanceof NavigationFolder)
      {
        NavigationFolder folder = (NavigationFolder) element;
        String text = folder.getName();
        // Only the notifications folder gets a count. For example, a folder named "Inbox" with 3
        // unread notifications shows "Inbox (3)", and with 0 unread it shows just "Inbox".
        if (NavigationFolderType.NOTIFICATIONS.equals(folder.getType()))
        {
          RealmMember member = ModelServices.getInstance().getCurrentUser();
          if (member == null)
          {
            // not set up yet
            return text;
          }
          int unreadCount = member.getUnreadNotifications().size();
          if (unreadCount > 0)
            text = text + " (" + unreadCount + ")";
        }
        return text;
      }
      else if (element instanceof RealmMemberBlueprint)
      {
        return ((RealmMemberBlueprint) element).getBlueprint().getTitle();
      }
      else if (element instanceof ClientBlueprint)
      {
        // Uses the title of the first BASE-scope requirement that is a ClientBlueprintBranding;
        // with none, the text falls back to the superclass.
        for (ClientBlueprintRequirement req : ((ClientBlueprint) element).getRequirementsByScope(ClientBlueprintRequirementScope.BASE))
        {
          if (req instanceof ClientBlueprintBranding)
          {
            return ((ClientBlueprintBranding) req).getTitle();
          }
        }
      }
      // LabelProvider's default text is the element's toString, or an empty string for null.
      return super.getText(element);
    }
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
     */
    @Override
    public Image getImage(Object element)
    {
      if (element instanceof NavigationFolder)
      {
        // map icon name to image
        return PulseExplorerActivator.getImage(((NavigationFolder) element).getIcon());
      }
      else if (element instanceof RealmMemberBlueprint)
      {
        RealmMemberBlueprint profile = (RealmMemberBlueprint) element;
        RealmCustomizedBlueprintMode mode = profile.getBlueprint()
          .getMode();
        String icon;
        // PRIVATE maps to the profile image, SHARED_PUBLIC to the publicly shared image, and any
        // other mode, null included, to the shared image.
        if (RealmCustomizedBlueprintMode.PRIVATE.equals(mode))
        {
          icon = "com.privavik.pulse.explorer.image.profile";
        }
        else if (RealmCustomizedBlueprintMode.SHARED_PUBLIC.equals(mode))
        {
          icon = "com.privavik.pulse.explorer.image.publicly.shared.profile";
        }
        else
        {
          icon = "com.privavik.pulse.explorer.image.shared.profile";
        }
        // Member blueprint icons are looked up in the scope of the blueprint's own realm; client
        // blueprints use the current realm scope.
        return PulseExplorerActivator.getImage(new RealmScope(profile.getRealm()), icon);
      }
      else if (element instanceof ClientBlueprint)
      {
        return PulseExplorerActivator.getImage(ModelServices.getInstance().getRealmScope(), "com.privavik.pulse.explorer.image.orphaned.profile");
      }
      return super.getImage(element);
    }

    /**
     * Specify bold font for top level folders.
     * 
     * @see org.eclipse.jface.viewers.IFontProvider#getFont(java.lang.Object)
     */
    public Font getFont(Object element)
    {
      // Folders directly under the navigation root, or with no parent, are bold. Deeper folders
      // are bold only if they are the notifications folder and the user has at least one unread
      // notification.
      if (element instanceof NavigationFolder)
      {
        NavigationFolder folder = (NavigationFolder) element;
        NavigationFolder root = ModelServices.getInstance().getNavigationRoot();
        NavigationFolder parent = folder.getParentFolder();
        if (parent == null || parent.equals(root))
        {
          return this.boldFont;
        }
        else if (NavigationFolderType.NOTIFICATIONS.equals(folder.getType()))
        {
          RealmMember member = ModelServices.getInstance().getCurrentUser();
          if (member == null)
          {
            // not set up yet
            return null;
          }
          if (member.getUnreadNotifications().size() > 0)
            return this.boldFont;
        }
      }
      // Returning null makes the viewer use the tree's normal font.
      return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#dispose()
     */
    public void dispose()
    {
      // Null checks guard against disposing fonts that were never created.
      if (this.boldFont != null)
      {
        this.boldFont.dispose();
      }
      if (this.italicFont != null)
      {
        this.italicFont.dispose();
      }
      super.dispose();
    }

    public Color getBackground(Object element)
    {
      return null;
    }

    public Color getForeground(Object element)
    {
      return null;
    }

  }

  private static class NavigationSorter
                                        extends
                                        ViewerSorter
  {
    /**
     * Folders are ordered by ascending order index, for example 1 before 5, with equal indexes
     * comparing as 0. Other elements use the default sorter, which compares their label text.
     */
    public int compare(Viewer viewer,
                       Object e1,
                       Object e2)
    {
      if (e1 instanceof NavigationFolder)
      {
        NavigationFolder f1 = (NavigationFolder) e1;
        NavigationFolder f2 = (NavigationFolder) e2;
        int o1 = f1.getOrderIndex();
        int o2 = f2.getOrderIndex();
        if (o1 < o2)
        {
          return -1;
        }
        else if (o1 > o2)
        {
          return 1;
        }
        else
        {
          return 0;
        }
      }
      else
      {
        return super.compare(viewer, e1, e2);
      }
    }
  }

  /**
   * Label provider for realm.
   * 
   */
  private static class RealmLabelProvider
                                         extends
                                         LabelProvider
  {
    public String getText(Object element)
    {
      if (element instanceof Realm)
      {
        return ((Realm) element).getName();
      }
      return super.getText(element);
    }
  }
}
