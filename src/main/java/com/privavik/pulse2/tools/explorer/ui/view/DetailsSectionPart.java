/*
 * Fills the Details section with a PulseDetailsField and refreshes it from viewer selections.
 * Selection events are queued to the viewer's display with asyncExec. The first selected element
 * is then mapped to the object the field should show. Wrappers map to their model, required
 * capabilities to related software or an installable unit, and authorized members and groups to
 * their blueprint.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.common.ui.forms.PulseDetailsField;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DetailsSectionPart extends SizzleSectionPart implements
        ISelectionChangedListener {

    private PulseDetailsField detailsField;

    /**
     * The field's control is created inside a zero-margin client composite that is set as the
     * section's client.
     */
    public DetailsSectionPart(SizzleSection section, FormToolkit toolkit) {
        super(section);
        this.detailsField = new PulseDetailsField(toolkit,
                ModelServices.getInstance().getModelContext());
        Composite client = toolkit.createComposite(section);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        client.setLayout(layout);
        section.setClient(client);
        toolkit.paintBordersFor(client);
        detailsField.createControl(client);
        section.childrenUpdated();
    }

    /**
     * Can also be called directly. An empty selection has a null first element, so the field is
     * refreshed with null.
     */
    public void detailsPageSelectionChanged(IStructuredSelection selection) {
        Object element = getRealElement(selection.getFirstElement());
        detailsField.refresh(element);
    }

    /**
     * The event is final so the Runnable can read it. asyncExec defers the refresh until the
     * display thread processes its queue. Sources that are not Viewers are ignored.
     */
    public void selectionChanged(final SelectionChangedEvent event) {
        Object source = event.getSource();
        if (source instanceof Viewer)
            ((Viewer) source).getControl().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    ISelection selection = event.getSelection();
                    if (selection instanceof IStructuredSelection)
                        detailsPageSelectionChanged(((IStructuredSelection) selection));
                }
            });
    }

    /**
     * Elements of any other type, including null, are passed through unchanged.
     */
    private Object getRealElement(Object element) {
        if (element instanceof LightweightTreeWrapper)
            return getObject((LightweightTreeWrapper) element);
        else if (element instanceof RealmBlueprintRequiredCapability)
            return getObject((RealmBlueprintRequiredCapability) element);
        else if (element instanceof RealmCustomizedBlueprintAuthorizedMember)
            return getObject((RealmCustomizedBlueprintAuthorizedMember) element);
        else if (element instanceof RealmCustomizedBlueprintAuthorizedGroup)
            return ((RealmCustomizedBlueprintAuthorizedGroup) element).getBlueprint();
        else
            return element;
    }

    private Object getObject(LightweightTreeWrapper wrapper) {
        return wrapper.getModel();
    }

    private Object getObject(RealmCustomizedBlueprintAuthorizedMember member) {
        return member.getBlueprint();
    }

    /**
     * The namespace must be non-null because equals is called on it. An unknown namespace returns
     * null, which clears the field.
     */
    private Object getObject(
            RealmBlueprintRequiredCapability requiredCapability) {
        String namespace = requiredCapability.getNamespace();
        if (namespace.equals("com.privavik.pulse2.realmSoftwareNamespace"))
            return requiredCapability.getRelatedSoftware();
        else if (namespace.equals("org.eclipse.equinox.p2.iu")) {
            RealmBlueprintRequiredCapability master = requiredCapability
                    .getMaster();
            // Without a master, the installable unit is looked up by the capability's name across
            // the owning blueprint's update site URIs.
            if (master == null)
                // we have to look this one up manually
                return CollabP2Tools.getInstance().getInstallableUnit(
                        requiredCapability.getName(),
                        requiredCapability.getBlueprint()
                                .getUpdateSiteURIs());
            else
                return master.getRelatedSoftware();
        } else
            return null;
    }
}
