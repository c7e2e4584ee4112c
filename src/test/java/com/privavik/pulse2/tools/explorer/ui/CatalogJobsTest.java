/*
 * Exercises the catalog, update-site, sharing and bookmark features headlessly against the model
 * that SeedData loads. Each test reseeds the model, builds content providers, actions and dialogs
 * directly, and answers the dialogs they open through Widgets helpers that are registered before
 * the triggering call. freshHome gives every test its own temporary explorer.home and a tagged
 * shell. closeShell drains the display, disposes the shell, restores the property, then reseeds
 * and resyncs so the next test starts from the seed. The helpers find folders, titles and rows in
 * the model and in widgets, and build the drag event that SWT does not make public.
 */
package com.privavik.pulse2.tools.explorer.ui;

import static com.privavik.pulse2.tools.explorer.ui.Widgets.answer;
import static com.privavik.pulse2.tools.explorer.ui.Widgets.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse2.client.common.exec.LaunchService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSitesContentProvider;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.tools.explorer.ui.actions.AddSoftwareToLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.BlueprintNameValidator;
import com.privavik.pulse2.tools.explorer.ui.actions.RunRealmBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.RunRealmCustomizedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmCustomizedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.dialogs.AddImpliedRealmSoftwareFormDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.LazyBlueprintSelectionDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.UpdateSiteManagementDialog;
import com.privavik.pulse2.tools.explorer.ui.dnd.BlueprintAndSoftwareDragListener;
import com.privavik.pulse2.tools.explorer.ui.model.InstallableUnitTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.LightweightTreeWrapperTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.RealmCustomizedBlueprintTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.RealmSoftwareTransfer;
import com.privavik.pulse2.tools.explorer.ui.providers.FlatBlueprintCatalogContentProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.FlatSoftwareCatalogContentProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.SharedWithYouNavigationFolderContentProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.TreeBlueprintCatalogContentProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.TreeSoftwareCatalogContentProvider;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.maynstall.model.core.ExecuteResult;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J10-J18 and J31: the catalogs, public update sites, shared profiles and bookmarks, through the
 * providers, actions and dialogs of their pages against the stand-in server loaded from the seed.
 */
public class CatalogJobsTest
{
	/**
	 * Parent for the viewers and dialogs of one test; created in freshHome and disposed in
	 * closeShell.
	 */
	private Shell shell;
	/**
	 * This test's temporary explorer.home, under which launched profiles also write their installs
	 * and logs, as log reads them.
	 */
	private Path home;
	/**
	 * The explorer.home value from before the test, or null if it was unset; closeShell restores
	 * it.
	 */
	private String previousHome;

	@BeforeEach
	public void freshHome() throws Exception
	{
		previousHome = System.getProperty("explorer.home");
		home = Files.createTempDirectory("explorer-home");
		System.setProperty("explorer.home", home.toString());
		shell = new Shell(Display.getDefault());
		shell.setData("test", Boolean.TRUE);
	}

	@AfterEach
	public void closeShell() throws Exception
	{
		// the viewers' pending refreshes run while their widgets still exist
		for (int i = 0; i < 10; i++)
		{
			// Ten rounds of draining the queue with 20 ms pauses let work posted from other
			// threads arrive and run before the shell goes away.
			while (Display.getDefault().readAndDispatch())
			{
			}
			Thread.sleep(20);
		}
		shell.dispose();
		// the profiles added here are neither kept nor known for the tests that follow
		if (previousHome != null)
		{
			System.setProperty("explorer.home", previousHome);
		}
		else
		{
			System.clearProperty("explorer.home");
		}
		// Reseeding and syncing after the restore leave the shared model as the seed has it for
		// the next test.
		SeedData.fresh("alice");
		sync();
	}

	/**
	 * J10: the tree catalog lists categories whose profiles are wrapped with their category; the
	 * flat catalog lists its profiles.
	 */
	@Test
	public void j10BrowseProfileCatalog()
	{
		SeedData.fresh("alice");
		ITreeContentProvider tree = new TreeBlueprintCatalogContentProvider();
		Object catalog = folder("Profile Catalog").getCatalog();
		List<String> categories = new ArrayList<String>();
		// Only category elements are collected; anything else at the top level is skipped.
		for (Object element : tree.getElements(catalog))
		{
			if (element instanceof RealmCategory)
			{
				categories.add(((RealmCategory) element).getTitle());
			}
		}
		categories.sort(null);
		assertEquals(List.of("C/C++", "Java"), categories);
		RealmCategory java = (RealmCategory) find(tree.getElements(catalog), "Java");
		// Rows under a category are wrappers that carry the category, so getParent answers the
		// category from the row itself.
		LightweightTreeWrapper row = (LightweightTreeWrapper) tree.getChildren(java)[0];
		assertEquals("Java Developer", ((RealmBlueprint) row.getModel()).getTitle());
		assertEquals(java, tree.getParent(row));
		// a profile in a second category is a row of its own under that category
		RealmCategory second = new RealmCategory();
		// A new category holding the same profiles gets rows whose parent is that new category, so
		// a profile in two categories yields a separate row for each.
		second.setBlueprints(java.getBlueprints());
		assertEquals(second, tree.getParent(tree.getChildren(second)[0]));

		Object[] flat = new FlatBlueprintCatalogContentProvider().getElements(folder("Popular Profiles").getCatalog());
		// titles sorts and drops duplicates, so this check does not depend on order.
		assertEquals(List.of("Java Developer", "Team Java"), titles(flat));
	}

	/**
	 * J11: a catalog profile is added under a new name (a taken one is refused); the Freelance-only
	 * Team Java is refused to the unpaid user.
	 */
	@Test
	public void j11AddCatalogProfile() throws Exception
	{
		// The path is the saved model file, read back at the end to see the new title written.
		Path data = SeedData.fresh("alice");
		// profiles checks that the user starts with just this one profile.
		profiles("My Java");
		Object[] popular = folder("Popular Profiles").getCatalog().getBlueprints().toArray();
		RealmBlueprint teamJava = (RealmBlueprint) find(popular, "Team Java");
		// Team Java needs Freelance, and the current user does not have it.
		assertTrue(teamJava.requiresFreelance());
		assertFalse(FreelanceUtil.checkFreelanceEnabled());

		BlueprintNameValidator names = new BlueprintNameValidator("");
		// A taken name gets the uniqueness message.
		assertEquals("Profile names must be unique.", names.isValid("My Java"));
		// Adds the catalog profile under a new title; the sync that follows must list both
		// profiles.
		LazyBlueprint added = ModelServices.getInstance().setupRealmBlueprintForUser(
				(RealmBlueprint) find(popular, "Java Developer"), "Java Two");
		assertEquals("Java Two", added.getBranding().getTitle());
		profiles("My Java", "Java Two");
		assertTrue(Files.readString(data).contains("title=\"Java Two\""));
	}

	/**
	 * J12: a catalog profile and a shared one are installed into folders of their own and
	 * started without joining My Profiles; Team Java is refused and not installed.
	 */
	@Test
	public void j12RunWithoutAdding() throws Exception
	{
		SeedData.fresh("alice");
		profiles("My Java");
		RunRealmBlueprintAction run = new RunRealmBlueprintAction();
		RealmCategory cpp = (RealmCategory) find(new TreeBlueprintCatalogContentProvider()
				.getElements(folder("Profile Catalog").getCatalog()), "C/C++");
		// The run action takes the catalog row as the tree shows it: a wrapper of the profile
		// together with its category.
		run.selectionChanged(new StructuredSelection(new LightweightTreeWrapper(cpp.getBlueprints().iterator().next(), cpp)));
		assertTrue(run.isEnabled());
		run.run();
		// Running is asynchronous, so waitFor polls the profile's launcher log until the argument
		// appears; the log id names the install folder.
		waitFor(() -> log("rb-302").contains("argument: C/C++ Developer"));
		assertTrue(log("rb-302").contains("unit: org.example.tools.builder.feature.group"));

		RunRealmCustomizedBlueprintAction runShared = new RunRealmCustomizedBlueprintAction();
		// sharedWithAlice is sorted by title, so index 1 is Shared Tools.
		runShared.selectionChanged(new StructuredSelection(sharedWithAlice()[1]));
		runShared.run();
		waitFor(() -> log("rcb-515").contains("argument: Shared Tools"));

		Object teamJava = find(folder("Popular Profiles").getCatalog().getBlueprints().toArray(), "Team Java");
		run.selectionChanged(new StructuredSelection(teamJava));
		// closeNextDialog is registered before run, so the refusal is closed and recorded; one
		// title means one refusal.
		List<String> shown = closeNextDialog();
		run.run();
		assertEquals(1, shown.size());
		// No install folder was made for Team Java, and the monitor still holds one profile, so
		// running added none to My Profiles.
		assertFalse(new File(home.toFile(), "installs/rb-303").exists());
		assertEquals(1, ModelServices.getInstance().getBlueprintsMonitor().getBlueprints().length);
	}

	/**
	 * J13: the software tree lists categories with their software; the flat catalog its software.
	 */
	@Test
	public void j13BrowseSoftwareCatalog()
	{
		SeedData.fresh("alice");
		ITreeContentProvider tree = new TreeSoftwareCatalogContentProvider();
		Object catalog = folder("Add-on Software").getCatalog();
		Object versionControl = find(tree.getElements(catalog), "Version Control");
		// Only Version Control's children are listed here; titles sorts them.
		assertEquals(List.of("SVN Connector", "Version Control"), titles(tree.getChildren(versionControl)));

		Object[] flat = new FlatSoftwareCatalogContentProvider().getElements(folder("Popular Software").getCatalog());
		assertEquals(List.of("JUnit", "Platform", "SVN Connector", "Team Sync", "Version Control"), titles(flat));
	}

	/**
	 * J14: Version Control goes to My Java with its chosen optional SVN Connector and its implied
	 * JUnit; adding it again is refused as already part of the personal software.
	 */
	@Test
	public void j14AddSoftwareToProfile() throws Exception
	{
		SeedData.fresh("alice");
		LazyBlueprint myJava = profiles("My Java")[0];
		// The action needs only a viewer here; the target profile is set directly, so no profile
		// chooser appears in the recorded titles.
		AddSoftwareToLazyBlueprintAction add = new AddSoftwareToLazyBlueprintAction(new TreeViewer(shell));
		RealmSoftware versionControl = ModelServices.getInstance().getSoftware(401);
		add.selectionChanged(new StructuredSelection(versionControl));
		add.setParentProfile(myJava);
		List<String> shown = new ArrayList<String>();
		// The related-software dialog opens inside add.run and blocks, so a timer queued now fires
		// within that dialog's event loop; it finds the shell, checks SVN Connector and presses
		// OK.
		Display.getDefault().timerExec(100, () -> {
			Shell optional = Widgets.find("Select Related Software");
			shown.add(optional.getText());
			Table table = Widgets.find(optional, Table.class, null);
			for (TableItem item : table.getItems())
			{
				if (item.getText().startsWith("SVN Connector"))
				{
					item.setChecked(true);
					Widgets.clickCheck(table, item);
				}
			}
			Widgets.find(optional, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
		});
		// Both answers are registered before run; each returns a list that it later fills with the
		// titles it answered.
		List<String> implied = answer("Add Software", "Yes");
		List<String> added = answer("Software Added", "OK");
		add.run();
		shown.addAll(implied);
		shown.addAll(added);
		// The order is the related-software dialog, then the implied-software question, then the
		// confirmation.
		assertEquals(List.of("Select Related Software", "Add Software", "Software Added"), shown);
		List<String> personal = new ArrayList<String>();
		// Personal requirements are split into catalog software by id and related items by name;
		// sorted, they are the chosen 401, the implied 403 and the related 402.
		for (ClientBlueprintRequirement requirement : myJava.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL))
		{
			if (requirement instanceof ClientBlueprintRequiredSoftware)
			{
				personal.add("software " + ((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID());
			}
			else if (requirement instanceof ClientBlueprintRelatedSoftware)
			{
				personal.add("related " + ((ClientBlueprintRelatedSoftware) requirement).getName());
			}
		}
		personal.sort(null);
		assertEquals(List.of("related 402", "software 401", "software 403"), personal);

		add.selectionChanged(new StructuredSelection(versionControl));
		add.setParentProfile(myJava);
		// A second add of the same software to the same profile must be refused with a single
		// message.
		List<String> again = answer("Software Already Exists in Profile", "OK");
		add.run();
		assertEquals(List.of("Software Already Exists in Profile"), again);
	}

	/**
	 * J14: the profile chooser, opened on the profile chosen last, can be finished at once.
	 */
	@Test
	public void j14ProfileChooserOnTheLastProfile() throws Exception
	{
		SeedData.fresh("alice");
		LazyBlueprint myJava = profiles("My Java")[0];
		// Opened with My Java as the preselected profile, so OK must be enabled without the test
		// selecting anything.
		LazyBlueprintSelectionDialog dialog = new LazyBlueprintSelectionDialog(shell, "Choose the profile to add this software to.", myJava, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertTrue(Widgets.find(dialog.getShell(), Button.class, "OK").isEnabled());
		dialog.close();
	}

	/**
	 * J14: the implied-software question opens on software whose title holds an ampersand and a
	 * less-than sign.
	 */
	@Test
	public void j14ImpliedSoftwareQuestionOnATitleWithMarkup()
	{
		SeedData.fresh("alice");
		RealmSoftware software = new RealmSoftware();
		// The dialog must still open and take its title when the software title holds these
		// characters.
		software.setTitle("Build & <Test>");
		AddImpliedRealmSoftwareFormDialog dialog = new AddImpliedRealmSoftwareFormDialog(shell, software, Set.of());
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertEquals("Add Software", dialog.getShell().getText());
		dialog.close();
	}

	/**
	 * J14: an add stopped after the profile was chosen (the profile busy, the implied software
	 * declined) keeps no target: the next add asks for the profile again.
	 */
	@Test
	public void j14StoppedAddAsksForTheProfileAgain() throws Exception
	{
		SeedData.fresh("alice");
		LazyBlueprint myJava = profiles("My Java")[0];
		AddSoftwareToLazyBlueprintAction add = new AddSoftwareToLazyBlueprintAction(new TreeViewer(shell));
		RealmSoftware junit = ModelServices.getInstance().getSoftware(403);
		// setBusy is not public, so reflection marks the profile busy; the add must then stop at
		// the warning after the profile is chosen.
		Method busy = TransientContext.class.getDeclaredMethod("setBusy", boolean.class);
		busy.setAccessible(true);
		busy.invoke(myJava.getTransientContext(), true);
		add.selectionChanged(new StructuredSelection(junit));
		List<String> chosen = chooseProfile();
		List<String> warned = answer("Profile Being Updated", "OK");
		add.run();
		// The busy flag is cleared right away so the later adds find the profile free.
		busy.invoke(myJava.getTransientContext(), false);
		assertEquals(List.of("Select Profile"), chosen);
		assertEquals(List.of("Profile Being Updated"), warned);

		// Second stop: related software is skipped, then the implied software is declined.
		add.selectionChanged(new StructuredSelection(ModelServices.getInstance().getSoftware(401)));
		chosen = chooseProfile();
		answer("Select Related Software", "Skip");
		List<String> declined = answer("Add Software", "No");
		add.run();
		assertEquals(List.of("Select Profile"), chosen);
		assertEquals(List.of("Add Software"), declined);

		// The third add must ask for the profile again instead of reusing the one chosen before;
		// cancelling leaves no catalog software among the personal requirements.
		add.selectionChanged(new StructuredSelection(junit));
		List<String> asked = answer("Select Profile", "Cancel");
		answer("Software Added", "OK");
		add.run();
		assertEquals(List.of("Select Profile"), asked);
		assertTrue(myJava.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL).stream()
				.noneMatch(r -> r instanceof ClientBlueprintRequiredSoftware));
	}

	/**
	 * J15: the realm's public sites are listed; a site, once read, shows its category with its
	 * features.
	 */
	@Test
	public void j15BrowsePublicUpdateSites()
	{
		SeedData.fresh("alice");
		TreeViewer viewer = new TreeViewer(shell);
		CustomUpdateSitesContentProvider sites = new CustomUpdateSitesContentProvider(viewer);
		Object[] roots = sites.getElements(ModelServices.getInstance().getRealm());
		List<String> names = new ArrayList<String>();
		for (Object root : roots)
		{
			names.add(((RealmUpdateSite) root).getName());
		}
		names.sort(null);
		assertEquals(List.of("Example Extras", "Example Tools"), names);

		// The index is picked by name, so the order of the roots does not matter.
		RealmUpdateSite site = (RealmUpdateSite) roots["Example Tools".equals(((RealmUpdateSite) roots[0]).getName()) ? 0 : 1];
		// While a site loads, its first child is a String; waitFor polls until real children
		// replace it.
		waitFor(() -> !(sites.getChildren(site)[0] instanceof String));
		Object category = sites.getChildren(site)[0];
		List<String> features = new ArrayList<String>();
		for (Object feature : sites.getChildren(category))
		{
			features.add(((IInstallableUnit) ((LightweightTreeWrapper) feature).getModel()).getId());
		}
		features.sort(null);
		assertEquals(List.of("org.example.tools.builder.feature.group", "org.example.tools.editor.feature.group",
				"org.example.tools.viewer.feature.group"), features);
	}

	/**
	 * J16: a feature of a public site can be dragged (it used to be refused at drag start), and
	 * adding it puts the site and the feature into the profile's personal software.
	 */
	@Test
	public void j16AddUpdateSiteFeature() throws Exception
	{
		SeedData.fresh("alice");
		LazyBlueprint myJava = profiles("My Java")[0];
		TreeViewer viewer = new TreeViewer(shell);
		CustomUpdateSitesContentProvider sites = new CustomUpdateSitesContentProvider(viewer);
		RealmUpdateSite tools = null;
		for (Object root : sites.getElements(ModelServices.getInstance().getRealm()))
		{
			if ("Example Tools".equals(((RealmUpdateSite) root).getName()))
			{
				tools = (RealmUpdateSite) root;
			}
		}
		// Copied into an effectively final local because the lambda below cannot capture tools,
		// which is reassigned in the loop.
		RealmUpdateSite site = tools;
		waitFor(() -> !(sites.getChildren(site)[0] instanceof String));
		LightweightTreeWrapper builder = null;
		for (Object feature : sites.getChildren(sites.getChildren(site)[0]))
		{
			if ("org.example.tools.builder.feature.group".equals(((IInstallableUnit) ((LightweightTreeWrapper) feature).getModel()).getId()))
			{
				builder = (LightweightTreeWrapper) feature;
			}
		}
		IInstallableUnit unit = (IInstallableUnit) builder.getModel();
		// The same reason applies to builder, which the drag lambda needs.
		LightweightTreeWrapper dragged = builder;

		DragSourceEvent event = dragEvent(shell);
		// A drag start that refuses sets doit to false, so doit must stay true for a feature row.
		new BlueprintAndSoftwareDragListener(() -> dragged).dragStart(event);
		assertTrue(event.doit);

		// The site entry is added first, then the feature under that personal site; the feature's
		// name must then be among the personal capabilities.
		ClientBlueprintUpdateSite personalSite = ModelServices.getInstance().addUpdateSiteToBlueprint(myJava, site, true, false);
		ModelServices.getInstance().addFeatureToBlueprint(myJava, unit, personalSite, true);
		List<String> personal = new ArrayList<String>();
		for (ClientBlueprintRequirement requirement : myJava.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL))
		{
			if (requirement instanceof ClientBlueprintRequiredCapability)
			{
				personal.add(((ClientBlueprintRequiredCapability) requirement).getName());
			}
		}
		assertTrue(personal.contains("org.example.tools.builder.feature.group"), personal.toString());
	}

	/**
	 * J17: the profiles shared with Alice, directly or through her group, each listed once.
	 */
	@Test
	public void j17BrowseSharedWithYou() throws Exception
	{
		SeedData.fresh("alice");
		// One row comes from a direct member grant and one from a group grant; sharedWithAlice's
		// title order puts the member row first.
		Object[] rows = new SharedWithYouNavigationFolderContentProvider().getElements(sharedWithAlice());
		assertEquals(2, rows.length);
		assertTrue(rows[0] instanceof RealmCustomizedBlueprintAuthorizedMember);
		assertTrue(rows[1] instanceof RealmCustomizedBlueprintAuthorizedGroup);
		assertEquals(List.of("Java Team Profile", "Shared Tools"), titles(new Object[] { shared(rows[0]), shared(rows[1]) }));
	}

	/**
	 * J18: a profile shared through Alice's group joins My Profiles under its own title and cannot
	 * be added twice; the Freelance-only Java Team Profile is refused.
	 */
	@Test
	public void j18AddSharedProfile() throws Exception
	{
		SeedData.fresh("alice");
		profiles("My Java");
		Object[] rows = sharedWithAlice();
		UseRealmCustomizedBlueprintAction add = new UseRealmCustomizedBlueprintAction(new TreeViewer(shell));
		add.selectionChanged(new StructuredSelection(rows[1]));
		assertTrue(add.isEnabled());
		// Adding is asynchronous, so waitFor polls the monitor until it holds two profiles.
		add.run();
		LazyBlueprintsMonitor monitor = ModelServices.getInstance().getBlueprintsMonitor();
		waitFor(() -> monitor.getBlueprints().length == 2);
		profiles("My Java", "Shared Tools");
		add.selectionChanged(new StructuredSelection(rows[1]));
		// The same shared row is disabled once its profile is in My Profiles.
		assertFalse(add.isEnabled());

		add.selectionChanged(new StructuredSelection(rows[0]));
		// The Freelance-only profile is refused with one dialog, and the count stays at two.
		List<String> shown = closeNextDialog();
		add.run();
		assertEquals(1, shown.size());
		assertEquals(2, monitor.getBlueprints().length);
	}

	/**
	 * J11, J14, J16, J18: a drop that brings no data of a transfer's type gives no dragged item.
	 */
	@Test
	public void dropsWithoutTransferData()
	{
		// An empty TransferData carries no native data, so each transfer must return null rather
		// than fail.
		assertNull(RealmBlueprintTransfer.getInstance().nativeToJava(new TransferData()));
		assertNull(RealmSoftwareTransfer.getInstance().nativeToJava(new TransferData()));
		assertNull(InstallableUnitTransfer.getInstance().nativeToJava(new TransferData()));
		assertNull(LightweightTreeWrapperTransfer.getInstance().nativeToJava(new TransferData()));
		assertNull(RealmCustomizedBlueprintTransfer.getInstance().nativeToJava(new TransferData()));
	}

	/**
	 * J31: a bookmark with a taken name or a bad URL cannot be added; a good one is added and
	 * shown, then deleted after confirmation; Refresh shows a site's features.
	 */
	@Test
	public void j31Bookmarks() throws Exception
	{
		Path data = SeedData.fresh("alice");
		UpdateSiteManagementDialog dialog = new UpdateSiteManagementDialog(shell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell bookmarks = dialog.getShell();
		Tree tree = Widgets.find(bookmarks, Tree.class, null);
		// One bookmark exists at start, from the seed.
		assertEquals(1, tree.getItemCount());

		// A file URI to the tools site under the working folder's stubs data.
		String tools = Path.of("stubs/data/updatesites/tools").toUri().toString();
		List<Boolean> offered = new ArrayList<Boolean>();
		// The New Custom Update Site dialog opens inside the Add... handler and blocks, so a timer
		// queued beforehand drives it; offered records OK's state after each edit.
		Display.getDefault().timerExec(100, () -> {
			Shell add = Widgets.find("New Custom Update Site");
			Text name = Widgets.find(add, Text.class, null);
			Text url = (Text) next(name, Text.class);
			Button ok = Widgets.find(add, Button.class, "OK");
			// First a good URL with My Extras, a name the bookmarks already hold, so OK is off;
			// then a bad URL with a new name, also off; then both good, so OK is on.
			url.setText(tools);
			name.setText("My Extras");
			offered.add(ok.isEnabled());
			url.setText("bad url:%zz");
			name.setText("Tools Bookmark");
			offered.add(ok.isEnabled());
			url.setText(tools);
			offered.add(ok.isEnabled());
			ok.notifyListeners(SWT.Selection, new Event());
		});
		Widgets.find(bookmarks, Button.class, "Add...").notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of(false, false, true), offered);
		assertEquals(2, tree.getItemCount());
		assertTrue(Files.readString(data).contains("name=\"Tools Bookmark\""));

		select(tree, "Tools Bookmark");
		// Delete asks for confirmation; Yes removes both the row and the saved entry.
		List<String> shown = answer("Delete Update Site", "Yes");
		Widgets.find(bookmarks, Button.class, "Delete").notifyListeners(SWT.Selection, new Event());
		assertEquals(List.of("Delete Update Site"), shown);
		assertEquals(1, tree.getItemCount());
		assertFalse(Files.readString(data).contains("name=\"Tools Bookmark\""));

		select(tree, "My Extras");
		// Refresh loads the site in the background, so waitFor polls until the first row is
		// expanded and its first child starts with Example Extras.
		Widgets.find(bookmarks, Button.class, "Refresh").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> tree.getItem(0).getExpanded() && tree.getItem(0).getItemCount() > 0
				&& tree.getItem(0).getItem(0).getText().startsWith("Example Extras"));
		dialog.close();
	}

	// ---- helpers

	/**
	 * The navigation folder of the current realm with the given name.
	 */
	private static NavigationFolder folder(String name)
	{
		// Breadth-first walk from the navigation root; the first folder with the name wins.
		List<NavigationFolder> open = new ArrayList<NavigationFolder>(List.of(ModelServices.getInstance().getNavigationRoot()));
		while (!open.isEmpty())
		{
			NavigationFolder folder = open.remove(0);
			if (name.equals(folder.getName()))
			{
				return folder;
			}
			open.addAll(folder.getChildren());
		}
		throw new AssertionError("no folder " + name);
	}

	/**
	 * Asks the server, as the Shared with You page does, for the profiles shared with Alice.
	 */
	private static Object[] sharedWithAlice() throws Exception
	{
		RealmMember alice = ModelServices.getInstance().getCurrentUser();
		// The current user's model object is a proxy whose context runs the server query
		// sharedWithMember with the user's id.
		ExecuteResult result = ((IModelProxy) alice).$MAYNSTALL_getModelObjectMeta().getContext()
				.execute(RealmMember.class, "sharedWithMember", new String[] { String.valueOf(alice.getId()) });
		Object[] rows = result.getDirectObjects();
		// Sorted by the shared profile's title, so callers can rely on fixed indexes.
		Arrays.sort(rows, (a, b) -> shared(a).getTitle().compareTo(shared(b).getTitle()));
		return rows;
	}

	/**
	 * A row that is not a member grant is cast as a group grant; both kinds lead to the shared
	 * blueprint.
	 */
	private static RealmCustomizedBlueprint shared(Object row)
	{
		return row instanceof RealmCustomizedBlueprintAuthorizedMember ? ((RealmCustomizedBlueprintAuthorizedMember) row).getBlueprint()
				: ((RealmCustomizedBlueprintAuthorizedGroup) row).getBlueprint();
	}

	/**
	 * Wrappers are unwrapped first; profiles, software and categories give their titles, and
	 * anything else gives its string form.
	 */
	private static String title(Object element)
	{
		if (element instanceof LightweightTreeWrapper)
		{
			element = ((LightweightTreeWrapper) element).getModel();
		}
		if (element instanceof IRealmBlueprint)
		{
			return ((IRealmBlueprint) element).getTitle();
		}
		if (element instanceof RealmSoftware)
		{
			return ((RealmSoftware) element).getTitle();
		}
		if (element instanceof RealmCategory)
		{
			return ((RealmCategory) element).getTitle();
		}
		return String.valueOf(element);
	}

	/**
	 * For example, rows titled B, A, B give [A, B], since the TreeSet sorts and drops duplicates.
	 */
	private static List<String> titles(Object[] elements)
	{
		List<String> titles = new ArrayList<String>();
		for (Object element : elements)
		{
			titles.add(title(element));
		}
		return new ArrayList<String>(new TreeSet<String>(titles));
	}

	/**
	 * Returns the first element whose title, after unwrapping, matches exactly.
	 */
	private static Object find(Object[] elements, String title)
	{
		for (Object element : elements)
		{
			if (title.equals(title(element)))
			{
				return element;
			}
		}
		throw new AssertionError("no " + title);
	}

	/**
	 * Syncs the current user's profiles with the server and returns them in the order of the
	 * given titles, checking them.
	 */
	private static LazyBlueprint[] profiles(String... titles) throws Exception
	{
		List<LazyBlueprint> found = sync();
		// Titles are compared as sorted sets, so order does not matter, but duplicate titles
		// collapse into one.
		assertEquals(new TreeSet<String>(Arrays.asList(titles)).toString(), new TreeSet<String>(
				found.stream().map(LazyBlueprint::toString).toList()).toString());
		LazyBlueprint[] inOrder = new LazyBlueprint[titles.length];
		// The result follows the caller's order; if two profiles share a title, the last one found
		// fills the slot.
		for (int i = 0; i < titles.length; i++)
		{
			for (LazyBlueprint profile : found)
			{
				if (profile.toString().equals(titles[i]))
				{
					inOrder[i] = profile;
				}
			}
		}
		return inOrder;
	}

	/**
	 * Syncs the current user's profiles with the server and returns them.
	 */
	private static List<LazyBlueprint> sync() throws Exception
	{
		return new ArrayList<LazyBlueprint>(Arrays.asList(SeedData.syncProfiles()));
	}

	/**
	 * The launcher log of a run profile, or "" before it exists.
	 */
	private String log(String id)
	{
		try
		{
			return Files.readString(home.resolve("installs").resolve(id).resolve(LaunchService.LOG_FILE));
		}
		catch (Exception e)
		{
			// Any read failure counts as empty, which lets waitFor keep polling for a log that a
			// launch writes later.
			return "";
		}
	}

	/**
	 * A drag start event, as SWT makes it (its event class is not public).
	 */
	private static DragSourceEvent dragEvent(Control widget) throws Exception
	{
		// DNDEvent and the DragSourceEvent constructor that takes it are both opened by
		// reflection; the widget is set and doit starts true, as at a real drag start.
		Class<?> type = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor<?> make = type.getDeclaredConstructor();
		make.setAccessible(true);
		Constructor<DragSourceEvent> wrap = DragSourceEvent.class.getDeclaredConstructor(type);
		wrap.setAccessible(true);
		Event dnd = (Event) make.newInstance();
		dnd.widget = widget;
		DragSourceEvent event = wrap.newInstance(dnd);
		event.doit = true;
		return event;
	}

	private static void select(Tree tree, String prefix)
	{
		for (TreeItem item : tree.getItems())
		{
			if (item.getText().startsWith(prefix))
			{
				// tree.setSelection sends no event, so a Selection event carrying the item is sent
				// to run the dialog's selection handling.
				tree.setSelection(item);
				Event event = new Event();
				event.item = item;
				tree.notifyListeners(SWT.Selection, event);
				return;
			}
		}
		throw new AssertionError("no row " + prefix);
	}

	/**
	 * Picks the first profile in the next profile chooser the code under test opens; returns the
	 * titles.
	 */
	private static List<String> chooseProfile()
	{
		List<String> shown = new ArrayList<String>();
		// The handler runs when the chooser opens: it records the title, selects row 0 and presses
		// OK.
		Widgets.whenOpen("Select Profile", chooser -> {
			shown.add(chooser.getText());
			Widgets.find(chooser, Table.class, null).setSelection(0);
			Widgets.find(chooser, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
		});
		return shown;
	}

	/**
	 * Closes the next dialog the code under test opens, whatever its title; returns the titles.
	 */
	private List<String> closeNextDialog()
	{
		return answer("", null);
	}

	/**
	 * The next control of the type after the given one among its siblings.
	 */
	private static Control next(Control control, Class<? extends Control> type)
	{
		Control[] siblings = control.getParent().getChildren();
		// The search starts just after the control's own index and returns null if no later
		// sibling has the type; a control that is not a child gives -1, so the search starts at
		// the first sibling.
		for (int i = Arrays.asList(siblings).indexOf(control) + 1; i < siblings.length; i++)
		{
			if (type.isInstance(siblings[i]))
			{
				return siblings[i];
			}
		}
		return null;
	}
}
