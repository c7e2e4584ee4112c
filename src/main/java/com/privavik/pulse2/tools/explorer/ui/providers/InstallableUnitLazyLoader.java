/*
 * Background job that turns installable-unit ids into real units without blocking the UI thread.
 * getPlaceholderIU hands out one placeholder per id, queues it and schedules the job; run takes
 * placeholders from the queue one at a time, fetches the real unit through CollabP2Tools, attaches
 * it and asks the UI thread to refresh the viewer. Until its real unit is attached, a placeholder
 * answers license and property queries with null; other metadata stays null or false. The map and
 * queue are shared between callers and the job thread, and every access is made under this
 * object's lock.
 */
package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.provisional.p2.core.Version;
import org.eclipse.equinox.internal.provisional.p2.metadata.IArtifactKey;
import org.eclipse.equinox.internal.provisional.p2.metadata.ICopyright;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.internal.provisional.p2.metadata.ILicense;
import org.eclipse.equinox.internal.provisional.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.ITouchpointData;
import org.eclipse.equinox.internal.provisional.p2.metadata.ITouchpointType;
import org.eclipse.equinox.internal.provisional.p2.metadata.IUpdateDescriptor;

public class InstallableUnitLazyLoader extends Job {
    
    protected PrettyTreeViewer viewer;
    
    /**
     * Holds every placeholder ever handed out, so each id is queued and fetched at most once; a
     * later request with the same id but other update site URIs gets the existing placeholder.
     */
    private Map<String, PlaceholderInstallableUnit> ius = new HashMap<String, PlaceholderInstallableUnit>();
    
    /**
     * First-in, first-out queue of placeholders still waiting for their real unit.
     */
    private LinkedList<PlaceholderInstallableUnit> toLoad = new LinkedList<PlaceholderInstallableUnit>();
    
    public InstallableUnitLazyLoader(PrettyTreeViewer viewer) {
        super("Finding versions...");
        this.viewer = viewer;
    }
    
    /**
     * The lock is held only while taking the next placeholder, so the fetch runs unlocked and new
     * requests can queue meanwhile; the loop ends with OK once the queue is empty.
     */
    protected IStatus run(IProgressMonitor monitor) {
        while (true) {
            PlaceholderInstallableUnit unit;
            synchronized(this) {
                if (toLoad.isEmpty()) 
                    return Status.OK_STATUS;
                unit = toLoad.removeFirst();
            }
            
            // The fetch uses the update site URIs stored with the placeholder when it was created.
            IInstallableUnit iu = CollabP2Tools.getInstance().getInstallableUnit(unit.getId(), unit.getUpdateSiteURIs());
            unit.setRealIU(iu);
            // The viewer may only be touched on the UI thread, hence asyncExec; one refresh is
            // posted for each unit loaded.
            viewer.getControl().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    // A full refresh with label updates makes the label providers read the
                    // placeholder again, now backed by its real unit.
                    viewer.refresh(true);
                    viewer.getTree().redraw();
                }
            });
        }
    }
    
    public IInstallableUnit getPlaceholderIU(String id, List<URI> updateSiteURIs) {
        synchronized(this) {
            PlaceholderInstallableUnit iu = ius.get(id);
            if (iu != null)
                return iu;
            iu = new PlaceholderInstallableUnit(id, updateSiteURIs);
            ius.put(id, iu);
            toLoad.add(iu);
            // Called for each new id; if the job is already running, the loop also picks up the
            // newly queued entry.
            schedule();
            return iu;
        }
    }

    private static final class PlaceholderInstallableUnit implements IInstallableUnit {
        
        private String id;
        private List<URI> updateSiteURIs;
        private IInstallableUnit iu;
        
        public PlaceholderInstallableUnit(String id, List<URI> updateSiteURIs) {
            this.id = id;
            this.updateSiteURIs = updateSiteURIs;
        }

        /**
         * Called by the job thread after the fetch.
         */
        public void setRealIU(IInstallableUnit iu) {
            this.iu = iu;
        }
        
        public List<URI> getUpdateSiteURIs() {
            return updateSiteURIs;
        }
        
        public IArtifactKey[] getArtifacts() {
            return null;
        }

        public ICopyright getCopyright() {
            return null;
        }

        @SuppressWarnings("deprecation")
        public String getFilter() {
            return null;
        }

        public IInstallableUnitFragment[] getFragments() {
            return null;
        }

        public String getId() {
            return id;
        }
        
        public ILicense getLicense() {
            return iu != null ? iu.getLicense() : null;
        }
        
        /**
         * Returning null before loading is what makes the label providers fall back to id-based
         * titles and "No description" text.
         */
        public Map getProperties() {
            return iu != null ? iu.getProperties() : null;
        }
        
        public String getProperty(String key) {
            return iu != null ? iu.getProperty(key) : null;
        }
        
        public IProvidedCapability[] getProvidedCapabilities() {
            return null;
        }

        public IRequiredCapability[] getRequiredCapabilities() {
            return null;
        }

        public ITouchpointData[] getTouchpointData() {
            return null;
        }

        public ITouchpointType getTouchpointType() {
            return null;
        }

        public IUpdateDescriptor getUpdateDescriptor() {
            return null;
        }

        /**
         * Version stays null even after loading, because this call is not passed on to the real
         * unit.
         */
        public Version getVersion() {
            return null;
        }

        public boolean isFragment() {
            return false;
        }

        public boolean isResolved() {
            return false;
        }

        public boolean isSingleton() {
            return false;
        }
        
        public IInstallableUnit unresolved() {
            return null;
        }

        /**
         * Orders by id only; the argument must be an IInstallableUnit or the cast fails.
         */
        public int compareTo(Object o) {
            return getId().compareTo( ((IInstallableUnit) o).getId());
        }

        public IRequiredCapability[] getMetaRequiredCapabilities() {
            return null;
        }      
        
        public boolean satisfies(IRequiredCapability capability) {
            return false;
        }

    } 

}
