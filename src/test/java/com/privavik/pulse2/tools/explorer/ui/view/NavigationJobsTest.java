package com.privavik.pulse2.tools.explorer.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.SeedData;
import com.privavik.pulse2.tools.explorer.ui.dialogs.AboutPulseDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.ProfileDialogJobsTest;
import com.privavik.pulse2.tools.explorer.ui.preferences.PreferenceConstants;
import com.privavik.pulse2.tools.explorer.ui.preferences.PreferenceInitializer;
import com.privavik.pulse2.tools.explorer.ui.view.account.AccountNavigationFolderDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.blueprint.BlueprintDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.account.GroupsNavigationFolderDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.account.NotificationsNavigationFolderDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.blueprints.FlatBlueprintCatalogDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.blueprints.SharedWithYouNavigationFolderDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.blueprints.TreeBlueprintCatalogDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.software.FlatSoftwareCatalogDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.software.PublicSitesDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.software.TreeSoftwareCatalogDetailsPage;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.Section;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J4 browse the navigation tree, J5 switch realm, J6 background refresh, J7 search, J8 web-page
 * folders and support, J9 network preferences and About: the explorer's master/details block as
 * the view builds it, in a shell, and what My Profiles and the profile page (J19) let go of when
 * it closes; J47 the switch-realms tip over the view.
 */
public class NavigationJobsTest
{
	private Shell shell;

	private ManagedForm form;

	private ExplorerSectionPart explorer;

	private DetailsPart details;

	@AfterEach
	public void closeShell()
	{
		// as the view does when it closes: the pages stop listening for user changes
		if (form != null)
			form.dispose();
		if (shell != null)
			shell.dispose();
	}

	/**
	 * J4: every folder type of the seed's navigation tree opens its page (the web-page folders in
	 * J8).
	 */
	@Test
	public void eachFolderTypeOpensItsDetailsPage() throws Exception
	{
		SeedData.fresh("alice");
		openExplorer();
		assertInstanceOf(TreeBlueprintCatalogDetailsPage.class, select("Profile Catalog"));
		assertInstanceOf(FlatBlueprintCatalogDetailsPage.class, select("Popular Profiles"));
		assertInstanceOf(SharedWithYouNavigationFolderDetailsPage.class, select("Shared with You"));
		assertInstanceOf(TreeSoftwareCatalogDetailsPage.class, select("Add-on Software"));
		assertInstanceOf(FlatSoftwareCatalogDetailsPage.class, select("Popular Software"));
		assertInstanceOf(PublicSitesDetailsPage.class, select("Update Sites"));
		assertInstanceOf(AccountNavigationFolderDetailsPage.class, select("My Account"));
		assertInstanceOf(GroupsNavigationFolderDetailsPage.class, select("Groups"));
		assertInstanceOf(NotificationsNavigationFolderDetailsPage.class, select("Notifications"));
	}

	/**
	 * J4: while no user is loaded, as when the server knows no such user, the tree still opens
	 * and hides the folders shown only for a user's profiles.
	 */
	@Test
	public void withoutAUserTheTreeHidesFoldersForProfiles() throws Exception
	{
		SeedData.fresh("alice");
		openExplorer();
		assertThrows(RuntimeException.class, () -> ModelServices.getInstance().changeUser(0, "nobody", new NullProgressMonitor()));
		explorer.getTreeViewer().expandAll();
		assertNotNull(explorer.getTreeViewer().testFindItem(folder("Training")));
		assertNull(explorer.getTreeViewer().testFindItem(folder("Tools")));
	}

	/**
	 * J19: once the explorer closes, My Profiles no longer hear of user changes.
	 */
	@Test
	public void closedMyProfilesHearNoMoreUserChanges() throws Exception
	{
		SeedData.fresh("alice");
		openExplorer();
		MyProfilesSectionPart myProfiles = myProfiles();
		form.dispose();
		form = null;
		assertFalse(CommonCollabUIServices.getInstance().getUserChangedListeners().contains(myProfiles));
	}

	/**
	 * J19: once the explorer closes, the profile page no longer hears of the profile it showed.
	 */
	@Test
	public void closedProfilePageHearsNoMoreOfItsProfile() throws Exception
	{
		SeedData.fresh("alice");
		openExplorer();
		Tree tree = myProfiles().getTreeViewer().getTree();
		assertTrue(waitFor(() -> tree.getItemCount() > 0 && tree.getItem(0).getData() instanceof LazyBlueprint));
		LazyBlueprint myJava = (LazyBlueprint) tree.getItem(0).getData();
		myProfiles().setSelection(myJava);
		assertInstanceOf(BlueprintDetailsPage.class, details.getCurrentPage());
		form.dispose();
		form = null;
		for (ILazyBlueprintListener listener : myJava.getAllListeners())
			listener.lazyBlueprintStructuralChange(myJava);
		runEvents(300);
	}

	/**
	 * J5: Alice goes to the Acme Team realm (its first catalog is selected) and back to the
	 * Community folder she left.
	 */
	@Test
	public void switchingRealmAndBackRestoresTheFolderLeft() throws Exception
	{
		SeedData.fresh("alice");
		openExplorer();
		ModelServices services = ModelServices.getInstance();
		Realm community = services.getRealm();
		Realm acme = services.getAllAvailableRealms().stream().filter(r -> r.getName().equals("Acme Team")).findFirst().get();
		select("Popular Profiles");

		services.changeRealm(acme, folder("Popular Profiles"), new NullProgressMonitor());
		explorer.refreshForNewRealm();
		assertEquals("Acme Team", services.getRealm().getName());
		assertEquals("Team Profiles", selectedFolder().getName());

		services.changeRealm(community, selectedFolder(), new NullProgressMonitor());
		explorer.refreshForNewRealm();
		assertEquals("Popular Profiles", selectedFolder().getName());
	}

	/**
	 * J5: a realm whose navigation holds no folders yet shows an empty tree and an empty page.
	 */
	@Test
	public void switchingToARealmWithoutFoldersShowsAnEmptyTree() throws Exception
	{
		Path data = SeedData.fresh("alice");
		openExplorer();
		Files.writeString(data, Files.readString(data).replace(" parentFolder=\"150\"", ""));
		Files.setLastModifiedTime(data, FileTime.fromMillis(System.currentTimeMillis() + 2000));
		ModelServices services = ModelServices.getInstance();
		Realm acme = services.getAllAvailableRealms().stream().filter(r -> r.getName().equals("Acme Team")).findFirst().get();

		services.changeRealm(acme, selectedFolder(), new NullProgressMonitor());
		explorer.refreshForNewRealm();
		assertEquals(0, explorer.getTreeViewer().getTree().getItemCount());
		assertNull(details.getCurrentPage());
		services.changeRealm(services.getAllAvailableRealms().stream().filter(r -> r.getName().equals("Community")).findFirst().get(), null, new NullProgressMonitor());
	}

	/**
	 * J6: what the refresh job does once the check URL of the run command answers: a notification
	 * another program wrote to the data file reaches the session's user.
	 */
	@Test
	public void theRefreshPicksUpAnotherProgramsNotification() throws Exception
	{
		Path data = SeedData.fresh("alice");
		ModelServices services = ModelServices.getInstance();
		URL check = new URL("file:" + data);
		assertTrue(CommunicationsServices.getActiveLibrary().checkPulseSiteAccessible(URIUtil.toURI(check)).isOK());
		assertEquals(3, services.getCurrentUser().getUnreadNotifications().size());

		Files.writeString(data, Files.readString(data).replace("</model>",
				"<InformationalNotification id=\"799\" member=\"21\" notifiedAt=\"2024-04-10T10:00:00Z\""
						+ " displayedTitle=\"Hello\" displayedMessage=\"From another program.\"/></model>"));
		Files.setLastModifiedTime(data, FileTime.fromMillis(System.currentTimeMillis() + 2000));
		CommonCollabUIServices.getInstance().refreshCurrentUser();
		services.refreshNotifications();
		assertEquals(4, services.getCurrentUser().getUnreadNotifications().size());

		Files.move(data, data.resolveSibling("gone.xml"));
		assertFalse(CommunicationsServices.getActiveLibrary().checkPulseSiteAccessible(URIUtil.toURI(check)).isOK());
	}

	/**
	 * J6: without a check URL of its own, the refresh checks the model address on the server.
	 */
	@Test
	public void theRefreshChecksTheServerByDefault() throws Exception
	{
		SeedData.fresh("alice");
		List<String> asked = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("maynstall.host", "localhost:" + server.getAddress().getPort());
		try
		{
			openExplorer();
			for (Job job : Job.getJobManager().find(null))
				if (job.getName().equals("Refreshing data..."))
					job.wakeUp();
			assertTrue(waitFor(() -> asked.contains("/pulse/action/model")));
			SeedData.waitForJobs();
		}
		finally
		{
			System.clearProperty("maynstall.host");
			server.stop(0);
		}
	}

	/**
	 * J7: the search box's text narrows the shown catalog; a text nothing matches shows nothing;
	 * a page without a catalog turns search off.
	 */
	@Test
	public void theSearchNarrowsTheShownCatalog() throws Exception
	{
		SeedData.fresh("alice");
		openExplorer();
		select("Profile Catalog");
		SearchUtil search = SearchUtil.getInstance();
		search.search("java");
		assertEquals(List.of("Java Developer"), shownProfiles());
		search.search("no such profile");
		assertEquals(List.of(), shownProfiles());
		select("Groups");
		assertFalse(search.canSearch());
	}

	/**
	 * J8: a store folder and a web-page folder show their pages under their titles, also when
	 * another page was shown in between; the support page shows the server's support address.
	 */
	@Test
	public void webPageFoldersAndSupportShowTheirPages() throws Exception
	{
		SeedData.fresh("alice");
		openExplorer();
		select("Tools");
		assertEquals("Tools Store", shownSectionTitle());
		assertTrue(waitFor(() -> shownBrowser().getUrl().endsWith("pages/tools.html")));
		select("Groups");
		select("Getting Started");
		assertEquals("Instructions for using Pulse", shownSectionTitle());
		assertTrue(waitFor(() -> shownBrowser().getUrl().endsWith("pages/getting-started.html")));
		select("Support");
		assertTrue(waitFor(() -> shownBrowser().getUrl().endsWith("pages/support.html")));
	}

	/**
	 * J9: the preference page the Preferences... action opens is registered; About names the
	 * session's server, user and realm.
	 */
	@Test
	public void networkPreferencesAndAbout() throws Exception
	{
		SeedData.fresh("alice");
		String plugin = Files.readString(Paths.get("src/main/resources/plugin.xml"));
		assertTrue(plugin.contains("<page id=\"com.privavik.pulse2.common.ui.networkSettings\""));

		shell = new Shell(Display.getDefault());
		AboutPulseDialog about = new AboutPulseDialog(shell);
		about.setBlockOnOpen(false);
		about.open();
		List<String> texts = new ArrayList<String>();
		collect(about.getShell(), Label.class, l -> texts.add(l.getText()));
		about.close();
		assertTrue(texts.containsAll(List.of("localhost", "Alice Adams", "Community")), texts.toString());
	}

	/**
	 * J47: the first connected view shows the switch-realms tip over itself, as the plug-in's
	 * preferences say; Close dismisses it and a later view does not show it again.
	 */
	@Test
	public void switchRealmsTipShowsOnce() throws Exception
	{
		SeedData.fresh("alice");
		giveThePluginIcons();
		new PreferenceInitializer().initializeDefaultPreferences();
		List<Boolean> shown = new ArrayList<Boolean>();
		for (int start = 0; start < 2; start++)
		{
			shell = new Shell(Display.getDefault());
			ProfileDialogJobsTest.whenShell("Did You Know", tip -> {
				shown.add(ProfileDialogJobsTest.find(tip, Label.class).get(0).getImage() != null);
				ProfileDialogJobsTest.press(ProfileDialogJobsTest.button(tip, "Close"));
			});
			PulseExplorerView view = new PulseExplorerView();
			view.init(stub(IViewSite.class));
			view.createPartControl(shell);
			shell.open();
			// the second view gets the same time to show it
			runEvents(start == 0 && waitFor(() -> !shown.isEmpty()) ? 0 : 500);
			view.dispose();
			shell.dispose();
		}
		assertEquals(List.of(true), shown);
		assertTrue(PulseExplorerActivator.getDefault().getPreferenceStore().getBoolean(PreferenceConstants.HAS_SHOWN_REALMS_TIP_GALILEO));
	}

	/**
	 * Builds the block in a shell as the view does; the form's container stands in for the view.
	 */
	private void openExplorer() throws Exception
	{
		giveThePluginIcons();
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1100, 800);
		form = new ManagedForm(shell);
		form.getForm().getBody().setLayout(new GridLayout());
		form.setContainer(stub(IViewPart.class));
		new PulseExplorerMasterDetails().createContent(form);
		for (IFormPart part : form.getParts())
		{
			if (part instanceof ExplorerSectionPart)
				explorer = (ExplorerSectionPart) part;
			if (part instanceof DetailsPart)
				details = (DetailsPart) part;
		}
		shell.open();
		// lets the default selection run first
		waitFor(() -> !explorer.getTreeViewer().getSelection().isEmpty());
	}

	private Object select(String folderName)
	{
		// as a click in the tree does
		explorer.getTreeViewer().setSelection(new StructuredSelection(folder(folderName)), true);
		runEvents(300);
		return details.getCurrentPage();
	}

	private static NavigationFolder folder(String name)
	{
		return find(ModelServices.getInstance().getNavigationRoot(), name);
	}

	private static NavigationFolder find(NavigationFolder folder, String name)
	{
		if (name.equals(folder.getName()))
			return folder;
		for (NavigationFolder child : folder.getChildren())
		{
			NavigationFolder found = find(child, name);
			if (found != null)
				return found;
		}
		return null;
	}

	private MyProfilesSectionPart myProfiles()
	{
		for (IFormPart part : form.getParts())
			if (part instanceof MyProfilesSectionPart)
				return (MyProfilesSectionPart) part;
		return null;
	}

	private NavigationFolder selectedFolder()
	{
		return (NavigationFolder) ((IStructuredSelection) explorer.getTreeViewer().getSelection()).getFirstElement();
	}

	/**
	 * The titles of the top rows of the catalog tree the details page shows.
	 */
	private List<String> shownProfiles()
	{
		List<String> titles = new ArrayList<String>();
		collect(shell, Tree.class, tree -> {
			if (!tree.isVisible() || !isInDetails(tree))
				return;
			for (TreeItem item : tree.getItems())
			{
				Object data = item.getData();
				if (data instanceof LightweightTreeWrapper)
					data = ((LightweightTreeWrapper) data).getModel();
				titles.add(((RealmBlueprint) data).getTitle());
			}
		});
		return titles;
	}

	private String shownSectionTitle()
	{
		List<String> titles = new ArrayList<String>();
		collect(shell, Section.class, s -> {
			if (s.isVisible() && isInDetails(s))
				titles.add(s.getText());
		});
		return titles.get(0);
	}

	private Browser shownBrowser()
	{
		List<Browser> browsers = new ArrayList<Browser>();
		collect(shell, Browser.class, b -> {
			if (b.isVisible())
				browsers.add(b);
		});
		return browsers.get(0);
	}

	private boolean isInDetails(Control control)
	{
		// the details part keeps each page on the composite it built the page in
		for (Control c = control; c != null; c = c.getParent())
		{
			if (c.getData() == details.getCurrentPage())
				return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> void collect(Control control, Class<T> type, java.util.function.Consumer<T> action)
	{
		if (type.isInstance(control))
			action.accept((T) control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, type, action);
	}

	/**
	 * Runs the event loop until the condition holds, at most 5 seconds.
	 */
	private static boolean waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			runEvents(10);
		}
		return true;
	}

	private static void runEvents(long millis)
	{
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			if (!display.readAndDispatch())
			{
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	/**
	 * The icons come from the plug-in's image registry, which needs the plug-in instance an OSGi
	 * start would set; here it is set by hand, with a blank icon for every key and its preferences
	 * in memory.
	 */
	private static void giveThePluginIcons() throws Exception
	{
		Field plugin = PulseExplorerActivator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, new PulseExplorerActivator()
		{
			private final IPreferenceStore preferences = new PreferenceStore();

			@Override
			public IPreferenceStore getPreferenceStore()
			{
				return preferences;
			}

			@Override
			protected ImageRegistry createImageRegistry()
			{
				return new ImageRegistry(Display.getDefault())
				{
					@Override
					public ImageDescriptor getDescriptor(String key)
					{
						ImageDescriptor descriptor = super.getDescriptor(key);
						return descriptor != null ? descriptor : ImageDescriptor.getMissingImageDescriptor();
					}

					@Override
					public Image get(String key)
					{
						if (super.get(key) == null)
							put(key, ImageDescriptor.getMissingImageDescriptor());
						return super.get(key);
					}
				};
			}
		});
	}

	/**
	 * An object of the interface that answers every call with another such object (or false, 0,
	 * null).
	 */
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Class<?> result = method.getReturnType();
			if (method.getName().equals("equals"))
				return proxy == args[0];
			if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			if (result.isInterface())
				return stub(result);
			if (result == boolean.class)
				return false;
			if (result == int.class)
				return 0;
			return null;
		});
	}
}
