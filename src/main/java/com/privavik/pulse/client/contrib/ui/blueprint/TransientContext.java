package com.privavik.pulse.client.contrib.ui.blueprint;

/**
 * What is known of a profile only during this session: whether an install, update or uninstall
 * is running on it, and how completely its data has been prepared for the details page.
 */
public class TransientContext {

	/**
	 * How completely a profile's data is prepared: LOW as loaded, MEDIUM once synced with the
	 * server and its catalog loaded, HIGH once its update sites are cached too (it can then run).
	 */
	public enum BlueprintFidelity {
		/** As loaded. */
		LOW,
		/** Synced and its catalog loaded. */
		MEDIUM,
		/** Its update sites are cached as well; the profile can be run. */
		HIGH
	}

	private volatile boolean busy;
	private volatile BlueprintFidelity fidelity = BlueprintFidelity.LOW;

	/**
	 * Tells whether an install, update or uninstall of the profile is running.
	 */
	public boolean isBusy() {
		return busy;
	}

	/**
	 * Marks the profile as being installed, updated or uninstalled, or as idle again.
	 */
	void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Returns how completely the profile's data is prepared.
	 */
	public BlueprintFidelity getFidelity() {
		return fidelity;
	}

	/**
	 * Records how completely the profile's data is prepared.
	 */
	public void setFidelity(BlueprintFidelity blueprintFidelity) {
		this.fidelity = blueprintFidelity != null ? blueprintFidelity : BlueprintFidelity.LOW;
	}
}
