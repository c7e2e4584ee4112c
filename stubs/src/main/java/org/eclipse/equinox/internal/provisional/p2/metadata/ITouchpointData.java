// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.metadata;

/**
 * Data a touchpoint uses to install a unit. No member is used by this project.
 */
public interface ITouchpointData {
}
