/*
 * Provides a placeholder details page that fills its area with one blank toolkit composite and
 * ignores all selections.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class EmptyDetailsPage extends AbstractFormPart implements
        IDetailsPage {

    public void createContents(Composite parent) {
        FormToolkit toolkit = getManagedForm().getToolkit();
        // Zero margins and grab in both directions make the blank body cover the whole parent.
        TableWrapLayout layout = new TableWrapLayout();
        layout.bottomMargin = 0;
        layout.leftMargin = 0;
        layout.rightMargin = 0;
        layout.topMargin = 0;
        parent.setLayout(layout);
        Composite body = toolkit.createComposite(parent);
        TableWrapData td = new TableWrapData(TableWrapData.FILL,
                TableWrapData.FILL);
        td.grabHorizontal = true;
        td.grabVertical = true;
        body.setLayoutData(td);
    }

    /**
     * Nothing is updated, so the page stays blank whatever is selected.
     */
    public void selectionChanged(IFormPart part, ISelection selection) {
    }
}
