// Part of the small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves:
// reads the units of an update site from its p2 metadata file content.xml.
package org.eclipse.equinox.internal.provisional.p2.metadata.repository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.core.Version;
import org.eclipse.equinox.internal.provisional.p2.core.VersionRange;
import org.eclipse.equinox.internal.provisional.p2.metadata.ArtifactKey;
import org.eclipse.equinox.internal.provisional.p2.metadata.Copyright;
import org.eclipse.equinox.internal.provisional.p2.metadata.IArtifactKey;
import org.eclipse.equinox.internal.provisional.p2.metadata.ICopyright;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.ILicense;
import org.eclipse.equinox.internal.provisional.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.InstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.License;
import org.eclipse.equinox.internal.provisional.p2.metadata.ProvidedCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.RequiredCapability;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the installable units of an update site from the standard p2 metadata file content.xml
 * (&lt;repository&gt;&lt;units&gt;&lt;unit id= version=&gt;...).
 */
public class MetadataRepositoryReader {

	/**
	 * The name of the metadata file in an update site folder.
	 */
	public static final String CONTENT_FILE = "content.xml";

	private MetadataRepositoryReader() {
	}

	/**
	 * Reads every unit (categories, feature groups and plug-ins) of the update site at the URI
	 * (a file: URI of the site folder) from its content.xml, in file order. Throws a
	 * ProvisionException when the file is missing, unreadable or not valid p2 metadata.
	 */
	public static List<IInstallableUnit> load(URI site) throws ProvisionException {
		if (site == null)
			throw new ProvisionException("No update site given");
		String folder = site.toString();
		if (!folder.endsWith("/"))
			folder += "/";
		InputStream in = null;
		try {
			URI content = URI.create(folder).resolve(CONTENT_FILE);
			in = content.toURL().openStream();
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			Element repository = document.getDocumentElement();
			if (!"repository".equals(repository.getTagName()))
				throw new ProvisionException("Not a p2 metadata repository: " + content);
			Element units = child(repository, "units");
			return units != null ? readUnits(units) : new ArrayList<IInstallableUnit>();
		} catch (IOException e) {
			throw new ProvisionException("Cannot read the update site " + site + ": " + e, e);
		} catch (SAXException e) {
			throw new ProvisionException("Invalid metadata at the update site " + site + ": " + e, e);
		} catch (ParserConfigurationException e) {
			throw new ProvisionException("Cannot read the update site " + site + ": " + e, e);
		} catch (IllegalArgumentException e) {
			throw new ProvisionException("Invalid metadata at the update site " + site + ": " + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to read
				}
			}
		}
	}

	/**
	 * Reads the &lt;unit&gt; children of a &lt;units&gt; element. Throws IllegalArgumentException
	 * on a unit without id or with an invalid version, range or URI.
	 */
	public static List<IInstallableUnit> readUnits(Element units) {
		List<IInstallableUnit> result = new ArrayList<IInstallableUnit>();
		for (Element unit : children(units, "unit"))
			result.add(readUnit(unit));
		return result;
	}

	private static IInstallableUnit readUnit(Element unit) {
		String id = unit.getAttribute("id");
		if (id.length() == 0)
			throw new IllegalArgumentException("A unit has no id");
		Version version = Version.parseVersion(unit.getAttribute("version"));
		// As in p2, a unit is a singleton unless it says otherwise.
		boolean singleton = !"false".equals(unit.getAttribute("singleton"));

		Map<String, String> properties = new LinkedHashMap<String, String>();
		for (Element property : children(child(unit, "properties"), "property"))
			properties.put(property.getAttribute("name"), property.getAttribute("value"));

		List<IProvidedCapability> provided = new ArrayList<IProvidedCapability>();
		for (Element p : children(child(unit, "provides"), "provided"))
			provided.add(new ProvidedCapability(p.getAttribute("namespace"), p.getAttribute("name"),
					Version.parseVersion(p.getAttribute("version"))));

		List<IRequiredCapability> required = new ArrayList<IRequiredCapability>();
		for (Element r : children(child(unit, "requires"), "required"))
			required.add(new RequiredCapability(r.getAttribute("namespace"), r.getAttribute("name"),
					new VersionRange(r.getAttribute("range")), "true".equals(r.getAttribute("optional"))));

		List<IArtifactKey> artifacts = new ArrayList<IArtifactKey>();
		for (Element a : children(child(unit, "artifacts"), "artifact"))
			artifacts.add(new ArtifactKey(a.getAttribute("classifier"), a.getAttribute("id"),
					Version.parseVersion(a.getAttribute("version"))));

		ILicense license = null;
		List<Element> licenses = children(child(unit, "licenses"), "license");
		if (!licenses.isEmpty())
			license = new License(location(licenses.get(0)), licenses.get(0).getTextContent().trim());

		ICopyright copyright = null;
		Element c = child(unit, "copyright");
		if (c != null)
			copyright = new Copyright(location(c), c.getTextContent().trim());

		return new InstallableUnit(id, version, singleton, properties,
				provided.toArray(new IProvidedCapability[provided.size()]),
				required.toArray(new IRequiredCapability[required.size()]),
				artifacts.toArray(new IArtifactKey[artifacts.size()]), license, copyright);
	}

	/**
	 * Returns the uri attribute (or the older url one) of a license or copyright, null when blank.
	 */
	private static URI location(Element element) {
		String uri = element.getAttribute("uri");
		if (uri.length() == 0)
			uri = element.getAttribute("url");
		return uri.length() == 0 ? null : URI.create(uri);
	}

	/**
	 * Returns the first child element with the tag, or null.
	 */
	private static Element child(Element parent, String tag) {
		List<Element> found = children(parent, tag);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Returns the child elements with the tag; none for a null parent.
	 */
	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		if (parent == null)
			return result;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(((Element) n).getTagName()))
				result.add((Element) n);
		}
		return result;
	}
}
