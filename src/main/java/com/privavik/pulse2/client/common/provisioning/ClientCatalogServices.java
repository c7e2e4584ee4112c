package com.privavik.pulse2.client.common.provisioning;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.model.UserEnablementType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.internal.provisional.p2.core.VersionRange;
import org.eclipse.equinox.internal.provisional.p2.metadata.RequiredCapability;
import org.eclipse.maynstall.model.core.ModelContext;

/**
 * Gets the software catalog of a realm: all software that the catalogs of the realm's navigation
 * tree offer. A catalog read from the server is held for the session and kept on this machine
 * (${explorer.home}/blueprints/catalog-&lt;realm id&gt;.properties), which stands in when the server
 * cannot be reached.
 */
@SuppressWarnings("restriction")
public class ClientCatalogServices {

	private static final Map<Integer, ClientCatalog> CATALOGS = new HashMap<Integer, ClientCatalog>();

	private ClientCatalogServices() {
	}

	/**
	 * Returns the catalog of the given realm: the one read earlier in this session, else read from
	 * the server, else the kept copy. Throws when none of them is at hand.
	 */
	public static ClientCatalog getCatalog(int realmID) throws CoreException {
		synchronized (CATALOGS) {
			ClientCatalog catalog = CATALOGS.get(realmID);
			if (catalog != null) {
				return catalog;
			}
		}
		return refreshCatalog(realmID);
	}

	/**
	 * Reads the catalog of the blueprint's realm from the server again, so that the blueprint's
	 * catalog is up to date.
	 */
	public static void getCatalogForBlueprint(LazyBlueprint blueprint) throws CoreException {
		refreshCatalog(blueprint.getRealmID());
	}

	/**
	 * Reads the catalog of the given realm from the server and keeps it; when the server cannot
	 * be reached the kept copy is used. Throws when neither is at hand.
	 */
	public static ClientCatalog refreshCatalog(int realmID) throws CoreException {
		ClientCatalog catalog;
		try {
			Realm realm = (Realm) ModelContext.createModelContext().get(Realm.class, realmID);
			if (realm == null) {
				throw ClientBlueprintServices.error("The server has no realm " + realmID + ".", null);
			}
			catalog = createCatalog(realm);
			keep(catalog);
		} catch (RuntimeException e) {
			catalog = readKept(realmID);
			if (catalog == null) {
				throw ClientBlueprintServices.error("Cannot read the catalog of realm " + realmID + " from the server.", e);
			}
		}
		synchronized (CATALOGS) {
			CATALOGS.put(realmID, catalog);
		}
		return catalog;
	}

	/**
	 * Builds the catalog of a realm from the software of every catalog (and its categories) found
	 * in the realm's navigation tree.
	 */
	public static ClientCatalog createCatalog(Realm realm) {
		ClientCatalog catalog = new ClientCatalog(realm.getId());
		addFolder(catalog, realm.getNavigationRoot(), new HashSet<Object>());
		return catalog;
	}

	private static void addFolder(ClientCatalog catalog, NavigationFolder folder, Set<Object> visited) {
		if (folder == null || !visited.add(folder)) {
			return;
		}
		RealmCatalog realmCatalog = folder.getCatalog();
		if (realmCatalog != null && visited.add(realmCatalog)) {
			addSoftware(catalog, realmCatalog.getSoftware());
			if (realmCatalog.getCategories() != null) {
				for (RealmCategory category : realmCatalog.getCategories()) {
					addCategory(catalog, category, visited);
				}
			}
		}
		if (folder.getChildren() != null) {
			for (NavigationFolder child : folder.getChildren()) {
				addFolder(catalog, child, visited);
			}
		}
	}

	private static void addCategory(ClientCatalog catalog, RealmCategory category, Set<Object> visited) {
		if (category == null || !visited.add(category)) {
			return;
		}
		addSoftware(catalog, category.getSoftware());
		if (category.getChildCategories() != null) {
			for (RealmCategory child : category.getChildCategories()) {
				addCategory(catalog, child, visited);
			}
		}
	}

	private static void addSoftware(ClientCatalog catalog, Set<RealmSoftware> software) {
		if (software == null) {
			return;
		}
		for (RealmSoftware item : software) {
			if (catalog.getSoftwareBySoftwareID(item.getId()) == null) {
				catalog.addSoftware(toClient(item));
			}
		}
	}

	/**
	 * Copies a piece of the server's software into the client's form. A required capability in the
	 * realm software namespace names other catalog software by its id; that software's
	 * capabilities, update sites and enablements are taken in instead.
	 */
	public static ClientCatalogSoftware toClient(RealmSoftware software) {
		ClientCatalogSoftware result = new ClientCatalogSoftware(software.getId());
		result.setTitle(software.getTitle());
		result.setDescription(software.getDescription());
		result.setAudience(software.getAudience());
		if (software.getRequiredCapabilities() != null) {
			for (RealmSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
				if (capability.isOptional()) {
					result.getOptionalCapabilities().add(new RequiredCapability(capability.getNamespace(),
							capability.getName(), VersionRange.emptyRange, true));
				}
			}
		}
		addContents(result, software, new HashSet<Integer>(), null);
		return result;
	}

	/**
	 * Adds the update sites, enablements and non-optional capabilities of the software, and those
	 * of the catalog software it requires, to the client software.
	 */
	private static void addContents(ClientCatalogSoftware result, RealmSoftware software, Set<Integer> visited,
			ModelContext context) {
		if (!visited.add(software.getId())) {
			return;
		}
		if (software.getUpdateSiteURIs() != null) {
			for (URI uri : software.getUpdateSiteURIs()) {
				if (!result.getUpdateSiteURIs().contains(uri)) {
					result.getUpdateSiteURIs().add(uri);
				}
			}
		}
		if (software.getSpecifiedRequiredEnablements() != null) {
			for (UserEnablementType type : software.getSpecifiedRequiredEnablements()) {
				result.getRequiredEnablements().add(type);
			}
		}
		if (software.getRequiredCapabilities() == null) {
			return;
		}
		for (RealmSoftwareRequiredCapability capability : software.getRequiredCapabilities()) {
			if (capability.isOptional()) {
				continue;
			}
			if (ClientBlueprintServices.REALM_SOFTWARE_NAMESPACE.equals(capability.getNamespace())) {
				if (context == null) {
					context = ModelContext.createModelContext();
				}
				RealmSoftware required = null;
				try {
					required = (RealmSoftware) context.get(RealmSoftware.class, Integer.parseInt(capability.getName().trim()));
				} catch (NumberFormatException e) {
					// names no software
				}
				if (required != null) {
					addContents(result, required, visited, context);
				}
			} else {
				result.getRequiredCapabilities().add(new RequiredCapability(capability.getNamespace(), capability.getName(),
						VersionRange.emptyRange, false));
			}
		}
	}

	private static File getCatalogFile(int realmID) {
		return new File(ClientBlueprintServices.getBlueprintsFolder(), "catalog-" + realmID + ".properties");
	}

	private static void keep(ClientCatalog catalog) {
		File file = getCatalogFile(catalog.getRealmID());
		try {
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				catalog.toProperties().store(out, "software catalog of realm " + catalog.getRealmID());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Logger.getLogger(ClientCatalogServices.class.getName()).log(Level.WARNING, "Cannot keep " + file, e);
		}
	}

	private static ClientCatalog readKept(int realmID) {
		File file = getCatalogFile(realmID);
		if (!file.isFile()) {
			return null;
		}
		try {
			Properties properties = new Properties();
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			return ClientCatalog.fromProperties(properties);
		} catch (IOException e) {
			Logger.getLogger(ClientCatalogServices.class.getName()).log(Level.WARNING, "Cannot read " + file, e);
			return null;
		}
	}
}
