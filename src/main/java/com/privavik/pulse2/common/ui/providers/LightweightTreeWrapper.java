package com.privavik.pulse2.common.ui.providers;

/**
 * A tree node that holds a model object together with the node it is shown under, for model
 * objects (catalog blueprints, installable units) that can appear under several parents.
 */
public class LightweightTreeWrapper {

	private final Object model;

	private final Object parent;

	/**
	 * Wraps the model object shown under the parent node (such as a catalog blueprint under its
	 * category, or an installable unit under its update site or category).
	 */
	public LightweightTreeWrapper(Object model, Object parent) {
		this.model = model;
		this.parent = parent;
	}

	/**
	 * Returns the wrapped model object.
	 */
	public Object getModel() {
		return model;
	}

	/**
	 * Returns the node the model object is shown under.
	 */
	public Object getParent() {
		return parent;
	}

	/**
	 * Two wrappers are equal when they wrap equal objects under equal parents.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LightweightTreeWrapper)) {
			return false;
		}
		LightweightTreeWrapper other = (LightweightTreeWrapper) obj;
		return equal(model, other.model) && equal(parent, other.parent);
	}

	@Override
	public int hashCode() {
		return (model == null ? 0 : model.hashCode()) * 31 + (parent == null ? 0 : parent.hashCode());
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return String.valueOf(model);
	}
}
