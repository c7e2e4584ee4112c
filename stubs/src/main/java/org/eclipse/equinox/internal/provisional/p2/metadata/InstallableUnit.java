// Part of the small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves:
// a plain implementation that the metadata reader creates.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.equinox.internal.provisional.p2.core.Version;

/**
 * A plain installable unit: id, version, properties, capabilities, artifacts, license and
 * copyright. It has no fragments, touchpoint or update descriptor.
 */
public class InstallableUnit implements IInstallableUnit {

	private final String id;
	private final Version version;
	private final boolean singleton;
	private final Map<String, String> properties;
	private final IProvidedCapability[] provided;
	private final IRequiredCapability[] required;
	private final IArtifactKey[] artifacts;
	private final ILicense license;
	private final ICopyright copyright;

	/**
	 * Creates a unit; null arrays are empty, a null version is 0.0.0, license and copyright may be
	 * null.
	 */
	public InstallableUnit(String id, Version version, boolean singleton, Map<String, String> properties,
			IProvidedCapability[] provided, IRequiredCapability[] required, IArtifactKey[] artifacts,
			ILicense license, ICopyright copyright) {
		this.id = id;
		this.version = version != null ? version : Version.emptyVersion;
		this.singleton = singleton;
		this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(
				properties != null ? properties : Collections.<String, String>emptyMap()));
		this.provided = provided != null ? provided : new IProvidedCapability[0];
		this.required = required != null ? required : new IRequiredCapability[0];
		this.artifacts = artifacts != null ? artifacts : new IArtifactKey[0];
		this.license = license;
		this.copyright = copyright;
	}

	public IArtifactKey[] getArtifacts() {
		return artifacts.clone();
	}

	public ICopyright getCopyright() {
		return copyright;
	}

	public String getFilter() {
		return null;
	}

	public IInstallableUnitFragment[] getFragments() {
		return new IInstallableUnitFragment[0];
	}

	public String getId() {
		return id;
	}

	public ILicense getLicense() {
		return license;
	}

	/**
	 * Returns the properties, unmodifiable.
	 */
	public Map getProperties() {
		return properties;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public IProvidedCapability[] getProvidedCapabilities() {
		return provided.clone();
	}

	public IRequiredCapability[] getRequiredCapabilities() {
		return required.clone();
	}

	public ITouchpointData[] getTouchpointData() {
		return new ITouchpointData[0];
	}

	public ITouchpointType getTouchpointType() {
		return null;
	}

	public IUpdateDescriptor getUpdateDescriptor() {
		return null;
	}

	public Version getVersion() {
		return version;
	}

	public boolean isFragment() {
		return false;
	}

	public boolean isResolved() {
		return false;
	}

	public boolean isSingleton() {
		return singleton;
	}

	public IInstallableUnit unresolved() {
		return this;
	}

	/**
	 * Orders by id, then by version. The argument must be an IInstallableUnit.
	 */
	public int compareTo(Object o) {
		IInstallableUnit other = (IInstallableUnit) o;
		int result = id.compareTo(other.getId());
		if (result != 0 || other.getVersion() == null)
			return result;
		return version.compareTo(other.getVersion());
	}

	public IRequiredCapability[] getMetaRequiredCapabilities() {
		return new IRequiredCapability[0];
	}

	/**
	 * Tells whether a provided capability has the requirement's namespace and name and a version
	 * in its range.
	 */
	public boolean satisfies(IRequiredCapability capability) {
		for (IProvidedCapability p : provided) {
			if (p.getNamespace().equals(capability.getNamespace()) && p.getName().equals(capability.getName())
					&& capability.getRange().isIncluded(p.getVersion()))
				return true;
		}
		return false;
	}

	/**
	 * Units are equal when their ids and versions are.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof InstallableUnit))
			return false;
		InstallableUnit other = (InstallableUnit) o;
		return id.equals(other.id) && version.equals(other.version);
	}

	public int hashCode() {
		return id.hashCode() * 31 + version.hashCode();
	}

	/**
	 * Returns "id version".
	 */
	public String toString() {
		return id + " " + version;
	}
}
