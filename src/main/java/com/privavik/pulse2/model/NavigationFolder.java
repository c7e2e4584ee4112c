package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A folder of a realm's navigation tree. Its type decides what the explorer shows for it: a
 * catalog, a web page, the member's account pages, and so on.
 */
public class NavigationFolder {

	private int id;
	private String name;
	private NavigationFolderType type;
	private Realm realm;
	private NavigationFolder parentFolder;
	private Set<NavigationFolder> children = new LinkedHashSet<NavigationFolder>();
	private int orderIndex;
	private String icon;
	private String url;
	private RealmCatalog catalog;
	private String customTypeId;
	private Visibility visibility;
	private boolean softwareRoot;
	private boolean storeRoot;
	private boolean doNotExpandFolder;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public NavigationFolder() {
	}

	/**
	 * Returns the folder's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the folder's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the folder's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the folder's name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the folder's type.
	 */
	public NavigationFolderType getType() {
		return type;
	}

	/**
	 * Sets the folder's type.
	 */
	public void setType(NavigationFolderType type) {
		this.type = type;
	}

	/**
	 * Returns the realm the folder belongs to.
	 */
	public Realm getRealm() {
		return realm;
	}

	/**
	 * Sets the realm the folder belongs to.
	 */
	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	/**
	 * Returns the parent folder, or null for the root.
	 */
	public NavigationFolder getParentFolder() {
		return parentFolder;
	}

	/**
	 * Sets the parent folder, or null for the root.
	 */
	public void setParentFolder(NavigationFolder parentFolder) {
		this.parentFolder = parentFolder;
	}

	/**
	 * Returns the child folders.
	 */
	public Set<NavigationFolder> getChildren() {
		return children;
	}

	/**
	 * Sets the child folders.
	 */
	public void setChildren(Set<NavigationFolder> children) {
		this.children = children;
	}

	/**
	 * Returns the folder's position among its siblings (ascending).
	 */
	public int getOrderIndex() {
		return orderIndex;
	}

	/**
	 * Sets the folder's position among its siblings (ascending).
	 */
	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	/**
	 * Returns the name of the folder's icon image within the plug-in.
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * Sets the name of the folder's icon image within the plug-in.
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * Returns the web page the folder shows, or null.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the web page the folder shows, or null.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the catalog the folder shows, or null.
	 */
	public RealmCatalog getCatalog() {
		return catalog;
	}

	/**
	 * Sets the catalog the folder shows, or null.
	 */
	public void setCatalog(RealmCatalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * Returns the id of the page a CUSTOM folder shows, or null.
	 */
	public String getCustomTypeId() {
		return customTypeId;
	}

	/**
	 * Sets the id of the page a CUSTOM folder shows, or null.
	 */
	public void setCustomTypeId(String customTypeId) {
		this.customTypeId = customTypeId;
	}

	/**
	 * Returns the rule limiting who sees the folder, or null when everyone does.
	 */
	public Visibility getVisibility() {
		return visibility;
	}

	/**
	 * Sets the rule limiting who sees the folder, or null when everyone does.
	 */
	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	/**
	 * Returns whether the folder is the root of the software catalogs.
	 */
	public boolean isSoftwareRoot() {
		return softwareRoot;
	}

	/**
	 * Sets whether the folder is the root of the software catalogs.
	 */
	public void setSoftwareRoot(boolean softwareRoot) {
		this.softwareRoot = softwareRoot;
	}

	/**
	 * Returns whether the folder is the root of the store pages.
	 */
	public boolean isStoreRoot() {
		return storeRoot;
	}

	/**
	 * Sets whether the folder is the root of the store pages.
	 */
	public void setStoreRoot(boolean storeRoot) {
		this.storeRoot = storeRoot;
	}

	/**
	 * Returns whether the folder starts collapsed in the tree.
	 */
	public boolean isDoNotExpandFolder() {
		return doNotExpandFolder;
	}

	/**
	 * Sets whether the folder starts collapsed in the tree.
	 */
	public void setDoNotExpandFolder(boolean doNotExpandFolder) {
		this.doNotExpandFolder = doNotExpandFolder;
	}

	/**
	 * Two NavigationFolder objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof NavigationFolder && id == ((NavigationFolder) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
