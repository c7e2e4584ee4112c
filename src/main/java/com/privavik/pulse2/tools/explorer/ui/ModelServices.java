/*
 * Holds the explorer UI's session state in one shared instance and turns user actions into server
 * calls. The state is the model context, current realm, current member, available realms and realm
 * icon cache. loadBaseData must run first, because most other methods dereference realm,
 * currentUser or modelContext, which it fills either from handed-over ExplorerData or from a
 * server query. Most changing operations follow one pattern: build an action request carrying user
 * and realm ids, send it through the private execute wrapper, then tell the model context to
 * forget cached attributes or sets so later reads fetch fresh data. Group changes also re-sync
 * affected lazy blueprints, matched by their "rcb-" represented ids, before and after the server
 * call.
 */
package com.privavik.pulse2.tools.explorer.ui;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IChangeUserHandler;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.dialogs.SearchResultUser;
import com.privavik.pulse.client.common.collab.ui.internal.SoftwareServices;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.ExplorerData;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCatalogType;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMemberPermissions;
import com.privavik.pulse2.model.RealmGroup;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.model.UserEmail;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.UserInvitedToGroupNotification;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.actions.RunLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.SharedWithGroup;
import com.privavik.pulse2.tools.explorer.ui.model.SharedWithMember;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.provisional.p2.core.VersionRange;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallBinaryResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.ExecuteResult;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.maynstall.model.core.SearchCriteria;
import org.w3c.dom.Element;

/**
 * Provides access to model objects.
 */
@SuppressWarnings("restriction")
public class ModelServices implements IChangeUserHandler {

    /**
     * Created eagerly when the class loads. The constructor registers this object with the common
     * collab UI services, so the first touch of ModelServices also installs the lazy-blueprint run
     * action and the change-user handler there.
     */
    private static ModelServices instance = new ModelServices();
    
    /**
     * Every caller shares this one instance and its mutable session state; no method here
     * synchronizes access except the loading counter.
     */
    public static ModelServices getInstance() {
        return instance;
    }
    
    /**
     * Set to false at the start of loadBaseData and back to true only once loading finishes. If
     * the server path throws, it stays false.
     */
    private boolean connected = false;
    
    /**
     * Created lazily by getModelContext or replaced by the context carried in ExplorerData. Many
     * methods read this field directly rather than through getModelContext, so they need one of
     * those to have run first.
     */
    private ModelContext modelContext;
    
    private Realm realm;

    /**
     * Null when the server load found no Realm objects. getAllAvailableRealms treats null as the
     * cue to build the list from memberships and public realms instead.
     */
    private Realm[] availableRealms;
    
    /**
     * Sent as the first parameter of populateExplorerForUser. changeUser replaces it before
     * reloading.
     */
    private String currentUsername;
    
    /**
     * Sent as the second parameter of populateExplorerForUser. It is updated from the loaded
     * realm's id, so a later reload asks for the same realm unless changeRealm sets another.
     */
    private String currentRealmId;
    
    private RealmMember currentUser;
    
    /**
     * Copied from the loaded member's user on every load, on both the handed-over path and the
     * server path.
     */
    private boolean anonymous;
    
    /**
     * Filled only by getSoftware and never cleared in this class, so entries outlive realm and
     * user changes.
     */
    private Map<Integer, RealmSoftware> softwareCache;
    
    /**
     * Keyed by realm id. changeRealm stores the selection of the realm being left, and
     * getLastSelectionForRealm reads it back for the current realm.
     */
    private Map<Integer,Object> lastSelectionForRealm;

    private RealmBlueprint selectionInCatalog;
    
    /**
     * Zip of realm icons published to CommonUIActivator. It stays null until a load supplies one.
     */
    private ZipFile iconCache = null;
    
    /**
     * Count of blueprints currently loading; only read and written while holding loadingMutex.
     * Each increment must be matched by a decrement, or isLoadingBlueprint stays true.
     */
    private int loading = 0;

    private Object loadingMutex = new Object();
    
    /**
     * Only the handed-over ExplorerData path sets a non-null value; the server path sets it to
     * null.
     */
    private ClientBlueprint initialSelection;
    
    /**
     * Runs once, when the class loads. Session values come first. The environment is consulted
     * separately for each of username and realm id, so one can come from the session and the other
     * from the environment.
     */
    private ModelServices() {
    	String user = SessionServices.getUsername();
    	currentUsername = user;
        if ( user == null ) {
            // The environment value is cast to String, so a non-string entry under this key fails
            // with ClassCastException during class initialization.
            currentUsername = (String) MaynstallActionServices.getInstance().getEnvironment().get( "user.name" );
        }
        String realm = SessionServices.getRealmId();
        currentRealmId = realm;
        // A null realm id is allowed to remain if the environment has no entry either; it is then
        // sent as is in the populate call.
        if ( realm == null ) {
            currentRealmId = (String) MaynstallActionServices.getInstance().getEnvironment().get( "realm" );
        }

        // Created here rather than at the field declarations; both maps live for the whole life of
        // the singleton.
        softwareCache = new HashMap<Integer, RealmSoftware>();
        lastSelectionForRealm = new HashMap<Integer, Object>();
        
        // Hands the collab UI the run action it uses for lazy blueprints, and makes this object
        // the handler whose changeUser it calls.
        CommonCollabUIServices.getInstance().setRunLazyBlueprintAction( new RunLazyBlueprintAction() );
        CommonCollabUIServices.getInstance().setChangeUserHandler( this );
    }

    /**
     * May return null before icons are loaded or when the icon download failed.
     */
    public ZipFile getIconCache() {
        return iconCache;
    }
    
    /**
     * Returns whether this user is anonymous
     */
    public boolean isAnonymous() {
        return anonymous;
    }

    /**
     * Returns the current realm for this user 
     */
    public Realm getRealm() {
        return realm;
    }
    
    public PropertyScope getRealmScope() {
    	// Without a loaded realm, property lookups fall back to the system override scope. A new
    	// scope object is built on each call.
    	if ( realm == null ) {
    		return new SystemOverrideScope();
    	}
    	return new RealmScope( realm );
    }

    /**
     * Returns the root navigation folder to be displayed in the tree.
     */
    public NavigationFolder getNavigationRoot() {
        // Null before loadBaseData has set a realm. Callers that walk the tree must check for it.
        if (realm == null) {
            return null;
        }
        return realm.getNavigationRoot();
    }
    
    public LazyBlueprintsMonitor getBlueprintsMonitor() {
    	// Requires a loaded current user, because the monitor is looked up by that user's id.
    	return LazyBlueprintsMonitor.getMonitorForUser( getCurrentUser().getUser().getId() );
    }
    
    /**
     * Searches two levels only. First it looks among the root's direct children. Then it looks
     * among each child's children in the root's child order. The first folder of type MYPROFILES
     * wins, and null is returned when neither level has one. The next three methods repeat this
     * search for other folder types.
     */
    public NavigationFolder getMyProfilesNavigationFolder() {
        if ( realm == null ) {
            return null;
        }
        NavigationFolder result = getNavigationFolderForType( getNavigationRoot(), NavigationFolderType.MYPROFILES );
        if ( result != null ) {
        	return result;
        }
        
    	// Reached only when no direct child matched. A grandchild of type MYPROFILES under, for
    	// example, a user folder is found here, but anything three levels down is never found.
    	for ( NavigationFolder nf : getNavigationRoot().getChildren() ) {
            NavigationFolder userNF = getNavigationFolderForType( nf, NavigationFolderType.MYPROFILES );
            if ( userNF != null ) {
            	result = userNF;
            	break;
            }
    	}

    	return result;
    }

    /**
     * Same two-level search as getMyProfilesNavigationFolder, for the ACCOUNT folder: direct
     * children first, then grandchildren, and the first match wins.
     */
    public NavigationFolder getAccountNavigationFolder() {
        if ( realm == null ) {
            return null;
        }
        NavigationFolder result = getNavigationFolderForType( getNavigationRoot(), NavigationFolderType.ACCOUNT );
        if ( result != null ) {
        	return result;
        }
        
    	// Second level: the first child holding an ACCOUNT folder among its own children supplies
    	// the result.
    	for ( NavigationFolder nf : getNavigationRoot().getChildren() ) {
            NavigationFolder userNF = getNavigationFolderForType( nf, NavigationFolderType.ACCOUNT );
            if ( userNF != null ) {
            	result = userNF;
            	break;
            }
    	}

    	return result;
    }
    
    /**
     * Same two-level search, for the GROUPS folder. It returns null when there is no realm or no
     * GROUPS folder within two levels of the root.
     */
    public NavigationFolder getGroupsNavigationFolder() {
        if ( realm == null ) {
            return null;
        }
        NavigationFolder result = getNavigationFolderForType( getNavigationRoot(), NavigationFolderType.GROUPS );
        if ( result != null ) {
        	return result;
        }
        
    	// Second level of the GROUPS search; the break keeps the earliest match in child order.
    	for ( NavigationFolder nf : getNavigationRoot().getChildren() ) {
            NavigationFolder userNF = getNavigationFolderForType( nf, NavigationFolderType.GROUPS );
            if ( userNF != null ) {
            	result = userNF;
            	break;
            }
    	}

    	return result;
    }
        
    /**
     * Same two-level search, for the NOTIFICATIONS folder.
     */
    public NavigationFolder getNotificationsNavigationFolder() {
        if ( realm == null ) {
            return null;
        }
        NavigationFolder result = getNavigationFolderForType( getNavigationRoot(), NavigationFolderType.NOTIFICATIONS );
        if ( result != null ) {
        	return result;
        }
        
    	// Second level of the NOTIFICATIONS search, stopping at the first child that has one.
    	for ( NavigationFolder nf : getNavigationRoot().getChildren() ) {
            NavigationFolder userNF = getNavigationFolderForType( nf, NavigationFolderType.NOTIFICATIONS );
            if ( userNF != null ) {
            	result = userNF;
            	break;
            }
    	}

    	return result;
    }
    	
    /**
     * Checks only the direct children of the container, with no recursion, and returns the first
     * whose type equals the requested type in getChildren order. Calling equals on the requested
     * type means a child with a null type simply does not match.
     */
    private NavigationFolder getNavigationFolderForType( NavigationFolder container, NavigationFolderType type ) {
    	NavigationFolder result = null;
    	
        for ( NavigationFolder nf : container.getChildren() ) {
        	if ( type.equals( nf.getType() ) ) {
        		result = nf;
        		break;
        	}
        }
        
		return result;
	}

	/**
     * Returns the root navigation folder for Software Catalogs.
     */
    public NavigationFolder getSoftwareCatalogsRoot() {
        // Only direct children of the root are considered. A child qualifies when its type is
        // BROWSER and it reports itself as the software root, and the first such child wins.
        if ( realm == null ) {
            return null;
        }
        
        NavigationFolder rootCatalogNF = null;
        for ( NavigationFolder nf : getNavigationRoot().getChildren() ) {
        	if ( NavigationFolderType.BROWSER.equals( nf.getType() ) ) {
        		if ( nf.isSoftwareRoot() ) {
        			rootCatalogNF = nf;
        			break;
        		}
        	}
        }
        
		return rootCatalogNF;
    }
    
    /**
     * Returns the root navigation folder for the store catalogs.
     */
    public NavigationFolder getStoreCatalogsRoot() {
        // Same scan as getSoftwareCatalogsRoot, but the qualifying BROWSER child must report
        // itself as the store root.
        if ( realm == null ) {
            return null;
        }
        
        NavigationFolder rootCatalogNF = null;
        for ( NavigationFolder nf : getNavigationRoot().getChildren() ) {
        	if ( NavigationFolderType.BROWSER.equals( nf.getType() ) ) {
        		if ( nf.isStoreRoot() ) {
        			rootCatalogNF = nf;
        			break;
        		}
        	}
        }
        
		return rootCatalogNF;
    }
    
    /**
     * Returns the current model context for this user.
     */
    public ModelContext getModelContext() {
        // Creates the context on first use. Later loads may overwrite it with the context from
        // ExplorerData.
        if ( modelContext == null ) {
            modelContext = ModelContext.createModelContext();
        }
        return modelContext;
    }
    
    /**
     * Returns whether this object is ready for use.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Fills the session state by one of two paths. If the session holds handed-over ExplorerData,
     * everything is copied from it without a server call. Otherwise populateExplorerForUser is run
     * for the current username and realm id. Both paths register the realm and user ids with the
     * collab UI, add the initial update sites and set the initial selection before marking the
     * service connected.
     */
    public void loadBaseData(IProgressMonitor monitor) {
        // Cleared first so isConnected reports false for the whole reload, including when the
        // server path throws.
        connected = false;

        ExplorerData explorerData = SessionServices.getExplorerData();
        if ( explorerData != null ) {
        	// The handed-over data is consumed once. Clearing it means a later reload from
        	// changeUser or changeRealm queries the server instead of reusing this snapshot.
        	SessionServices.setExplorerData( null );
        	modelContext = explorerData.getModelContext();
            realm = explorerData.getRealm();
            // Keeps currentRealmId in step with the handed-over realm, so a later server reload
            // asks for the same realm.
            currentRealmId = String.valueOf( realm.getId() );
            CommonCollabUIServices.getInstance().setActiveRealmID( realm.getId() );
            availableRealms = explorerData.getAvailableRealms();
            currentUser = explorerData.getCurrentUser();
            // Requires the handed-over member to carry a user; its id is what the collab UI and
            // the lazy blueprint monitors key on.
            CommonCollabUIServices.getInstance().setUserID( currentUser.getUser().getId() );
            anonymous = currentUser.getUser().isAnonymous();
            
            iconCache = explorerData.getIconCache();
            CommonUIActivator.setIconCache( iconCache );
            // The handed-over zip is registered for cleanup with the exec activator; icon caches
            // downloaded by loadCacheOfIcons are not registered there.
            CommonExecActivator.addZipFileForCleanup( iconCache );

            // Must follow the assignments to realm and currentUser, because addInitialUpdateSites
            // reads both.
            addInitialUpdateSites();
            
            setInitialSelection( explorerData.getBlueprintToSelect() );
            
            connected = true;
            return;
        }
        
        // Ensures modelContext exists, because the query below uses the field directly.
        getModelContext();

        SubMonitor progress = SubMonitor.convert( monitor );
        try {
            // Four units of work: one before the query, one after it, one after scanning realms
            // and icons, and one after update sites.
            progress.beginTask( "Retrieving realm data...", 4 );
            progress.worked( 1 );
            // The parameters are the username, the realm id string and a fixed third string
            // argument. The code takes the realm from direct object 0 and the member from direct
            // object 1, so the casts depend on that order.
            ExecuteResult result = modelContext.execute( Realm.class, 
            		"populateExplorerForUser",
            		new String[] { currentUsername, currentRealmId, "false" } );
            progress.worked( 1 );
            Object[] objects = result.getDirectObjects();
            realm = (Realm) objects[0];
            CommonCollabUIServices.getInstance().setActiveRealmID( realm.getId() );
            currentUser = (RealmMember) objects[1];
            CommonCollabUIServices.getInstance().setUserID( currentUser.getUser().getId() );
            anonymous = currentUser.getUser().isAnonymous();
            
            List<Realm> availableRealms = new ArrayList<Realm>();
            StringBuffer iconList = new StringBuffer();
            // Scans every returned object. Realms go into the available list, and icon ids are
            // joined with commas. For example, icons with ids 7 and 12 give "7,12".
            for ( Object o : result.getAllObjects() ) {
            	if ( o instanceof Realm ) {
            		availableRealms.add( (Realm) o );
            	}
            	if ( o instanceof RealmIcon ) {
            		if ( iconList.length() > 0 ) {
            			iconList.append( ',' );
            		}
            		iconList.append( String.valueOf( ((RealmIcon) o).getId() ) );
            	}
            }
            // The icon request is made only when at least one icon id was found, so a realm
            // without icons leaves iconCache unchanged.
            if ( iconList.length() > 0 ) {
                loadCacheOfIcons( iconList );
            }
            progress.worked( 1 );
            
            // An empty list is stored as null rather than an empty array, which sends
            // getAllAvailableRealms down its fallback path.
            if ( !availableRealms.isEmpty() ) {
                this.availableRealms = availableRealms.toArray( new Realm[ availableRealms.size() ] );
            } else {
                this.availableRealms = null;
            }
            
            addInitialUpdateSites();
            progress.worked( 1 );
            
            // The server path never carries a blueprint to select, so any earlier initial
            // selection is dropped.
            setInitialSelection( null );
            
	    } catch ( Exception e ) {
	        // Any failure, including a bad cast or a missing direct object, surfaces as an
	        // unchecked exception. connected stays false because its assignment is after the try.
	        throw new RuntimeException( "Error populating", e );
	    } finally {
	        progress.done();
	    }
        connected = true;
    }
    
    /**
     * Needs both a loaded current user and a realm. It sends their ids and ignores the response.
     */
    public void setLastRealmVisitedForUser() {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "setLastRealmVisitedForUser" );
        request.getRequestData().setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        request.getRequestData().setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        execute( request );
    }
    
    /**
     * Downloads the listed icons as one zip into a temp file and makes it the active icon cache.
     * Every failure is caught and printed, so a missing icon cache never stops loadBaseData.
     */
    private void loadCacheOfIcons(StringBuffer cacheList) throws IOException {
        // Overriding getResponseClass makes the request return a binary response, whose stream is
        // read below instead of parsed data.
        MaynstallActionRequest request = new MaynstallActionRequest() {
            public Class getResponseClass() {
                return MaynstallBinaryResponse.class;
            }
        };
        File cacheFile = File.createTempFile( "pulse-icons-", ".zip" );
        // The temp file is removed at JVM exit even on success, because the open ZipFile keeps
        // using it until then.
        cacheFile.deleteOnExit();

        try {
            request.setAction( "getRealmIcons" );
            request.getRequestData().setAttribute( "icons", cacheList.toString() );

            MaynstallBinaryResponse binaryResponse = (MaynstallBinaryResponse) MaynstallActionServices
                    .getInstance().getMaynstallClient().execute( request );
            
            InputStream in = binaryResponse.getInputStream();
            try {
                OutputStream out = new BufferedOutputStream(
                        new FileOutputStream( cacheFile ) );
                try {
                    // Copies in 16384-byte chunks until read returns -1 at end of stream; a read
                    // of 0 bytes just loops again.
                    byte buffer[] = new byte[ 16384 ];
                    int read;
                    while( ( read = in.read( buffer ) ) >= 0 ) {
                        out.write( buffer, 0, read );
                    }
                } finally {
                    // Closing the file stream flushes the buffer, so the whole zip is on disk
                    // before ZipFile opens it.
                    out.close();
                }
                
                // The new zip is opened and published to the UI before the previous one is closed,
                // so the shared reference moves straight from the old cache to the new one.
                ZipFile previousIconCache = iconCache;
                iconCache = new ZipFile( cacheFile );
                CommonUIActivator.setIconCache( iconCache ); 
                if ( previousIconCache != null ) {
                    previousIconCache.close();
                }
                
            } finally {
                in.close();
            }
        } catch ( Exception e ) {
            // On any failure the temp file is removed and the message goes to standard error;
            // iconCache keeps whatever value it had before the failing step.
            cacheFile.delete();
            System.err.println( "Could not pre-cache icons for realm: " + e );
        }
    }

    private void setInitialSelection(ClientBlueprint clientBlueprint) {
    	initialSelection = clientBlueprint;
    }
    
    public ClientBlueprint getInitialSelection() {
    	return initialSelection;
    }
    
    public RealmBlueprint getSelectionInCatalog() {
    	return selectionInCatalog;
    }

    public void resetSelectionInCatalog() {
    	selectionInCatalog = null;
    }
    
    /**
     * Searches depth-first. It is true when the id matches a blueprint directly in the category or
     * in any descendant category. Null or empty blueprint and child sets are treated as no match
     * rather than errors.
     */
    private boolean categoryContainsRealmBlueprint(int profileID, RealmCategory category) {
    	Set<RealmBlueprint> blueprints = category.getBlueprints();
    	if ( blueprints != null ) {
    		for ( RealmBlueprint blueprint : blueprints ) {
    			if( blueprint.getId() == profileID) {
    				return true;
    			}
    		}
    	}
    	Set<RealmCategory> childCategories = category.getChildCategories();
    	if ( childCategories == null || childCategories.isEmpty() ) {
    		return false;
    	}
    	
    	for ( RealmCategory childCategory : childCategories) {
    		if (categoryContainsRealmBlueprint( profileID, childCategory ) ) {
    			return true;
    		}
    	}
    
    	return false;
    }
    
    /**
     * Returns the top-level category whose subtree holds the blueprint id, or null when the
     * catalog has no categories or none match. Every top-level category is checked. If several
     * contain the id, the last one in the set's iteration order is returned. For example, if
     * categories A and B both hold blueprint 5 and B is visited second, B is returned.
     */
    public RealmCategory getRealmBlueprintParent(int profileID, RealmCatalog catalog) {
    	Set<RealmCategory> topLevelCategories = catalog.getCategories();
    	if ( topLevelCategories == null ||
    		topLevelCategories.isEmpty() ) {
    		return null;
    	}
    	
    	RealmCategory lastMatchingRootCategory = null;
    	for ( RealmCategory category : topLevelCategories ) {
			if (categoryContainsRealmBlueprint(profileID, category) ) {
				lastMatchingRootCategory = category;
			}
    	}
		return lastMatchingRootCategory;
    }
    
    public NavigationFolder getFirstNavigationFolderWithProfileCatalog() {
    	// Starts from the current realm's navigation root, so it returns null when no realm is
    	// loaded.
    	return getFirstNavigationFolderWithProfileCatalog( getInstance().getNavigationRoot() );
    		
    }
    
    /**
     * Searches depth-first, checking a folder's own catalog before any child. A folder qualifies
     * when its catalog type is BLUEPRINTS_FLAT or BLUEPRINTS_TREE. Children are visited in
     * ascending order index, and the first qualifying folder found is returned, or null if the
     * subtree has none.
     */
    private NavigationFolder getFirstNavigationFolderWithProfileCatalog( NavigationFolder startWithNF ) {
    	if (startWithNF == null) {
    		return null;
    	}
    	RealmCatalog catalog = startWithNF.getCatalog();
    	if ( catalog != null ) {
    		RealmCatalogType catalogType = catalog.getType();
    		if ( catalogType == RealmCatalogType.BLUEPRINTS_FLAT || 
    			catalogType == RealmCatalogType.BLUEPRINTS_TREE ) {
    			return startWithNF;
    		}
    	}
		// Sorted by order index only; sibling folders with the same index are all searched.
		List<NavigationFolder> childNavigationFolders = new ArrayList<NavigationFolder>( startWithNF.getChildren() );
		// The sort works on a copy, so the folder's own child collection is not reordered.
		childNavigationFolders.sort( new NavigationFolderComparator() );
		
		if ( childNavigationFolders == null || childNavigationFolders.isEmpty() ) {
			return null;
		}
		for ( NavigationFolder childNavigationFolder : childNavigationFolders) {
			NavigationFolder result = getFirstNavigationFolderWithProfileCatalog( childNavigationFolder );
			if (result != null) {
				return result;
			}
		}
		return null;
    }
    
    /**
     * Orders folders by ascending order index. For example, indexes 2 and 5 give 2 - 5 = -3, so
     * the folder with index 2 comes first.
     */
    public static final class NavigationFolderComparator implements Comparator<NavigationFolder> {
		@Override
		public int compare(NavigationFolder navFolder1, NavigationFolder navFolder2) {
			return navFolder1.getOrderIndex()- navFolder2.getOrderIndex();
		}
	}
    
    /**
     * Add update sites that have been declared for the server
     */
    private void addInitialUpdateSites() {
        // Requires a loaded realm. The current member's favorite update-site URIs are added to the
        // realm's URIs, and the combined set is registered with ExplorerP2Services.
        Set<URI> uris = realm.getUpdateSiteURIs();
        if ( currentUser != null ) {
            uris.addAll(currentUser.getFavoriteUpdateSiteURIs());
        }
        ExplorerP2Services.getInstance().addRepositories( uris );
    }
    
    /**
     * Answers from the cache when it can, otherwise asks the model context. A lookup that throws
     * is treated like a missing item and returns null. Nulls are not cached, so the next call for
     * that id tries again. It reads modelContext directly, so it needs the context to exist.
     */
    public RealmSoftware getSoftware( int softwareId ) {
        RealmSoftware software = softwareCache.get( softwareId );
        if ( software != null ) {
            return software;
        }
        
        try {
            software = (RealmSoftware) modelContext.get( RealmSoftware.class, softwareId );
        } catch ( Exception e ) {
            // fall through
        }
        if ( software != null ) {
            softwareCache.put( softwareId, software );
        }
        return software;
    }
    
    /**
     * Called through the change-user handler registration. It switches the username, clears the
     * member and reloads for the same realm id. Listeners then receive the new member's user id,
     * which requires loadBaseData to have produced a member.
     */
    public void changeUser(int userId, String username, IProgressMonitor monitor ) {
        currentUsername = username;
        currentUser = null;
        // Runs synchronously on the calling thread with the given monitor. An exception from the
        // load escapes before any listener is told.
        loadBaseData( monitor );

        // notify all of the listeners that the user has changed
        Set<IUserChangedListener> listeners = CommonCollabUIServices
                .getInstance().getUserChangedListeners();
        for ( IUserChangedListener listener : listeners ) {
            listener.userChanged( currentUser.getUser().getId() );
        }
    }
    
    public RealmMember getCurrentUser() {
        return currentUser;
    }

    /**
     * Saves the outgoing selection under the realm being left, so it requires a realm to be loaded
     * already. The realm argument shadows the field, and only its id is kept. The reload then
     * fetches the realm object from the server or from handed-over data.
     */
    public void changeRealm(Realm realm, Object selection, IProgressMonitor monitor) {
        lastSelectionForRealm.put( this.realm.getId(), selection );
        currentRealmId = String.valueOf( realm.getId() );
        this.realm = null;
        this.currentUser = null;
        loadBaseData( monitor );
    }
    
    public Object getLastSelectionForRealm() {
        // Returns null for a realm that has never been left through changeRealm. It requires a
        // loaded realm.
        return lastSelectionForRealm.get( realm.getId() );
    }
    
    /**
     * Returns the realms available to the current user that have a navigation root. 
     */
    public Set<Realm> getAllAvailableRealms() {
        Set<Realm> realms = new HashSet<Realm>();
        if (availableRealms != null) {
        	for ( Realm realm : availableRealms ) {
        		if ( realm.getNavigationRoot() != null ) {
        			realms.add( realm );
        		}
        	}
        	return realms;
        } 
        
        if (currentUser != null) {
            for (RealmMember member : currentUser.getUser().getRealms()) {
                Realm realm = member.getRealm();
                if ( realm.getNavigationRoot() != null ) {
                    realms.add(realm);
                }
            }
        }
        
        // Searches for realms whose PubliclyVisible attribute equals true. A failing search is
        // logged, and the result then holds only the membership realms.
        SearchCriteria criteria = modelContext.createSearchCriteria(Realm.class);
        criteria.addConstraint(criteria.getConstraintFactory().eq("PubliclyVisible", true));
        Object[] searchResult = null;
        try {
            searchResult = modelContext.search( criteria );
        } catch (Exception e) {
            Logger.getLogger(ModelServices.class.getName()).log(Level.SEVERE, "Failed to find public realms.", e);
        }
        if ( searchResult != null ) {
        	for ( Object o : searchResult ) {
        		Realm realm = (Realm) o;
        		if ( realm.getNavigationRoot() != null ) {
        			realms.add( realm );
        		}
            }
        	return realms;
        }
        
        return realms;
    }
    
    /**
     * Set up the blueprint from the realm.
     * @param profile to install
     * @param name of the new profile
     * @return The resulting blueprint
     */
    public LazyBlueprint setupRealmBlueprintForUser(RealmBlueprint profile, String name) throws Exception {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "setupRealmMemberBlueprint" );
        request.getRequestData().setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        request.getRequestData().setAttribute( "blueprint", 
        		String.valueOf( profile.getId() ) );
        
        if ( name != null && name.length() > 0 && 
        	!name.equals( profile.getTitle() ) ) {
            request.getRequestData().setAttribute( "name", name );
        }
        
        MaynstallActionResponse response = execute( request );

    	// The client blueprint lookup runs without progress reporting through a
    	// NullProgressMonitor.
    	ClientBlueprint blueprint = ClientBlueprintServices
    			.getBlueprint( 
    					"rmb-"+response.getResponseData().getAttribute( "blueprint" ), 
    					ClientBlueprintFreshness.SERVERREQUIRED, 
    					new NullProgressMonitor() );

    	return LazyBlueprint.goLazy( blueprint );
    }
    
    /**
     * Set up the blueprint from the group.
     * @param blueprint to install
     * @return The resulting blueprint
     */
    public LazyBlueprint addToMyProfiles(RealmCustomizedBlueprint blueprint) throws Exception {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "addRCBToMyProfiles" );
        request.getRequestData().setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ) );
        
        MaynstallActionResponse response = execute( request );
                
        ClientBlueprint clientBlueprint = ClientBlueprintServices
    			.getBlueprint( 
    					"rmb-"+response.getResponseData().getAttribute( "blueprint" ), 
    					ClientBlueprintFreshness.SERVERREQUIRED, 
    					new NullProgressMonitor() );

    	return LazyBlueprint.goLazy( clientBlueprint );
    }
    
    /**
     * Duplicates the given blueprint.
     * @param blueprint to duplicate
     * @param newName of the copy, used only if it differs from the original title
     * @return The resulting blueprint
     */
    public RealmMemberBlueprint createDuplicate(RealmMemberBlueprint blueprint, String newName ) throws Exception {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "duplicateBlueprint" );
        request.getRequestData().setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ) );
        if ( newName != null && newName.length() > 0 && 
        	!newName.equals( blueprint.getTitle() ) ) {
        	request.getRequestData().setAttribute( "name", 
        		newName );
        }
        
        MaynstallActionResponse response = execute( request );
        // Forgets the member's cached Blueprints set, so later listings include the new copy.
        modelContext.forgetSets(currentUser, "Blueprints");
        
        // Expects a numeric "blueprint" attribute in the response; a missing or non-numeric value
        // throws NumberFormatException.
        int newId = Integer.parseInt( response.getResponseData().getAttribute( "blueprint" ) ); 
        RealmMemberBlueprint resultingBlueprint = (RealmMemberBlueprint) getModelContext().get( RealmMemberBlueprint.class, newId );
        return resultingBlueprint;
    }
    
    /**
     * Add a software item to an existing lazy blueprint.
     * @param blueprint to modify
     * @param software to add
     * @param existingRequiredCapabilites related capabilities to add unless the blueprint already has them
     * @param existingRequiredSoftware required software to add unless the blueprint already has it
     */
    public void addSoftwareToBlueprint(LazyBlueprint blueprint, RealmSoftware software, 
    		Object[] existingRequiredCapabilites, Object[] existingRequiredSoftware) throws Exception {
        // Rejects software from a different realm than the blueprint's before anything is added,
        // naming both realm ids in the message.
        if ( software.getRealm().getId() != blueprint.getRealmID() ) {
            throw new IllegalStateException( "Software is from wrong catalog; check which blueprint you are adding the software to (" + 
                software.getRealm().getId() + " != " + blueprint.getRealmID() + ")" ); 
        }

        List<ClientBlueprintRequirement> requirements = new ArrayList<ClientBlueprintRequirement>();

        // required software
        ClientBlueprintRequiredSoftware requiredSoftWare = new ClientBlueprintRequiredSoftware();
        requiredSoftWare.setCatalogSoftwareID( software.getId() );
        requirements.add( requiredSoftWare );

        // required capabilities
        if ( existingRequiredCapabilites != null ) {
            // The labeled continue skips the current element exactly like a plain continue. Each
            // element must be a RealmSoftwareRequiredCapability or the cast throws.
            loop: for( int i = 0; i < existingRequiredCapabilites.length; i++ ) {
                RealmSoftwareRequiredCapability capability = 
                        (RealmSoftwareRequiredCapability) existingRequiredCapabilites[ i ];
                
                if ( containsSoftware( capability, blueprint ) ) {
                    continue loop;
                }
                
                // The related-software requirement carries the id of the software being added,
                // together with the capability's name and namespace.
                ClientBlueprintRelatedSoftware relatedSoftWare = new ClientBlueprintRelatedSoftware();
                relatedSoftWare.setCatalogSoftwareID( software.getId() );
                relatedSoftWare.setName( capability.getName() );
                relatedSoftWare.setNamespace( capability.getNamespace() );
                requirements.add( relatedSoftWare );
            }
        }
        
        // required software
        if ( existingRequiredSoftware != null ) {
            loop: for( int i = 0; i < existingRequiredSoftware.length; i++ ) {
                // Each element must be a ClientCatalogSoftware; the containment check is delegated
                // to SoftwareServices.
                ClientCatalogSoftware csw = (ClientCatalogSoftware) existingRequiredSoftware[ i ];
                if( SoftwareServices.containsSoftware( csw, blueprint ) ) {
                    continue loop;
                }
                
                ClientBlueprintRequiredSoftware relSw = new ClientBlueprintRequiredSoftware();
                relSw.setCatalogSoftwareID( csw.getID() );
                requirements.add(relSw);
            }
        }
        
        blueprint.addRequirements( ClientBlueprintRequirementScope.PERSONAL, requirements );
    }
    
    /**
     * True only when a related-software requirement among the blueprint's merged requirements has
     * the capability's software id, namespace and name. Other requirement types are never a match.
     */
    private boolean containsSoftware(RealmSoftwareRequiredCapability requiredCapability, LazyBlueprint blueprint) {
        String namespace = requiredCapability.getNamespace();
        String name = requiredCapability.getName();

        // Merged requirements are checked, so a match in any scope the blueprint merges prevents a
        // duplicate.
        SortedSet<ClientBlueprintRequirement> requirements = blueprint.getMergedRequirements();
        for ( ClientBlueprintRequirement requirement : requirements ) {
            if ( requirement instanceof ClientBlueprintRelatedSoftware ) {
                ClientBlueprintRelatedSoftware relatedSoftware = (ClientBlueprintRelatedSoftware) requirement;
                // Ids are compared as int values before the namespace and name strings, so a
                // non-matching id never reaches the string comparisons.
                if ( relatedSoftware.getCatalogSoftwareID() != requiredCapability.getSoftware().getId() ) {
                    continue;
                }
                if( !relatedSoftware.getNamespace().equals(namespace) ) {
                    continue;
                }
                if( !relatedSoftware.getName().equals(name) ) {
                    continue;
                }
                return true;
            }
        }
        return false;        
    }
    
    /**
     * Add a p2 feature to an existing lazy blueprint.
     * @param blueprint to modify
     * @param element to add
     * @param site providing the element
     */
    public void addFeatureToBlueprint(LazyBlueprint blueprint, IInstallableUnit element, ClientBlueprintUpdateSite site, boolean ignoreVersion) throws Exception {
        // Builds a personal-scope capability naming the installable unit by its id in the p2 IU
        // namespace. The requirement is added straight to the lazy blueprint without a server
        // request.
        ClientBlueprintRequiredCapability capability = new ClientBlueprintRequiredCapability();
        capability.setNamespace( "org.eclipse.equinox.p2.iu" );
        capability.setName( element.getId() );
        // In p2, emptyRange is the range from 0.0.0 upward, so with ignoreVersion any version of the
        // unit satisfies this requirement; without it only the unit's own version does.
        capability.setOmniRange( ignoreVersion ? VersionRange.emptyRange
                : new VersionRange( element.getVersion(), true, element.getVersion(), true ) );
        // Records the site's URI on the capability, tying the requirement to the repository that
        // offered the unit.
        capability.setUpdateSiteURI( site.getUpdateSiteURI() );
        blueprint.addRequirement( ClientBlueprintRequirementScope.PERSONAL, capability );
    }
    
    /**
     * Create a site set for the personal or the underlying blueprint.
     */
    public void createSiteSet(RealmMemberBlueprint blueprint, boolean useUserBlueprint ) throws Exception {
        // Picks the member's personal blueprint or the blueprint it is based on, then delegates. A
        // null choice fails in the overload.
        AbstractRealmBlueprint rootBlueprint = null;
        if( useUserBlueprint ) {
            rootBlueprint = blueprint.getPersonalBlueprint();
        } else {
            rootBlueprint = blueprint.getBlueprint();
        }
        createSiteSet( rootBlueprint );
    }
    
    /**
     * Does nothing when the blueprint already has an additional update-site set. Otherwise it
     * creates one in the model context, links it to the blueprint in both directions, and leaves
     * persisting to the caller.
     */
    public void createSiteSet(AbstractRealmBlueprint blueprint ) throws Exception {
        if ( blueprint.getAdditionalUpdateSites() != null ) {
        	return;
        }
        
        RealmUpdateSiteSet sites = modelContext.create( RealmUpdateSiteSet.class );
        sites.setParentAsBlueprint( blueprint );
        blueprint.setAdditionalUpdateSites( sites );
    }
    
    /**
     * Add the given update site to the given blueprint and returns the added client update site.
     */
    public ClientBlueprintUpdateSite addUpdateSiteToBlueprint(LazyBlueprint blueprint, RealmUpdateSite site, boolean useUserBlueprint, boolean realmRequired ) throws Exception {
        ClientBlueprintUpdateSite updateSite = new ClientBlueprintUpdateSite();
        updateSite.setAlias( site.getName() );
        updateSite.setArtifacts( true );
        updateSite.setMetadata( true );
        updateSite.setUpdateSiteURI( site.getUpdateSite().getURI() );        
        blueprint.addRequirement( ClientBlueprintRequirementScope.PERSONAL, updateSite );
        return updateSite;
    }

    /**
     * Adds the given site as a favorite. 
     */
    public RealmUpdateSite addFavoriteUpdateSite(String name, URI uri) throws Exception {
        ExplorerP2Services.getInstance().addRepository( uri );

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "createFavoriteUpdateSiteForMember" );
        request.getRequestData().setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        request.getRequestData().setAttribute( "name", name );
        // The URI is sent in unencoded string form through URIUtil.
        request.getRequestData().setAttribute( "url", URIUtil.toUnencodedString(uri) );
        request.getRequestData().setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        
        MaynstallActionResponse response = execute( request );

        RealmUpdateSiteSet sites = currentUser.getFavoriteUpdateSites();

        // check to see if the update site set was already created
        if ( sites == null ) {
            modelContext.forgetAttributes(currentUser);
        } else {
             modelContext.forgetSets( sites, "UpdateSites" );
        }
        // A missing or non-numeric realmUpdateSiteId attribute throws NumberFormatException after
        // the server has already created the site.
        int newID = Integer.parseInt( response.getResponseData().getAttribute( "realmUpdateSiteId" ) );
        return (RealmUpdateSite) modelContext.get( RealmUpdateSite.class, newID );
    }
    
    /**
     * Deletes the given site as a favorite. 
     */
    public void deleteFavoriteUpdateSite(RealmUpdateSite site ) throws Exception {
        Exception ex = null;
        try {
            ExplorerP2Services.getInstance().removeRepository( site.getUpdateSite().getURI() );
        } catch ( Exception e ) {
            ex = e;
        }
        modelContext.delete( site );
        modelContext.persist();
        
        RealmUpdateSiteSet sites = currentUser.getFavoriteUpdateSites();
        // Refreshes the favorites list after the delete; it assumes the member has a favorites
        // set.
        modelContext.forgetSets( sites, "UpdateSites" );
        if ( ex != null ) {
            throw ex;
        }
    }
    
    /**
     * Creates the group on the server. It then refreshes the collab UI's copy of the current user,
     * so the new group can be found there by the membership id from the response.
     */
    public ClientGroup createGroup(String name) throws Exception {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "createGroup" );
        request.getRequestData().setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        request.getRequestData().setAttribute( "name", name );
        request.getRequestData().setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        MaynstallActionResponse response = execute( request );

        CommonCollabUIServices.getInstance().refreshCurrentUser();
        
        int memberID = Integer.parseInt( response.getResponseData().getAttribute( "groupMemberId" ) );
        // Returns null when the refreshed user has no group with that membership id.
        return CommonCollabUIServices.getInstance().getUser().findGroupByMemberID( memberID );
    }
    
    /**
     * Deletes the group on the server, then refreshes the current user and the notification sets.
     */
    public void deleteGroup(ClientGroup group ) throws Exception {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "deleteGroup" );
        request.getRequestData().setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        request.getRequestData().setAttribute( "groupId", String.valueOf( group.getGroupID() ) );
        execute( request );

        CommonCollabUIServices.getInstance().refreshCurrentUser();
        ModelServices.getInstance().refreshNotifications();
    }
    
    /**
     * Gathers the "rcb-" ids of the group's shared blueprints and syncs matching lazy blueprints
     * both before the server removes the membership and again after the refreshed user is loaded.
     * Local copies are therefore synchronized while the membership still exists and once it is
     * gone.
     */
    public void deleteGroupMembership(ClientGroup group) throws Exception {
        Set<String> groupRepresentedBlueprintIDs = new HashSet<String>();
        for ( ClientGroupBlueprint groupBlueprint : group.getBlueprints() ) {
            groupRepresentedBlueprintIDs.add( "rcb-" + groupBlueprint.getSharedBlueprintId() );
        }
        syncBlueprints( groupRepresentedBlueprintIDs );
        
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "deleteRealmGroupMember" );
        request.getRequestData().setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        request.getRequestData().setAttribute( "realmGroupMemberId", String.valueOf( group.getMemberID() ) );
        execute( request );

        CommonCollabUIServices.getInstance().refreshCurrentUser();
        syncBlueprints( groupRepresentedBlueprintIDs );
        ModelServices.getInstance().refreshNotifications();
    }
    
    /**
     * Null-safe wrapper that syncs every lazy blueprint representing one of the group's shared
     * blueprints.
     */
    public void syncBlueprint(ClientGroup group) throws CoreException {
        if ( group == null ) {
            return;
        }
        Set<String> groupRepresentedBlueprintIDs = new HashSet<String>();
        for ( ClientGroupBlueprint groupBlueprint : group.getBlueprints() ) {
            groupRepresentedBlueprintIDs.add( "rcb-" + groupBlueprint.getSharedBlueprintId() );
        }
        syncBlueprints( groupRepresentedBlueprintIDs );
    }
    
    /**
     * Uses the monitor of the user id registered with the collab UI. Every monitored blueprint
     * that represents at least one of the given ids is synced; the others are left alone.
     */
    private void syncBlueprints(Set<String> profileIDs) throws CoreException {
        LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser( CommonCollabUIServices.getInstance().getUserID() );
        for( LazyBlueprint b : monitor.getBlueprints() ) {
            if ( needToRefresh( b, profileIDs ) ) {
                b.syncNow( false ); // needs to update the blueprint 
            } 
        }
    }
    
    /**
     * True as soon as one given id appears among the blueprint's represented ids. For example,
     * given {"rcb-4"}, a blueprint representing {"rmb-9", "rcb-4"} needs a refresh. An empty id
     * set always gives false.
     */
    private boolean needToRefresh(LazyBlueprint blueprint, Set<String> groupRepresentedBlueprintIDs ) {
        boolean foundMatch = false;
        SortedSet<String> representedBlueprintIDs = blueprint.getRepresentedIDs();
        for ( String representedBlueprintID : groupRepresentedBlueprintIDs ) {
            if ( representedBlueprintIDs.contains( representedBlueprintID )) {
                foundMatch = true;
                break;
            }
        }
        return foundMatch;
    }
    
    /**
     * Sends one permission child element per enum constant, using its name. An empty set sends
     * none. The group's blueprints are synced before and after, as in deleteGroupMembership.
     */
    public void setGroupMemberPermissions(ClientGroupMember groupMember, Set<RealmGroupMemberPermissions> permissions ) throws Exception {
        Set<String> groupRepresentedBlueprintIDs = new HashSet<String>();
        for ( ClientGroupBlueprint groupBlueprint : groupMember.getGroup().getBlueprints() ) {
            groupRepresentedBlueprintIDs.add( "rcb-" + groupBlueprint.getSharedBlueprintId() );
        }
        syncBlueprints( groupRepresentedBlueprintIDs );
        
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "setGroupMemberPermissions" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "groupMemberId", Integer.toString( groupMember.getGroupMembershipId() ) );
        for( RealmGroupMemberPermissions permission : permissions ) {
            MaynstallElements.encodeText( MaynstallElements.createElement( requestData, "permission" ) , permission.name() );
        }
        execute( request );

        CommonCollabUIServices.getInstance().refreshCurrentUser();
        syncBlueprints( groupRepresentedBlueprintIDs );
    }
    
    /**
     * Same flow as setGroupMemberPermissions, but keyed by the authorization id of one shared
     * blueprint, so only blueprints representing that one "rcb-" id are synced.
     */
    public void setGroupBlueprintPermissions(ClientGroupBlueprint groupBlueprint, Set<RealmCustomizedBlueprintAuthorizedGroupPermissions> permissions ) throws Exception {
        Set<String> groupRepresentedBlueprintIDs = new HashSet<String>();
        groupRepresentedBlueprintIDs.add( "rcb-" + groupBlueprint.getSharedBlueprintId() );
        syncBlueprints( groupRepresentedBlueprintIDs );
        
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "setGroupBlueprintPermissions" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "authorizationId", Integer.toString( groupBlueprint.getAuthorizationId() ) );
        for( RealmCustomizedBlueprintAuthorizedGroupPermissions permission : permissions ) {
            MaynstallElements.encodeText( MaynstallElements.createElement( requestData, "permission" ) , permission.name() );
        }
        execute( request );

        CommonCollabUIServices.getInstance().refreshCurrentUser();
        syncBlueprints( groupRepresentedBlueprintIDs );
    }
    
    /**
     * Does nothing without a current user. Unlike the group-membership methods, blueprints are
     * synced only after the server call and the user refresh.
     */
    public void unshareGroupBlueprint(ClientGroup group, ClientGroupBlueprint gbp) throws Exception {
        if ( currentUser == null ) {
            return;
        }
        
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "unshareRealmCustomizedBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( gbp.getSharedBlueprintId() ) );
        requestData.setAttribute( "unshareWithGroup", 
        		String.valueOf( group.getGroupID() ) );
        execute( request );
        
        CommonCollabUIServices.getInstance().refreshCurrentUser();
        Set<String> groupRepresentedBlueprintIDs = new HashSet<String>();
        groupRepresentedBlueprintIDs.add( "rcb-" + gbp.getSharedBlueprintId() );
        syncBlueprints( groupRepresentedBlueprintIDs );
        
        refreshNotifications();
    }
    
    /**
     * Does nothing without a current user. Afterwards only the blueprint's cached attributes are
     * forgotten, so its sharing state is read again.
     */
    public void shareRealmCustomizedBlueprintPublicly(RealmCustomizedBlueprint blueprint ) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "shareRealmCustomizedBlueprintPublicly" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ) );
        execute( request );
        
        modelContext.forgetAttributes( blueprint );
    }
    
    /**
     * Sends the client blueprint's primary id string, the same prefixed form that deleteBlueprints
     * parses. Afterwards the group's AuthorizedBlueprints set and the blueprint's attributes and
     * AuthorizedGroups set are forgotten, and notifications are refreshed.
     */
    public void shareClientBlueprint(RealmGroup group, ClientBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "shareClientBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getPrimaryID() ) );
        requestData.setAttribute( "shareWithGroup", 
        		String.valueOf( group.getId() ) );
        execute( request );
        
        modelContext.forgetSets( group, "AuthorizedBlueprints" );
        modelContext.forgetAttributes( blueprint );
        modelContext.forgetSets( blueprint, "AuthorizedGroups" );
        refreshNotifications();
    }
    
    /**
     * Same server action and cache refresh as the group overload of shareClientBlueprint, but the
     * blueprint is identified by its numeric model id.
     */
    public void shareRealmCustomizedBlueprint(RealmGroup group, RealmCustomizedBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "shareRealmCustomizedBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ) );
        requestData.setAttribute( "shareWithGroup", 
        		String.valueOf( group.getId() ) );
        execute( request );
        
        modelContext.forgetSets( group, "AuthorizedBlueprints" );
        modelContext.forgetAttributes( blueprint );
        modelContext.forgetSets( blueprint, "AuthorizedGroups" );
        refreshNotifications();
    }

    /**
     * Shares with one member, found by search, instead of a group. Only the blueprint's attributes
     * and AuthorizedMembers set are forgotten, since no group set is involved.
     */
    public void shareRealmCustomizedBlueprint(SearchResultUser member, RealmCustomizedBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "shareRealmCustomizedBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ));
        requestData.setAttribute( "shareWithMember", 
        		String.valueOf( member.getMemberId() ) );
        execute( request );

        modelContext.forgetAttributes( blueprint );
        modelContext.forgetSets( blueprint, "AuthorizedMembers" );
        refreshNotifications();
    }

    /**
     * Member variant for client blueprints: sends the primary id string and the shareWithMember
     * attribute, then forgets the blueprint's member-side caches.
     */
    public void shareClientBlueprint(SearchResultUser member, ClientBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "shareClientBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getPrimaryID() ) );
        requestData.setAttribute( "shareWithMember", 
        		String.valueOf( member.getMemberId() ) );
        execute( request );

        modelContext.forgetAttributes( blueprint );
        modelContext.forgetSets( blueprint, "AuthorizedMembers" );
        refreshNotifications();
    }

    /**
     * Reverses a group share. It uses the same server action as unshareGroupBlueprint and forgets
     * the same three caches as shareRealmCustomizedBlueprint.
     */
    public void unshareRealmCustomizedBlueprint(RealmGroup group, RealmCustomizedBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "unshareRealmCustomizedBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ) );
        requestData.setAttribute( "unshareWithGroup", 
        		String.valueOf( group.getId() ) );
        execute( request );

        modelContext.forgetSets( group, "AuthorizedBlueprints" );
        modelContext.forgetAttributes( blueprint );
        modelContext.forgetSets( blueprint, "AuthorizedGroups" );
        refreshNotifications();
    }
    
    /**
     * Reverses a group share when only the SharedWithGroup row is at hand. No group model object
     * is available here, so only the blueprint's caches are forgotten.
     */
    public void unshareRealmCustomizedBlueprint(SharedWithGroup group, RealmCustomizedBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "unshareRealmCustomizedBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ) );
        requestData.setAttribute( "unshareWithGroup", 
        		String.valueOf( group.getGroupId() ) );
        execute( request );

        modelContext.forgetAttributes( blueprint );
        modelContext.forgetSets( blueprint, "AuthorizedGroups" );
        refreshNotifications();
    }

    /**
     * Reverses a member share using the member id from the SharedWithMember row, then forgets the
     * blueprint's member-side caches.
     */
    public void unshareRealmCustomizedBlueprint(SharedWithMember member, RealmCustomizedBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "unshareRealmCustomizedBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ));
        requestData.setAttribute( "unshareWithMember", 
        		String.valueOf( member.getMemberId() ) );
        execute( request );

        modelContext.forgetAttributes( blueprint );
        modelContext.forgetSets( blueprint, "AuthorizedMembers" );
        refreshNotifications();
    }
    
    /**
     * Ends all sharing of a customized blueprint. Notifications are refreshed before the collab
     * user is refreshed.
     */
    public void stopSharing(RealmCustomizedBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "stopSharingRealmCustomizedBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ));
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        execute( request );
        
        modelContext.forgetAttributes( blueprint );
        refreshNotifications();
        CommonCollabUIServices.getInstance().refreshCurrentUser();
    }
    
    /**
     * Same as the other stopSharing, but uses the client-blueprint server action and its primary
     * id string.
     */
    public void stopSharing(ClientBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "stopSharingClientBlueprint" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getPrimaryID() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        execute( request );
        
        modelContext.forgetAttributes( blueprint );
        refreshNotifications();
        CommonCollabUIServices.getInstance().refreshCurrentUser();
    }
    
    /**
     * Sends the permissions held in the SharedWithGroup row, one child element per permission
     * name. No cache is forgotten afterwards.
     */
    public void setGroupPermissions(SharedWithGroup group, RealmCustomizedBlueprint blueprint) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "setGroupPermissions" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "group", 
        		String.valueOf( group.getGroupId() ) );
        for ( RealmCustomizedBlueprintAuthorizedGroupPermissions permission : group.getPermissions() ) {
            MaynstallElements.encodeText( MaynstallElements.createElement( requestData, "permission" ) , permission.name() );
        }
        execute( request );
    }

    /**
     * Member counterpart of setGroupPermissions, sending the SharedWithMember row's member id and
     * permission names.
     */
    public void setMemberPermissions( SharedWithMember member, RealmCustomizedBlueprint blueprint ) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "setMemberPermissions" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ) );
        requestData.setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        requestData.setAttribute( "member", 
        		String.valueOf( member.getMemberId() ) );
        for ( RealmCustomizedBlueprintAuthorizedMemberPermissions permission : member.getPermissions() ) {
            MaynstallElements.encodeText( MaynstallElements.createElement( requestData, "permission" ) , permission.name() );
        }
        execute( request );
    }
    
    /**
     * Returns one mixed list with all SharedWithGroup rows first, then all SharedWithMember rows,
     * each carrying the permissions parsed from its child elements. Callers tell them apart by
     * type. It returns null when the response has no data element.
     */
    public List<Object> getSharedGroupsAndMembers(RealmCustomizedBlueprint blueprint) {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "getSharedGroupsAndMembers" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "blueprint", 
        		String.valueOf( blueprint.getId() ) );
        MaynstallActionResponse response = execute( request );
        Element groupsListElement = response.getResponseData();
        if ( groupsListElement == null ) {
            return null;
        }
        
        List<Object> groups = new ArrayList<Object>();
        for ( Iterator<Element> iter1 = MaynstallElements.findChildren( groupsListElement, "group" ).iterator(); iter1.hasNext(); ) {
            Element groupElt = iter1.next();
            // A missing or non-numeric id attribute throws NumberFormatException, and an unknown
            // permission name throws IllegalArgumentException from valueOf; neither is caught
            // here.
            int groupID = Integer.valueOf( groupElt.getAttribute("groupId") );
            String groupName = groupElt.getAttribute("name");
            SharedWithGroup sharedGroup = new SharedWithGroup( groupID, groupName );
            groups.add( sharedGroup );
            
            for ( Iterator<Element> iter2 = MaynstallElements.findChildren( groupElt, "permission" ).iterator(); iter2.hasNext(); ) {
                Element permissionElt = iter2.next();
                sharedGroup.addPermission(RealmCustomizedBlueprintAuthorizedGroupPermissions.valueOf( MaynstallElements.extractText( permissionElt ) ) );
            }
        }
        
        for ( Iterator<Element> iter1 = MaynstallElements.findChildren( groupsListElement, "member" ).iterator(); iter1.hasNext(); ) {
            Element memberElt = iter1.next();
            int memberID = Integer.parseInt(memberElt.getAttribute("memberId"));
            String memberName = memberElt.getAttribute("displayName");
            SharedWithMember sharedMember = new SharedWithMember( memberID, memberName );
            groups.add( sharedMember );
            
            for ( Iterator<Element> iter2 = MaynstallElements.findChildren( memberElt, "permission" ).iterator(); iter2.hasNext(); ) {
                Element permissionElt = iter2.next();
                sharedMember.addPermission(RealmCustomizedBlueprintAuthorizedMemberPermissions.valueOf( MaynstallElements.extractText( permissionElt ) ) );
            }
        }
        
        return groups;
    }
    
    /**
     * Does nothing without a current user. Otherwise the group's shared blueprints are synced
     * before and after the invitation, as in deleteGroupMembership.
     */
    public void inviteUserToGroup(SearchResultUser user, ClientGroup group) throws Exception {
        if ( currentUser == null ) {
            return;
        }
        
        Set<String> groupRepresentedBlueprintIDs = new HashSet<String>();
        for ( ClientGroupBlueprint groupBlueprint : group.getBlueprints() ) {
            groupRepresentedBlueprintIDs.add( "rcb-" + groupBlueprint.getSharedBlueprintId() );
        }
        syncBlueprints( groupRepresentedBlueprintIDs );

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "inviteUser" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "groupId", 
        		String.valueOf( group.getGroupID() ) );
        requestData.setAttribute( "inviteeId", 
        		String.valueOf( user.getMemberId() ) );
        execute( request );
        
        CommonCollabUIServices.getInstance().refreshCurrentUser();
        syncBlueprints( groupRepresentedBlueprintIDs );
    }

    /**
     * Uses the same deleteRealmGroupMember action as deleteGroupMembership, but with another
     * member's membership id, surrounded by the same before-and-after blueprint syncs.
     */
    public void removeUserFromGroup(ClientGroupMember groupMember) throws Exception {
        if ( currentUser == null ) {
            return;
        }

        Set<String> groupRepresentedBlueprintIDs = new HashSet<String>();
        for ( ClientGroupBlueprint groupBlueprint : groupMember.getGroup().getBlueprints() ) {
            groupRepresentedBlueprintIDs.add( "rcb-" + groupBlueprint.getSharedBlueprintId() );
        }
        syncBlueprints( groupRepresentedBlueprintIDs );

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "deleteRealmGroupMember" );
        Element requestData = request.getRequestData();
        requestData.setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        requestData.setAttribute( "realmGroupMemberId", 
        		String.valueOf( groupMember.getGroupMembershipId() ) );
        execute( request );
        
        CommonCollabUIServices.getInstance().refreshCurrentUser();
        syncBlueprints( groupRepresentedBlueprintIDs );
    }
    
    /**
     * Accepts by notification id. The membership's attributes and the group's Members set are then
     * forgotten, so the member's new status is read again.
     */
    public void acceptGroupInvitation( UserInvitedToGroupNotification invitation ) throws Exception {
        if ( currentUser == null ) {
            return;
        }
        
        RealmGroupMember groupMembership = invitation.getGroupMembership();
        RealmGroup group = groupMembership.getGroup();

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "acceptGroupInvitation" );
        request.getRequestData().setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        request.getRequestData().setAttribute( "notificationId", 
        		String.valueOf( invitation.getId() ) );
        execute( request );

        // The membership and group were taken before the request, so these caches can be cleared
        // after the server has changed them.
        modelContext.forgetAttributes( groupMembership );
        modelContext.forgetSets( group, "Members" );
        CommonCollabUIServices.getInstance().refreshCurrentUser();
        
        refreshNotifications();
    }
    
    /**
     * Decline counterpart. Only the group's Members set is forgotten, then the user and
     * notifications are refreshed.
     */
    public void declineGroupInvitation( UserInvitedToGroupNotification invitation ) throws Exception {
        if ( currentUser == null ) {
            return;
        }
        
        RealmGroup group = invitation.getGroupMembership().getGroup();

        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "declineGroupInvitation" );
        request.getRequestData().setAttribute( "userId", String.valueOf( currentUser.getUser().getId() ) );
        request.getRequestData().setAttribute( "notificationId", 
        		String.valueOf( invitation.getId() ) );
        execute( request );

        modelContext.forgetSets( group, "Members" );
        CommonCollabUIServices.getInstance().refreshCurrentUser();
        
        refreshNotifications();
    }
    
    /**
     * Rethrows HTTP error responses and I/O failures as unchecked exceptions with the cause
     * attached. Callers that declare throws Exception therefore receive RuntimeException for
     * server failures.
     */
    private MaynstallActionResponse execute(MaynstallActionRequest request) {
        try {
            return request.execute();
        } catch ( HttpErrorResponse e ) {
            throw new RuntimeException( "Error communicating with server", e );
        } catch ( IOException e ) {
            throw new RuntimeException( "Error communicating with server", e );
        }
    }

    /**
     * Deletes through the model context for each primary id. An "rmb-" id removes the member
     * blueprint and the blueprint it is based on, and an "rcb-" id removes the customized
     * blueprint. For example, "rmb-15" resolves to member blueprint 15. All deletions are
     * persisted at once, then caches are cleared and client copies deleted. Any exception is
     * logged and not rethrown, which skips the remaining steps.
     */
    @SuppressWarnings("unchecked")
	public void deleteBlueprints(List<ClientBlueprint> blueprints) {
        try{
            List<String> pbsForDeletion = new ArrayList<String>();
            for ( ClientBlueprint blueprint : blueprints ) {
                pbsForDeletion.add( blueprint.getPrimaryID() );
            }
            for ( String pbID : pbsForDeletion ) {
                int blueprintID = getRealmMemberBlueprintId( pbID );
                // -1 is the not-this-prefix sentinel, so an id that is neither prefix is skipped
                // in the model but its client copy is still deleted below.
                if ( blueprintID > -1 ) {
                    RealmMemberBlueprint blueprint = (RealmMemberBlueprint) modelContext.get( RealmMemberBlueprint.class, blueprintID );
                    modelContext.delete( blueprint );
                    modelContext.delete( blueprint.getBlueprint() );
                } else {
                    blueprintID = getRealmCustomizedBlueprintId( pbID );
                    if ( blueprintID > -1 ) {
                        modelContext.delete( modelContext.get( RealmCustomizedBlueprint.class, blueprintID ) );
                    }
                }
            }
            // One persist covers every deletion. A failure here leaves the client-side copies
            // untouched, because the exception jumps to the log.
            modelContext.persist();
            modelContext.forgetSets( currentUser, "Blueprints" );
            modelContext.forgetSets( currentUser, "AuthorizedBlueprints" );
            for ( ClientBlueprint clientBlueprint : blueprints ) {
                ClientBlueprintServices.delete( clientBlueprint );
            }
            refreshNotifications();
            CommonCollabUIServices.getInstance().refreshCurrentUser();
        } catch( Exception e ) {
            Logger.getLogger( "com.privavik.pulse2.tools.explorer.ui" ).log( Level.SEVERE, "Error persisting deleted profiles.", e );
        }
    }
    
    /**
     * Returns the number after "rcb-", or -1 for any other prefix. For example, "rcb-42" gives 42,
     * while "rcb-x" throws NumberFormatException.
     */
    private int getRealmCustomizedBlueprintId(String pbID) {
        if ( pbID.startsWith( "rcb-" ) ) {
            return Integer.parseInt( pbID.substring( "rcb-".length() ) );
        }
        return -1;
    }

    /**
     * Same parsing for the "rmb-" prefix; for example, "rmb-7" gives 7.
     */
    private int getRealmMemberBlueprintId(String pbID) {
        if ( pbID.startsWith( "rmb-" ) ) {
            return Integer.parseInt( pbID.substring( "rmb-".length() ) );
        }
        return -1;
    }
    
    /**
     * Asks the server to verify the given address for the current user in the current realm and
     * returns the response's isError flag.
     */
    public boolean verifyEmail(UserEmail email) throws Exception {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "verifyEmail" );
        request.getRequestData().setAttribute( "userID", String.valueOf( currentUser.getUser().getId() ) );
        request.getRequestData().setAttribute( "email", email.getId() );
        request.getRequestData().setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        MaynstallActionResponse response = execute( request );
        
        return response.isError();
    }

    /**
     * Walks from the current member up through each parent member, forgetting every Notifications
     * set on the way. Any exception is logged by message only. With no current member it does
     * nothing.
     */
    public void refreshNotifications() {
        if ( currentUser != null ) {
            try {
                RealmMember user = currentUser;
                do {
                    modelContext.forgetSets( user, "Notifications" );
                    user = user.getParentMember();
                } while (user != null);
            } catch( Exception e ) {
                Logger.getLogger( "com.privavik.pulse2.tools.explorer.ui" ).log( Level.SEVERE, "Error refreshing notifications: {0}", new Object[] { e.getLocalizedMessage() } );
            }
        }
    }

    /**
     * Runs the support action and returns the url attribute of the response.
     */
    public String doSingleSignon() {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "goToSupport" );
        MaynstallActionResponse response = execute( request );
        
        return response.getResponseData().getAttribute( "url" );
    }

    /**
     * Sends the new name for the current realm, then forgets the user's attributes so the name is
     * read again.
     */
    public void changeDisplayName(String displayName) throws Exception {
        MaynstallActionRequest request = new MaynstallActionRequest();
        request.setAction( "setDisplayName" );
        request.getRequestData().setAttribute( "displayName", displayName );
        request.getRequestData().setAttribute( "realm", 
        		String.valueOf( realm.getId() ) );
        execute( request );
        
        modelContext.forgetAttributes( currentUser.getUser() );
    }

    /**
     * Does nothing if FREELANCE is already required. Otherwise it sets a new EnumSet holding the
     * existing enablements plus FREELANCE instead of editing the existing set. The change is only
     * made on the model object and is not persisted here.
     */
    public void makeFreelance(RealmCustomizedBlueprint blueprint) {
        if ( blueprint.getSpecifiedRequiredEnablements() != null && 
            blueprint.getSpecifiedRequiredEnablements().contains( UserEnablementType.FREELANCE ) ) {
            return;
        }
        
        EnumSet userEnablements = new EnumSet( UserEnablementType.class );
        if ( blueprint.getSpecifiedRequiredEnablements() != null ) {
            userEnablements.addAll( blueprint.getSpecifiedRequiredEnablements() );
        }
        userEnablements.add( UserEnablementType.FREELANCE );
        blueprint.setSpecifiedRequiredEnablements( userEnablements );
    }

    /**
     * Does nothing unless FREELANCE is present. Otherwise it sets a new EnumSet of the remaining
     * enablements, which may be empty rather than null.
     */
    public void removeFreelance(RealmCustomizedBlueprint blueprint) {
        if ( blueprint.getSpecifiedRequiredEnablements() == null ||
            !blueprint.getSpecifiedRequiredEnablements().contains( UserEnablementType.FREELANCE ) ) {
            return;
        }

        EnumSet userEnablements = new EnumSet( UserEnablementType.class );
        for ( Iterator iter = blueprint.getSpecifiedRequiredEnablements().iterator(); iter.hasNext(); ) {
            UserEnablementType ue = (UserEnablementType) iter.next();
            if ( ue.equals( UserEnablementType.FREELANCE ) ) {
                continue;
            }
            userEnablements.add( ue );
        }
        
        blueprint.setSpecifiedRequiredEnablements( userEnablements );
    }

    /**
     * When the system-scope boolean property read here is true, every blueprint counts as
     * freelance. The property defaults to false when unset.
     */
    public boolean isFreelance(RealmCustomizedBlueprint blueprint) {
    	
    	if ( PropertyServices.getBooleanProperty( "com.privavik.pulse.common.running.privatelabel", 
    		new SystemOverrideScope(), false ) ) {
    		return true;
    	}
    	
        // Otherwise the answer is whether the blueprint's required enablements exist and contain
        // FREELANCE.
        if ( blueprint.getSpecifiedRequiredEnablements() == null ||
            !blueprint.getSpecifiedRequiredEnablements().contains( UserEnablementType.FREELANCE ) ) {
            return false;
        }
        return true;
    }
    
    /**
     * Counts one more blueprint load in progress.
     */
    public void incrementLoadingBlueprint() {
        synchronized ( loadingMutex ) {
            loading++;
        }
    }

    /**
     * Counts one load as finished.
     */
    public void decrementLoadingBlueprint() {
        synchronized ( loadingMutex ) {
            loading--;
        }
    }
    
    /**
     * True while the count is above zero; the read is synchronized so it sees the latest
     * increments and decrements.
     */
    public boolean isLoadingBlueprint() {
        boolean result;
        synchronized ( loadingMutex ) {
            result = loading > 0 ? true : false;
        }
        return result;
    }
    
    /**
     * Requirement objects resolve their realm through a software lookup by catalog id. Software
     * and realm blueprints report their realm directly. Anything else, including null, gives -1.
     */
    public int getRealmForItem(Object o) {
    	if (o instanceof ClientBlueprintRequiredSoftware) {
    		return findRealm( ((ClientBlueprintRequiredSoftware)o).getCatalogSoftwareID() );
    	}
    	if (o instanceof ClientBlueprintRelatedSoftware) {
    		return findRealm( ((ClientBlueprintRelatedSoftware)o).getCatalogSoftwareID() );
    	}
    	
    	if (o instanceof RealmSoftware ) {
    		return ((RealmSoftware)o).getRealm().getId();
    	}
    	if (o instanceof IRealmBlueprint) {
    		return ((IRealmBlueprint)o).getRealm().getId();
    	}
    	return -1;
    }
    
    /**
     * Asks the model context directly, bypassing softwareCache. It returns -1 when the lookup
     * throws or finds nothing.
     */
    private int findRealm(int softwareID) {
    	RealmSoftware inRealmSoftware = null;
    	try {
    		inRealmSoftware = (RealmSoftware) getModelContext().get( RealmSoftware.class, softwareID );
    	} catch (Exception e) {
    		return -1;
    	}
    	if (inRealmSoftware != null) {
    		return inRealmSoftware.getRealm().getId();
    	}
    	return -1;
    }

    /**
     * Migrates every lazy blueprint of the old user to the new user id with the given password.
     * The initial five units are replaced by one unit per blueprint; for example, three blueprints
     * give three ticks. An IOException on one blueprint is logged and the rest continue, while
     * other exceptions propagate after the monitor is marked done.
     */
    public void migrateUser(int oldUserId, int userId, String password, IProgressMonitor monitor) {
        SubMonitor progress = SubMonitor.convert( monitor );
        progress.beginTask( "Migrating profiles", 5 );
        try {
            LazyBlueprint[] lazyBlueprints = LazyBlueprintsMonitor.getMonitorForUser( oldUserId ).getBlueprints();
            if ( lazyBlueprints != null && lazyBlueprints.length > 0 ) {
                progress.setWorkRemaining( lazyBlueprints.length );
                for ( LazyBlueprint blueprint : lazyBlueprints ) {
                    try {
                        blueprint.migrateUser( userId, password );
                        progress.worked( 1 );
                    } catch ( IOException e ) {
                        Logger.getLogger( getClass().getName() ).log( Level.SEVERE, "Could not migrate " + blueprint.getPrimaryID() + " to user id " + userId, e );
                    }
                }
            }
        } finally {
            progress.done();
        }
    }
    
}
