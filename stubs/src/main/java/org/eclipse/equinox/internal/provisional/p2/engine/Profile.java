// Part of the small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves:
// a plain profile that install code creates and saves to or loads from an XML file.
package org.eclipse.equinox.internal.provisional.p2.engine;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.metadata.IArtifactKey;
import org.eclipse.equinox.internal.provisional.p2.metadata.ICopyright;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.ILicense;
import org.eclipse.equinox.internal.provisional.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.repository.MetadataRepositoryReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A profile: id, properties and installed units. It is saved as
 * &lt;profile id=&gt;&lt;properties&gt;...&lt;/properties&gt;&lt;units&gt;...&lt;/units&gt;&lt;/profile&gt;,
 * the units written as in an update site's content.xml.
 */
public class Profile implements IProfile {

	private final String profileId;
	private final Map<String, String> properties;
	private final List<IInstallableUnit> units;

	/**
	 * Creates a profile; null properties or units are none.
	 */
	public Profile(String profileId, Map<String, String> properties, Collection<IInstallableUnit> units) {
		this.profileId = profileId;
		this.properties = new LinkedHashMap<String, String>();
		if (properties != null)
			this.properties.putAll(properties);
		this.units = new ArrayList<IInstallableUnit>();
		if (units != null)
			this.units.addAll(units);
	}

	/**
	 * Returns the profile's id.
	 */
	public String getProfileId() {
		return profileId;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Returns all properties, unmodifiable.
	 */
	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	/**
	 * Returns the installed units, unmodifiable.
	 */
	public List<IInstallableUnit> getInstallableUnits() {
		return Collections.unmodifiableList(units);
	}

	/**
	 * Writes the profile to the file, creating its folder when needed.
	 */
	public void save(File file) throws ProvisionException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element profile = document.createElement("profile");
			profile.setAttribute("id", profileId);
			document.appendChild(profile);
			writeProperties(profile, properties);
			Element unitsElement = add(profile, "units");
			for (IInstallableUnit unit : units)
				writeUnit(unitsElement, unit);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			throw new ProvisionException("Cannot save the profile " + profileId + " to " + file + ": " + e, e);
		}
	}

	/**
	 * Reads a profile that save wrote. Throws a ProvisionException when the file is missing or
	 * not such a profile.
	 */
	public static Profile load(File file) throws ProvisionException {
		try {
			Element profile = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			if (!"profile".equals(profile.getTagName()))
				throw new ProvisionException("Not a profile: " + file);
			Map<String, String> properties = new LinkedHashMap<String, String>();
			List<IInstallableUnit> units = new ArrayList<IInstallableUnit>();
			for (Node n = profile.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element))
					continue;
				Element e = (Element) n;
				if ("properties".equals(e.getTagName())) {
					for (Node p = e.getFirstChild(); p != null; p = p.getNextSibling()) {
						if (p instanceof Element && "property".equals(((Element) p).getTagName()))
							properties.put(((Element) p).getAttribute("name"), ((Element) p).getAttribute("value"));
					}
				} else if ("units".equals(e.getTagName())) {
					units.addAll(MetadataRepositoryReader.readUnits(e));
				}
			}
			return new Profile(profile.getAttribute("id"), properties, units);
		} catch (ProvisionException e) {
			throw e;
		} catch (Exception e) {
			throw new ProvisionException("Cannot load the profile " + file + ": " + e, e);
		}
	}

	private static void writeUnit(Element parent, IInstallableUnit unit) {
		Element element = add(parent, "unit");
		element.setAttribute("id", unit.getId());
		element.setAttribute("version", String.valueOf(unit.getVersion()));
		element.setAttribute("singleton", String.valueOf(unit.isSingleton()));
		Map<?, ?> unitProperties = unit.getProperties();
		if (unitProperties != null) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Map.Entry<?, ?> entry : unitProperties.entrySet())
				values.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			writeProperties(element, values);
		}
		Element provides = add(element, "provides");
		for (IProvidedCapability capability : nonNull(unit.getProvidedCapabilities())) {
			Element provided = add(provides, "provided");
			provided.setAttribute("namespace", capability.getNamespace());
			provided.setAttribute("name", capability.getName());
			provided.setAttribute("version", String.valueOf(capability.getVersion()));
		}
		Element requires = add(element, "requires");
		for (IRequiredCapability capability : nonNull(unit.getRequiredCapabilities())) {
			Element required = add(requires, "required");
			required.setAttribute("namespace", capability.getNamespace());
			required.setAttribute("name", capability.getName());
			required.setAttribute("range", String.valueOf(capability.getRange()));
			if (capability.isOptional())
				required.setAttribute("optional", "true");
		}
		Element artifacts = add(element, "artifacts");
		for (IArtifactKey key : nonNull(unit.getArtifacts())) {
			Element artifact = add(artifacts, "artifact");
			artifact.setAttribute("classifier", key.getClassifier());
			artifact.setAttribute("id", key.getId());
			artifact.setAttribute("version", String.valueOf(key.getVersion()));
		}
		ILicense license = unit.getLicense();
		if (license != null)
			writeText(add(element, "licenses"), "license", license.getLocation(), license.getBody());
		ICopyright copyright = unit.getCopyright();
		if (copyright != null)
			writeText(element, "copyright", copyright.getLocation(), copyright.getBody());
	}

	private static void writeProperties(Element parent, Map<String, String> values) {
		Element element = add(parent, "properties");
		for (Map.Entry<String, String> entry : values.entrySet()) {
			Element property = add(element, "property");
			property.setAttribute("name", entry.getKey());
			property.setAttribute("value", entry.getValue());
		}
	}

	private static void writeText(Element parent, String tag, URI location, String body) {
		Element element = add(parent, tag);
		if (location != null)
			element.setAttribute("uri", location.toString());
		if (body != null)
			element.setTextContent(body);
	}

	private static Element add(Element parent, String tag) {
		Element element = parent.getOwnerDocument().createElement(tag);
		parent.appendChild(element);
		return element;
	}

	/**
	 * Returns the array's elements; none for null (a placeholder unit returns null arrays).
	 */
	private static <T> List<T> nonNull(T[] array) {
		return array != null ? Arrays.asList(array) : Collections.<T>emptyList();
	}
}
