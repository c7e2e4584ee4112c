/*
 * Asks the user to confirm deleting a collection of LazyBlueprint objects, grouping them into
 * personal and shared sets sorted by title and giving each one a row of check boxes that edit its
 * own BlueprintDeleteRequest. createFormContent lays out the form body and adds the section part,
 * whose constructor builds every row and fills candidateRequests. Check box listeners write
 * straight into the requests and then call updateEnablement, which enables OK only if getRequests
 * is non-empty. getRequests filters candidateRequests, so it needs the section part to have been
 * built first; until then candidateRequests is null.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.actions.DeleteLazyBlueprintAction.BlueprintDeleteRequest;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DeleteLazyBlueprintsDialog extends FormDialog {

    /**
     * Builds the confirmation grid in three columns. A personal row has a title spanning two
     * columns and one delete check box. A shared row has a title, a remove check box and a delete
     * check box, followed by a hint line spanning all three columns.
     */
    public class ConfirmDeleteSectionPart extends SizzleSectionPart {

        /**
         * Created in createControls and disposed together with the section's client composite.
         */
        private Color gray;

        public ConfirmDeleteSectionPart(Composite parent, FormToolkit toolkit) {
            super(parent, toolkit);
            // createControls reads candidateBlueprints from the enclosing dialog, which the dialog
            // constructor has already set.
            createControls(toolkit);
        }

        private void createControls(FormToolkit toolkit) {
            SizzleSection section = getSection();
            section.setText(candidateBlueprints.size() == 1 ? "Confirm Deletion of Profile" : "Confirm Deletion of Profiles");
            section.setImage(PulseExplorerActivator.getImage("/icons/sections48/blueprintdelete.png"));
            section.setLayoutData(new GridData(GridData.FILL, SWT.TOP, true, false));
            Composite mainClient = toolkit.createComposite(getContentsParent());
            section.setClient(mainClient);
            GridLayout layout = new GridLayout(3, false);
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            layout.marginRight = 4;
            layout.horizontalSpacing = 4;
            layout.verticalSpacing = 4;
            if ("macosx".equals(Platform.getOS()))
                layout.verticalSpacing = 2;
            mainClient.setLayout(layout);
            // The color and the bold font are released by the dispose listener below; without it,
            // each opening of the dialog would keep two native handles alive.
            gray = new Color(mainClient.getDisplay(), 120, 120, 120);
            FontData[] oldFontData = section.getFont().getFontData();
            // Uses the name and height of the section font's first FontData, so the headers match
            // the section font except for weight.
            Font boldFont = new Font(mainClient.getDisplay(), oldFontData[0].getName(), oldFontData[0].getHeight(), SWT.BOLD);
            mainClient.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    gray.dispose();
                    boldFont.dispose();
                }
            });
            // The comparator breaks title ties by primary ID, so two blueprints titled "Alpha" and
            // "alpha" both stay in the set. Only a blueprint with an equal title and an equal ID
            // is treated as a duplicate and dropped.
            Set<LazyBlueprint> personalProfiles = new TreeSet<LazyBlueprint>(new BlueprintTitleComparator());
            Set<LazyBlueprint> sharedProfiles = new TreeSet<LazyBlueprint>(new BlueprintTitleComparator());
            for (LazyBlueprint blueprint: candidateBlueprints) {
                if (blueprint.isShared())
                    sharedProfiles.add(blueprint);
                else
                    personalProfiles.add(blueprint);
            }
            // Reset here, then filled with one request per blueprint kept in the two sets,
            // personal ones first.
            candidateRequests = new HashSet<BlueprintDeleteRequest>();
            String labelText = null;
            Label messageLabel = null;
            // The wording depends on whether any shared blueprint exists, and singular or plural
            // is chosen from the total count, not from the size of each group.
            if (!sharedProfiles.isEmpty()) {
                if (candidateBlueprints.size() == 1)
                    labelText = "The following profile is about to be deleted.  You can choose to return the profile to Shared with You by removing it from My Profiles, or fully delete it if you are the owner.";
                else
                    labelText = "The following profiles are about to be deleted.  For profiles shared with others, you can choose to return the profiles to Shared with You by removing them from My Profiles, or fully delete profiles that you are the owner of.";
            } else {
                if (candidateBlueprints.size() == 1)
                    labelText = "The following profile is about to be deleted.  Confirm that it should be removed from your account.";
                else
                    labelText = "The following profiles are about to be deleted.  Confirm that all of the following profiles should be removed from your account.";
            }
            messageLabel = toolkit.createLabel(mainClient, labelText, SWT.WRAP);
            GridData messageLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
            messageLabelData.widthHint = 350;
            messageLabel.setLayoutData(messageLabelData);
            // The header spans two columns and the option label takes the third, matching personal
            // rows where the title spans two columns.
            if (!personalProfiles.isEmpty()) {
                Label personalHeaderLabel;
                if (candidateBlueprints.size() == 1)
                    personalHeaderLabel = toolkit.createLabel(mainClient, "Personal Profile to Delete:");
                else
                    personalHeaderLabel = toolkit.createLabel(mainClient, "Personal Profiles to Delete:");
                personalHeaderLabel.setFont(boldFont);
                personalHeaderLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
                Label optionLabel = toolkit.createLabel(mainClient, "Delete for\nMyself", SWT.CENTER);
                optionLabel.setForeground(gray);
                for (LazyBlueprint blueprint: personalProfiles) {
                    BlueprintDeleteRequest request = new BlueprintDeleteRequest(blueprint);
                    createBlueprintControls(mainClient, request, false, toolkit);
                    candidateRequests.add(request);
                }
            }
            if (!sharedProfiles.isEmpty()){
                // A blank full-width row separates the groups, and it appears only when both
                // groups are shown.
                if (!personalProfiles.isEmpty())
                    toolkit.createLabel(mainClient, "").setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
                Label sharedHeaderLabel;
                if (candidateBlueprints.size() == 1)
                    sharedHeaderLabel = toolkit.createLabel(mainClient, "Shared Profile to Delete:");
                else
                    sharedHeaderLabel = toolkit.createLabel(mainClient, "Shared Profiles to Delete:");
                sharedHeaderLabel.setFont(boldFont);
                // The header takes one column so that the two option labels fill columns two and
                // three above the shared rows' check boxes.
                sharedHeaderLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                Label removeOptionLabel = toolkit.createLabel(mainClient, "Remove from\nMy Profiles", SWT.CENTER);
                removeOptionLabel.setForeground(gray);
                Label deleteOptionLabel = toolkit.createLabel(mainClient, "Delete for\nEveryone", SWT.CENTER);
                deleteOptionLabel.setForeground(gray);
                for (LazyBlueprint blueprint: sharedProfiles) {
                    BlueprintDeleteRequest request = new BlueprintDeleteRequest(blueprint);
                    createBlueprintControls(mainClient, request, true, toolkit);
                    candidateRequests.add(request);
                }
            }
        }

        /**
         * Adds one row for the request, with both check boxes starting from the request's current
         * flags. The shared flag selects the title span (one column or two), whether a remove box
         * is created, and whether a hint row follows.
         */
        private void createBlueprintControls(Composite mainClient, final BlueprintDeleteRequest request, boolean shared, FormToolkit toolkit) {
            toolkit.createLabel(mainClient, request.getBlueprint().getBranding().getTitle()).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, (shared ? 1 : 2), 1));
            Button deleteFromMyProfilesButton = null;
            if (shared) {
                deleteFromMyProfilesButton = toolkit.createButton(mainClient, "", SWT.CHECK);
                deleteFromMyProfilesButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
                // A final copy so the anonymous listener can read the box's state.
                final Button removeButton = deleteFromMyProfilesButton;
                deleteFromMyProfilesButton.setSelection(request.isRemoveFromMyProfiles());
                // Locked while delete is set, because deleting the profile always also removes it
                // from My Profiles.
                deleteFromMyProfilesButton.setEnabled(!request.isDeleteProfile());
                deleteFromMyProfilesButton.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        request.setRemoveFromMyProfiles(removeButton.getSelection());
                        updateEnablement();
                    }
                });
            }
            Button deleteFromServerButton = toolkit.createButton(mainClient, "", SWT.CHECK);
            deleteFromServerButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
            // Null for personal rows, and the delete listener uses that to tell the two row kinds
            // apart.
            final Button removeButton = deleteFromMyProfilesButton;
            deleteFromServerButton.setSelection(request.isDeleteProfile());
            // When the request cannot be deleted, the box is disabled and gets no listener, so its
            // delete flag keeps its initial value.
            deleteFromServerButton.setEnabled(request.canDeleteProfile());
            if (request.canDeleteProfile()) {
                deleteFromServerButton.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        request.setDeleteProfile(deleteFromServerButton.getSelection());
                        // On a shared row, checking delete forces remove on in both the box and
                        // the request and locks the box. Unchecking delete unlocks it but leaves
                        // it checked, so the request still counts. On a personal row, remove just
                        // mirrors delete: unchecking clears both flags and the request drops out
                        // of getRequests.
                        if (removeButton != null) {
                            if (request.isDeleteProfile()) {
                                removeButton.setSelection(true);
                                request.setRemoveFromMyProfiles(true);
                            }
                            removeButton.setEnabled(!request.isDeleteProfile());
                        } else {
                            request.setRemoveFromMyProfiles(deleteFromServerButton.getSelection());
                        }
                        updateEnablement();
                    }
                });
            }
            // The hint spans all three columns with a 20 pixel indent, so it sits under its shared
            // row. The text depends on whether the user may delete the profile.
            if (shared) {
                String labelText = null;
                if (!request.canDeleteProfile())
                    labelText = "You can not delete this profile as you are not an owner.";
                else
                    labelText = "Deleting this profile will orphan it for other users.";
                Label deleteHintLabel = toolkit.createLabel(mainClient, labelText);
                GridData labelGridData = new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1);
                labelGridData.horizontalIndent = 20;
                deleteHintLabel.setLayoutData(labelGridData);
                deleteHintLabel.setForeground(gray);
            }
        }
    }

    /**
     * Kept as passed in and read again each time the section is built.
     */
    protected final Collection<LazyBlueprint> candidateBlueprints;
    /**
     * Null until ConfirmDeleteSectionPart is constructed. After that it holds every request shown,
     * whether or not it was chosen.
     */
    protected Set<BlueprintDeleteRequest> candidateRequests;

    public DeleteLazyBlueprintsDialog(Shell parentShell, Collection<LazyBlueprint> blueprints) {
        super(parentShell);
        this.candidateBlueprints = blueprints;
    }

    /**
     * Called from every check box listener, so the OK button follows the current choices.
     */
    protected void updateEnablement() {
        getButton(Dialog.OK).setEnabled(!getRequests().isEmpty());
    }

    /**
     * Orders by title ignoring case, then by primary ID. For example, "beta" sorts after "Alpha",
     * and two blueprints both titled "Alpha" are ordered by their IDs.
     */
    protected final class BlueprintTitleComparator implements Comparator<LazyBlueprint> {

        public int compare(LazyBlueprint o1, LazyBlueprint o2) {
            int compare = o1.getBranding().getTitle().compareToIgnoreCase(o2.getBranding().getTitle());
            if (compare != 0)
                return compare;
            return o1.getPrimaryID().compareTo(o2.getPrimaryID());
        }
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Confirm Deletion");
        shell.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    /**
     * The form body is a single column holding the section, which fills the width and is top
     * aligned. On macOS the vertical spacing drops from 4 to 2, the same as in the section grid.
     */
    protected void createFormContent(IManagedForm mform) {
        Composite body = mform.getForm().getBody();
        body.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 4;
        layout.marginWidth = 4;
        layout.horizontalSpacing = 4;
        layout.verticalSpacing = 4;
        if ("macosx".equals(Platform.getOS()))
            layout.verticalSpacing = 2;
        body.setLayout(layout);
        FormToolkit toolkit = mform.getToolkit();
        mform.addPart(new ConfirmDeleteSectionPart(body, toolkit));
    }

    /**
     * Builds a new set on each call, holding only requests with the delete flag or the remove flag
     * set. For example, a shared request with both boxes cleared is left out, so selecting nothing
     * gives an empty set and disables OK.
     */
    public Set<BlueprintDeleteRequest> getRequests() {
        Set<BlueprintDeleteRequest> result = new HashSet<BlueprintDeleteRequest>();
        for (BlueprintDeleteRequest request: candidateRequests)
            if (request.isDeleteProfile() || request.isRemoveFromMyProfiles())
                result.add(request);
        return result;
    }

}
