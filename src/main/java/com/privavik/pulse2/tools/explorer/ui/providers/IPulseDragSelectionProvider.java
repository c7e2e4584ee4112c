package com.privavik.pulse2.tools.explorer.ui.providers;

/**
 * Interface implemented by viewers capable of providing elements being dragged
 * from the view's actual selection in drag initialization.
 *
 */
public interface IPulseDragSelectionProvider {
	/**
	 * Returns the element being dragged, taken from the view's selection when the drag starts.
	 */
	Object getSelectedItem();
}
