package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEnablements;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMemberPermissions;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.UserEnablementType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.model.core.ModelContext;

/**
 * Gets client blueprints from the server and keeps them on this machine, one file per blueprint
 * (${explorer.home}/blueprints/&lt;id&gt;.properties, in the form of ClientBlueprint.toProperties).
 * <p>
 * A blueprint read from the server takes its BASE and SHARED scopes from the server. Its PERSONAL
 * scope holds the personal requirements kept on this machine (changes made here win) plus those
 * of the server's personal blueprint; the result is kept again. A kept blueprint whose server
 * blueprint is gone is marked orphaned from the server.
 */
public class ClientBlueprintServices {

	/** Namespace of capabilities that name a piece of catalog software by its id. */
	public static final String REALM_SOFTWARE_NAMESPACE = "com.privavik.pulse2.realmSoftwareNamespace";

	private static final String PLUGIN_ID = "com.privavik.pulse2.tools.explorer.ui";

	private static final String FILE_SUFFIX = ".properties";

	private ClientBlueprintServices() {
	}

	/**
	 * Returns the blueprint with the given id ("rmb-&lt;id&gt;" or "rcb-&lt;id&gt;") as fresh as asked:
	 * read from the server (and kept), or the kept copy. A blueprint the server no longer has is
	 * returned from its kept copy, marked orphaned. Throws when the blueprint can be found nowhere,
	 * or when the server is required and cannot be reached.
	 */
	public static ClientBlueprint getBlueprint(String id, ClientBlueprintFreshness freshness, IProgressMonitor monitor)
			throws CoreException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		monitor.beginTask("Reading profile " + id, 1);
		try {
			if (freshness == ClientBlueprintFreshness.LOCALONLY) {
				ClientBlueprint kept = getKeptBlueprint(id);
				if (kept == null) {
					throw error("The profile " + id + " is not kept on this machine.", null);
				}
				return kept;
			}
			Object serverBlueprint;
			try {
				serverBlueprint = readFromServer(id);
			} catch (RuntimeException e) {
				ClientBlueprint kept = getKeptBlueprint(id);
				if (freshness == ClientBlueprintFreshness.SERVERPREFERRED && kept != null) {
					return kept;
				}
				throw error("Cannot read the profile " + id + " from the server.", e);
			}
			if (serverBlueprint == null) {
				ClientBlueprint kept = getKeptBlueprint(id);
				if (kept == null) {
					throw error("The server has no profile " + id + ".", null);
				}
				if (!kept.isOrphanedFromServer()) {
					kept.setOrphanedFromServer(true);
					keep(kept);
				}
				return kept;
			}
			ClientBlueprint blueprint = serverBlueprint instanceof RealmMemberBlueprint
					? fromMemberBlueprint((RealmMemberBlueprint) serverBlueprint)
					: fromCustomizedBlueprint((RealmCustomizedBlueprint) serverBlueprint);
			mergeKeptPersonalScope(blueprint, getKeptBlueprint(id));
			keep(blueprint);
			return blueprint;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns the member's profiles: each of its member blueprints read from the server (and kept),
	 * followed by the blueprints kept on this machine for the member's user and realm that the
	 * server no longer has, marked orphaned. Throws when the server cannot be reached.
	 */
	public static List<ClientBlueprint> getBlueprints(RealmMember member, IProgressMonitor monitor) throws CoreException {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		List<ClientBlueprint> result = new ArrayList<ClientBlueprint>();
		Set<String> ids = new HashSet<String>();
		try {
			Collection<RealmMemberBlueprint> memberBlueprints = member.getBlueprints();
			monitor.beginTask("Reading profiles", memberBlueprints.size() + 1);
			for (RealmMemberBlueprint rmb : memberBlueprints) {
				ClientBlueprint blueprint = fromMemberBlueprint(rmb);
				mergeKeptPersonalScope(blueprint, getKeptBlueprint(blueprint.getPrimaryID()));
				keep(blueprint);
				result.add(blueprint);
				ids.add(blueprint.getPrimaryID());
				monitor.worked(1);
			}
		} catch (RuntimeException e) {
			throw error("Cannot read the profiles from the server.", e);
		}
		int realmID = member.getRealm() == null ? 0 : member.getRealm().getId();
		for (ClientBlueprint kept : getKeptBlueprints(member.getUser().getId())) {
			if (kept.getRealmID() != realmID || ids.contains(kept.getPrimaryID())
					|| !kept.getPrimaryID().startsWith(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX)) {
				continue;
			}
			if (!kept.isOrphanedFromServer()) {
				kept.setOrphanedFromServer(true);
				keep(kept);
			}
			result.add(kept);
		}
		monitor.done();
		return result;
	}

	/**
	 * Returns the blueprints kept on this machine for the given user (User id), orphaned ones
	 * included; unreadable files are skipped.
	 */
	public static List<ClientBlueprint> getKeptBlueprints(int userID) {
		List<ClientBlueprint> result = new ArrayList<ClientBlueprint>();
		File[] files = getBlueprintsFolder().listFiles();
		if (files == null) {
			return result;
		}
		for (File file : files) {
			if (!file.getName().endsWith(FILE_SUFFIX) || !isBlueprintFileName(file.getName())) {
				continue;
			}
			try {
				ClientBlueprint blueprint = ClientBlueprint.read(file);
				if (blueprint.getUserID() == userID) {
					result.add(blueprint);
				}
			} catch (IOException e) {
				Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING, "Cannot read " + file, e);
			}
		}
		return result;
	}

	/**
	 * Returns the kept copy of the blueprint with the given id, or null when there is none or it
	 * cannot be read.
	 */
	public static ClientBlueprint getKeptBlueprint(String id) {
		File file = getBlueprintFile(id);
		if (!file.isFile()) {
			return null;
		}
		try {
			return ClientBlueprint.read(file);
		} catch (IOException e) {
			Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING, "Cannot read " + file, e);
			return null;
		}
	}

	/**
	 * Keeps the blueprint on this machine, replacing its earlier copy.
	 */
	public static void save(ClientBlueprint blueprint) throws IOException {
		blueprint.write(getBlueprintFile(blueprint.getPrimaryID()));
	}

	/**
	 * Forgets the kept copy of the blueprint; its install folder is left alone.
	 */
	public static void delete(ClientBlueprint blueprint) {
		File file = getBlueprintFile(blueprint.getPrimaryID());
		if (file.exists() && !file.delete()) {
			Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING, "Cannot delete " + file);
		}
	}

	/**
	 * Returns the folder the blueprints (and catalogs) are kept in: ${explorer.home}/blueprints.
	 */
	public static File getBlueprintsFolder() {
		return new File(ClientBlueprint.getExplorerHome(), "blueprints");
	}

	/**
	 * Returns the file the blueprint with the given id is kept in.
	 */
	public static File getBlueprintFile(String id) {
		return new File(getBlueprintsFolder(), id + FILE_SUFFIX);
	}

	private static boolean isBlueprintFileName(String name) {
		return name.startsWith(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX)
				|| name.startsWith(ClientBlueprint.CUSTOMIZED_BLUEPRINT_PREFIX);
	}

	/**
	 * Builds the client blueprint "rmb-&lt;id&gt;" of a member blueprint: BASE from the catalog
	 * blueprint it was made from (or, without one, the branding of its customized blueprint),
	 * SHARED from its customized blueprint and the shares of that, PERSONAL from the member's
	 * personal blueprint and titles.
	 */
	public static ClientBlueprint fromMemberBlueprint(RealmMemberBlueprint rmb) {
		ClientBlueprint blueprint = new ClientBlueprint(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX + rmb.getId());
		RealmCustomizedBlueprint rcb = rmb.getBlueprint();
		if (rmb.getRealm() != null) {
			blueprint.setRealmID(rmb.getRealm().getId());
		} else if (rcb != null && rcb.getRealm() != null) {
			blueprint.setRealmID(rcb.getRealm().getId());
		}
		if (rmb.getMember() != null && rmb.getMember().getUser() != null) {
			blueprint.setUserID(rmb.getMember().getUser().getId());
		}
		blueprint.setCatalogID(rmb.getCatalogID());
		if (rcb != null) {
			blueprint.addRepresentedID(ClientBlueprint.CUSTOMIZED_BLUEPRINT_PREFIX + rcb.getId());
			fillBaseAndShared(blueprint, rcb);
		}

		List<ClientBlueprintRequirement> personal = new ArrayList<ClientBlueprintRequirement>();
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		if (isSet(rmb.getTitle()) && !rmb.getTitle().equals(rmb.getDefaultTitle())) {
			branding.setTitle(rmb.getTitle());
			branding.setShortcutName(rmb.getTitle());
		}
		if (isSet(rmb.getDescription()) && !rmb.getDescription().equals(rmb.getDefaultDescription())) {
			branding.setDescription(rmb.getDescription());
		}
		if (branding.getTitle() != null || branding.getDescription() != null) {
			personal.add(branding);
		}
		addEnablements(personal, null, rmb.getYourRequiredCapabilities());
		addCapabilities(personal, rmb.getYourRequiredCapabilities());
		addUpdateSites(personal, rmb.getUserUpdateSites());
		blueprint.replaceRequirements(ClientBlueprintRequirementScope.PERSONAL, personal);
		return blueprint;
	}

	/**
	 * Builds the client blueprint "rcb-&lt;id&gt;" of a customized blueprint: BASE from the catalog
	 * blueprint it was made from, SHARED from the customized blueprint and its shares; it belongs
	 * to no user.
	 */
	public static ClientBlueprint fromCustomizedBlueprint(RealmCustomizedBlueprint rcb) {
		ClientBlueprint blueprint = new ClientBlueprint(ClientBlueprint.CUSTOMIZED_BLUEPRINT_PREFIX + rcb.getId());
		if (rcb.getRealm() != null) {
			blueprint.setRealmID(rcb.getRealm().getId());
		}
		if (rcb.getBaseBlueprint() != null) {
			blueprint.setCatalogID(String.valueOf(rcb.getBaseBlueprint().getId()));
		}
		fillBaseAndShared(blueprint, rcb);
		return blueprint;
	}

	/**
	 * Builds a client blueprint "rb-&lt;id&gt;" of a catalog blueprint, so it can be run without
	 * being added to My Profiles: BASE from the catalog blueprint; it belongs to no user and is not
	 * kept.
	 */
	public static ClientBlueprint fromRealmBlueprint(RealmBlueprint rb) {
		ClientBlueprint blueprint = new ClientBlueprint("rb-" + rb.getId());
		if (rb.getRealm() != null) {
			blueprint.setRealmID(rb.getRealm().getId());
		}
		blueprint.setCatalogID(String.valueOf(rb.getId()));
		List<ClientBlueprintRequirement> baseScope = new ArrayList<ClientBlueprintRequirement>();
		baseScope.add(branding(rb.getTitle(), rb.getDescription(), rb.getAudience(), rb.getIcon()));
		addEnablements(baseScope, rb.getSpecifiedRequiredEnablements(), rb.getRequiredCapabilities());
		addCapabilities(baseScope, rb.getRequiredCapabilities());
		addUpdateSites(baseScope, sitesOf(rb));
		blueprint.replaceRequirements(ClientBlueprintRequirementScope.BASE, baseScope);
		return blueprint;
	}

	private static void fillBaseAndShared(ClientBlueprint blueprint, RealmCustomizedBlueprint rcb) {
		RealmBlueprint base = rcb.getBaseBlueprint();

		List<ClientBlueprintRequirement> baseScope = new ArrayList<ClientBlueprintRequirement>();
		if (base != null) {
			baseScope.add(branding(base.getTitle(), base.getDescription(), base.getAudience(), base.getIcon()));
			addEnablements(baseScope, base.getSpecifiedRequiredEnablements(), base.getRequiredCapabilities());
			addCapabilities(baseScope, base.getRequiredCapabilities());
			addUpdateSites(baseScope, sitesOf(base));
		} else {
			// Every blueprint has a BASE branding, so its title can always be fallen back on.
			baseScope.add(branding(rcb.getTitle(), rcb.getDescription(), rcb.getAudience(), rcb.getIcon()));
		}
		blueprint.replaceRequirements(ClientBlueprintRequirementScope.BASE, baseScope);

		List<ClientBlueprintRequirement> shared = new ArrayList<ClientBlueprintRequirement>();
		shared.add(branding(rcb.getTitle(), rcb.getDescription(), rcb.getAudience(), rcb.getIcon()));
		addEnablements(shared, rcb.getSpecifiedRequiredEnablements(), rcb.getRequiredCapabilities());
		addCapabilities(shared, rcb.getRequiredCapabilities());
		addUpdateSites(shared, sitesOf(rcb));
		if (rcb.getAuthorizedGroups() != null) {
			for (RealmCustomizedBlueprintAuthorizedGroup authorization : rcb.getAuthorizedGroups()) {
				if (authorization.getGroup() == null) {
					continue;
				}
				ClientBlueprintSharedWithGroup share = new ClientBlueprintSharedWithGroup();
				share.setGroupID(authorization.getGroup().getId());
				share.setGroupName(authorization.getGroup().getName());
				if (authorization.getPermissions() != null) {
					for (RealmCustomizedBlueprintAuthorizedGroupPermissions permission : authorization.getPermissions()) {
						share.getPermissions().add(ClientBlueprintSharedWithGroup.Permission.valueOf(permission.name()));
					}
				}
				shared.add(share);
			}
		}
		if (rcb.getAuthorizedMembers() != null) {
			for (RealmCustomizedBlueprintAuthorizedMember authorization : rcb.getAuthorizedMembers()) {
				if (authorization.getMember() == null) {
					continue;
				}
				ClientBlueprintSharedWithMember share = new ClientBlueprintSharedWithMember();
				share.setMemberID(authorization.getMember().getId());
				share.setDisplayName(authorization.getMember().getDisplayName());
				if (authorization.getPermissions() != null) {
					for (RealmCustomizedBlueprintAuthorizedMemberPermissions permission : authorization.getPermissions()) {
						share.getPermissions().add(ClientBlueprintSharedWithMember.Permission.valueOf(permission.name()));
					}
				}
				shared.add(share);
			}
		}
		blueprint.replaceRequirements(ClientBlueprintRequirementScope.SHARED, shared);
	}

	private static ClientBlueprintBranding branding(String title, String description, String audience, RealmIcon icon) {
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle(title);
		branding.setShortcutName(title);
		branding.setDescription(description);
		branding.setAudience(audience);
		if (icon != null && icon.getImage() != null) {
			branding.setImage(icon.getImage().asRawBytes());
		}
		return branding;
	}

	/**
	 * Adds an enablements requirement holding the given enablements and those of the catalog
	 * software the capabilities name, when there are any.
	 */
	private static void addEnablements(List<ClientBlueprintRequirement> scope, EnumSet<UserEnablementType> specified,
			Collection<RealmBlueprintRequiredCapability> capabilities) {
		ClientBlueprintEnablements enablements = new ClientBlueprintEnablements();
		if (specified != null) {
			for (UserEnablementType type : specified) {
				enablements.getRequiredEnablements().add(type);
			}
		}
		if (capabilities != null) {
			for (RealmBlueprintRequiredCapability capability : capabilities) {
				RealmSoftware software = capability.getRelatedSoftware();
				if (software != null && software.getSpecifiedRequiredEnablements() != null) {
					for (UserEnablementType type : software.getSpecifiedRequiredEnablements()) {
						enablements.getRequiredEnablements().add(type);
					}
				}
			}
		}
		if (!enablements.getRequiredEnablements().isEmpty()) {
			scope.add(enablements);
		}
	}

	/**
	 * Turns the server's required capabilities into requirements: a capability on catalog software
	 * into required software (or, when it came with another capability, related software), any
	 * other capability into a required capability on its update site.
	 */
	private static void addCapabilities(List<ClientBlueprintRequirement> scope, Collection<RealmBlueprintRequiredCapability> capabilities) {
		if (capabilities == null) {
			return;
		}
		for (RealmBlueprintRequiredCapability capability : capabilities) {
			ClientBlueprintRequirement requirement = toRequirement(capability);
			if (requirement != null) {
				scope.add(requirement);
			}
		}
	}

	/**
	 * Returns the requirement a server capability stands for: required catalog software (or, when
	 * it came with another capability, related software), else a required capability on its
	 * update site; null when it names nothing.
	 */
	public static ClientBlueprintRequirement toRequirement(RealmBlueprintRequiredCapability capability) {
		int softwareID = softwareIdOf(capability);
		if (softwareID > 0 && capability.getMaster() != null) {
			int masterID = softwareIdOf(capability.getMaster());
			ClientBlueprintRelatedSoftware related = new ClientBlueprintRelatedSoftware();
			related.setCatalogSoftwareID(masterID > 0 ? masterID : softwareID);
			related.setNamespace(capability.getNamespace());
			related.setName(capability.getName());
			return related;
		} else if (softwareID > 0) {
			ClientBlueprintRequiredSoftware software = new ClientBlueprintRequiredSoftware();
			software.setCatalogSoftwareID(softwareID);
			return software;
		} else if (capability.getNamespace() != null && capability.getName() != null) {
			ClientBlueprintRequiredCapability required = new ClientBlueprintRequiredCapability();
			required.setNamespace(capability.getNamespace());
			required.setName(capability.getName());
			if (capability.getUpdateSite() != null && capability.getUpdateSite().getUpdateSite() != null) {
				required.setUpdateSiteURI(capability.getUpdateSite().getUpdateSite().getURI());
			}
			return required;
		}
		return null;
	}

	/**
	 * Returns the catalog software id a capability stands for, or 0 when it names no catalog
	 * software.
	 */
	private static int softwareIdOf(RealmBlueprintRequiredCapability capability) {
		if (capability.getRelatedSoftware() != null) {
			return capability.getRelatedSoftware().getId();
		}
		if (REALM_SOFTWARE_NAMESPACE.equals(capability.getNamespace()) && capability.getName() != null) {
			try {
				return Integer.parseInt(capability.getName().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	private static void addUpdateSites(List<ClientBlueprintRequirement> scope, Collection<RealmUpdateSite> sites) {
		for (RealmUpdateSite site : sites) {
			if (site.getUpdateSite() == null || site.getUpdateSite().getURI() == null) {
				continue;
			}
			ClientBlueprintUpdateSite updateSite = new ClientBlueprintUpdateSite();
			updateSite.setAlias(site.getName());
			updateSite.setUpdateSiteURI(site.getUpdateSite().getURI());
			updateSite.setMetadata(true);
			updateSite.setArtifacts(true);
			scope.add(updateSite);
		}
	}

	private static Collection<RealmUpdateSite> sitesOf(AbstractRealmBlueprint blueprint) {
		if (blueprint.getAdditionalUpdateSites() == null || blueprint.getAdditionalUpdateSites().getUpdateSites() == null) {
			return new ArrayList<RealmUpdateSite>();
		}
		return blueprint.getAdditionalUpdateSites().getUpdateSites();
	}

	/**
	 * Puts the personal requirements kept on this machine into the PERSONAL scope of a blueprint
	 * just read from the server: kept requirements win, the server's personal requirements fill in
	 * what the kept ones lack, and the kept branding takes unset fields from the server's. The
	 * personal enablements are those the personal software needs.
	 */
	private static void mergeKeptPersonalScope(ClientBlueprint blueprint, ClientBlueprint kept) {
		if (kept == null) {
			return;
		}
		blueprint.setFilter(kept.getFilter());
		List<ClientBlueprintRequirement> personal = new ArrayList<ClientBlueprintRequirement>();
		ClientBlueprintBranding serverBranding = null;
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)) {
			if (requirement instanceof ClientBlueprintBranding) {
				serverBranding = (ClientBlueprintBranding) requirement;
			}
		}
		for (ClientBlueprintRequirement requirement : kept.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)) {
			if (requirement instanceof ClientBlueprintEnablements) {
				// worked out again below from the software the scope holds now
				continue;
			}
			ClientBlueprintRequirement copy = requirement.clone();
			if (copy instanceof ClientBlueprintBranding && serverBranding != null) {
				ClientBlueprintBranding branding = (ClientBlueprintBranding) copy;
				if (branding.getTitle() == null) {
					branding.setTitle(serverBranding.getTitle());
				}
				if (branding.getShortcutName() == null) {
					branding.setShortcutName(serverBranding.getShortcutName());
				}
				if (branding.getDescription() == null) {
					branding.setDescription(serverBranding.getDescription());
				}
			}
			personal.add(copy);
		}
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)) {
			personal.add(requirement.clone());
		}
		addKeptSoftwareEnablements(personal);
		blueprint.replaceRequirements(ClientBlueprintRequirementScope.PERSONAL, personal);
	}

	/**
	 * Adds the enablements that the catalog software of the personal requirements needs (such as
	 * software added on this machine that requires FREELANCE) to the personal enablements, so that
	 * running the profile asks for them.
	 */
	private static void addKeptSoftwareEnablements(List<ClientBlueprintRequirement> personal) {
		Set<Integer> softwareIDs = new HashSet<Integer>();
		ClientBlueprintEnablements enablements = null;
		for (ClientBlueprintRequirement requirement : personal) {
			if (requirement instanceof ClientBlueprintRequiredSoftware) {
				softwareIDs.add(((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID());
			} else if (requirement instanceof ClientBlueprintRelatedSoftware) {
				softwareIDs.add(((ClientBlueprintRelatedSoftware) requirement).getCatalogSoftwareID());
			} else if (requirement instanceof ClientBlueprintEnablements && enablements == null) {
				enablements = (ClientBlueprintEnablements) requirement;
			}
		}
		ModelContext context = ModelContext.createModelContext();
		for (int id : softwareIDs) {
			RealmSoftware software = (RealmSoftware) context.get(RealmSoftware.class, id);
			if (software == null || software.getSpecifiedRequiredEnablements() == null) {
				continue;
			}
			for (UserEnablementType type : software.getSpecifiedRequiredEnablements()) {
				if (enablements == null) {
					enablements = new ClientBlueprintEnablements();
					personal.add(0, enablements);
				}
				enablements.getRequiredEnablements().add(type);
			}
		}
	}

	/**
	 * Reads the server blueprint behind an id: a RealmMemberBlueprint for "rmb-", a
	 * RealmCustomizedBlueprint for "rcb-"; null when the server has none. Throws a
	 * RuntimeException when the server cannot be reached.
	 */
	private static Object readFromServer(String id) throws CoreException {
		ModelContext context = ModelContext.createModelContext();
		if (id.startsWith(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX)) {
			return context.get(RealmMemberBlueprint.class, parseId(id, ClientBlueprint.MEMBER_BLUEPRINT_PREFIX));
		}
		if (id.startsWith(ClientBlueprint.CUSTOMIZED_BLUEPRINT_PREFIX)) {
			return context.get(RealmCustomizedBlueprint.class, parseId(id, ClientBlueprint.CUSTOMIZED_BLUEPRINT_PREFIX));
		}
		return null;
	}

	private static int parseId(String id, String prefix) throws CoreException {
		try {
			return Integer.parseInt(id.substring(prefix.length()));
		} catch (NumberFormatException e) {
			throw error("Not a profile id: " + id, e);
		}
	}

	private static void keep(ClientBlueprint blueprint) {
		try {
			save(blueprint);
		} catch (IOException e) {
			Logger.getLogger(ClientBlueprintServices.class.getName()).log(Level.WARNING,
					"Cannot keep the profile " + blueprint.getPrimaryID(), e);
		}
	}

	private static boolean isSet(String value) {
		return value != null && value.length() > 0;
	}

	static CoreException error(String message, Throwable cause) {
		return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
	}
}
