package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.launcher.ui.providers.BlueprintLaunchProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;

/**
 * Starts the product of an installed profile as a process: its launcher, in its install folder,
 * with its workspace; the process's output is appended to the log file in the install folder.
 * While the process runs, it holds the profile's lock, so the install cannot be removed under it.
 */
public class LaunchService {

	/**
	 * The name of the log file the product's output goes to, in the install folder.
	 */
	public static final String LOG_FILE = "launcher.log";

	private static final String PLUGIN_ID = "com.privavik.pulse2.tools.explorer.ui";

	private LaunchService() {
	}

	/**
	 * Starts the installed product of the blueprint with the primary id (the blueprint's own when
	 * null) without installing or updating it first. Throws a CoreException when it is not
	 * installed or cannot be started.
	 */
	public static Process directLaunch(ClientBlueprint blueprint, String primaryID,
			BlueprintLaunchProgressMonitor monitor) throws CoreException {
		String id = primaryID != null ? primaryID : blueprint.getPrimaryID();
		IProfile profile = P2Bridge.lookupProfile(P2LauncherServices.getDefault().getInstallFolder(id));
		if (profile == null) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
					blueprint.getBranding().getTitle() + " is not installed."));
		}
		return launch(profile, monitor);
	}

	/**
	 * Installs the blueprint (or brings its install up to date) and starts its product.
	 */
	public static Process apply(ClientBlueprint blueprint, IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, 10);
		try {
			IProfile profile = P2LauncherServices.getDefault().install(blueprint, progress.newChild(9));
			return launch(profile, progress.newChild(1));
		} finally {
			progress.done();
		}
	}

	/**
	 * Starts the product of the installed profile: its launcher with "-data" and the profile's
	 * workspace, in the install folder. Returns the started process.
	 */
	public static Process launch(IProfile profile, IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, "Starting...", 1);
		try {
			P2LauncherServices services = P2LauncherServices.getDefault();
			File installFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
			List<String> command = new ArrayList<String>();
			command.add(new File(installFolder, services.getExecutableFilename(profile, progress)).getAbsolutePath());
			File workspace = services.getWorkspace(profile);
			if (workspace != null) {
				workspace.mkdirs();
				command.add("-data");
				command.add(workspace.getAbsolutePath());
			}
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.directory(installFolder);
			builder.redirectErrorStream(true);
			builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(installFolder, LOG_FILE)));

			final ProfileLock lock;
			try {
				lock = ProfileLock.getProfileLock(installFolder, 1);
			} catch (LockFailedException e) {
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
						"Could not run Eclipse located in " + installFolder + ": " + e.getMessage(), e));
			}
			Process process;
			try {
				process = builder.start();
			} catch (IOException e) {
				lock.release();
				throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
						"Could not run Eclipse located in " + installFolder, e));
			}
			process.onExit().thenRun(new Runnable() {
				public void run() {
					lock.release();
				}
			});
			progress.worked(1);
			return process;
		} finally {
			progress.done();
		}
	}
}
