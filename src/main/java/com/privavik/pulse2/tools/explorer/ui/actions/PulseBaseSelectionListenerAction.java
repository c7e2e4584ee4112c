package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;

import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Base class for actions that want to unwrap the light weight tree wrapper
 * when updating the selection
 */
public abstract class PulseBaseSelectionListenerAction extends
        BaseSelectionListenerAction {

    public PulseBaseSelectionListenerAction(String text) {
        super(text);
    }

    /**
     * Returns the model held by a LightweightTreeWrapper. Any other value, including null, is
     * returned as it is.
     */
    protected Object unwrap(Object first) {
        Object result = first;
        if (result instanceof LightweightTreeWrapper) {
            LightweightTreeWrapper wrapper = (LightweightTreeWrapper) result;
            result = wrapper.getModel();
        }
        return result;
    }
}
