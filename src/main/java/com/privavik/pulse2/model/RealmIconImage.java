package com.privavik.pulse2.model;

/**
 * The raw bytes of a realm icon's image, in a format SWT can read (PNG, GIF, ...).
 */
public class RealmIconImage {

	private byte[] rawBytes;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmIconImage() {
	}

	/**
	 * Returns the image's raw bytes.
	 */
	public byte[] asRawBytes() {
		return rawBytes;
	}

	/**
	 * Sets the image's raw bytes.
	 */
	public void setRawBytes(byte[] rawBytes) {
		this.rawBytes = rawBytes;
	}
}
