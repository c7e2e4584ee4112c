package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * A profile as this client knows it: an id ("rmb-&lt;RealmMemberBlueprint id&gt;" or
 * "rcb-&lt;RealmCustomizedBlueprint id&gt;"), the realm and user it belongs to, and its requirements
 * held per scope (BASE, SHARED, PERSONAL). It is built from the server's blueprint by
 * ClientBlueprintServices and kept on this machine between sessions; one whose server blueprint is
 * gone is orphaned from the server.
 * <p>
 * The profile is installed into its own folder (getInstallFolder()), which holds the p2 profile
 * and a copy of the blueprint as installed (INSTALLED_META_FILE_NAME).
 */
@SuppressWarnings("restriction")
public class ClientBlueprint implements IClientBlueprintMeta {

	/** Id prefix of a blueprint made from a RealmMemberBlueprint. */
	public static final String MEMBER_BLUEPRINT_PREFIX = "rmb-";

	/** Id prefix of a blueprint made from a RealmCustomizedBlueprint. */
	public static final String CUSTOMIZED_BLUEPRINT_PREFIX = "rcb-";

	/** Name of the file inside the install folder that holds the blueprint as installed. */
	public static final String INSTALLED_META_FILE_NAME = "blueprint.properties";

	/** Scopes from narrowest to widest: the order in which merging lets a scope win. */
	private static final ClientBlueprintRequirementScope[] NARROWEST_FIRST = { ClientBlueprintRequirementScope.PERSONAL,
			ClientBlueprintRequirementScope.SHARED, ClientBlueprintRequirementScope.BASE };

	private final String primaryID;

	private int realmID;

	private int userID;

	private String catalogID;

	private String filter;

	private boolean orphanedFromServer;

	private final SortedSet<String> representedIDs = new TreeSet<String>();

	private final Map<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>> requirements = new EnumMap<ClientBlueprintRequirementScope, SortedSet<ClientBlueprintRequirement>>(
			ClientBlueprintRequirementScope.class);

	/**
	 * Creates an empty blueprint with the given id.
	 */
	public ClientBlueprint(String primaryID) {
		this.primaryID = primaryID;
		representedIDs.add(primaryID);
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			requirements.put(scope, new TreeSet<ClientBlueprintRequirement>());
		}
	}

	/**
	 * Returns the blueprint's id, such as "rmb-12".
	 */
	public String getPrimaryID() {
		return primaryID;
	}

	/**
	 * Returns the ids of the server blueprints this blueprint stands for: its own id and, for a
	 * member blueprint, the id of its customized blueprint ("rcb-&lt;id&gt;").
	 */
	public SortedSet<String> getRepresentedIDs() {
		return Collections.unmodifiableSortedSet(representedIDs);
	}

	/**
	 * Records another server blueprint this blueprint stands for.
	 */
	public void addRepresentedID(String id) {
		representedIDs.add(id);
	}

	/**
	 * Returns the id of the realm the blueprint belongs to.
	 */
	public int getRealmID() {
		return realmID;
	}

	/**
	 * Sets the id of the realm the blueprint belongs to.
	 */
	public void setRealmID(int realmID) {
		this.realmID = realmID;
	}

	/**
	 * Returns the id of the user (User id) whose profile this is, or 0 when it belongs to nobody.
	 */
	public int getUserID() {
		return userID;
	}

	/**
	 * Sets the id of the user whose profile this is.
	 */
	public void setUserID(int userID) {
		this.userID = userID;
	}

	/**
	 * Returns the id of the catalog blueprint the profile was made from, or null.
	 */
	public String getCatalogID() {
		return catalogID;
	}

	/**
	 * Sets the id of the catalog blueprint the profile was made from.
	 */
	public void setCatalogID(String catalogID) {
		this.catalogID = catalogID;
	}

	/**
	 * Returns the LDAP filter on the machine's environment (osgi.os, osgi.ws, osgi.arch, osgi.nl)
	 * the profile is meant for, or null for any machine.
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * Sets the filter on the machine's environment; null for any machine.
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Returns true when the server no longer has this blueprint (or no longer shares it with the
	 * user); the profile then lives only on this machine.
	 */
	public boolean isOrphanedFromServer() {
		return orphanedFromServer;
	}

	/**
	 * Marks the blueprint as gone from the server, or back on it.
	 */
	public void setOrphanedFromServer(boolean orphanedFromServer) {
		this.orphanedFromServer = orphanedFromServer;
	}

	/**
	 * Returns the scope properties of this profile are looked up in: its realm's.
	 */
	public PropertyScope getPropertyScope() {
		if (realmID > 0) {
			return new RealmScope(realmID);
		}
		return new SystemOverrideScope();
	}

	/**
	 * Returns the requirements of one scope in sort order; the set cannot be changed, the
	 * requirements in it can.
	 */
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		return Collections.unmodifiableSortedSet(requirements.get(scope));
	}

	/**
	 * Adds a requirement to a scope. BASE cannot be changed; the requirement must be complete,
	 * belong to no blueprint yet (add a clone of another blueprint's requirement) and not clash
	 * with one of the same key in the scope.
	 */
	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		List<ClientBlueprintRequirement> list = new ArrayList<ClientBlueprintRequirement>();
		list.add(requirement);
		addRequirements(scope, list);
	}

	/**
	 * Adds several requirements to a scope; either all of them are added or, when one of them
	 * breaks a rule of addRequirement, none.
	 */
	public void addRequirements(ClientBlueprintRequirementScope scope, Collection<? extends ClientBlueprintRequirement> toAdd)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		checkModifiable(scope);
		SortedSet<ClientBlueprintRequirement> target = requirements.get(scope);
		Set<String> keys = new LinkedHashSet<String>();
		for (ClientBlueprintRequirement requirement : toAdd) {
			if (requirement == null) {
				throw new InvalidRequirementException("No requirement given.");
			}
			if (requirement.getScopeIfKnown() != null) {
				throw new InvalidRequirementException("The requirement " + requirement.getKey()
						+ " already belongs to a blueprint; add a clone of it.");
			}
			requirement.validate();
			if (!keys.add(requirement.getKey()) || target.contains(requirement)) {
				throw new ConflictingRequirementsException("The " + scope + " scope of " + primaryID
						+ " already holds " + requirement.getKey() + ".");
			}
		}
		for (ClientBlueprintRequirement requirement : toAdd) {
			requirement.setScope(scope);
			target.add(requirement);
		}
	}

	/**
	 * Removes a requirement (or the one with the same key) from a scope; returns whether it was
	 * there. BASE cannot be changed.
	 */
	public boolean removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		checkModifiable(scope);
		SortedSet<ClientBlueprintRequirement> target = requirements.get(scope);
		for (ClientBlueprintRequirement candidate : target) {
			if (candidate.compareTo(requirement) == 0) {
				target.remove(candidate);
				candidate.setScope(null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces all requirements of a scope, BASE included; used when the blueprint is built from
	 * the server or read back from its kept file. Of requirements with the same key the first wins.
	 */
	public void replaceRequirements(ClientBlueprintRequirementScope scope, Collection<? extends ClientBlueprintRequirement> newRequirements) {
		SortedSet<ClientBlueprintRequirement> target = requirements.get(scope);
		for (ClientBlueprintRequirement old : target) {
			old.setScope(null);
		}
		target.clear();
		for (ClientBlueprintRequirement requirement : newRequirements) {
			if (!target.contains(requirement)) {
				requirement.setScope(scope);
				target.add(requirement);
			}
		}
	}

	private void checkModifiable(ClientBlueprintRequirementScope scope) throws UnmodifiableScopeException {
		if (scope == null || scope == ClientBlueprintRequirementScope.BASE) {
			throw new UnmodifiableScopeException("The " + scope + " scope of a blueprint cannot be changed.");
		}
	}

	/**
	 * Returns the merged requirements with brandings and enablements combined.
	 */
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements() {
		return getMergedRequirements(true);
	}

	/**
	 * Returns the requirements of all scopes in one new set; of requirements with the same key the
	 * one of the narrowest scope (PERSONAL, then SHARED, then BASE) is taken. With combineSingletons
	 * the brandings of the scopes are combined into a new branding (each field from the narrowest
	 * scope that sets it) and the enablements into a new enablements requirement holding all of
	 * them; these two belong to no scope.
	 */
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean combineSingletons) {
		SortedSet<ClientBlueprintRequirement> merged = new TreeSet<ClientBlueprintRequirement>();
		ClientBlueprintBranding branding = null;
		ClientBlueprintEnablements enablements = null;
		for (ClientBlueprintRequirementScope scope : NARROWEST_FIRST) {
			for (ClientBlueprintRequirement requirement : requirements.get(scope)) {
				if (combineSingletons && requirement instanceof ClientBlueprintBranding) {
					if (branding == null) {
						branding = ((ClientBlueprintBranding) requirement).clone();
					} else {
						branding.inheritFrom((ClientBlueprintBranding) requirement);
					}
				} else if (combineSingletons && requirement instanceof ClientBlueprintEnablements) {
					if (enablements == null) {
						enablements = new ClientBlueprintEnablements();
					}
					enablements.getRequiredEnablements().addAll(((ClientBlueprintEnablements) requirement).getRequiredEnablements());
				} else if (!merged.contains(requirement)) {
					merged.add(requirement);
				}
			}
		}
		if (branding != null) {
			merged.add(branding);
		}
		if (enablements != null) {
			merged.add(enablements);
		}
		return merged;
	}

	/**
	 * Returns the first merged requirement (brandings and enablements combined) of the given type,
	 * or null.
	 */
	public <T> T getMergedRequirement(Class<T> type) {
		for (ClientBlueprintRequirement requirement : getMergedRequirements(true)) {
			if (type.isInstance(requirement)) {
				return type.cast(requirement);
			}
		}
		return null;
	}

	/**
	 * Returns the branding combined from all scopes; an empty one when no scope has a branding.
	 * Changing it changes no scope: change the branding of a scope instead.
	 */
	public ClientBlueprintBranding getBranding() {
		ClientBlueprintBranding branding = getMergedRequirement(ClientBlueprintBranding.class);
		return branding == null ? new ClientBlueprintBranding() : branding;
	}

	/**
	 * Returns the update sites the merged requirements name (update site requirements and the sites
	 * of capability requirements), without duplicates.
	 */
	public URI[] getUpdateSiteURIs() {
		Set<URI> uris = new LinkedHashSet<URI>();
		for (ClientBlueprintRequirement requirement : getMergedRequirements(true)) {
			if (requirement instanceof ClientBlueprintUpdateSite) {
				uris.add(((ClientBlueprintUpdateSite) requirement).getUpdateSiteURI());
			} else if (requirement instanceof ClientBlueprintRequiredCapability
					&& ((ClientBlueprintRequiredCapability) requirement).getUpdateSiteURI() != null) {
				uris.add(((ClientBlueprintRequiredCapability) requirement).getUpdateSiteURI());
			}
		}
		return uris.toArray(new URI[uris.size()]);
	}

	/**
	 * Returns the folder the profile is installed into (whether it is installed or not):
	 * ${explorer.installs}/&lt;id&gt;, by default ${explorer.home}/installs/&lt;id&gt;, as
	 * P2LauncherServices places installs.
	 */
	public File getInstallFolder() {
		return P2LauncherServices.getDefault().getInstallFolder(this);
	}

	/**
	 * Returns this machine's explorer state folder: ${explorer.home}, by default
	 * ${user.home}/.explorer.
	 */
	public static File getExplorerHome() {
		return P2LauncherServices.getDefault().getHomeFolder();
	}

	/**
	 * Returns the file of the profile's p2 profile inside the install folder.
	 */
	public File getProfileFile() {
		return new File(getInstallFolder(), P2LauncherServices.PROFILE_FILE);
	}

	/**
	 * Returns the profile's installed p2 profile, or null when the profile is not installed.
	 */
	public IProfile getProfile() {
		return P2Bridge.lookupProfile(this);
	}

	/**
	 * Returns whether the profile is installed: whether its p2 profile file exists.
	 */
	public boolean isInstalled() {
		return getProfileFile().isFile();
	}

	/**
	 * Returns the software catalog of the profile's realm (see ClientCatalogServices.getCatalog).
	 */
	public ClientCatalog getCatalog() throws CoreException {
		return ClientCatalogServices.getCatalog(realmID);
	}

	/**
	 * Returns the blueprint as it was when the profile was last installed, or null when it was
	 * never recorded.
	 */
	public IClientBlueprintMeta getInstalledMeta() throws IOException {
		File file = new File(getInstallFolder(), INSTALLED_META_FILE_NAME);
		if (!file.isFile()) {
			return null;
		}
		return read(file);
	}

	/**
	 * Records this blueprint as the one the profile was installed from; called after an install.
	 */
	public void saveInstalledMeta() throws IOException {
		write(new File(getInstallFolder(), INSTALLED_META_FILE_NAME));
	}

	/**
	 * Returns true when the given LDAP filter matches this machine's environment (osgi.os,
	 * osgi.ws, osgi.arch, osgi.nl); a null or empty filter matches every machine, a malformed one
	 * none.
	 */
	public static boolean isApplicable(String filter) {
		if (filter == null || filter.trim().length() == 0) {
			return true;
		}
		try {
			Filter ldapFilter = FrameworkUtil.createFilter(filter);
			return ldapFilter.match(getEnvironment());
		} catch (InvalidSyntaxException e) {
			return false;
		}
	}

	/**
	 * Returns this machine's environment as p2 filters name it; the osgi.* system properties win.
	 */
	static Hashtable<String, String> getEnvironment() {
		String osName = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		String os = osName.startsWith("windows") ? "win32" : osName.startsWith("mac") ? "macosx" : osName.replace(' ', '_');
		os = System.getProperty("osgi.os", os);
		String ws = "win32".equals(os) ? "win32" : "macosx".equals(os) ? "cocoa" : "gtk";
		ws = System.getProperty("osgi.ws", ws);
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
		if ("amd64".equals(arch)) {
			arch = "x86_64";
		} else if ("arm64".equals(arch)) {
			arch = "aarch64";
		} else if (arch.matches("i[3-6]86")) {
			arch = "x86";
		}
		arch = System.getProperty("osgi.arch", arch);
		String nl = System.getProperty("osgi.nl", Locale.getDefault().toString());
		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put("osgi.os", os);
		environment.put("osgi.ws", ws);
		environment.put("osgi.arch", arch);
		environment.put("osgi.nl", nl);
		return environment;
	}

	/**
	 * Returns the blueprint in the plain key=value form of its kept files.
	 */
	public Properties toProperties() {
		Properties properties = new SortedProperties();
		properties.setProperty("primaryID", primaryID);
		properties.setProperty("realmID", String.valueOf(realmID));
		properties.setProperty("userID", String.valueOf(userID));
		ClientBlueprintRequirement.put(properties, "", "catalogID", catalogID);
		ClientBlueprintRequirement.put(properties, "", "filter", filter);
		properties.setProperty("orphanedFromServer", String.valueOf(orphanedFromServer));
		properties.setProperty("representedIDs", String.join(",", representedIDs));
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			int index = 0;
			for (ClientBlueprintRequirement requirement : requirements.get(scope)) {
				String prefix = "requirement." + scope.name() + "." + index + ".";
				properties.setProperty(prefix + "type", requirement.getType());
				requirement.store(properties, prefix);
				index++;
			}
		}
		return properties;
	}

	/**
	 * Returns the blueprint written by toProperties, or null when the properties name no blueprint.
	 * Requirements of unknown kinds are skipped.
	 */
	public static ClientBlueprint fromProperties(Properties properties) {
		String id = properties.getProperty("primaryID");
		if (id == null || id.length() == 0) {
			return null;
		}
		ClientBlueprint blueprint = new ClientBlueprint(id);
		blueprint.realmID = ClientBlueprintRequirement.getInt(properties, "", "realmID", 0);
		blueprint.userID = ClientBlueprintRequirement.getInt(properties, "", "userID", 0);
		blueprint.catalogID = properties.getProperty("catalogID");
		blueprint.filter = properties.getProperty("filter");
		blueprint.orphanedFromServer = Boolean.parseBoolean(properties.getProperty("orphanedFromServer"));
		for (String represented : properties.getProperty("representedIDs", "").split(",")) {
			if (represented.length() > 0) {
				blueprint.representedIDs.add(represented);
			}
		}
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			List<ClientBlueprintRequirement> list = new ArrayList<ClientBlueprintRequirement>();
			for (int index = 0;; index++) {
				String prefix = "requirement." + scope.name() + "." + index + ".";
				String type = properties.getProperty(prefix + "type");
				if (type == null) {
					break;
				}
				ClientBlueprintRequirement requirement = ClientBlueprintRequirement.create(type);
				if (requirement != null) {
					requirement.load(properties, prefix);
					list.add(requirement);
				}
			}
			blueprint.replaceRequirements(scope, list);
		}
		return blueprint;
	}

	/**
	 * Writes the blueprint to the given file (created with its folders).
	 */
	public void write(File file) throws IOException {
		File folder = file.getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			toProperties().store(out, "client blueprint " + primaryID);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a blueprint written by write; throws when the file holds none.
	 */
	public static ClientBlueprint read(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		ClientBlueprint blueprint = fromProperties(properties);
		if (blueprint == null) {
			throw new IOException("No client blueprint in " + file);
		}
		return blueprint;
	}

	/**
	 * Two client blueprints are equal when their ids are.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ClientBlueprint && primaryID.equals(((ClientBlueprint) obj).primaryID);
	}

	@Override
	public int hashCode() {
		return primaryID.hashCode();
	}

	@Override
	public String toString() {
		return primaryID;
	}

	/**
	 * Properties that are written in the order of their keys, so kept files read well.
	 */
	private static class SortedProperties extends Properties {

		private static final long serialVersionUID = 1L;

		@Override
		public Set<Map.Entry<Object, Object>> entrySet() {
			Map<Object, Object> sorted = new TreeMap<Object, Object>();
			for (Map.Entry<Object, Object> entry : super.entrySet()) {
				sorted.put(entry.getKey(), entry.getValue());
			}
			return sorted.entrySet();
		}
	}
}
