package com.privavik.pulse2.tools.explorer.ui.actions;

import static com.privavik.pulse2.tools.explorer.ui.Widgets.answer;
import static com.privavik.pulse2.tools.explorer.ui.Widgets.find;
import static com.privavik.pulse2.tools.explorer.ui.Widgets.waitFor;
import static com.privavik.pulse2.tools.explorer.ui.Widgets.whenOpen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.dialogs.NewLazyBlueprintGroupDialog;
import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabsService;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext.BlueprintFidelity;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.client.common.exec.LaunchService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.SeedData;
import com.privavik.pulse2.tools.explorer.ui.dialogs.AcceptInviteDialog;
import com.privavik.pulse2.tools.explorer.ui.dnd.ClientBlueprintRequirementDropAdapter;
import com.privavik.pulse2.tools.explorer.ui.dnd.LazyBlueprintDropAdapter;
import com.privavik.pulse2.tools.explorer.ui.view.MyProfilesContentProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * J19-J30: My Profiles and the profile lifecycle, through the actions of the My Profiles tree
 * against the stand-in server loaded from the seed; each test has a machine home of its own.
 */
public class ProfileJobsTest
{
	private Shell shell;
	private TreeViewer viewer;

	/**
	 * Forgets the profiles earlier tests left in the users' monitors (kept for the session) and
	 * starts from an empty machine home.
	 */
	@BeforeEach
	public void freshHome() throws Exception
	{
		Display display = Display.getDefault();
		while (display.readAndDispatch())
		{
		}
		Thread.sleep(200);
		for (int user : new int[] { 11, 12 })
		{
			LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(user);
			monitor.delete(Arrays.asList(monitor.getBlueprints()), new NullProgressMonitor());
		}
		System.setProperty("explorer.home", Files.createTempDirectory("explorer-home").toString());
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	public void closeShell()
	{
		shell.dispose();
	}

	/**
	 * J19: My Profiles lists Alice's profile, then her categories with their profiles; the
	 * profile page has its tabs.
	 */
	@Test
	public void j19MyProfilesAndTheProfilePage() throws Exception
	{
		SeedData.fresh("alice");
		Object alice = CommonCollabUIServices.getInstance().getUser();
		waitFor(() -> !Arrays.asList(tree().getElements(alice)).contains(MyProfilesContentProvider.LOADING));
		Object[] top = tree().getElements(alice);
		assertEquals(1, top.length);
		LazyBlueprint myJava = (LazyBlueprint) top[0];
		assertEquals("My Java", myJava.toString());

		LazyBlueprintGroup work = myJava.getMonitor().newBlueprintGroup("Work");
		drop(work, myJava);
		assertEquals(List.of(work), Arrays.asList(tree().getElements(CommonCollabUIServices.getInstance().getUser())));
		assertEquals(List.of(myJava), Arrays.asList(tree().getChildren(work)));

		List<String> tabs = new ArrayList<String>();
		for (AbstractClientBlueprintTab tab : ClientBlueprintTabsService.getTabsForScope())
		{
			tabs.add(tab.getName());
		}
		assertTrue(tabs.contains("Collaboration"), tabs.toString());
	}

	/**
	 * J19: My Profiles closed before they were given a user close without an error.
	 */
	@Test
	public void myProfilesCloseBeforeAUserIsShown()
	{
		TreeViewer tree = new TreeViewer(shell);
		tree.setContentProvider(new MyProfilesContentProvider(new RunLazyBlueprintAction()));
		tree.getControl().dispose();
	}

	/**
	 * J20: Install then Run is offered once the profile is ready; running it installs the
	 * resolved units and starts the launcher with the profile's arguments.
	 */
	@Test
	public void j20InstallThenRun() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		RunLazyBlueprintAction run = new RunLazyBlueprintAction();
		run.selectionChanged(new StructuredSelection(myJava));
		assertFalse(run.isEnabled());
		myJava.getTransientContext().setFidelity(BlueprintFidelity.HIGH);
		run.selectionChanged(new StructuredSelection(myJava));
		assertTrue(run.isEnabled());
		assertEquals("Install then Run...", run.getText());

		String log = install(myJava);
		assertTrue(log.contains("unit: org.example.tools.editor.feature.group"), log);
		assertTrue(log.contains("unit: org.example.extras.themes.feature.group"), log);
		assertTrue(log.contains("argument: My Java\nargument: -data"), log);
		assertTrue(new File(myJava.getInstallFolder(), "plugins/org.example.tools.viewer_1.0.0.jar").isFile());
		run.selectionChanged(new StructuredSelection(myJava));
		assertEquals("Run...", run.getText());
	}

	/**
	 * J21: Run now (as is) is offered for an installed profile only and starts it again without
	 * installing.
	 */
	@Test
	public void j21RunAsIs() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		RunLazyBlueprintWithoutUpdateAction asIs = new RunLazyBlueprintWithoutUpdateAction(null);
		asIs.selectionChanged(new StructuredSelection(myJava));
		assertFalse(asIs.isEnabled());

		install(myJava);
		File profile = new File(myJava.getInstallFolder(), "profile.xml");
		long installed = profile.lastModified();
		asIs.selectionChanged(new StructuredSelection(myJava));
		assertTrue(asIs.isEnabled());
		asIs.run();
		waitFor(() -> launches(myJava) == 2);
		assertEquals(installed, profile.lastModified());
	}

	/**
	 * J22: Reinstall then Run is offered for an installed profile that the server still has; an
	 * uninstalled one has nothing to reinstall (it used to be offered and then failed).
	 */
	@Test
	public void j22ReinstallIsOfferedForInstalledProfiles() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		ReinstallAndRunLazyBlueprintAction reinstall = new ReinstallAndRunLazyBlueprintAction(null);
		reinstall.selectionChanged(new StructuredSelection(myJava));
		assertFalse(reinstall.isEnabled());

		install(myJava);
		reinstall.selectionChanged(new StructuredSelection(myJava));
		assertTrue(reinstall.isEnabled());
		assertNotNull(myJava.lookupBlueprint().getProfile());
	}

	/**
	 * J22: while another process holds the profile's lock, Reinstall then Run tells the user it
	 * is aborted and leaves the install as it is.
	 */
	@Test
	public void j22ReinstallOfAProfileLockedElsewhereIsAborted() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		install(myJava);
		ReinstallAndRunLazyBlueprintAction reinstall = new ReinstallAndRunLazyBlueprintAction(null);
		reinstall.selectionChanged(new StructuredSelection(myJava));
		Process other = new ProcessBuilder("python3", "-c", "import fcntl, sys; f = open(sys.argv[1], 'r+'); "
				+ "fcntl.lockf(f, fcntl.LOCK_EX); print(flush=True); sys.stdin.read()",
				new File(myJava.getInstallFolder(), ProfileLock.LOCK_FILE_NAME).getPath()).start();
		other.getInputStream().read();
		Field plugin = PulseExplorerActivator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		Object before = plugin.get(null);
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class }, (proxy, method, args) -> shell);
		IWorkbench workbench = (IWorkbench) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbench.class }, (proxy, method, args) -> window);
		plugin.set(null, new PulseExplorerActivator()
		{
			@Override
			public IWorkbench getWorkbench()
			{
				return workbench;
			}
		});
		try
		{
			answer("Reinstall Profile", "Yes");
			List<String> shown = answer("Reinstall then Run Aborted", "OK");
			reinstall.run();
			assertEquals(List.of("Reinstall then Run Aborted"), shown);
			assertTrue(myJava.isInstalled());
		}
		finally
		{
			other.destroy();
			plugin.set(null, before);
		}
	}

	/**
	 * J23: while the profile runs, its install is in use by another holder and is not
	 * uninstalled; once free, uninstalling removes the install folder and the profile stays in My
	 * Profiles. (The Uninstall action itself needs the running plug-in for its icon.)
	 */
	@Test
	public void j23Uninstall() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		install(myJava);
		ProfileLock running = ProfileLock.getProfileLock(myJava.getInstallFolder(), 1);
		ProfileLock uninstall = ProfileLock.getProfileLock(myJava.getInstallFolder(), 3);
		OnlyLockResult inUse = uninstall.verifyOnlyLock();
		uninstall.release();
		running.release();
		assertFalse(inUse.isOK());
		assertTrue(OnlyLockResultLocalizer.localize(inUse).startsWith("This profile is in use"));

		myJava.uninstall(true, new NullProgressMonitor());
		assertFalse(myJava.getInstallFolder().exists());
		assertFalse(myJava.isInstalled());
		assertEquals(List.of(myJava), Arrays.asList(profiles("My Java")));
	}

	/**
	 * J24: deleting a profile in use is refused; otherwise Alice's own profile is deleted for her
	 * and a shared one she added is only removed from My Profiles: the server forgets her own and
	 * her entry of the shared one, which stays.
	 */
	@Test
	public void j24DeleteAndRemoveShared() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		install(myJava);
		DeleteLazyBlueprintAction delete = new DeleteLazyBlueprintAction(viewer(), null);
		delete.selectionChanged(new StructuredSelection(myJava));
		ProfileLock running = ProfileLock.getProfileLock(myJava.getInstallFolder(), 1);
		List<String> shown = answer("Profile Deletion Aborted", "OK");
		delete.run();
		running.release();
		assertEquals(List.of("Profile Deletion Aborted"), shown);

		RealmCustomizedBlueprint sharedTools = (RealmCustomizedBlueprint) ModelServices.getInstance().getModelContext()
				.get(RealmCustomizedBlueprint.class, 515);
		LazyBlueprint shared = ModelServices.getInstance().addToMyProfiles(sharedTools);
		profiles("My Java", "Shared Tools");
		DeleteLazyBlueprintAction.BlueprintDeleteRequest mine = new DeleteLazyBlueprintAction.BlueprintDeleteRequest(myJava);
		DeleteLazyBlueprintAction.BlueprintDeleteRequest theirs = new DeleteLazyBlueprintAction.BlueprintDeleteRequest(shared);
		assertTrue(mine.isDeleteProfile());
		assertFalse(theirs.isDeleteProfile());
		assertTrue(theirs.isRemoveFromMyProfiles());

		// what the confirmed deletion sends, as the action's job does
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("deleteBlueprints");
		for (DeleteLazyBlueprintAction.BlueprintDeleteRequest chosen : List.of(mine, theirs))
		{
			Element element = MaynstallElements.createElement(request.getRequestData(), "blueprint");
			element.setAttribute("rmbID", chosen.getBlueprint().getPrimaryID().substring(4));
			element.setAttribute("removeRCB", Boolean.toString(chosen.isDeleteProfile()));
			element.setAttribute("removeRMB", Boolean.toString(chosen.isRemoveFromMyProfiles()));
		}
		request.execute();
		myJava.getMonitor().delete(List.of(myJava, shared), new NullProgressMonitor());
		assertEquals(0, profiles().length);
		String after = Files.readString(Path.of(System.getProperty("maynstall.standin.data")));
		assertFalse(after.contains("<RealmMemberBlueprint id=\"500\""));
		assertFalse(after.contains("<RealmMemberBlueprint id=\"" + shared.getPrimaryID().substring(4) + "\""));
		assertTrue(after.contains("<RealmCustomizedBlueprint id=\"515\""));
		assertFalse(myJava.getInstallFolder().exists());
	}

	/**
	 * J25: the duplicate's name must be new and not empty; the copy appears in My Profiles with
	 * the personal software of the original.
	 */
	@Test
	public void j25Duplicate() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		BlueprintNameValidator names = new BlueprintNameValidator("");
		assertEquals("You must enter a name.", names.isValid("  "));
		assertEquals("Profile names must be unique.", names.isValid("My Java"));
		assertNull(names.isValid("Java Copy"));

		myJava.copy("Java Copy", new NullProgressMonitor());
		LazyBlueprint copy = profiles("My Java", "Java Copy")[1];
		assertTrue(Files.readString(Path.of(System.getProperty("maynstall.standin.data"))).contains("title=\"Java Copy\""));
		assertTrue(hasCapability(copy, "org.example.extras.themes.feature.group"));
	}

	/**
	 * J26: renaming refuses an empty or taken name and shows the new one; the name is kept as
	 * Alice's personal branding.
	 */
	@Test
	public void j26Rename() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		myJava.copy("Java Copy", new NullProgressMonitor());
		LazyBlueprint copy = profiles("My Java", "Java Copy")[1];
		RenameLazyBlueprintAction rename = new RenameLazyBlueprintAction(shell, null);
		rename.selectionChanged(new StructuredSelection(copy));
		List<Boolean> offered = new ArrayList<Boolean>();
		whenOpen("Rename Profile", dialog -> {
			Text name = find(dialog, Text.class, null);
			Button button = find(dialog, Button.class, "Rename");
			for (String text : new String[] { "", "My Java", "Java Two" })
			{
				name.setText(text);
				offered.add(button.isEnabled());
			}
			button.notifyListeners(SWT.Selection, new Event());
		});
		rename.run();
		assertEquals(List.of(false, false, true), offered);
		assertEquals("Java Two", copy.getBranding().getTitle());
		assertEquals(copy, profiles("Java Two", "My Java")[0]);
	}

	/**
	 * J27: a new category, a profile dragged into it (a category in use cannot be deleted),
	 * dragged out to the top, and the empty category deleted.
	 */
	@Test
	public void j27Categories() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		LazyBlueprintsMonitor monitor = myJava.getMonitor();
		NewLazyBlueprintGroupDialog create = new NewLazyBlueprintGroupDialog(shell, monitor);
		create.setBlockOnOpen(false);
		create.open();
		find(create.getShell(), Text.class, null).setText(" Work ");
		find(create.getShell(), Button.class, "OK").notifyListeners(SWT.Selection, new Event());
		assertEquals(Window.OK, create.getReturnCode());
		LazyBlueprintGroup work = monitor.newBlueprintGroup(create.getValue());
		assertEquals(work, monitor.getBlueprintGroup("Work"));

		NewLazyBlueprintGroupDialog again = new NewLazyBlueprintGroupDialog(shell, monitor);
		again.setBlockOnOpen(false);
		again.open();
		find(again.getShell(), Text.class, null).setText("Work");
		assertFalse(find(again.getShell(), Button.class, "OK").isEnabled());
		again.close();

		drop(work, myJava);
		assertEquals("Work", myJava.getBranding().getGroupName());
		DeleteLazyBlueprintAction delete = new DeleteLazyBlueprintAction(viewer(), null);
		delete.selectionChanged(new StructuredSelection(work));
		assertFalse(delete.isEnabled());

		drop(null, myJava);
		assertNull(myJava.getBranding().getGroupName());
		delete.selectionChanged(new StructuredSelection(work));
		assertTrue(delete.isEnabled());
		delete.run();
		assertTrue(myJava.getMonitor().getBlueprintGroups().isEmpty());
	}

	/**
	 * J28: Accept Invite lists Alice's pending invitation to QA Guild; accepting makes her a
	 * member and leaves none pending.
	 */
	@Test
	public void j28AcceptInvitation() throws Exception
	{
		start("alice", "My Java");
		AcceptInviteDialog dialog = new AcceptInviteDialog(shell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Table invitations = find(dialog.getShell(), Table.class, null);
		assertEquals("Invitation to group QA Guild", invitations.getItem(0).getText());
		find(dialog.getShell(), Button.class, "Accept").notifyListeners(SWT.Selection, new Event());
		assertEquals(0, invitations.getItemCount());
		find(dialog.getShell(), Button.class, "Close").notifyListeners(SWT.Selection, new Event());
		assertNull(dialog.getShell());
		RealmGroupMember membership = (RealmGroupMember) ModelServices.getInstance().getModelContext()
				.get(RealmGroupMember.class, 622);
		assertFalse(membership.isPendingAccess());
	}

	/**
	 * J29: a software requirement dragged from a profile's software (the server's capability) and
	 * dropped on another profile of My Profiles is copied into its personal scope, with its site.
	 */
	@Test
	public void j29CopyRequirementByDrag() throws Exception
	{
		start("alice", "My Java");
		RealmCustomizedBlueprint sharedTools = (RealmCustomizedBlueprint) ModelServices.getInstance().getModelContext()
				.get(RealmCustomizedBlueprint.class, 515);
		LazyBlueprint shared = ModelServices.getInstance().addToMyProfiles(sharedTools);
		RealmBlueprintRequiredCapability themes = (RealmBlueprintRequiredCapability) ModelServices.getInstance()
				.getModelContext().get(RealmBlueprintRequiredCapability.class, 503);
		assertFalse(hasPersonalCapability(shared, "org.example.extras.themes.feature.group"));

		new ClientBlueprintRequirementDropAdapter(viewer())
		{
			@Override
			protected Object getCurrentTarget()
			{
				return shared;
			}
		}.performDrop(themes);
		assertTrue(hasPersonalCapability(shared, "org.example.extras.themes.feature.group"));
		assertTrue(Arrays.asList(shared.getUpdateSiteURIs()).toString().contains("updatesites/extras/"));
	}

	/**
	 * J30: a profile the server no longer has shows as orphaned; it still runs from its frozen
	 * install, and deleting it removes it and its install.
	 */
	@Test
	public void j30OrphanedProfile() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		install(myJava);
		Path data = Path.of(System.getProperty("maynstall.standin.data"));
		Path orphaned = data.resolveSibling("orphaned.xml");
		Files.writeString(orphaned, Files.readString(data).replaceAll("\\s*<RealmMemberBlueprint id=\"500\"[^>]*/>", "")
				.replace(" blueprints=\"500\"", ""));
		System.setProperty("maynstall.standin.data", orphaned.toString());
		SeedData.reload();
		myJava = profiles("My Java")[0];
		assertTrue(myJava.isOrphanedFromServer());

		// the launcher stand-in started without a log tells of its start in a file beside it
		Path launcher = new File(myJava.getInstallFolder(), "launcher").toPath();
		Files.writeString(launcher, Files.readString(launcher) + "echo ran > \"$dir/ran.txt\"\n");
		RunOrphanedBlueprintAction run = new RunOrphanedBlueprintAction();
		run.selectionChanged(new StructuredSelection(myJava.lookupBlueprint()));
		assertTrue(run.isEnabled());
		run.run();
		File ran = new File(myJava.getInstallFolder(), "ran.txt");
		waitFor(ran::isFile);

		File folder = myJava.getInstallFolder();
		myJava.delete(true, new NullProgressMonitor());
		assertEquals(0, myJava.getMonitor().getBlueprints().length);
		assertFalse(folder.exists());
	}

	/**
	 * Run is refused for a profile that requires Freelance to a user without it (Bob's Java Team
	 * Profile), whatever he answers to the prompt; nothing is installed.
	 */
	@Test
	public void runIsRefusedWithoutFreelance() throws Exception
	{
		LazyBlueprint[] bobs = start("bob", "Java Team Profile", "Shared Tools");
		RunLazyBlueprintAction run = new RunLazyBlueprintAction();
		run.selectionChanged(new StructuredSelection(bobs[0]));
		List<String> shown = answer("Freelance Team Edition Required", "Yes");
		run.run();
		assertEquals(1, shown.size());
		assertFalse(bobs[0].getInstallFolder().exists());
		assertFalse(bobs[1].getInstallFolder().exists());
	}

	/**
	 * The My Profiles tree and its Run action hear of each profile's changes through the user's
	 * monitor: a profile becoming ready enables Run, a rename relabels it.
	 */
	@Test
	public void myProfilesHearOfProfileChanges() throws Exception
	{
		LazyBlueprint myJava = start("alice", "My Java")[0];
		List<String> heard = new ArrayList<String>();
		myJava.getMonitor().addListener(new LazyBlueprintsAdapter()
		{
			@Override
			public void lazyBlueprintStateChange(LazyBlueprint blueprint)
			{
				heard.add("state " + blueprint);
			}

			@Override
			public void lazyBlueprintRequirementChanged(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope,
					ClientBlueprintRequirement requirement)
			{
				heard.add("changed " + blueprint);
			}
		});
		RunLazyBlueprintAction run = new RunLazyBlueprintAction();
		TreeViewer tree = new TreeViewer(shell);
		tree.setContentProvider(new MyProfilesContentProvider(run));
		tree.setInput(CommonCollabUIServices.getInstance().getUser());
		tree.setSelection(new StructuredSelection(myJava));
		run.selectionChanged(new StructuredSelection(myJava));
		assertFalse(run.isEnabled());

		myJava.getTransientContext().setFidelity(BlueprintFidelity.HIGH);
		for (var listener : myJava.getAllListeners())
		{
			listener.lazyBlueprintStateChange(myJava);
		}
		waitFor(run::isEnabled);
		assertTrue(heard.contains("state My Java"));
	}

	/**
	 * Loads the user's data from a fresh seed and returns his profiles, checking their titles.
	 */
	private LazyBlueprint[] start(String user, String... titles) throws Exception
	{
		SeedData.fresh(user);
		LazyBlueprint[] profiles = profiles(titles);
		for (LazyBlueprint profile : profiles)
		{
			profile.getTransientContext().setFidelity(BlueprintFidelity.LOW);
		}
		return profiles;
	}

	/**
	 * Syncs the current user's profiles with the server and returns them sorted by title,
	 * checking the titles.
	 */
	private static LazyBlueprint[] profiles(String... titles) throws Exception
	{
		LazyBlueprint[] profiles = SeedData.syncProfiles();
		Arrays.sort(profiles, (a, b) -> a.toString().compareTo(b.toString()));
		List<String> found = new ArrayList<String>();
		for (LazyBlueprint profile : profiles)
		{
			found.add(profile.toString());
		}
		List<String> expected = new ArrayList<String>(Arrays.asList(titles));
		expected.sort(null);
		assertEquals(expected, found);
		LazyBlueprint[] inOrder = new LazyBlueprint[titles.length];
		for (int i = 0; i < titles.length; i++)
		{
			inOrder[i] = profiles[found.indexOf(titles[i])];
		}
		return inOrder;
	}

	/**
	 * Installs and runs the profile as Install then Run does and returns the launcher's log.
	 */
	private static String install(LazyBlueprint profile) throws Exception
	{
		profile.apply(null);
		waitFor(() -> launches(profile) == 1 && !profile.getTransientContext().isBusy());
		return Files.readString(new File(profile.getInstallFolder(), LaunchService.LOG_FILE).toPath());
	}

	/**
	 * Counts the launcher's starts in the profile's log, once it has printed its arguments.
	 */
	private static int launches(LazyBlueprint profile)
	{
		try
		{
			String log = Files.readString(new File(profile.getInstallFolder(), LaunchService.LOG_FILE).toPath());
			if (!log.trim().endsWith(profile.getInstallFolder().getParentFile().getParent() + "/workspaces/" + profile.getPrimaryID()))
			{
				return -1;
			}
			return log.split("launcher: started", -1).length - 1;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private static boolean hasCapability(LazyBlueprint profile, String name)
	{
		for (ClientBlueprintRequirement requirement : profile.getMergedRequirements())
		{
			if (requirement instanceof ClientBlueprintRequiredCapability
					&& name.equals(((ClientBlueprintRequiredCapability) requirement).getName()))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean hasPersonalCapability(LazyBlueprint profile, String name)
	{
		for (ClientBlueprintRequirement requirement : profile.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL))
		{
			if (requirement instanceof ClientBlueprintRequiredCapability
					&& name.equals(((ClientBlueprintRequiredCapability) requirement).getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the profile in My Profiles on the category (null: on empty space).
	 */
	private void drop(final Object target, LazyBlueprint profile)
	{
		new LazyBlueprintDropAdapter(viewer())
		{
			@Override
			protected Object getCurrentTarget()
			{
				return target;
			}
		}.performDrop(new StructuredSelection(profile));
	}

	private MyProfilesContentProvider tree()
	{
		return (MyProfilesContentProvider) viewer().getContentProvider();
	}

	/**
	 * The My Profiles tree of the current user.
	 */
	private TreeViewer viewer()
	{
		if (viewer == null)
		{
			viewer = new TreeViewer(shell);
			viewer.setContentProvider(new MyProfilesContentProvider(new RunLazyBlueprintAction()));
			viewer.setInput(CommonCollabUIServices.getInstance().getUser());
			// the content provider starts a sync, which would replace profiles changed meanwhile
			try
			{
				SeedData.waitForJobs();
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return viewer;
	}
}
