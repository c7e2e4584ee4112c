// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.metadata;

/**
 * A unit that attaches itself to other units. No member of its own is used by this project.
 */
public interface IInstallableUnitFragment extends IInstallableUnit {
}
