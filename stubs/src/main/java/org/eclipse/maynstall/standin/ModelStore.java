// Part of the stand-in for the server behind org.eclipse.maynstall (no such server can be had):
// its database, the model graph kept in an XML data file.
package org.eclipse.maynstall.standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.ImpliedSoftware;

/**
 * The model graph of the stand-in server and its data file.
 * <p>
 * File format: a root element &lt;model&gt; holding one element per model object, named by its
 * simple class name in com.privavik.pulse2.model, e.g.
 * <code>&lt;NavigationFolder id="101" name="Software" type="BROWSER" parentFolder="100"/&gt;</code>.
 * Each attribute is a field of the object (of its class or a superclass): text, numbers,
 * booleans and enum names as they are; dates as ISO-8601 instants; byte arrays in base64; a
 * reference to another model object as its id; a collection as its entries separated by blanks
 * (ids, enum names or URIs). URIs and the "url" strings may be relative to the data file's folder
 * and are resolved to file: URIs on load. Objects without an int id of their own (UserEmail,
 * RealmIconImage, ImpliedSoftware, whose id is a software id) are child elements named by the
 * field. Ids are ints, unique across the whole graph. The collection side of a parent link (e.g.
 * RealmGroup.members for RealmGroupMember.group) may be left out: it is filled from the links.
 * Lower-case elements hold the server's own state: &lt;lastRealmVisited user= realm=/&gt;.
 */
public class ModelStore {

	private static final String MODEL_PACKAGE = "com.privavik.pulse2.model.";

	/**
	 * Links from a child to its parent whose collection lists the children:
	 * child class, child field, parent field (the collection).
	 */
	private static final String[][] LINKS = {
			{ "RealmMember", "user", "realms" },
			{ "NavigationFolder", "parentFolder", "children" },
			{ "RealmGroupMember", "group", "members" },
			{ "RealmGroupMember", "member", "groupMemberships" },
			{ "RealmCustomizedBlueprintAuthorizedGroup", "blueprint", "authorizedGroups" },
			{ "RealmCustomizedBlueprintAuthorizedGroup", "group", "authorizedBlueprints" },
			{ "RealmCustomizedBlueprintAuthorizedMember", "blueprint", "authorizedMembers" },
			{ "RealmCustomizedBlueprintAuthorizedMember", "member", "authorizedBlueprints" },
			{ "RealmMemberBlueprint", "member", "blueprints" },
			{ "RealmMemberNotification", "member", "notifications" },
			{ "RealmUpdateSite", "siteSet", "updateSites" },
			{ "RealmBlueprintRequiredCapability", "blueprint", "requiredCapabilities" },
			{ "RealmSoftwareRequiredCapability", "software", "requiredCapabilities" } };

	private final File file;

	private final URI base;

	private final Map<Integer, Object> objects = new LinkedHashMap<Integer, Object>();

	private final Map<Integer, Integer> lastRealmVisited = new LinkedHashMap<Integer, Integer>();

	private int nextId = 1;

	/**
	 * The data file's time of change when this store last read or wrote it.
	 */
	private long stamp;

	private ModelStore(File file) {
		this.file = file;
		this.base = file.getAbsoluteFile().getParentFile().toURI();
	}

	/**
	 * Reads the data file into a new store; fails if the file is missing or not valid data.
	 */
	public static ModelStore load(File file) throws IOException {
		ModelStore store = new ModelStore(file);
		store.stamp = file.lastModified();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			store.read(root);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Invalid data file " + file + ": " + e, e);
		}
		return store;
	}

	/**
	 * Tells whether another writer changed the data file since this store last read or wrote it.
	 */
	public boolean isChangedOnDisk() {
		return file.lastModified() != stamp;
	}

	/**
	 * Returns this store's object of the same type and id as the given one (read from the file
	 * earlier), or null if there is none.
	 */
	public Object current(Object object) {
		Field idField = idField(object.getClass());
		Object current = idField == null ? null : objects.get(getField(object, idField));
		return current != null && current.getClass() == object.getClass() ? current : null;
	}

	/**
	 * Returns the registered object with the id, or null.
	 */
	public Object get(int id) {
		return objects.get(id);
	}

	/**
	 * Returns every registered object that is an instance of the type, in file order.
	 */
	public <T> List<T> all(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (Object object : objects.values()) {
			if (type.isInstance(object)) {
				result.add(type.cast(object));
			}
		}
		return result;
	}

	/**
	 * Gives the object a fresh id and registers it.
	 */
	public <T> T add(T object) {
		int id = nextId++;
		setField(object, idField(object.getClass()), id);
		objects.put(id, object);
		return object;
	}

	/**
	 * Returns the realm id the user visited last, or null.
	 */
	public Integer getLastRealmVisited(int userId) {
		return lastRealmVisited.get(userId);
	}

	/**
	 * Records the realm id the user visited last.
	 */
	public void setLastRealmVisited(int userId, int realmId) {
		lastRealmVisited.put(userId, realmId);
	}

	/**
	 * Unregisters the objects and removes every reference to them from the remaining objects.
	 */
	public void remove(Collection<?> removed) {
		for (Object object : removed) {
			objects.remove(getField(object, idField(object.getClass())));
		}
		Set<Object> gone = new LinkedHashSet<Object>(removed);
		for (Object object : objects.values()) {
			for (Field field : fields(object.getClass())) {
				Object value = getField(object, field);
				if (value instanceof Collection) {
					((Collection<?>) value).removeAll(gone);
				} else if (value != null && gone.contains(value)) {
					setField(object, field, null);
				}
			}
		}
	}

	/**
	 * Puts every child into the collection of its parent (see LINKS) and out of the others, and
	 * registers objects that are reachable but were never registered.
	 */
	public void reconcile() {
		for (Object object : new ArrayList<Object>(objects.values())) {
			registerReachable(object);
		}
		for (String[] link : LINKS) {
			Class<?> childType = modelClass(link[0]);
			for (Object child : objects.values()) {
				if (!childType.isInstance(child)) {
					continue;
				}
				Object parent = getField(child, field(childType, link[1]));
				if (parent != null) {
					children(parent, link[2]).add(child);
				}
			}
			Class<?> parentType = field(childType, link[1]).getType();
			for (Object parent : objects.values()) {
				if (!parentType.isInstance(parent)) {
					continue;
				}
				Field collectionField = findField(parent.getClass(), link[2]);
				if (collectionField == null || !Collection.class.isAssignableFrom(collectionField.getType())) {
					continue;
				}
				Collection<?> collection = (Collection<?>) getField(parent, collectionField);
				if (collection == null) {
					continue;
				}
				for (Iterator<?> iter = collection.iterator(); iter.hasNext();) {
					Object child = iter.next();
					if (childType.isInstance(child) && getField(child, field(childType, link[1])) != parent) {
						iter.remove();
					}
				}
			}
		}
	}

	/**
	 * Writes the graph back to the data file, in the format it was read in.
	 */
	public void save() throws IOException {
		reconcile();
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.append("<!-- Data of the stand-in server for org.eclipse.maynstall (stands in for the server's database);\n");
		out.append("     the server writes it back after each change. Format: see org.eclipse.maynstall.standin.ModelStore. -->\n");
		out.append("<model>\n");
		for (Object object : objects.values()) {
			writeObject(out, "\t", object.getClass().getSimpleName(), object);
		}
		for (Map.Entry<Integer, Integer> entry : lastRealmVisited.entrySet()) {
			out.append("\t<lastRealmVisited user=\"").append(entry.getKey()).append("\" realm=\"")
					.append(entry.getValue()).append("\"/>\n");
		}
		out.append("</model>\n");
		File temp = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
		Writer writer = new OutputStreamWriter(Files.newOutputStream(temp.toPath()), StandardCharsets.UTF_8);
		try {
			writer.write(out.toString());
		} finally {
			writer.close();
		}
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		stamp = file.lastModified();
	}

	private void read(Element root) throws Exception {
		Map<Element, Object> read = new LinkedHashMap<Element, Object>();
		for (Element element : childElements(root)) {
			String name = element.getTagName();
			if (name.equals("lastRealmVisited")) {
				lastRealmVisited.put(Integer.valueOf(element.getAttribute("user")), Integer.valueOf(element.getAttribute("realm")));
				continue;
			}
			Class<?> type = modelClass(name);
			Field idField = idField(type);
			if (idField == null) {
				throw new IOException("Element <" + name + "> is no model object with an id");
			}
			Object object = newInstance(type);
			int id = Integer.parseInt(element.getAttribute("id"));
			if (objects.containsKey(id)) {
				throw new IOException("Duplicate id " + id);
			}
			setField(object, idField, id);
			objects.put(id, object);
			nextId = Math.max(nextId, id + 1);
			read.put(element, object);
		}
		for (Map.Entry<Element, Object> entry : read.entrySet()) {
			readFields(entry.getKey(), entry.getValue());
		}
		reconcile();
	}

	private void readFields(Element element, Object object) throws Exception {
		for (Field field : fields(object.getClass())) {
			if (field.equals(idField(object.getClass()))) {
				continue;
			}
			Class<?> type = field.getType();
			if (Collection.class.isAssignableFrom(type)) {
				Class<?> elementType = elementType(field);
				if (isValueObject(elementType)) {
					List<Element> children = childElements(element, field.getName());
					if (!children.isEmpty() || element.hasAttribute(field.getName())) {
						Collection<Object> collection = newCollection(object, field);
						for (Element child : children) {
							collection.add(readValueObject(child, elementType));
						}
					}
				} else if (element.hasAttribute(field.getName())) {
					Collection<Object> collection = newCollection(object, field);
					for (String token : tokens(element.getAttribute(field.getName()))) {
						collection.add(decode(token, elementType, field.getName()));
					}
				}
			} else if (isValueObject(type)) {
				List<Element> children = childElements(element, field.getName());
				if (!children.isEmpty()) {
					setField(object, field, readValueObject(children.get(0), type));
				}
			} else if (element.hasAttribute(field.getName())) {
				String text = element.getAttribute(field.getName());
				if (type == EnumSet.class) {
					setField(object, field, decodeEnumSet(text, field));
				} else {
					setField(object, field, decode(text, type, field.getName()));
				}
			}
		}
	}

	private Object readValueObject(Element element, Class<?> type) throws Exception {
		Object object = newInstance(type);
		Field idField = findField(type, "id");
		if (idField != null && element.hasAttribute("id")) {
			setField(object, idField, decode(element.getAttribute("id"), idField.getType(), "id"));
		}
		readFields(element, object);
		return object;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private EnumSet decodeEnumSet(String text, Field field) {
		Class enumType = typeArgument(field.getGenericType());
		EnumSet set = new EnumSet(enumType);
		for (String token : tokens(text)) {
			set.add(Enum.valueOf(enumType, token));
		}
		return set;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object decode(String text, Class<?> type, String fieldName) throws Exception {
		if (type == String.class) {
			if (fieldName.equals("url") && text.length() > 0) {
				return resolve(text).toString();
			}
			return text;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		} else if (type.isEnum()) {
			return Enum.valueOf((Class) type, text);
		} else if (type == Date.class) {
			return Date.from(Instant.parse(text));
		} else if (type == URI.class) {
			return resolve(text);
		} else if (type == byte[].class) {
			return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
		} else if (type.getName().startsWith(MODEL_PACKAGE)) {
			Object target = objects.get(Integer.valueOf(text));
			if (target == null || !type.isInstance(target)) {
				throw new IOException("Field " + fieldName + ": no " + type.getSimpleName() + " with id " + text);
			}
			return target;
		}
		throw new IOException("Field " + fieldName + ": cannot read a " + type.getName());
	}

	private URI resolve(String text) {
		URI uri = URI.create(text);
		return uri.isAbsolute() ? uri : base.resolve(uri);
	}

	private String encode(Object value, String fieldName) {
		if (value instanceof Date) {
			return ((Date) value).toInstant().toString();
		} else if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		} else if (value instanceof URI) {
			return base.relativize((URI) value).toString();
		} else if (value instanceof String && fieldName.equals("url")) {
			try {
				return base.relativize(URI.create((String) value)).toString();
			} catch (IllegalArgumentException e) {
				return (String) value;
			}
		} else if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		} else if (value.getClass().getName().startsWith(MODEL_PACKAGE) && idField(value.getClass()) != null) {
			return String.valueOf(getField(value, idField(value.getClass())));
		}
		return String.valueOf(value);
	}

	private void writeObject(StringBuilder out, String indent, String elementName, Object object) {
		out.append(indent).append('<').append(elementName);
		Field idField = findField(object.getClass(), "id");
		if (idField != null) {
			attribute(out, "id", String.valueOf(getField(object, idField)));
		}
		List<Object[]> children = new ArrayList<Object[]>();
		for (Field field : fields(object.getClass())) {
			if (field.equals(idField)) {
				continue;
			}
			Object value = getField(object, field);
			if (value == null) {
				continue;
			}
			if (value instanceof Collection) {
				Collection<?> collection = (Collection<?>) value;
				if (isValueObject(elementType(field))) {
					for (Object child : collection) {
						children.add(new Object[] { field.getName(), child });
					}
					if (collection.isEmpty()) {
						attribute(out, field.getName(), "");
					}
				} else {
					StringBuilder text = new StringBuilder();
					for (Object entry : collection) {
						if (text.length() > 0) {
							text.append(' ');
						}
						text.append(encode(entry, field.getName()));
					}
					attribute(out, field.getName(), text.toString());
				}
			} else if (value instanceof EnumSet) {
				StringBuilder text = new StringBuilder();
				for (Object entry : (EnumSet<?>) value) {
					if (text.length() > 0) {
						text.append(' ');
					}
					text.append(((Enum<?>) entry).name());
				}
				attribute(out, field.getName(), text.toString());
			} else if (isValueObject(value.getClass())) {
				children.add(new Object[] { field.getName(), value });
			} else {
				attribute(out, field.getName(), encode(value, field.getName()));
			}
		}
		if (children.isEmpty()) {
			out.append("/>\n");
			return;
		}
		out.append(">\n");
		for (Object[] child : children) {
			writeObject(out, indent + "\t", (String) child[0], child[1]);
		}
		out.append(indent).append("</").append(elementName).append(">\n");
	}

	private static void attribute(StringBuilder out, String name, String value) {
		out.append(' ').append(name).append("=\"");
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\n':
				out.append("&#10;");
				break;
			case '\t':
				out.append("&#9;");
				break;
			default:
				out.append(c);
			}
		}
		out.append('"');
	}

	private void registerReachable(Object object) {
		for (Field field : fields(object.getClass())) {
			Object value = getField(object, field);
			if (value instanceof Collection) {
				for (Object entry : new ArrayList<Object>((Collection<?>) value)) {
					registerIfNew(entry);
				}
			} else {
				registerIfNew(value);
			}
		}
	}

	private void registerIfNew(Object value) {
		if (value == null || !value.getClass().getName().startsWith(MODEL_PACKAGE) || value instanceof Enum
				|| value instanceof EnumSet || isValueObject(value.getClass())) {
			return;
		}
		int id = (Integer) getField(value, idField(value.getClass()));
		if (id != 0 && objects.containsKey(id)) {
			return;
		}
		add(value);
		registerReachable(value);
	}

	@SuppressWarnings("unchecked")
	private Collection<Object> children(Object parent, String fieldName) {
		return (Collection<Object>) getField(parent, field(parent.getClass(), fieldName));
	}

	@SuppressWarnings("unchecked")
	private Collection<Object> newCollection(Object object, Field field) throws Exception {
		Collection<Object> collection = (Collection<Object>) getField(object, field);
		if (collection != null) {
			collection.clear();
			return collection;
		}
		Class<?> type = field.getType();
		if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
			collection = (Collection<Object>) type.getDeclaredConstructor().newInstance();
		} else if (List.class.isAssignableFrom(type)) {
			collection = new ArrayList<Object>();
		} else if (SortedSet.class.isAssignableFrom(type)) {
			collection = new TreeSet<Object>();
		} else {
			collection = new LinkedHashSet<Object>();
		}
		setField(object, field, collection);
		return collection;
	}

	private static boolean isValueObject(Class<?> type) {
		return type.getName().startsWith(MODEL_PACKAGE) && !type.isEnum() && type != EnumSet.class
				&& (idField(type) == null || type == ImpliedSoftware.class);
	}

	private static Class<?> elementType(Field field) {
		Class<?> type = typeArgument(field.getGenericType());
		return type == null ? Object.class : type;
	}

	private static Class<?> typeArgument(Type type) {
		if (type instanceof ParameterizedType) {
			Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
			if (argument instanceof Class) {
				return (Class<?>) argument;
			}
		}
		return null;
	}

	private static Class<?> modelClass(String simpleName) {
		try {
			return Class.forName(MODEL_PACKAGE + simpleName, true, ModelStore.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No model class " + simpleName, e);
		}
	}

	private static Object newInstance(Class<?> type) throws Exception {
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	private static Field idField(Class<?> type) {
		Field field = findField(type, "id");
		return field != null && field.getType() == int.class ? field : null;
	}

	private static Field field(Class<?> type, String name) {
		Field field = findField(type, name);
		if (field == null) {
			throw new IllegalArgumentException("No field " + name + " in " + type.getName());
		}
		return field;
	}

	private static Field findField(Class<?> type, String name) {
		for (Field field : fields(type)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Returns the stored fields of the class and its superclasses, the superclass's first.
	 */
	static List<Field> fields(Class<?> type) {
		List<Field> result = new ArrayList<Field>();
		if (type.getSuperclass() != null && type.getSuperclass().getName().startsWith(MODEL_PACKAGE)) {
			result.addAll(fields(type.getSuperclass()));
		}
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
				field.setAccessible(true);
				result.add(field);
			}
		}
		return result;
	}

	private static Object getField(Object object, Field field) {
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void setField(Object object, Field field, Object value) {
		try {
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<String> tokens(String text) {
		List<String> result = new ArrayList<String>();
		for (String token : text.trim().split("\\s+")) {
			if (token.length() > 0) {
				result.add(token);
			}
		}
		return result;
	}

	private static List<Element> childElements(Element parent) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static List<Element> childElements(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Element child : childElements(parent)) {
			if (child.getTagName().equals(name)) {
				result.add(child);
			}
		}
		return result;
	}
}
