package com.privavik.pulse.client.common.collab.ui.tab.software;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabsService;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.tools.explorer.ui.SeedData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
		Path data = SeedData.fresh("alice");
		System.setProperty("explorer.home", Files.createTempDirectory("explorer-home").toString());
		LazyBlueprint myJava = syncedProfiles()[0];
		assertEquals("My Java", myJava.toString());

		List<String> names = new ArrayList<String>();
		AbstractClientBlueprintTab softwareTab = null;
		for (AbstractClientBlueprintTab tab : ClientBlueprintTabsService.getTabsForScope())
		{
			names.add(tab.getName());
			softwareTab = tab instanceof SoftwareTab ? tab : softwareTab;
		}
		assertEquals(List.of("Overview", "Collaboration", "Software"), names);

		// as BlueprintDetailsPage builds a tab and shows a profile
		Shell shell = new Shell(Display.getDefault());
		try
		{
			ManagedForm form = new ManagedForm(shell);
			CTabFolder folder = new CTabFolder(form.getForm().getBody(), SWT.TOP);
			CTabItem item = new CTabItem(folder, SWT.NONE);
			Composite tabContent = form.getToolkit().createComposite(folder);
			tabContent.setLayout(new GridLayout());
			item.setControl(tabContent);
			ClientBlueprintTabFormPart part = softwareTab.createFormPart();
			part.setTab(item);
			part.initialize(form);
			form.addPart(part);
			part.createContents(tabContent);
			form.setInput(myJava);
			form.refresh();

			BlueprintSoftwareSectionPart section = ((SoftwareTabFormPart) part).getSectionPart();
			RealmMemberBlueprint rmb = section.getRealmMemberBlueprint();
			assertEquals(500, rmb.getId());
			TreeViewer viewer = section.getTreeViewer();
			ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();
			Object[] categories = content.getElements(rmb);
			assertEquals(3, categories.length);
			RealmBlueprintRequiredCapability themes = (RealmBlueprintRequiredCapability) content.getChildren(categories[2])[0];
			assertEquals("org.example.extras.themes.feature.group", themes.getName());

			viewer.setSelection(new StructuredSelection(themes));
			menuItem(viewer, "Share Software").notifyListeners(SWT.Selection, new Event());

			assertTrue(rmb.getSharedRequiredCapabilities().contains(themes));
			assertTrue(rmb.getYourRequiredCapabilities().isEmpty());
			assertEquals(categories[1], content.getParent(themes));
			assertTrue(rmb.getUserUpdateSites().isEmpty());
			RealmUpdateSite site = themes.getUpdateSite();
			assertEquals(rmb.getBlueprint().getAdditionalUpdateSites(), site.getSiteSet());
			assertTrue(site.getUpdateSite().getURI().toString().endsWith("updatesites/extras/"));
			assertTrue(Files.readString(data).contains("<RealmBlueprintRequiredCapability id=\"503\" blueprint=\"501\""));
		}
		finally
		{
			shell.dispose();
		}
	}

	/**
	 * Shows the tree's context menu as a right click does and returns its enabled item with the
	 * text.
	 */
	private static MenuItem menuItem(TreeViewer viewer, String text)
	{
		Menu menu = viewer.getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems())
		{
			if (text.equals(item.getText()))
			{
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
		assertNotNull(profiles);
		return profiles;
	}
}
