/*
 * Uninstalls the installed blueprints in the current selection and keeps the action enabled only
 * while at least one selected blueprint is installed. Each selection change moves a shared
 * listener from the previously selected blueprints to the new ones, so a structural change to any
 * selected blueprint re-evaluates the enabled state. When run, it checks every installed target: a
 * busy blueprint or a profile lock that cannot be confirmed aborts the whole run. Only then does
 * it ask for confirmation and hand the targets to a background job that uninstalls them one by
 * one. dispose detaches the listener and marks the action so that late events are ignored.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.ChoiceFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Action allowing to uninstall a (set of) Blueprint(s).
 *
 */
public class UninstallLazyBlueprintAction extends BaseSelectionListenerAction{
	
	/**
	 * ChoiceFormat picks the text by target count: a count of 1 gives the singular title, and any
	 * count of 2 or more gives the plural one.
	 */
	private ChoiceFormat titleFormat = new ChoiceFormat(new double[] { 1, 2 },
			new String[] { "Uninstall Profile", "Uninstall Profiles" }); 
	/**
	 * The chosen string is then passed through MessageFormat, so apostrophes are doubled to
	 * survive its quoting and {0} receives the first blueprint's title; the plural text has no
	 * placeholder, so the title is unused there.
	 */
	private ChoiceFormat messageFormat = new ChoiceFormat(
			new double[] {1, 2},
			new String[] {
				"Are you sure you want to uninstall {0}?\n\nUninstalling a profile will not remove the profile from My Profiles; it will however delete the profile''s installation directory.",
				"Are you sure you want to uninstall the selected profiles?\n\nUninstalling profiles will not remove them from My Profiles; it will however delete the profiles'' installation directories."
		}); 

	/**
	 * Parent for the busy warning and the confirmation dialog; lock errors use the display's
	 * active shell instead.
	 */
	private Shell shell;
	
	/**
	 * Blueprints that currently carry blueprintListener; null until the first selection change,
	 * which removeListeners tolerates.
	 */
	private Set<LazyBlueprint> previousBlueprints;
	
	/**
	 * One listener instance is shared by every selected blueprint, which lets removeListeners
	 * detach it by identity.
	 */
	private ILazyBlueprintListener blueprintListener;

	private boolean isDisposed = false;
	
	/**
	 * Main Constructor
	 * 
	 * @param shell the Shell for our dialogs if needed
	 */
	public UninstallLazyBlueprintAction(Shell shell) {
		super("Uninstall");
		setToolTipText("Uninstall");
		setImageDescriptor(PulseExplorerActivator.getImageDescriptor("/icons/actions16/uninstall12.png"));
		
		this.shell = shell;
		blueprintListener = new LazyBlueprintsAdapter() {
			@Override
			public void lazyBlueprintStructuralChange(LazyBlueprint blueprint) {
				// Guard so that a change event arriving after dispose neither touches the enabled
				// state nor re-registers listeners.
				if (!isDisposed()) {
					setEnabled(updateSelection(getStructuredSelection()));
				}
			}
		};
	}
	
	protected boolean isDisposed() {
		return isDisposed;
	}
	
	//@Override
	public void dispose() {
		// Detaching before the set is replaced keeps the blueprints from calling back into this
		// action after disposal.
		removeListeners(previousBlueprints);
		previousBlueprints = new HashSet<LazyBlueprint>();
		isDisposed = true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		IStructuredSelection selection = getStructuredSelection();
		if (selection == null || selection.isEmpty())
			return;
		
		final List<LazyBlueprint> targetBlueprints = new ArrayList<LazyBlueprint>();		
		
		// Entries that are not blueprints are skipped, and blueprints that are not installed never
		// reach the confirmation or the job.
		for (Object obj : selection.toList()) {
			if (!(obj instanceof LazyBlueprint))
				continue;
			LazyBlueprint blueprint = (LazyBlueprint)obj;
			// A single busy blueprint aborts the whole run, dropping any targets already
			// collected.
			if (blueprint.getMonitor().isBusy()) {
				MessageDialog.openWarning(shell, "Unable to Proceed", 
						"You are unable to uninstall profiles while installing another profile.");
				return;
			}
			if (blueprint.isInstalled()) {
				targetBlueprints.add(blueprint);
				//block if Eclipse is running against this profile				
				try {
					// Running against the profile is detected through its install-folder lock; a
					// failure to obtain the lock is handled by the catch below and also aborts.
					ProfileLock lock = ProfileLock.getProfileLock(blueprint.getInstallFolder(), 3);
					try {
						OnlyLockResult result=lock.verifyOnlyLock();
						// The profile passed the check; the finally block releases the lock before
						// the loop moves on to the next element.
						if (result.isOK())
							continue;						
						String description=OnlyLockResultLocalizer.localize(result);
						lock.release();
						MessageDialog
							.openError(Display.getDefault().getActiveShell(), "Profile Uninstall Aborted",
									"Installation for "
											+ blueprint.getBranding().getTitle()
											+ " can not be uninstalled at this time.  "
											+ description
											+ "  Please shut down other processes using this profile to uninstall this software.");
						return;	
					} finally {
						lock.release();
					}
				} catch (LockFailedException e) {
					MessageDialog
							.openError(Display.getDefault().getActiveShell(),
									"Profile Uninstall Aborted",
									"Installation for "
											+ blueprint.getBranding().getTitle()
											+ " can not be uninstalled at this time.  Please shut down other processes using this profile to uninstall this software.");
					return;
				}
			}
		}
		
		// The user is asked only after every installed target has passed the lock check; declining
		// leaves everything untouched.
		if (confirmUninstall(targetBlueprints)) {
			new UninstallBlueprintsJob(targetBlueprints).schedule();
		}
	}
	
	private boolean confirmUninstall(List<LazyBlueprint> targetBlueprints) {
		// Example: one target titled X gives "Uninstall Profile" and "Are you sure you want to
		// uninstall X?..."; two targets give "Uninstall Profiles" and the plural message.
		final String title = titleFormat.format(targetBlueprints.size());
		final String message = MessageFormat.format(messageFormat.format(targetBlueprints.size()), 
				getFirstBlueprintTitle(targetBlueprints));
		
		return MessageDialog.openConfirm(shell, title, message);		
	}

	private String getFirstBlueprintTitle(List<LazyBlueprint> targetBlueprints) {
		return targetBlueprints.get(0).getBranding().getTitle();
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// Moves the listener from the old selection to the new one so that only the selected
		// blueprints trigger updates.
		removeListeners(previousBlueprints);
		previousBlueprints = extractBlueprints(selection);
		addListeners(previousBlueprints);
		
		// Enabled when at least one selected blueprint is installed; an empty selection, or one
		// with none installed, disables the action.
		for (LazyBlueprint blueprint : previousBlueprints) {
			if (blueprint.isInstalled())
				return true;
		}
		
		return false;
	}

	private void removeListeners(Set<LazyBlueprint> blueprints) {
		if (blueprints == null)
			return;
		for (LazyBlueprint blueprint : blueprints) {
			blueprint.removeListener(blueprintListener);
		}
	}

	private void addListeners(Set<LazyBlueprint> blueprints) {
		if (blueprints == null)
			return;
		for (LazyBlueprint blueprint : blueprints) {
			blueprint.addListener(blueprintListener);
		}
	}

	@SuppressWarnings("unchecked")
	private Set<LazyBlueprint> extractBlueprints(IStructuredSelection selection) {
		// A set, so a blueprint that appears twice in the selection gets the listener only once.
		Set<LazyBlueprint> result = new HashSet<LazyBlueprint>();
		for (Iterator<Object> iter = selection.iterator(); iter.hasNext(); ) {
			Object candidate = iter.next();
			if (candidate instanceof LazyBlueprint)
				result.add((LazyBlueprint)candidate);
		}
		
		return result;		
	}
	
	/**
	 * Job used to uninstall blueprints.
	 *
	 */
	private class UninstallBlueprintsJob extends Job {
		private Collection<LazyBlueprint> blueprints;
		
		public UninstallBlueprintsJob(Collection<LazyBlueprint> blueprints) {
			super("Uninstalling Blueprint(s)");
			this.blueprints = blueprints;
			// A user job, so the Eclipse job framework shows its progress to the user.
			setUser(true);
		}

		protected IStatus run(IProgressMonitor monitor) {
			// One work unit per blueprint, and each uninstall gets a child monitor worth one unit,
			// so with three blueprints the bar advances in thirds.
			SubMonitor progressMonitor = SubMonitor.convert(monitor, 
					"Uninstalling " + blueprints.size() + " blueprint" + 
						(blueprints.size()>1? "s" : ""), blueprints.size());
			for (LazyBlueprint blueprint : blueprints) {
				blueprint.uninstall(true, progressMonitor.newChild(1));
			}
			monitor.done();
			return Status.OK_STATUS;
		}
	}
}
