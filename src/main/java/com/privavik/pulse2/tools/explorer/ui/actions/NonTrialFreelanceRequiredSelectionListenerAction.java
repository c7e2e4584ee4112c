/*
 * doRun calls doFreelanceRun only when canRunAction accepts the selection and
 * FreelanceUtil.checkFreelanceRequired returns true; otherwise it does nothing.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.tools.explorer.ui.FreelanceUtil;

public abstract class NonTrialFreelanceRequiredSelectionListenerAction extends
        AnonymousDisabledSelectionListenerAction {

    public NonTrialFreelanceRequiredSelectionListenerAction(String text) {
        super(text);
    }

    protected void doRun() {
        if (!canRunAction(getStructuredSelection()))
            return;
        if (checkFreelance()) {
            doFreelanceRun();
        }
    }

    protected abstract void doFreelanceRun();

    private boolean checkFreelance() {
        return FreelanceUtil.checkFreelanceRequired();
    }
}
