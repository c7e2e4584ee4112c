/*
 * Drives a profile page's Software tab headlessly in a real SWT shell. Each test reseeds the model
 * for one user, points explorer.home at a new temporary folder and syncs the profiles. It then
 * builds the tab through openSoftwareTab as the page would. The tests act through the tab's
 * context menu, its Add drop-down and the dialogs that drop-down opens, then check the blueprint
 * model, the merged p2 requirements and the saved model file. Dialog handlers are registered
 * before the menu item that opens the dialog is fired, and the tree helpers pump the display and
 * fire expand events until lazily loaded update-site content appears.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabsService;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmSoftwareRequiredCapability;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.UpdateSite;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.SeedData;
import com.privavik.pulse2.tools.explorer.ui.Widgets;
import com.privavik.pulse2.tools.explorer.ui.dialogs.SelectUpdateSiteFeatureDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.ProfileDialogJobsTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.ManagedForm;
import org.junit.jupiter.api.Test;

/**
 * J45 (second half): a profile's software list, the Software tab of the profile page.
 */
public class SoftwareListJobsTest
{
	/**
	 * The Software tab, opened on Alice's profile as the profile page opens its tabs, shows her
	 * personal software; Share Software from its menu moves it and its update site to the
	 * profile's shared blueprint.
	 */
	@Test
	public void shareSoftwareFromTheSoftwareTab() throws Exception
	{
		// The returned path is the file the model is saved to; the last assertion reads it back to
		// see that the share was written.
		Path data = SeedData.fresh("alice");
		// Each test gets its own empty explorer.home before syncing, so the sync starts without
		// profile files from an earlier test.
		System.setProperty("explorer.home", Files.createTempDirectory("explorer-home").toString());
		LazyBlueprint myJava = syncedProfiles()[0];
		assertEquals("My Java", myJava.toString());

		Shell shell = new Shell(Display.getDefault());
		try
		{
			BlueprintSoftwareSectionPart section = openSoftwareTab(shell, myJava);
			RealmMemberBlueprint rmb = section.getRealmMemberBlueprint();
			assertEquals(500, rmb.getId());
			TreeViewer viewer = section.getTreeViewer();
			ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();
			// The root yields three category nodes; index 2 holds the personal entries, and the
			// checks after sharing show that index 1 holds the shared ones.
			Object[] categories = content.getElements(rmb);
			assertEquals(3, categories.length);
			RealmBlueprintRequiredCapability themes = (RealmBlueprintRequiredCapability) content.getChildren(categories[2])[0];
			assertEquals("org.example.extras.themes.feature.group", themes.getName());

			// Selection comes before the menu is shown, since menuItem fails unless Share Software
			// is enabled for the current selection.
			viewer.setSelection(new StructuredSelection(themes));
			menuItem(viewer, "Share Software").notifyListeners(SWT.Selection, new Event());

			// Sharing moves the same object: it is now among the shared capabilities, the personal
			// list is empty, and the content provider reports the shared category as its parent.
			assertTrue(rmb.getSharedRequiredCapabilities().contains(themes));
			assertTrue(rmb.getYourRequiredCapabilities().isEmpty());
			assertEquals(categories[1], content.getParent(themes));
			// The capability's update site moved with it: no user sites remain, and the site now
			// belongs to the blueprint's additional site set.
			assertTrue(rmb.getUserUpdateSites().isEmpty());
			RealmUpdateSite site = themes.getUpdateSite();
			assertEquals(rmb.getBlueprint().getAdditionalUpdateSites(), site.getSiteSet());
			assertTrue(site.getUpdateSite().getURI().toString().endsWith("updatesites/extras/"));
			// The saved XML records the moved capability under the shared blueprint, with the ids
			// the seed data assigns.
			assertTrue(Files.readString(data).contains("<RealmBlueprintRequiredCapability id=\"503\" blueprint=\"501\""));
		}
		finally
		{
			shell.dispose();
		}
	}

	/**
	 * Issue 18: the Software tab's "Add..." drop-down opens "Select Features" on the profile with
	 * its own features checked; two newly checked features join the profile (listed in the tab and
	 * required by the profile that is installed), an unchecked one of its own leaves it.
	 */
	@Test
	public void addAndRemoveFeaturesFromUpdateSites() throws Exception
	{
		SeedData.fresh("alice");
		System.setProperty("explorer.home", Files.createTempDirectory("explorer-home").toString());
		LazyBlueprint myJava = syncedProfiles()[0];
		ModelServices services = ModelServices.getInstance();
		// Bookmarks the seed's update site with id 40 so that Select Features has that site's
		// features to list.
		services.addFavoriteUpdateSite("Example Tools", ((UpdateSite) services.getModelContext().get(UpdateSite.class, 40)).getURI());
		Shell shell = new Shell(Display.getDefault());
		try
		{
			BlueprintSoftwareSectionPart section = openSoftwareTab(shell, myJava);
			RealmMemberBlueprint rmb = section.getRealmMemberBlueprint();
			ITreeContentProvider content = (ITreeContentProvider) section.getTreeViewer().getContentProvider();

			List<String> checkedAtStart = new ArrayList<String>();
			// The handler must be in place before runAddFeature fires the menu item that opens the
			// dialog; it records the features checked at start, checks two more and presses OK.
			ProfileDialogJobsTest.whenShell("Select Features", dialog -> {
				Tree tree = ProfileDialogJobsTest.find(dialog, Tree.class).get(0);
				checkedAtStart.addAll(checkedFeatures(tree));
				check(tree, "org.example.tools.viewer.feature.group", true);
				check(tree, "org.example.tools.builder.feature.group", true);
				ProfileDialogJobsTest.press(ProfileDialogJobsTest.button(dialog, "OK"));
			});
			runAddFeature(section);
			// At start only the profile's own features are checked, sorted by id.
			assertEquals(List.of("org.example.extras.themes.feature.group", "org.example.tools.editor.feature.group"), checkedAtStart);
			Set<String> personal = new TreeSet<String>();
			for (Object listed : content.getChildren(content.getElements(rmb)[2]))
			{
				// Children of the personal category that are not capabilities are counted as an
				// empty name; the set keeps one such entry however many there are.
				personal.add(listed instanceof RealmBlueprintRequiredCapability ? ((RealmBlueprintRequiredCapability) listed).getName() : "");
			}
			assertEquals(Set.of("", "org.example.extras.themes.feature.group", "org.example.tools.viewer.feature.group",
					"org.example.tools.builder.feature.group"), personal);
			// personalFeatures reads the profile's requirement model, so this shows the change
			// reached what gets installed and not only the tree.
			assertEquals(Set.of("org.example.extras.themes.feature.group", "org.example.tools.viewer.feature.group",
					"org.example.tools.builder.feature.group"), personalFeatures(myJava));

			// The second opening unchecks one of the profile's own features, and OK removes it
			// from the personal requirements.
			ProfileDialogJobsTest.whenShell("Select Features", dialog -> {
				check(ProfileDialogJobsTest.find(dialog, Tree.class).get(0), "org.example.extras.themes.feature.group", false);
				ProfileDialogJobsTest.press(ProfileDialogJobsTest.button(dialog, "OK"));
			});
			runAddFeature(section);
			assertEquals(Set.of("org.example.tools.viewer.feature.group", "org.example.tools.builder.feature.group"), personalFeatures(myJava));
			// Two personal capabilities are left after the removal.
			assertEquals(2, rmb.getYourRequiredCapabilities().size());
		}
		finally
		{
			shell.dispose();
		}
	}

	/**
	 * In "Select Features", checking a category leaves unchecked a category of the same site
	 * that shows no feature (it lists a plug-in only).
	 */
	@Test
	public void categoryWithoutFeaturesStaysUnchecked() throws Exception
	{
		SeedData.fresh("alice");
		// The site is a folder holding only content.xml: category tools lists a feature group, and
		// category docs lists only the plain unit d, so no feature row can appear under docs.
		Path site = Files.createTempDirectory("site");
		Files.writeString(site.resolve("content.xml"), "<repository><units>" + category("tools", "t.feature.group") + category("docs", "d")
				+ "<unit id='t.feature.group' version='1.0.0'/><unit id='d' version='1.0.0'/></units></repository>");
		ModelServices.getInstance().addFavoriteUpdateSite("Docs and Tools", site.toUri());
		SelectUpdateSiteFeatureDialog dialog = new SelectUpdateSiteFeatureDialog(null, null);
		// A non-blocking open lets the test drive the dialog and close it itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Tree tree = ProfileDialogJobsTest.find(dialog.getShell(), Tree.class).get(0);
		TreeItem tools = categoryItem(tree, "tools");
		// setChecked sends no event, so clickCheck follows it to run the dialog's check handling
		// as a real click would.
		tools.setChecked(true);
		Widgets.clickCheck(tree, tools);
		assertFalse(categoryItem(tree, "docs").getChecked());
		dialog.close();
	}

	/**
	 * Issue 22: on Bob's Version Control the tab's "Add Related Software..." opens "Select Related
	 * Software" unchecked; both checked join the profile with Version Control as their master and
	 * install as units; reopened they start checked, and SVN Connector unchecked leaves. Example
	 * Viewer, which has no related software, leaves the action disabled.
	 */
	@Test
	public void addAndRemoveRelatedSoftware() throws Exception
	{
		SeedData.fresh("bob");
		System.setProperty("explorer.home", Files.createTempDirectory("explorer-home").toString());
		LazyBlueprint sharedTools = syncedProfiles()[1];
		assertEquals("Shared Tools", sharedTools.toString());
		Shell shell = new Shell(Display.getDefault());
		try
		{
			BlueprintSoftwareSectionPart section = openSoftwareTab(shell, sharedTools);
			RealmMemberBlueprint rmb = section.getRealmMemberBlueprint();
			ITreeContentProvider content = (ITreeContentProvider) section.getTreeViewer().getContentProvider();
			// The first child of category 0 is the viewer feature, which has no related software,
			// so the action must be disabled while it is selected.
			Object viewer = content.getChildren(content.getElements(rmb)[0])[0];
			section.getTreeViewer().setSelection(new StructuredSelection(viewer));
			assertTrue(!addMenuItem(section, "Add Related Software...").isEnabled());
			// Category 2 holds the personal entries; its first entry is the Version Control
			// software that the related items attach to.
			RealmBlueprintRequiredCapability versionControl = (RealmBlueprintRequiredCapability) content.getChildren(content.getElements(rmb)[2])[0];
			section.getTreeViewer().setSelection(new StructuredSelection(versionControl));

			List<String> checkedAtStart = new ArrayList<String>();
			ProfileDialogJobsTest.whenShell("Select Related Software", dialog -> {
				Table table = ProfileDialogJobsTest.find(dialog, Table.class).get(0);
				// checkRelated returns the names that were checked before its own click, so
				// checkedAtStart captures the dialog's initial state, which is empty on this first
				// opening.
				checkedAtStart.addAll(checkRelated(table, "402", true));
				checkRelated(table, "org.example.extras.spellcheck.feature.group", true);
				ProfileDialogJobsTest.press(ProfileDialogJobsTest.button(dialog, "OK"));
			});
			addMenuItem(section, "Add Related Software...").notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of(), checkedAtStart);
			Set<String> related = new TreeSet<String>();
			for (Object capability : rmb.getYourRequiredCapabilities())
			{
				// Related entries are matched by identity, so each must hold this exact capability
				// instance as its master.
				if (((RealmBlueprintRequiredCapability) capability).getMaster() == versionControl)
				{
					related.add(((RealmBlueprintRequiredCapability) capability).getName());
				}
			}
			assertEquals(Set.of("402", "org.example.extras.spellcheck.feature.group"), related);
			Set<String> installed = new TreeSet<String>();
			// P2Bridge turns the merged requirements of all scopes into p2 capabilities; each is
			// keyed as namespace plus name, and the newly added spellcheck feature must be among
			// them.
			for (IRequiredCapability capability : P2Bridge.getRequiredCapabilities(sharedTools.getMergedRequirements(), sharedTools.getCatalog()))
			{
				installed.add(capability.getNamespace() + " " + capability.getName());
			}
			assertEquals(Set.of("org.eclipse.equinox.p2.iu org.example.tools.viewer.feature.group", "org.eclipse.equinox.p2.iu org.example.tools.editor.feature.group",
					"org.eclipse.equinox.p2.iu org.example.tools.builder.feature.group", "org.eclipse.equinox.p2.iu org.example.extras.spellcheck.feature.group"), installed);

			ProfileDialogJobsTest.whenShell("Select Related Software", dialog -> {
				Table table = ProfileDialogJobsTest.find(dialog, Table.class).get(0);
				// On reopening, this call records both related items as checked, then unchecks
				// 402.
				checkedAtStart.addAll(checkRelated(table, "402", false));
				ProfileDialogJobsTest.press(ProfileDialogJobsTest.button(dialog, "OK"));
			});
			// Version Control is selected again before the second run, because the action's
			// enablement follows the selection, as the disabled case above shows.
			section.getTreeViewer().setSelection(new StructuredSelection(versionControl));
			addMenuItem(section, "Add Related Software...").notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of("402", "org.example.extras.spellcheck.feature.group"), checkedAtStart);
			// Two personal capabilities remain, and no personal requirement key ends in /402, so
			// the unchecked item left the profile's requirements as well.
			assertEquals(2, rmb.getYourRequiredCapabilities().size());
			for (ClientBlueprintRequirement requirement : sharedTools.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL))
			{
				assertTrue(!requirement.getKey().endsWith("/402"), requirement.getKey());
			}
		}
		finally
		{
			shell.dispose();
		}
	}

	/**
	 * Builds the Software tab in the shell as BlueprintDetailsPage builds a tab and shows the
	 * profile in it; returns its section.
	 */
	private static BlueprintSoftwareSectionPart openSoftwareTab(Shell shell, LazyBlueprint profile) throws Exception
	{
		List<String> names = new ArrayList<String>();
		AbstractClientBlueprintTab softwareTab = null;
		// The service must return exactly these three tabs in this order; the loop keeps the last
		// SoftwareTab it meets as the tab to build.
		for (AbstractClientBlueprintTab tab : ClientBlueprintTabsService.getTabsForScope())
		{
			names.add(tab.getName());
			softwareTab = tab instanceof SoftwareTab ? tab : softwareTab;
		}
		assertEquals(List.of("Overview", "Collaboration", "Software"), names);
		// The tab is built inside a ManagedForm on the shell, with one CTabItem whose composite
		// the part fills.
		ManagedForm form = new ManagedForm(shell);
		CTabFolder folder = new CTabFolder(form.getForm().getBody(), SWT.TOP);
		CTabItem item = new CTabItem(folder, SWT.NONE);
		Composite tabContent = form.getToolkit().createComposite(folder);
		tabContent.setLayout(new GridLayout());
		item.setControl(tabContent);
		ClientBlueprintTabFormPart part = softwareTab.createFormPart();
		// The part is given its tab and its form before it is added and before it creates its
		// controls.
		part.setTab(item);
		part.initialize(form);
		form.addPart(part);
		part.createContents(tabContent);
		// setInput hands the profile to every part of the form, and refresh then fills the
		// section's tree from it.
		form.setInput(profile);
		form.refresh();
		// The cast relies on the SoftwareTab's part being a SoftwareTabFormPart; any other type
		// fails with ClassCastException.
		return ((SoftwareTabFormPart) part).getSectionPart();
	}

	/**
	 * Chooses "Add Feature from Update Site..." from the section's "Add..." drop-down.
	 */
	private static void runAddFeature(BlueprintSoftwareSectionPart section)
	{
		addMenuItem(section, "Add Feature from Update Site...").notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Shows the section's "Add..." drop-down and returns its item with the text.
	 */
	private static MenuItem addMenuItem(BlueprintSoftwareSectionPart section, String text)
	{
		ToolBar toolBar = section.getSection().getToolBarManager().getControl();
		// The first item of the section toolbar must be an ActionContributionItem whose action has
		// a menu creator; that item is the Add drop-down.
		IMenuCreator addMenu = ((ActionContributionItem) section.getSection().getToolBarManager().getItems()[0]).getAction().getMenuCreator();
		Menu menu = addMenu.getMenu(toolBar);
		// Sending SWT.Show runs the menu's show listeners as opening the drop-down would, so any
		// filling or enabling done on show happens before the items are read.
		menu.notifyListeners(SWT.Show, new Event());
		// Unlike menuItem, this does not assert that the item is enabled, so a caller can check a
		// disabled item.
		for (MenuItem item : menu.getItems())
		{
			if (text.equals(item.getText()))
			{
				return item;
			}
		}
		throw new AssertionError("no " + text);
	}

	/**
	 * Returns the names of the checked related software, sorted, then checks or unchecks the
	 * named one as a click on its box does.
	 */
	private static List<String> checkRelated(Table table, String name, boolean checked)
	{
		List<String> names = new ArrayList<String>();
		TableItem named = null;
		for (TableItem item : table.getItems())
		{
			// Each row's data is a RealmSoftwareRequiredCapability whose name is matched; if
			// several rows match, the last one wins.
			String itemName = ((RealmSoftwareRequiredCapability) item.getData()).getName();
			named = name.equals(itemName) ? item : named;
			if (item.getChecked())
			{
				names.add(itemName);
			}
		}
		// Sorting happens before the click, so the returned list shows the checked state as it was
		// found.
		Collections.sort(names);
		named.setChecked(checked);
		Widgets.clickCheck(table, named);
		return names;
	}

	/**
	 * Waits until the dialog's sites are loaded, then returns the ids of the checked features.
	 */
	private static List<String> checkedFeatures(Tree tree)
	{
		List<String> checked = new ArrayList<String>();
		// features waits for the sites to load, so the list is read only once feature rows exist.
		for (TreeItem item : features(tree))
		{
			if (item.getChecked())
			{
				// Each feature row wraps an IInstallableUnit, and its id is the name the tests
				// compare.
				checked.add(((IInstallableUnit) ((LightweightTreeWrapper) item.getData()).getModel()).getId());
			}
		}
		Collections.sort(checked);
		return checked;
	}

	/**
	 * Checks or unchecks a feature as a click on its box does.
	 */
	private static void check(Tree tree, String id, boolean checked)
	{
		for (TreeItem item : features(tree))
		{
			if (id.equals(((IInstallableUnit) ((LightweightTreeWrapper) item.getData()).getModel()).getId()))
			{
				item.setChecked(checked);
				Widgets.clickCheck(tree, item);
				return;
			}
		}
		throw new AssertionError("no feature " + id);
	}

	/**
	 * Expands the tree and returns the items of the features, once the sites' features are loaded.
	 */
	private static List<TreeItem> features(Tree tree)
	{
		List<TreeItem> features = new ArrayList<TreeItem>();
		// Runs up to 100 passes, each draining pending display events so that background loading
		// can post its rows, then collecting again from scratch; it stops once four feature rows
		// exist. If fewer ever appear, the shorter list is returned and a missing feature fails in
		// the caller.
		for (int tries = 0; tries < 100 && features.size() < 4; tries++)
		{
			// The list is cleared on each pass so rows seen in earlier passes are not counted
			// twice.
			features.clear();
			while (tree.getDisplay().readAndDispatch())
			{
			}
			collectFeatures(tree.getItems(), features);
		}
		return features;
	}

	/**
	 * Walks every item depth-first, keeping those that wrap a unit whose id ends in
	 * .feature.group, and expands each item on the way, whatever its data.
	 */
	private static void collectFeatures(TreeItem[] items, List<TreeItem> features)
	{
		for (TreeItem item : items)
		{
			if (item.getData() instanceof LightweightTreeWrapper
					&& ((IInstallableUnit) ((LightweightTreeWrapper) item.getData()).getModel()).getId().endsWith(".feature.group"))
			{
				features.add(item);
			}
			item.setExpanded(true);
			// setExpanded sends no event, so SWT.Expand is fired on the tree with the item set; a
			// lazy viewer can then create the children that the recursion visits next.
			Event event = new Event();
			event.item = item;
			item.getParent().notifyListeners(SWT.Expand, event);
			collectFeatures(item.getItems(), features);
		}
	}

	/**
	 * A category unit of a site's content.xml that lists the member.
	 */
	private static String category(String id, String member)
	{
		// For example, category("docs", "d") gives a unit docs, marked by the p2 category
		// property, that requires unit d at exactly version 1.0.0.
		return "<unit id='" + id + "' version='1.0.0'><properties><property name='org.eclipse.equinox.p2.type.category' value='true'/></properties>"
				+ "<requires><required namespace='org.eclipse.equinox.p2.iu' name='" + member + "' range='[1.0.0,1.0.0]'/></requires></unit>";
	}

	/**
	 * Expands the tree until a site shows the category with the id, and returns its item.
	 */
	private static TreeItem categoryItem(Tree tree, String id) throws InterruptedException
	{
		// Up to 200 passes with a 20 ms pause each, about four seconds in all, while the sites
		// load.
		for (int tries = 0; tries < 200; tries++)
		{
			// collectFeatures is called only to expand the tree; the list it fills is thrown away.
			collectFeatures(tree.getItems(), new ArrayList<TreeItem>());
			// Only the second level is searched: sites at the top, with their categories directly
			// below them.
			for (TreeItem site : tree.getItems())
			{
				for (TreeItem category : site.getItems())
				{
					if (category.getData() instanceof LightweightTreeWrapper
							&& id.equals(((IInstallableUnit) ((LightweightTreeWrapper) category.getData()).getModel()).getId()))
					{
						return category;
					}
				}
			}
			while (tree.getDisplay().readAndDispatch())
			{
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no category " + id);
	}

	/**
	 * Returns the p2 units the profile requires in its personal scope.
	 */
	private static Set<String> personalFeatures(LazyBlueprint profile)
	{
		Set<String> names = new TreeSet<String>();
		for (ClientBlueprintRequirement requirement : profile.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL))
		{
			// Only requirements of type ClientBlueprintRequiredCapability are counted, by name.
			if (requirement instanceof ClientBlueprintRequiredCapability)
			{
				names.add(((ClientBlueprintRequiredCapability) requirement).getName());
			}
		}
		return names;
	}

	/**
	 * Shows the tree's context menu as a right click does and returns its enabled item with the
	 * text.
	 */
	private static MenuItem menuItem(TreeViewer viewer, String text)
	{
		// Uses the context menu that the section has set on the tree.
		Menu menu = viewer.getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems())
		{
			if (text.equals(item.getText()))
			{
				// Fails the test at once if the item is present but disabled for the current
				// selection.
				assertTrue(item.isEnabled(), text);
				return item;
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	/**
	 * Syncs the current user's profiles with the server and returns them.
	 */
	private static LazyBlueprint[] syncedProfiles() throws Exception
	{
		LazyBlueprint[] profiles = SeedData.syncProfiles();
		// A null result from the sync fails here rather than later at an index.
		assertNotNull(profiles);
		return profiles;
	}
}
