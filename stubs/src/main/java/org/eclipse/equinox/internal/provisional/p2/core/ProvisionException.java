// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Thrown when a provisioning step fails, e.g. when an update site cannot be read.
 */
public class ProvisionException extends CoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * The id the error statuses of these classes carry.
	 */
	private static final String ID = "org.eclipse.equinox.p2.core";

	/**
	 * Creates the exception for a status.
	 */
	public ProvisionException(IStatus status) {
		super(status);
	}

	/**
	 * Creates the exception for an error message.
	 */
	public ProvisionException(String message) {
		this(message, null);
	}

	/**
	 * Creates the exception for an error message and its cause.
	 */
	public ProvisionException(String message, Throwable cause) {
		super(new Status(IStatus.ERROR, ID, message, cause));
	}
}
