package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Base64;
import java.util.Properties;

/**
 * How a profile presents itself: its title, shortcut name, description, audience, image and the
 * My Profiles category (group) it is filed under. A field left null is taken from a wider scope
 * when the scopes are merged.
 */
public class ClientBlueprintBranding extends ClientBlueprintRequirement {

	static final String TYPE = "branding";

	private String title;

	private String shortcutName;

	private String description;

	private String audience;

	private String groupName;

	private byte[] image;

	/**
	 * Creates a branding with no fields set.
	 */
	public ClientBlueprintBranding() {
	}

	/**
	 * Returns the profile's title, or null when not set here.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the profile's title; null takes it from a wider scope.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the name of the profile's shortcut, or null when not set here.
	 */
	public String getShortcutName() {
		return shortcutName;
	}

	/**
	 * Sets the name of the profile's shortcut; null takes it from a wider scope.
	 */
	public void setShortcutName(String shortcutName) {
		this.shortcutName = shortcutName;
	}

	/**
	 * Returns the profile's description, or null when not set here.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the profile's description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns whom the profile is meant for, or null when not set here.
	 */
	public String getAudience() {
		return audience;
	}

	/**
	 * Sets whom the profile is meant for.
	 */
	public void setAudience(String audience) {
		this.audience = audience;
	}

	/**
	 * Returns the My Profiles category the profile is filed under, or null for none.
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Files the profile under the given My Profiles category; null for none.
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Returns the raw bytes of the profile's image, or null when it has none.
	 */
	public byte[] getImage() {
		return image;
	}

	/**
	 * Sets the raw bytes of the profile's image.
	 */
	public void setImage(byte[] image) {
		this.image = image;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getKey() {
		return TYPE;
	}

	@Override
	void validate() {
		// every field may be left to a wider scope
	}

	/**
	 * Fills every field still null here from the given branding, which belongs to a wider scope.
	 */
	void inheritFrom(ClientBlueprintBranding wider) {
		if (title == null) {
			title = wider.title;
		}
		if (shortcutName == null) {
			shortcutName = wider.shortcutName;
		}
		if (description == null) {
			description = wider.description;
		}
		if (audience == null) {
			audience = wider.audience;
		}
		if (groupName == null) {
			groupName = wider.groupName;
		}
		if (image == null) {
			image = wider.image;
		}
	}

	@Override
	public ClientBlueprintBranding clone() {
		ClientBlueprintBranding copy = (ClientBlueprintBranding) super.clone();
		copy.image = image == null ? null : image.clone();
		return copy;
	}

	@Override
	void store(Properties properties, String prefix) {
		put(properties, prefix, "title", title);
		put(properties, prefix, "shortcutName", shortcutName);
		put(properties, prefix, "description", description);
		put(properties, prefix, "audience", audience);
		put(properties, prefix, "groupName", groupName);
		put(properties, prefix, "image", image == null ? null : Base64.getEncoder().encodeToString(image));
	}

	@Override
	void load(Properties properties, String prefix) {
		title = properties.getProperty(prefix + "title");
		shortcutName = properties.getProperty(prefix + "shortcutName");
		description = properties.getProperty(prefix + "description");
		audience = properties.getProperty(prefix + "audience");
		groupName = properties.getProperty(prefix + "groupName");
		String encoded = properties.getProperty(prefix + "image");
		image = null;
		if (encoded != null) {
			try {
				image = Base64.getDecoder().decode(encoded);
			} catch (IllegalArgumentException e) {
				// a damaged image is dropped
			}
		}
	}
}
