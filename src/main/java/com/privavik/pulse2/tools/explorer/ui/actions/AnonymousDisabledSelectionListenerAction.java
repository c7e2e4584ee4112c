/*
 * Base for actions that anonymous users may not run. When ModelServices reports an anonymous
 * session, the constructor appends a registration note to the label, enablement is forced off, and
 * run does nothing. Otherwise subclasses decide enablement in canRunAction and act in doRun.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import org.eclipse.jface.viewers.IStructuredSelection;

public abstract class AnonymousDisabledSelectionListenerAction extends PulseBaseSelectionListenerAction
{
    public AnonymousDisabledSelectionListenerAction(String text)
    {
        super(text);
        if(ModelServices.getInstance().isAnonymous())
        {
            String label = getText();
            label += " (registration required)";
            setText(label);
        }
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection)
    { 
        if (ModelServices.getInstance().isAnonymous())
        {
            return false;
        }
        return canRunAction(selection);
    }
    
    protected abstract boolean canRunAction(IStructuredSelection selection);

    protected abstract void doRun();
    
    protected abstract String getOriginalText();
    
    protected abstract String getOriginalToolTipText();
    
    /**
     * Lets subclasses add the same registration note to a tooltip for anonymous sessions.
     */
    protected String convertToolTipText(String originalText)
    {
        if (ModelServices.getInstance().isAnonymous())
        {
            originalText += " (registration required)";
        }
        return originalText;
    }
    
    /**
     * Restores the subclass's plain label and tooltip. Enablement is not re-evaluated here.
     */
    public void refreshForRegisteredUser()
    {
        setText(getOriginalText());
        setToolTipText(getOriginalToolTipText());
    }

    @Override
    public void run()
    { 
      if (ModelServices.getInstance().isAnonymous())
      {
          return;
      }
      doRun();
    }
}
