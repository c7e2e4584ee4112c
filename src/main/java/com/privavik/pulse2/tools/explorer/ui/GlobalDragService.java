package com.privavik.pulse2.tools.explorer.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the listeners that want to hear of every drag started in the explorer. Static helpers;
 * not instantiable.
 */
public class GlobalDragService {

	/**
	 * Kept in registration order; adding a listener twice keeps one entry.
	 */
	private static final Set<IGlobalDragListener> listeners = new LinkedHashSet<IGlobalDragListener>();

	private GlobalDragService() {
	}

	/**
	 * Registers a listener for drag start and stop events.
	 */
	public static synchronized void addListener(IGlobalDragListener listener) {
		listeners.add(listener);
	}

	/**
	 * Unregisters a listener, e.g. one whose tree has been disposed.
	 */
	public static synchronized void removeListener(IGlobalDragListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns a copy of the registered listeners, so a listener may register another while the
	 * copy is iterated.
	 */
	public static synchronized Collection<IGlobalDragListener> getListeners() {
		return new ArrayList<IGlobalDragListener>(listeners);
	}
}
