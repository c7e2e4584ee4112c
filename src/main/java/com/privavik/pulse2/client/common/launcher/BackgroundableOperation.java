package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.model.properties.PropertyScope;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * A step of a launcher flow that does work without user input and then leads to its success
 * state, or to its failure state when the work fails.
 */
public abstract class BackgroundableOperation extends State {

	private State successState;
	private final State failureState;
	private final String failureMessage;
	private final PropertyScope propertyScope;

	/**
	 * Creates the operation. The title and description are handed on to the success state when
	 * it has none. Without a failure state a failed run ends the flow with the failure message
	 * (or, when null, with the message of the run's status).
	 */
	public BackgroundableOperation(State successState, String title, String description,
			PropertyScope propertyScope, State failureState, String failureMessage) {
		super(title, description);
		this.propertyScope = propertyScope;
		this.failureState = failureState;
		this.failureMessage = failureMessage;
		if (successState != null) {
			initSuccessState(successState);
		}
	}

	/**
	 * Does the work of this step.
	 */
	public abstract IStatus run(IProgressMonitor monitor);

	/**
	 * Sets the state the flow goes to when run succeeds; it gets this step's title and
	 * description when it has none.
	 */
	protected void initSuccessState(State state) {
		this.successState = state;
		if (state.getTitle() == null) {
			state.setTitle(getTitle());
		}
		if (state.getDescription() == null) {
			state.setDescription(getDescription());
		}
	}

	/**
	 * Returns the state the flow goes to when run succeeds.
	 */
	public State getSuccessState() {
		return successState;
	}

	/**
	 * Returns the scope the flow reads its properties in.
	 */
	public PropertyScope getPropertyScope() {
		return propertyScope;
	}

	/**
	 * Runs the work and returns the next state: the success state unless run returns an error or
	 * a cancel status.
	 */
	public State execute(IProgressMonitor monitor) throws TransitionFailedException {
		IStatus status = run(monitor);
		if (status.getSeverity() == IStatus.CANCEL) {
			throw new TransitionFailedException("The operation was cancelled.");
		}
		if (status.getSeverity() != IStatus.ERROR) {
			return successState;
		}
		if (failureState != null) {
			return failureState;
		}
		throw new TransitionFailedException(failureMessage != null ? failureMessage : status.getMessage(),
				status.getException());
	}
}
