package com.privavik.pulse.client.common.collab.ui;

/**
 * Implemented by the views that show the software of one profile, so the actions and drop
 * targets built for such a view know where their profile comes from.
 */
public interface IBlueprintModelProvider {
}
