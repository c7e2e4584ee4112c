// Stand-in for the client library's model object meta data (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.model.provider.common.proxy;

import org.eclipse.maynstall.model.core.IModelContext;
import org.eclipse.maynstall.model.core.ModelContext;

/**
 * Meta data of a model object: the context that serves it.
 */
public class ModelObjectMeta {

	private final IModelContext context;

	/**
	 * Creates meta data for an object served by a new model context.
	 */
	public ModelObjectMeta() {
		this(ModelContext.createModelContext());
	}

	/**
	 * Creates meta data for an object served by the given context.
	 */
	public ModelObjectMeta(IModelContext context) {
		this.context = context;
	}

	/**
	 * Returns the context that serves the object.
	 */
	public IModelContext getContext() {
		return context;
	}
}
