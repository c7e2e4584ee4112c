package com.privavik.pulse2.client.common.launcher;

/**
 * One step of a launcher flow; a wizard shows it as a page with its title and description.
 */
public abstract class State {

	private String title;
	private String description;

	/**
	 * Creates a state; a null title or description may be given later by the step before it.
	 */
	protected State(String title, String description) {
		this.title = title;
		this.description = description;
	}

	/**
	 * Returns the title shown for this step, or null.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the text that tells the user what to do in this step, or null.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the title shown for this step.
	 */
	protected void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Sets the text that tells the user what to do in this step.
	 */
	protected void setDescription(String description) {
		this.description = description;
	}
}
