package com.privavik.pulse2.tools.explorer.ui;

/**
 * Told by the drag sources of the explorer when a drag of a blueprint, software or requirement
 * starts and stops, so drop targets can prepare for it (e.g. highlight the realm it belongs to).
 */
public interface IGlobalDragListener {

	/**
	 * A drag of the given (unwrapped) item has started.
	 */
	void dragStarting(Object draggingItem);

	/**
	 * The drag of the given item has ended, whether it was dropped or not.
	 */
	void dragStopped(Object draggingItem);
}
