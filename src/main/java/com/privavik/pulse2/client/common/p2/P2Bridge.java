package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.core.VersionRange;
import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;
import org.eclipse.equinox.internal.provisional.p2.engine.Profile;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.RequiredCapability;

/**
 * Translates between client blueprints and p2: the update sites and capabilities a blueprint's
 * requirements name, and the installed profile of a blueprint.
 */
public class P2Bridge {

	private P2Bridge() {
	}

	/**
	 * Returns the update sites the requirements name, without duplicates: the blueprint's update
	 * sites used for metadata, the sites of its required capabilities and those of its catalog
	 * and related software (when a catalog is given).
	 */
	public static URI[] getMetadataRepositories(Collection<ClientBlueprintRequirement> requirements, ClientCatalog catalog) {
		Set<URI> sites = new LinkedHashSet<URI>();
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintUpdateSite) {
				if (((ClientBlueprintUpdateSite) requirement).isMetadata()) {
					addSite(sites, ((ClientBlueprintUpdateSite) requirement).getUpdateSiteURI());
				}
			} else if (requirement instanceof ClientBlueprintRequiredCapability) {
				addSite(sites, ((ClientBlueprintRequiredCapability) requirement).getUpdateSiteURI());
			} else {
				ClientCatalogSoftware software = getCatalogSoftware(requirement, catalog);
				if (software != null) {
					for (URI site : software.getUpdateSiteURIs()) {
						addSite(sites, site);
					}
				}
			}
		}
		return sites.toArray(new URI[sites.size()]);
	}

	/**
	 * Returns the capabilities the requirements ask to install: the required capabilities, the
	 * chosen related software and the capabilities of the catalog software (when a catalog is
	 * given).
	 */
	public static List<IRequiredCapability> getRequiredCapabilities(Collection<ClientBlueprintRequirement> requirements, ClientCatalog catalog) {
		List<IRequiredCapability> capabilities = new ArrayList<IRequiredCapability>();
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintRequiredCapability) {
				ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) requirement;
				VersionRange range = capability.getOmniRange();
				capabilities.add(new RequiredCapability(capability.getNamespace(), capability.getName(),
						range != null ? range : VersionRange.emptyRange, false));
			} else if (requirement instanceof ClientBlueprintRelatedSoftware
					&& !ClientBlueprintServices.REALM_SOFTWARE_NAMESPACE.equals(((ClientBlueprintRelatedSoftware) requirement).getNamespace())) {
				ClientBlueprintRelatedSoftware related = (ClientBlueprintRelatedSoftware) requirement;
				capabilities.add(new RequiredCapability(related.getNamespace(), related.getName(),
						VersionRange.emptyRange, false));
			} else {
				ClientCatalogSoftware software = getCatalogSoftware(requirement, catalog);
				if (software != null) {
					capabilities.addAll(software.getRequiredCapabilities());
				}
			}
		}
		return capabilities;
	}

	/**
	 * Returns the installed profile of the blueprint, or null when it is not installed.
	 */
	public static IProfile lookupProfile(ClientBlueprint blueprint) {
		return lookupProfile(P2LauncherServices.getDefault().getInstallFolder(blueprint));
	}

	/**
	 * Returns the profile installed in the folder, or null when there is none or it cannot be
	 * read (which is logged).
	 */
	public static IProfile lookupProfile(File installFolder) {
		File file = new File(installFolder, P2LauncherServices.PROFILE_FILE);
		if (!file.isFile()) {
			return null;
		}
		try {
			return Profile.load(file);
		} catch (ProvisionException e) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING, "Cannot read the profile " + file, e);
			return null;
		}
	}

	/**
	 * Deletes the blueprint's profile but keeps its install folder and fetched artifacts, so the
	 * blueprint counts as not installed and its next install re-does it from them.
	 */
	public static void deleteProfile(ClientBlueprint blueprint) {
		new File(P2LauncherServices.getDefault().getInstallFolder(blueprint), P2LauncherServices.PROFILE_FILE).delete();
	}

	/**
	 * Returns whether the requirements name catalog software, whose capabilities and sites only
	 * the catalog knows.
	 */
	public static boolean needsCatalog(Collection<ClientBlueprintRequirement> requirements) {
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintRequiredSoftware || requirement instanceof ClientBlueprintRelatedSoftware) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the catalog software a required or related software requirement names (related
	 * catalog software names itself, any other related software the software it came with), or
	 * null.
	 */
	private static ClientCatalogSoftware getCatalogSoftware(ClientBlueprintRequirement requirement, ClientCatalog catalog) {
		if (catalog == null) {
			return null;
		}
		if (requirement instanceof ClientBlueprintRequiredSoftware) {
			return catalog.getSoftwareBySoftwareID(((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID());
		}
		if (requirement instanceof ClientBlueprintRelatedSoftware) {
			ClientBlueprintRelatedSoftware related = (ClientBlueprintRelatedSoftware) requirement;
			if (ClientBlueprintServices.REALM_SOFTWARE_NAMESPACE.equals(related.getNamespace())) {
				try {
					return catalog.getSoftwareBySoftwareID(Integer.parseInt(related.getName().trim()));
				} catch (NumberFormatException e) {
					return null;
				}
			}
			return catalog.getSoftwareBySoftwareID(related.getCatalogSoftwareID());
		}
		return null;
	}

	private static void addSite(Set<URI> sites, URI site) {
		if (site != null) {
			sites.add(site);
		}
	}
}
