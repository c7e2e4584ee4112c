package com.privavik.pulse2.client.common;

import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;
import org.eclipse.equinox.internal.provisional.p2.engine.Profile;
import org.eclipse.equinox.internal.provisional.p2.metadata.IArtifactKey;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;

/**
 * Installs client blueprints into install folders and tells where an installed profile's
 * launcher, launcher configuration and workspace are.
 * <p>
 * One install folder per blueprint, named by its primary id, under ${explorer.installs} (by
 * default ${explorer.home}/installs, ${explorer.home} by default ${user.home}/.explorer). It holds
 * the profile file, the launcher and its configuration file, and the artifacts of the installed
 * units under plugins/ and features/.
 */
public class P2LauncherServices {

	/**
	 * The system property naming the folder of this machine's local state.
	 */
	public static final String HOME_PROPERTY = "explorer.home";

	/**
	 * The system property naming the folder that holds the install folders.
	 */
	public static final String INSTALLS_PROPERTY = "explorer.installs";

	/**
	 * The name of the profile file in an install folder.
	 */
	public static final String PROFILE_FILE = "profile.xml";

	/**
	 * The profile property naming the launcher file in the install folder.
	 */
	public static final String PROP_LAUNCHER_NAME = "org.eclipse.equinox.p2.launcherName";

	/**
	 * The profile property holding the path of the profile's workspace.
	 */
	public static final String PROP_WORKSPACE = "com.privavik.pulse2.workspace";

	/**
	 * The profile property holding the primary id of the installed client blueprint.
	 */
	public static final String PROP_BLUEPRINT_ID = "com.privavik.pulse2.blueprint";

	/**
	 * The name the launcher gets in the install folder.
	 */
	public static final String LAUNCHER_NAME = "launcher";

	/**
	 * The class-loader resource the launcher is copied from.
	 */
	public static final String LAUNCHER_RESOURCE = "launcher/launcher.sh";

	private static final String PLUGIN_ID = "com.privavik.pulse2.tools.explorer.ui";

	private static final P2LauncherServices instance = new P2LauncherServices();

	private P2LauncherServices() {
	}

	/**
	 * Returns the one instance.
	 */
	public static P2LauncherServices getDefault() {
		return instance;
	}

	/**
	 * Returns the folder of this machine's local state.
	 */
	public File getHomeFolder() {
		String home = System.getProperty(HOME_PROPERTY);
		return home != null ? new File(home) : new File(System.getProperty("user.home"), ".explorer");
	}

	/**
	 * Returns the folder that holds the install folders.
	 */
	public File getInstallsFolder() {
		String installs = System.getProperty(INSTALLS_PROPERTY);
		return installs != null ? new File(installs) : new File(getHomeFolder(), "installs");
	}

	/**
	 * Returns the install folder of the blueprint, whether it is installed or not.
	 */
	public File getInstallFolder(ClientBlueprint blueprint) {
		return getInstallFolder(blueprint.getPrimaryID());
	}

	/**
	 * Returns the install folder of the blueprint with the primary id, whether it is installed or
	 * not.
	 */
	public File getInstallFolder(String primaryID) {
		return new File(getInstallsFolder(), toFileName(primaryID));
	}

	/**
	 * Returns the name of the profile's launcher file in its install folder.
	 */
	public String getExecutableFilename(IProfile profile, IProgressMonitor monitor) {
		String name = profile.getProperty(PROP_LAUNCHER_NAME);
		return name != null ? name : LAUNCHER_NAME;
	}

	/**
	 * Returns the launcher configuration file of the profile (the launcher's name plus ".ini"),
	 * which holds the launch arguments one per line.
	 */
	public File getLauncherConfigurationFile(IProfile profile) {
		return new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER),
				getExecutableFilename(profile, null) + ".ini");
	}

	/**
	 * Returns the workspace the profile's product runs with, or null when the profile names none.
	 */
	public File getWorkspace(IProfile profile) {
		String workspace = profile.getProperty(PROP_WORKSPACE);
		return workspace != null ? new File(workspace) : null;
	}

	/**
	 * Installs the blueprint, or installs it again: resolves its merged requirements to units of
	 * its update sites, following required capabilities to the units that provide them, copies
	 * their artifacts and the launcher into the install folder, and writes the profile last.
	 * Artifacts already in the folder are kept. Uses the folders registered for a repair, if any.
	 * After the profile it records the blueprint as installed (ClientBlueprint.saveInstalledMeta).
	 * Throws a CoreException when a required unit is found in no update site or the folder
	 * cannot be written.
	 */
	public IProfile install(ClientBlueprint blueprint, IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, "Installing " + getLabel(blueprint) + "...", 10);
		try {
			File[] repairDirs = SessionServices.takeBlueprintDefaultDirsForRepair(blueprint);
			File installFolder = repairDirs != null && repairDirs[0] != null ? repairDirs[0] : getInstallFolder(blueprint);
			File cacheFolder = repairDirs != null && repairDirs[1] != null ? repairDirs[1] : installFolder;

			Collection<ClientBlueprintRequirement> requirements = blueprint.getMergedRequirements();
			ClientCatalog catalog = P2Bridge.needsCatalog(requirements) ? blueprint.getCatalog() : null;
			Map<IInstallableUnit, URI> units = resolve(getLabel(blueprint),
					P2Bridge.getMetadataRepositories(requirements, catalog),
					P2Bridge.getRequiredCapabilities(requirements, catalog), progress.newChild(3));

			if (!installFolder.isDirectory() && !installFolder.mkdirs()) {
				throw error("Cannot create the install folder " + installFolder, null);
			}
			SubMonitor copying = progress.newChild(5).setWorkRemaining(units.size());
			for (Map.Entry<IInstallableUnit, URI> unit : units.entrySet()) {
				copyArtifacts(unit.getKey(), unit.getValue(), cacheFolder);
				copying.worked(1);
			}
			copyLauncher(installFolder);

			File workspace = new File(new File(getHomeFolder(), "workspaces"), installFolder.getName());
			Map<String, String> properties = new LinkedHashMap<String, String>();
			properties.put(IProfile.PROP_INSTALL_FOLDER, installFolder.getAbsolutePath());
			properties.put(IProfile.PROP_CACHE, cacheFolder.getAbsolutePath());
			properties.put(PROP_LAUNCHER_NAME, LAUNCHER_NAME);
			properties.put(PROP_WORKSPACE, workspace.getAbsolutePath());
			properties.put(PROP_BLUEPRINT_ID, blueprint.getPrimaryID());
			Profile profile = new Profile(blueprint.getPrimaryID(), properties, units.keySet());

			File configuration = getLauncherConfigurationFile(profile);
			if (!configuration.exists()) {
				writeLauncherConfiguration(configuration, getLabel(blueprint));
			}
			progress.worked(1);
			profile.save(new File(installFolder, PROFILE_FILE));
			try {
				blueprint.saveInstalledMeta();
			} catch (IOException e) {
				throw error("Cannot record the installed blueprint in " + installFolder + ": " + e.getMessage(), e);
			}
			progress.worked(1);
			return profile;
		} finally {
			progress.done();
		}
	}

	/**
	 * Deletes the blueprint's install folder. Refuses with a CoreException while the folder is in
	 * use, e.g. by a running product. Does nothing when the folder does not exist.
	 */
	public void uninstall(ClientBlueprint blueprint, IProgressMonitor monitor) throws CoreException {
		File installFolder = getInstallFolder(blueprint);
		IProfile profile = P2Bridge.lookupProfile(installFolder);
		if (profile != null && profile.getProperty(IProfile.PROP_INSTALL_FOLDER) != null) {
			installFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
		}
		if (!installFolder.exists()) {
			return;
		}
		SubMonitor progress = SubMonitor.convert(monitor, "Uninstalling " + getLabel(blueprint) + "...", 1);
		ProfileLock lock;
		try {
			lock = ProfileLock.getProfileLock(installFolder, 2);
		} catch (LockFailedException e) {
			throw error(getLabel(blueprint) + " can not be uninstalled at this time: " + e.getMessage(), e);
		}
		try {
			OnlyLockResult result = lock.verifyOnlyLock();
			if (!result.isOK()) {
				throw error(getLabel(blueprint) + " can not be uninstalled at this time.  "
						+ OnlyLockResultLocalizer.localize(result), null);
			}
			delete(installFolder);
			if (installFolder.exists()) {
				throw error("Could not delete all of " + installFolder, null);
			}
		} finally {
			lock.release();
			progress.done();
		}
	}

	/**
	 * Picks for each required capability the highest version of a unit from the sites that
	 * provides it, and does the same for the capabilities those units require (optional ones only
	 * when some site provides them). Returns each chosen unit with the site it comes from.
	 */
	private Map<IInstallableUnit, URI> resolve(String title, URI[] sites, List<IRequiredCapability> roots,
			IProgressMonitor monitor) throws CoreException {
		SubMonitor progress = SubMonitor.convert(monitor, "Resolving " + title + "...", sites.length + 1);
		Map<URI, List<IInstallableUnit>> available = new LinkedHashMap<URI, List<IInstallableUnit>>();
		for (URI site : sites) {
			try {
				available.put(site, UpdateSitesCacheService.getInstance().getUnits(site));
			} catch (ProvisionException e) {
				Logger.getLogger(P2LauncherServices.class.getName()).log(Level.WARNING, e.getMessage(), e);
			}
			progress.worked(1);
		}

		Map<IInstallableUnit, URI> chosen = new LinkedHashMap<IInstallableUnit, URI>();
		Set<String> missing = new LinkedHashSet<String>();
		Deque<IRequiredCapability> todo = new ArrayDeque<IRequiredCapability>(roots);
		while (!todo.isEmpty()) {
			IRequiredCapability required = todo.removeFirst();
			if (isSatisfied(required, chosen.keySet())) {
				continue;
			}
			IInstallableUnit best = null;
			URI bestSite = null;
			for (Map.Entry<URI, List<IInstallableUnit>> site : available.entrySet()) {
				for (IInstallableUnit unit : site.getValue()) {
					if (unit.satisfies(required) && (best == null || unit.getVersion().compareTo(best.getVersion()) > 0)) {
						best = unit;
						bestSite = site.getKey();
					}
				}
			}
			if (best == null) {
				if (!required.isOptional()) {
					missing.add(required.getNamespace() + " " + required.getName() + " " + required.getRange());
				}
				continue;
			}
			chosen.put(best, bestSite);
			if (best.getRequiredCapabilities() != null) {
				for (IRequiredCapability next : best.getRequiredCapabilities()) {
					todo.addLast(next);
				}
			}
		}
		progress.worked(1);
		if (!missing.isEmpty()) {
			throw error("Cannot install " + title + ": no update site provides " + String.join(", ", missing), null);
		}
		return chosen;
	}

	/**
	 * Returns the blueprint's title, or its primary id when it has none.
	 */
	private static String getLabel(ClientBlueprint blueprint) {
		String title = blueprint.getBranding().getTitle();
		return title != null ? title : blueprint.getPrimaryID();
	}

	private static boolean isSatisfied(IRequiredCapability required, Collection<IInstallableUnit> units) {
		for (IInstallableUnit unit : units) {
			if (unit.satisfies(required)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the unit's artifacts that are not in the cache folder yet from the site's folder
	 * (plugins/ or features/ by classifier, directly in the site or under artifacts/), when the
	 * site has them.
	 */
	private void copyArtifacts(IInstallableUnit unit, URI site, File cacheFolder) throws CoreException {
		if (unit.getArtifacts() == null) {
			return;
		}
		String base = site.toString().endsWith("/") ? site.toString() : site + "/";
		for (IArtifactKey key : unit.getArtifacts()) {
			String folder = "org.eclipse.update.feature".equals(key.getClassifier()) ? "features" : "plugins";
			String name = key.getId() + "_" + key.getVersion() + ".jar";
			File target = new File(new File(cacheFolder, folder), name);
			if (target.exists()) {
				continue;
			}
			for (String path : new String[] { folder + "/" + name, "artifacts/" + folder + "/" + name }) {
				if (copy(URI.create(base).resolve(path), target)) {
					break;
				}
			}
		}
	}

	/**
	 * Copies the file at the URI to the target; returns false when there is no such file.
	 */
	private boolean copy(URI source, File target) throws CoreException {
		InputStream in;
		try {
			if ("file".equals(source.getScheme()) && !new File(source).isFile()) {
				return false;
			}
			in = source.toURL().openStream();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			throw error("Cannot fetch " + source + ": " + e.getMessage(), e);
		}
		try {
			target.getParentFile().mkdirs();
			File part = new File(target.getParentFile(), target.getName() + ".part");
			Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			throw error("Cannot copy " + source + " to " + target + ": " + e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// all read
			}
		}
	}

	/**
	 * Copies the launcher stand-in into the install folder and makes it executable.
	 */
	private void copyLauncher(File installFolder) throws CoreException {
		InputStream in = P2LauncherServices.class.getClassLoader().getResourceAsStream(LAUNCHER_RESOURCE);
		if (in == null) {
			throw error("The launcher " + LAUNCHER_RESOURCE + " is missing from this program", null);
		}
		File launcher = new File(installFolder, LAUNCHER_NAME);
		try {
			Files.copy(in, launcher.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw error("Cannot write the launcher " + launcher + ": " + e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// all read
			}
		}
		launcher.setExecutable(true, false);
	}

	/**
	 * Writes the default launch arguments: the product's name shown by the desktop.
	 */
	private void writeLauncherConfiguration(File configuration, String title) throws CoreException {
		try {
			PrintWriter writer = new PrintWriter(configuration, StandardCharsets.UTF_8.name());
			try {
				writer.println("-name");
				writer.println(title);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw error("Cannot write " + configuration + ": " + e.getMessage(), e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Returns a file name for the primary id: letters, digits, '.', '_' and '-' stay, anything
	 * else becomes '_'.
	 */
	private static String toFileName(String primaryID) {
		return primaryID.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private static CoreException error(String message, Throwable cause) {
		return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
	}
}
