/*
 * Base for actions that run only when canRunAction accepts the current selection and then delegate
 * to doFreelanceRun, with a helper that warns before a blueprint becomes freelance.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.tools.explorer.ui.FreelanceUtil;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

public abstract class FreelanceEnabledSelectionListenerAction extends AnonymousDisabledSelectionListenerAction {

    public FreelanceEnabledSelectionListenerAction(String text) {
        super(text);
    }

    protected void doRun() {
        if (!canRunAction(getStructuredSelection()))
            return;
        doFreelanceRun();
    }

    protected abstract void doFreelanceRun();

    /**
     * Returns 1 without prompting when the member's blueprint is already freelance; otherwise
     * returns what FreelanceUtil.warnFreelanceTransition gives for rmb.
     */
    protected int warnBlueprintFreelanceTransition(RealmMemberBlueprint rmb) {
        AbstractRealmBlueprint arb = rmb.getBlueprint();
        if (!ModelServices.getInstance().isFreelance(rmb.getBlueprint())) {
            return FreelanceUtil.warnFreelanceTransition(rmb);
        }
        return 1;
    }
}
