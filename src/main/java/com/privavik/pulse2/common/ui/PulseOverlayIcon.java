package com.privavik.pulse2.common.ui;

import java.util.Arrays;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Point;

/**
 * An image drawn with overlay images in its corners. The overlays array holds four slots: top
 * left, top right, bottom left and bottom right; each slot may hold several overlays, drawn from
 * the corner inwards.
 */
public class PulseOverlayIcon extends CompositeImageDescriptor {

	private static final Point DEFAULT_SIZE = new Point(16, 16);

	private final ImageDescriptor base;

	private final ImageDescriptor[][] overlays;

	private Point size;

	/**
	 * Creates the icon for the base image (may be null: the overlays alone are drawn) and the four
	 * overlay slots.
	 */
	public PulseOverlayIcon(ImageDescriptor descriptor, ImageDescriptor[][] overlays) {
		this.base = descriptor;
		this.overlays = overlays;
	}

	@Override
	protected void drawCompositeImage(int width, int height) {
		if (base != null) {
			drawImage(createCachedImageDataProvider(base), 0, 0);
		}
		Point total = getSize();
		for (int slot = 0; slot < overlays.length && slot < 4; slot++) {
			ImageDescriptor[] slotOverlays = overlays[slot];
			if (slotOverlays == null) {
				continue;
			}
			boolean right = slot == 1 || slot == 3;
			boolean bottom = slot == 2 || slot == 3;
			int offset = 0;
			for (ImageDescriptor overlay : slotOverlays) {
				if (overlay == null) {
					continue;
				}
				CachedImageDataProvider provider = createCachedImageDataProvider(overlay);
				int x = right ? total.x - offset - provider.getWidth() : offset;
				int y = bottom ? total.y - provider.getHeight() : 0;
				drawImage(provider, x, y);
				offset += provider.getWidth();
			}
		}
	}

	/**
	 * The size of the base image, or 16x16 without one.
	 */
	@Override
	protected Point getSize() {
		if (size == null) {
			if (base == null) {
				size = DEFAULT_SIZE;
			} else {
				CachedImageDataProvider provider = createCachedImageDataProvider(base);
				size = new Point(provider.getWidth(), provider.getHeight());
			}
		}
		return size;
	}

	/**
	 * Two icons are equal when they have equal base images and equal overlays, so label providers
	 * can cache the image made from one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PulseOverlayIcon)) {
			return false;
		}
		PulseOverlayIcon other = (PulseOverlayIcon) obj;
		return (base == null ? other.base == null : base.equals(other.base))
				&& Arrays.deepEquals(overlays, other.overlays);
	}

	@Override
	public int hashCode() {
		return (base == null ? 0 : base.hashCode()) * 31 + Arrays.deepHashCode(overlays);
	}
}
