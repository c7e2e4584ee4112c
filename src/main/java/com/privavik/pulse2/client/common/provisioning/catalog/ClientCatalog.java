/*
 * Keeps one realm's catalog software by catalog id and converts it to and from a flat Properties
 * form. toProperties writes each item under "software.N." with N counting up from 0 in map order,
 * and nests capabilities under "required.i." and "optional.i."; fromProperties reads the same keys
 * back. Both lists are read upward from 0 until the first missing key, so written indices must
 * stay contiguous.
 */
package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse2.model.UserEnablementType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.equinox.internal.provisional.p2.core.VersionRange;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.RequiredCapability;

/**
 * The software catalog of one realm as this client keeps it: every piece of software the realm's
 * catalogs offer, by catalog id.
 */
@SuppressWarnings("restriction")
public class ClientCatalog {

	private final int realmID;

	/**
	 * Insertion order decides the order toProperties numbers the items in; replacing an existing
	 * id keeps that item's original position.
	 */
	private final Map<Integer, ClientCatalogSoftware> software = new LinkedHashMap<Integer, ClientCatalogSoftware>();

	/**
	 * Creates an empty catalog of the given realm.
	 */
	public ClientCatalog(int realmID) {
		this.realmID = realmID;
	}

	/**
	 * Returns the id of the catalog's realm.
	 */
	public int getRealmID() {
		return realmID;
	}

	/**
	 * Returns the software with the given catalog id, or null when the catalog has none.
	 */
	public ClientCatalogSoftware getSoftwareBySoftwareID(int id) {
		return software.get(id);
	}

	/**
	 * Returns all software of the catalog.
	 */
	public Collection<ClientCatalogSoftware> getSoftware() {
		// A read-only view of the map, not a copy, so it reflects software added later.
		return Collections.unmodifiableCollection(software.values());
	}

	/**
	 * Adds a piece of software, replacing one with the same id.
	 */
	public void addSoftware(ClientCatalogSoftware item) {
		software.put(item.getID(), item);
	}

	/**
	 * Returns the catalog in the plain key=value form of its kept file.
	 */
	public Properties toProperties() {
		Properties properties = new Properties();
		properties.setProperty("realmID", String.valueOf(realmID));
		// The index is the item's position, not its catalog id; ids 12 then 7 are written as
		// software.0.id=12 and software.1.id=7.
		int index = 0;
		for (ClientCatalogSoftware item : software.values()) {
			String prefix = "software." + index + ".";
			properties.setProperty(prefix + "id", String.valueOf(item.getID()));
			put(properties, prefix + "title", item.getTitle());
			put(properties, prefix + "description", item.getDescription());
			put(properties, prefix + "audience", item.getAudience());
			List<String> uris = new ArrayList<String>();
			for (URI uri : item.getUpdateSiteURIs()) {
				uris.add(uri.toString());
			}
			// Sites are joined by single spaces; with no sites the value is empty, and
			// fromProperties skips the empty pieces this gives when split.
			properties.setProperty(prefix + "sites", String.join(" ", uris));
			storeCapabilities(properties, prefix + "required.", item.getRequiredCapabilities());
			storeCapabilities(properties, prefix + "optional.", item.getOptionalCapabilities());
			List<String> enablements = new ArrayList<String>();
			for (UserEnablementType type : item.getRequiredEnablements()) {
				enablements.add(type.name());
			}
			// Enablements are written by their enum names, comma separated, which fromProperties
			// reads back with valueOf.
			properties.setProperty(prefix + "enablements", String.join(",", enablements));
			index++;
		}
		return properties;
	}

	/**
	 * Returns the catalog written by toProperties.
	 */
	public static ClientCatalog fromProperties(Properties properties) {
		ClientCatalog catalog = new ClientCatalog(parseInt(properties.getProperty("realmID"), 0));
		// Reading stops at the first index without an id key, so entries after a gap are not read.
		for (int index = 0;; index++) {
			String prefix = "software." + index + ".";
			String id = properties.getProperty(prefix + "id");
			if (id == null) {
				break;
			}
			// A malformed id is read as 0 rather than failing the whole load.
			ClientCatalogSoftware item = new ClientCatalogSoftware(parseInt(id, 0));
			item.setTitle(properties.getProperty(prefix + "title"));
			item.setDescription(properties.getProperty(prefix + "description"));
			item.setAudience(properties.getProperty(prefix + "audience"));
			// Splitting an empty string gives one empty piece, so the length check is what keeps a
			// site-less item with no URIs.
			for (String uri : properties.getProperty(prefix + "sites", "").split(" ")) {
				if (uri.length() > 0) {
					try {
						item.getUpdateSiteURIs().add(new URI(uri));
					} catch (URISyntaxException e) {
						// a damaged site is dropped
					}
				}
			}
			loadCapabilities(properties, prefix + "required.", item.getRequiredCapabilities());
			loadCapabilities(properties, prefix + "optional.", item.getOptionalCapabilities());
			for (String name : properties.getProperty(prefix + "enablements", "").split(",")) {
				if (name.length() > 0) {
					item.getRequiredEnablements().add(UserEnablementType.valueOf(name));
				}
			}
			catalog.addSoftware(item);
		}
		return catalog;
	}

	private static void storeCapabilities(Properties properties, String prefix, List<IRequiredCapability> capabilities) {
		for (int i = 0; i < capabilities.size(); i++) {
			IRequiredCapability capability = capabilities.get(i);
			put(properties, prefix + i + ".namespace", capability.getNamespace());
			put(properties, prefix + i + ".name", capability.getName());
			// The range is written as its text form, which loadCapabilities parses back with new
			// VersionRange.
			put(properties, prefix + i + ".range", String.valueOf(capability.getRange()));
			put(properties, prefix + i + ".optional", String.valueOf(capability.isOptional()));
		}
	}

	private static void loadCapabilities(Properties properties, String prefix, List<IRequiredCapability> capabilities) {
		// The list ends at the first index without a name key; since put skips null values, a
		// capability with a null name ends the list there.
		for (int i = 0; properties.getProperty(prefix + i + ".name") != null; i++) {
			VersionRange range = VersionRange.emptyRange;
			String text = properties.getProperty(prefix + i + ".range");
			if (text != null) {
				try {
					range = new VersionRange(text);
				} catch (IllegalArgumentException e) {
					// an unreadable range accepts any version
				}
			}
			// Boolean.parseBoolean gives false for an absent value or anything but "true" in any
			// case.
			capabilities.add(new RequiredCapability(properties.getProperty(prefix + i + ".namespace"),
					properties.getProperty(prefix + i + ".name"), range,
					Boolean.parseBoolean(properties.getProperty(prefix + i + ".optional"))));
		}
	}

	/**
	 * Skipping nulls means a later getProperty returns null, so a null field loads back as null.
	 */
	private static void put(Properties properties, String key, String value) {
		if (value != null) {
			properties.setProperty(key, value);
		}
	}

	/**
	 * Trims before parsing, so " 12 " gives 12; null or unparsable text gives def.
	 */
	private static int parseInt(String value, int def) {
		try {
			return value == null ? def : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
