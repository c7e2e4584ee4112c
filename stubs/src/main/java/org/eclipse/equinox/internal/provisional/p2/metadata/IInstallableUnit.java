// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import java.util.Map;

import org.eclipse.equinox.internal.provisional.p2.core.Version;

/**
 * A unit of software an update site offers: a plug-in, a feature group or a category.
 */
public interface IInstallableUnit extends Comparable<Object> {

	/**
	 * The namespace of the capability every unit provides under its own id.
	 */
	public static final String NAMESPACE_IU_ID = "org.eclipse.equinox.p2.iu";

	/**
	 * The property holding the unit's human readable name.
	 */
	public static final String PROP_NAME = "org.eclipse.equinox.p2.name";

	/**
	 * The property holding the unit's description.
	 */
	public static final String PROP_DESCRIPTION = "org.eclipse.equinox.p2.description";

	/**
	 * The property holding the name of the unit's provider.
	 */
	public static final String PROP_PROVIDER = "org.eclipse.equinox.p2.provider";

	/**
	 * The property that is "true" on a category unit.
	 */
	public static final String PROP_TYPE_CATEGORY = "org.eclipse.equinox.p2.type.category";

	/**
	 * The property that is "true" on a feature group unit.
	 */
	public static final String PROP_TYPE_GROUP = "org.eclipse.equinox.p2.type.group";

	/**
	 * Returns the keys of the artifacts (files) this unit installs.
	 */
	public IArtifactKey[] getArtifacts();

	/**
	 * Returns the copyright, or null.
	 */
	public ICopyright getCopyright();

	/**
	 * Returns the LDAP filter telling where the unit applies, or null.
	 */
	public String getFilter();

	/**
	 * Returns the fragments attached to this unit.
	 */
	public IInstallableUnitFragment[] getFragments();

	/**
	 * Returns the unit's id.
	 */
	public String getId();

	/**
	 * Returns the license, or null.
	 */
	public ILicense getLicense();

	/**
	 * Returns the properties, String keys to String values.
	 */
	public Map getProperties();

	/**
	 * Returns one property, or null.
	 */
	public String getProperty(String key);

	/**
	 * Returns the capabilities this unit provides.
	 */
	public IProvidedCapability[] getProvidedCapabilities();

	/**
	 * Returns the capabilities this unit requires.
	 */
	public IRequiredCapability[] getRequiredCapabilities();

	/**
	 * Returns the touchpoint data.
	 */
	public ITouchpointData[] getTouchpointData();

	/**
	 * Returns the touchpoint type, or null.
	 */
	public ITouchpointType getTouchpointType();

	/**
	 * Returns the update descriptor, or null.
	 */
	public IUpdateDescriptor getUpdateDescriptor();

	/**
	 * Returns the unit's version.
	 */
	public Version getVersion();

	/**
	 * Tells whether this unit is a fragment.
	 */
	public boolean isFragment();

	/**
	 * Tells whether fragments have been attached to this unit.
	 */
	public boolean isResolved();

	/**
	 * Tells whether only one version of this unit may be installed.
	 */
	public boolean isSingleton();

	/**
	 * Returns this unit without its attached fragments.
	 */
	public IInstallableUnit unresolved();

	/**
	 * Compares units by id, then by version.
	 */
	public int compareTo(Object o);

	/**
	 * Returns the capabilities needed to install this unit.
	 */
	public IRequiredCapability[] getMetaRequiredCapabilities();

	/**
	 * Tells whether this unit provides a capability the requirement accepts.
	 */
	public boolean satisfies(IRequiredCapability capability);
}
