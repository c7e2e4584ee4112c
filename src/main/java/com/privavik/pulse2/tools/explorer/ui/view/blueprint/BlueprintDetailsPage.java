/*
 * Builds and drives the details pane for one selected blueprint: a bold title header, a launch
 * button, a tab folder whose tabs come from ClientBlueprintTabsService, and two sections
 * underneath. createContents must run before selectionChanged, openTab or
 * updateFolderTabSelection, because those use header, runViewer, folder and pages. Tab contents
 * are built lazily: the first tab up front, every other tab the first time it is selected, through
 * updateFolderTabSelection. On each new selection the page moves its blueprint listener to the new
 * blueprint and, unless that blueprint is already at HIGH fidelity, schedules
 * PrepareForHighFidelityJob 500 ms later. The job syncs the blueprint and loads its catalog and
 * update sites, raising fidelity to MEDIUM and then HIGH and refreshing the form on the UI thread;
 * lastBlueprint and fidelityJob are shared between the UI thread and the job.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprint;

import com.privavik.pulse.client.common.collab.ui.LazyBlueprintDirectHostsService;
import com.privavik.pulse.client.common.collab.ui.section.general.AboutThisProfileSectionPart;
import com.privavik.pulse.client.common.collab.ui.section.general.BigButtonViewer;
import com.privavik.pulse.client.common.collab.ui.section.general.PendingChangesSectionPart;
import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabsService;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse.client.contrib.ui.widget.ReflectedLabel;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class BlueprintDetailsPage extends AbstractFormPart implements
        IDetailsPage {

    private CTabFolder folder;
    protected ReflectedLabel header;

    /**
     * One form part per tab, in the order the tab service returned them, so list index equals
     * folder tab index; updateFolderTabSelection relies on that match.
     */
    protected List<ClientBlueprintTabFormPart> pages;
    /**
     * Blueprint shown now; compared by identity to ignore a repeated selection, and by the
     * background job to detect that the user has moved on.
     */
    protected LazyBlueprint lastBlueprint;
    /**
     * Listener currently attached to lastBlueprint; it must be removed from that blueprint before
     * a new one is shown and when the page is disposed.
     */
    private ILazyBlueprintListener lastBlueprintListener;

    /**
     * Launch button; its label is cleared on each new selection and the same viewer is handed to
     * the pending changes section.
     */
    private BigButtonViewer runViewer;

    public BlueprintDetailsPage(ExplorerSectionPart part) {
    }

    @Override
    public void createContents(final Composite parent) {

        FormToolkit toolkit = getManagedForm().getToolkit();

        // Two columns: the header and the launch button share the first row, while the tab folder
        // and the sections composite below each span both columns.
        GridLayout parentLayout = new GridLayout(2, false);
        parentLayout.marginHeight = 4;
        parentLayout.marginWidth = 9;
        parentLayout.marginTop = 2;
        parentLayout.marginBottom = 4;
        parentLayout.horizontalSpacing = 8;
        parentLayout.verticalSpacing = 2;
        parent.setLayout(parentLayout);

        header = new ReflectedLabel(parent);
        // The header text colour is the form's gradient start colour with each RGB channel halved
        // by integer division, e.g. (201, 220, 240) becomes (100, 110, 120); the page creates this
        // Color itself, so the dispose listener below releases it together with the header.
        Color headerFrom = toolkit.getColors().getColor(
                IFormColors.H_GRADIENT_START);
        final Color headerTo = new Color(parent.getDisplay(), headerFrom.getRed() / 2,
                headerFrom.getGreen() / 2, headerFrom.getBlue() / 2);
        header.setForeground(headerTo);
        header.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                headerTo.dispose();
            }
        });
        header.setBackground(parent.getBackground());
        header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
                1));
        // Header font is doubled in height and bolded, e.g. 9 pt becomes 18 pt bold.
        growFont(header, 2, true);

        runViewer = new BigButtonViewer(parent, SWT.NONE, toolkit);
        GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        runViewer.getControl().setLayoutData(gd);
        // The viewer runs this to lay out the whole parent again, since the button shares its grid
        // row with the header.
        runViewer.setLayoutRunnable(new Runnable() {

            @Override
            public void run() {
                parent.layout(true);
            }
        });
        runViewer.setInput("Launch now");
        runViewer.setImage(PulseExplorerActivator
                .getImage("/icons/actions24/runblueprint.png")); //$NON-NLS-1$

        folder = new CTabFolder(parent, SWT.BORDER | SWT.TOP);
        GridData tabGD = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        tabGD.heightHint = 200;
        tabGD.widthHint = 200;
        folder.setLayoutData(tabGD);
        FormColors colors = toolkit.getColors();
        Color selectTabColor1 = colors
                .getColor(IFormColors.H_GRADIENT_START);
        Color selectTabColor2 = colors
                .getColor(IFormColors.H_GRADIENT_END);
        Color selectTabColor3 = colors
                .getColor(IFormColors.H_GRADIENT_END);
        // Tab selection gradient: start colour to end colour over the first 75% of the tab height,
        // then end colour up to 100%; the percent array is one shorter than the colour array, and
        // true makes the gradient vertical.
        folder.setSelectionBackground(new Color[] { selectTabColor1,
                selectTabColor2, selectTabColor3 }, new int[] { 75, 100 },
                true);
        folder.setSimple(false);
        growFont(folder, 1.5, false);

        toolkit.adapt(folder);

        List<AbstractClientBlueprintTab> tabs;
        // Without tab data the page cannot be built, so a failure is logged and rethrown as an
        // unchecked exception, ending createContents.
        try {
            tabs = ClientBlueprintTabsService.getTabsForScope();
        } catch (CoreException e2) {
            Logger.getLogger(BlueprintDetailsPage.class.getName()).log(
                    Level.SEVERE, "Fatal error loading tab data", e2);
            throw new IllegalStateException("Fatal error loading tab data", e2);
        }
        pages = new ArrayList<ClientBlueprintTabFormPart>(tabs.size());
        // Each tab gets an item with an empty composite and a form part linked both ways (item
        // data and part.setTab) and registered with the managed form; the empty composite is what
        // updateFolderTabSelection later uses to tell a tab has not been built yet. pages.get(0)
        // below throws if the service returned no tabs.
        for (AbstractClientBlueprintTab tab : tabs) {
            final CTabItem item = new CTabItem(folder, SWT.NONE);
            item.setText(tab.getName());
            Composite tabContent = toolkit.createComposite(folder, SWT.NONE);
            GridLayout innerLayout = new GridLayout(1, true);
            innerLayout.marginHeight = 0;
            innerLayout.marginWidth = 0;
            tabContent.setLayout(innerLayout);
            item.setControl(tabContent);

            ClientBlueprintTabFormPart part = tab.createFormPart();
            pages.add(part);
            item.setData(part);
            part.setTab(item);
            part.initialize(this.getManagedForm());
            this.getManagedForm().addPart(part);
        }
        // only the first tab's contents are created up front
        ClientBlueprintTabFormPart generalPage = pages.get(0);
        generalPage.createContents((Composite) generalPage.getTab()
                .getControl());
        folder.setSelection(0);

        // Selecting another tab builds that tab's contents the first time it is shown.
        folder.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                updateFolderTabSelection();
            }
        });

        // Two equal columns holding the About and Pending Changes sections side by side, spanning
        // the full width beneath the folder.
        Composite sectionsComposite = toolkit.createComposite(parent);
        GridLayout sectionsLayout = new GridLayout(2, true);
        sectionsLayout.marginWidth = 0;
        sectionsLayout.marginHeight = 0;
        sectionsComposite.setLayout(sectionsLayout);
        sectionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,
                2, 1));

        AboutThisProfileSectionPart aboutSectionPart = new AboutThisProfileSectionPart(
                sectionsComposite, toolkit);
        GridData sectionGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        sectionGD.heightHint = 120;
        sectionGD.widthHint = 100;
        sectionGD.verticalIndent = 4;
        aboutSectionPart.getSection().setLayoutData(sectionGD);
        getManagedForm().addPart(aboutSectionPart);

        // The pending changes section receives the same launch button viewer created above.
        PendingChangesSectionPart pendingPart = new PendingChangesSectionPart(
                sectionsComposite, toolkit, runViewer);
        sectionGD = new GridData(SWT.FILL, SWT.FILL, true, false);
        sectionGD.heightHint = 120;
        sectionGD.widthHint = 100;
        sectionGD.verticalIndent = 4;
        pendingPart.getSection().setLayoutData(sectionGD);
        getManagedForm().addPart(pendingPart);
    }

    /**
     * Only the first FontData is used, and the scaled height is truncated, e.g. 9 pt × 1.5 = 13.5
     * becomes 13. The grown font is released with the control.
     */
    private void growFont(Control control, double factor, boolean bold) {
        Font f = control.getFont();
        FontData[] fd = f.getFontData();
        // Each call allocates a new Font owned by this page; the listener below disposes it with
        // the control, while the control's previous font is not released here.
        final Font grown = new Font(f.getDevice(), fd[0].getName(),
                (int) (fd[0].getHeight() * factor),
                bold ? (fd[0].getStyle() | SWT.BOLD) : fd[0].getStyle());
        control.setFont(grown);
        control.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                grown.dispose();
            }
        });
    }

    /**
     * Accepts only a structured selection of at most one element; the first element is cast to
     * LazyBlueprint, so any other element type throws ClassCastException.
     */
    @Override
    public void selectionChanged(IFormPart part, ISelection selection) {
        if (!(selection instanceof StructuredSelection)) {
            return;
        }
        StructuredSelection sSel = (StructuredSelection) selection;
        if (sSel.size() > 1) {
            return;
        }
        LazyBlueprint blueprintToShow = (LazyBlueprint) sSel.getFirstElement();
        // do nothing if the selection is the same
        if (lastBlueprint != null && lastBlueprint == blueprintToShow) {
            return;
        }
        // Order matters: the old listener is detached while lastBlueprint still points at the old
        // blueprint, and the form input is set before lastBlueprint changes.
        runViewer.setInput("");
        header.setText(blueprintToShow.getBranding().getTitle());
        SearchUtil.getInstance().setActiveSearchCatalog(null);
        if (lastBlueprintListener != null) {
            lastBlueprint.removeListener(lastBlueprintListener);
        }
        // Enables the direct hosts service for the new blueprint, then makes it the managed form's
        // input so every registered part, including the tab parts, receives it before the refresh.
        LazyBlueprintDirectHostsService.enableFor(blueprintToShow);
        getManagedForm().setInput(blueprintToShow);
        getManagedForm().refresh();
        // This lock on the job class is also taken at the start of the job's run, so switching
        // lastBlueprint and cancelling or replacing fidelityJob happen as one step. A job still
        // waiting for an earlier blueprint is cancelled; one already running notices blueprint !=
        // lastBlueprint and stops. The 500 ms delay means rapidly stepping through several
        // blueprints schedules work only for the one that stays selected.
        synchronized (PrepareForHighFidelityJob.class) {
            lastBlueprint = blueprintToShow;
            if (fidelityJob != null) {
                fidelityJob.cancel();
                fidelityJob = null;
            }
            if (blueprintToShow.getTransientContext().getFidelity() != TransientContext.BlueprintFidelity.HIGH) {
                fidelityJob = new PrepareForHighFidelityJob(blueprintToShow);
                fidelityJob.schedule(500);
            }
        }
        // Events may arrive on any thread, so both handlers that touch widgets post to the UI
        // thread with asyncExec, and they read lastBlueprint when the runnable runs rather than
        // the blueprint passed in. A structural change updates the title and refreshes every tab's
        // form; only a changed ClientBlueprintBranding requirement updates the title.
        lastBlueprintListener = new ILazyBlueprintListener() {

            @Override
            public void lazyBlueprintStructuralChange(LazyBlueprint blueprint) {
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        header.setText(lastBlueprint.getBranding().getTitle());
                        for (ClientBlueprintTabFormPart pagePart : pages) {
                            pagePart.getManagedForm().refresh();
                        }
                    }
                });
            }

            // PrepareForHighFidelityJob sends this to all listeners once fidelity reaches HIGH;
            // this page does nothing with it.
            @Override
            public void lazyBlueprintStateChange(LazyBlueprint blueprint) {

            }

            @Override
            public void lazyBlueprintSelectItemsUpdatedForGroup(
                    LazyBlueprint blueprint, ClientBlueprintSelectableGroup group) {

            }

            @Override
            public void lazyBlueprintSelectItemChanged(LazyBlueprint blueprint,
                    ClientBlueprintSelectableItem item) {

            }

            @Override
            public void lazyBlueprintRequirementRemoved(LazyBlueprint blueprint,
                    ClientBlueprintRequirementScope scope,
                    ClientBlueprintRequirement requirement) {

            }

            @Override
            public void lazyBlueprintRequirementChanged(LazyBlueprint blueprint,
                    ClientBlueprintRequirementScope scope,
                    ClientBlueprintRequirement requirement) {
                if (requirement instanceof ClientBlueprintBranding) {
                    Display.getDefault().asyncExec(new Runnable() {

                        @Override
                        public void run() {
                            header.setText(lastBlueprint.getBranding()
                                    .getTitle());
                        }
                    });
                }
            }

            @Override
            public void lazyBlueprintRequirementAdded(LazyBlueprint blueprint,
                    ClientBlueprintRequirementScope scope,
                    ClientBlueprintRequirement requirement) {

            }
        };
        lastBlueprint.addListener(lastBlueprintListener);
    }

    /**
     * Stops hearing of the blueprint shown last.
     */
    @Override
    public void dispose() {
        if (lastBlueprintListener != null) {
            lastBlueprint.removeListener(lastBlueprintListener);
        }
        super.dispose();
    }

    /**
     * A tab whose composite has no children has not been built yet; building it, laying it out and
     * refreshing the form lets the new part show the current input. An already built tab is left
     * untouched.
     */
    protected void updateFolderTabSelection() {
        ClientBlueprintTabFormPart part = pages.get(folder.getSelectionIndex());
        Composite parent = (Composite) part.getTab().getControl();
        if (parent.getChildren().length == 0) {
            // we haven't created the tab contents yet
            part.createContents(parent);
            parent.layout(true);
            getManagedForm().refresh();
        }
    }

    /**
     * Picks the last page whose class is tabClass itself or a supertype of it, since
     * isAssignableFrom is called on the candidate's class and the loop does not stop at the first
     * match; then selects that tab and builds it if needed.
     */
    public <T extends ClientBlueprintTabFormPart> void openTab(Class<T> tabClass) {
        ClientBlueprintTabFormPart part = null;
        for (ClientBlueprintTabFormPart candidatePart : pages) {
            if (candidatePart.getClass().isAssignableFrom(tabClass)) {
                part = candidatePart;
            }
        }
        folder.setSelection(part.getTab());
        updateFolderTabSelection();
    }

    /**
     * Job scheduled for lastBlueprint and not yet started; read and written only while holding the
     * lock on the PrepareForHighFidelityJob class.
     */
    PrepareForHighFidelityJob fidelityJob = null;

    /**
     * Background job that raises one blueprint's fidelity to MEDIUM (synced, catalog loaded) and
     * then HIGH (update sites refreshed), stopping early whenever that blueprint is no longer the
     * one shown.
     */
    private class PrepareForHighFidelityJob extends Job {

        private LazyBlueprint blueprint;

        public PrepareForHighFidelityJob(LazyBlueprint blueprint) {
            super("fidelity");
            // A system job, so it is not shown in the workbench's progress views.
            setSystem(true);
            this.blueprint = blueprint;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Under the lock shared with selectionChanged: a stale job returns at once, and a
            // current one clears fidelityJob, so a later selection no longer cancels it and the
            // job depends on the identity checks below instead.
            synchronized (PrepareForHighFidelityJob.class) {
                if (blueprint != lastBlueprint) {
                    return Status.OK_STATUS;
                }
                fidelityJob = null;
            }
            try {

                PropertyServices.getStringProperty(
                        "com.privavik.pulse.client.popular.software.ids",
                        blueprint.getPropertyScope(), null);
                try {
                    // Orphaned blueprints are not synced.
                    if (!blueprint.isOrphanedFromServer()) {
                        blueprint.syncNow(true);
                    }
                } catch (Exception e) {
                    // sync failures are ignored
                }
                // Catalog loading may throw CoreException, which skips straight to the final
                // refresh without setting MEDIUM.
                ClientCatalogServices.getCatalogForBlueprint(blueprint);
                blueprint.getTransientContext().setFidelity(
                        TransientContext.BlueprintFidelity.MEDIUM);
                // Sync and catalog loading can take long, so the selection and the widgets are
                // checked again before asking the UI thread to refresh.
                if (blueprint != lastBlueprint) {
                    return Status.OK_STATUS;
                }
                if (header.isDisposed()) {
                    return Status.OK_STATUS;
                }
                header.getDisplay().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        // The page can close between posting and running, so disposal is checked
                        // again on the UI thread.
                        if (header.isDisposed()) {
                            return;
                        }
                        getManagedForm().refresh();
                    }
                });
                URI[] updateSites = getUpdateSites();
                UpdateSitesCacheService.getInstance().refreshIfNeeded(
                        updateSites, false, monitor);
                blueprint.getTransientContext().setFidelity(
                        TransientContext.BlueprintFidelity.HIGH);
                // State-change events are sent on this job thread, after fidelity is set to HIGH.
                for (ILazyBlueprintListener listener : blueprint
                        .getAllListeners()) {
                    listener.lazyBlueprintStateChange(blueprint);
                }
            } catch (CoreException e) {
                e.printStackTrace();
            }
            // A CoreException skips the remaining steps, but the form is still refreshed if this
            // blueprint is still the selected one and the page is still open.
            if (blueprint != lastBlueprint || header.isDisposed()) {
                return Status.OK_STATUS;
            }
            header.getDisplay().asyncExec(new Runnable() {

                @Override
                public void run() {
                    if (header.isDisposed()) {
                        return;
                    }
                    getManagedForm().refresh();
                }
            });
            return Status.OK_STATUS;
        }

        /**
         * Union of the blueprint's own update-site URIs and the metadata repositories for its
         * installed meta's merged requirements; the HashSet drops duplicates, so the result order
         * is unspecified. An IOException from the meta lookup drops only the repositories, keeping
         * the update sites; a CoreException propagates to run.
         */
        private URI[] getUpdateSites() throws CoreException {
            Set<URI> uris = new HashSet<URI>();
            uris.addAll(Arrays.asList(blueprint.getUpdateSiteURIs()));
            try {
                IClientBlueprintMeta meta = blueprint.getInstalledMeta();
                if (meta != null) {
                    uris.addAll(Arrays.asList(P2Bridge
                            .getMetadataRepositories(
                                    meta.getMergedRequirements(false),
                                    blueprint.getCatalog())));
                }
            } catch (IOException e1) {
            }
            return uris.toArray(new URI[uris.size()]);
        }
    }
}
