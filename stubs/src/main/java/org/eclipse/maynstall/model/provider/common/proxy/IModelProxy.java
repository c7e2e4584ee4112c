// Stand-in for the client library's IModelProxy (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.model.provider.common.proxy;

/**
 * A model object handed out by a model context; it knows the context it came from.
 */
public interface IModelProxy {

	/**
	 * Returns the meta data of this model object.
	 */
	ModelObjectMeta $MAYNSTALL_getModelObjectMeta();
}
