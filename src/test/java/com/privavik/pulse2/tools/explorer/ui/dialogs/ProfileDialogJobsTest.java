/*
 * Tests the profile dialogs by opening them as their callers do and checking what each one
 * produces. Each test starts from fresh seed data and then opens a dialog in one of two ways. Most
 * tests open it non-blocking through setBlockOnOpen(false). The branding test lets the code under
 * test open it modally and uses whenShell to poll for it. Widgets are found by walking the shell's
 * control tree with find and button, and are driven by sending Selection events with press or by
 * hand. Each test then checks the dialog's getters, the model, or the data file that
 * SeedData.fresh returns.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.tab.overview.OverviewTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.SeedData;
import com.privavik.pulse2.tools.explorer.ui.model.SharedWithGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.ManagedForm;
import org.junit.jupiter.api.Test;

/**
 * J41-J45: the profile dialogs, opened as their callers open them and driven to their
 * result.
 */
public class ProfileDialogJobsTest
{
	/**
	 * J41: the Overview tab opens the branding dialog on alice's profile; a name with an illegal
	 * character is refused, a valid one lands in the member blueprint and the profile's branding.
	 */
	@Test
	public void brandingFromTheOverviewTabLandsInTheProfile()
	{
		// Like every test here, it first resets to the seed data for alice.
		SeedData.fresh("alice");
		LazyBlueprint profile = profile("rmb-500");
		Shell shell = new Shell(Display.getDefault());
		ManagedForm form = new ManagedForm(shell);
		CTabFolder folder = new CTabFolder(form.getForm().getBody(), SWT.NONE);
		CTabItem item = new CTabItem(folder, SWT.NONE);
		Composite control = new Composite(folder, SWT.NONE);
		item.setControl(control);
		// The part is set up as its editor would set it up: added to the form, given its tab and
		// the profile as input, and only then asked to build its controls.
		OverviewTabFormPart part = new OverviewTabFormPart();
		form.addPart(part);
		part.setTab(item);
		form.setInput(profile);
		part.createContents(control);

		// The flag is a one-element array because the lambda can only capture an effectively final
		// variable.
		boolean[] refused = new boolean[1];
		// The handler must be registered before editBranding runs, because that call blocks in the
		// modal dialog's event loop until the dialog closes.
		whenShell("Edit Profile Branding", dialog -> {
			List<Text> texts = find(dialog, Text.class);
			texts.get(0).setText("My/Java");
			// The slash in the name must leave OK disabled; this is read before the name is
			// corrected.
			refused[0] = !button(dialog, "OK").isEnabled();
			// The trailing space is expected to be trimmed, because the asserts below compare
			// against "Java Work".
			texts.get(0).setText("Java Work ");
			// Index 2 relies on find's depth-first order, where the third Text field is the group
			// name.
			texts.get(2).setText("Work Tools");
			press(button(dialog, "OK"));
		});
		part.editBranding();

		assertTrue(refused[0]);
		RealmMemberBlueprint rmb = ModelServices.getInstance().getCurrentUser().getBlueprints().iterator().next();
		assertEquals("Java Work", rmb.getTitle());
		assertEquals("Work Tools", rmb.getProgramGroupName());
		assertEquals("Java Work", profile.getBranding().getTitle());
		// The new group name reaches the member blueprint only; the profile's own branding is
		// expected to keep a null group name.
		assertEquals(null, profile.getBranding().getGroupName());
		// The form is disposed before the shell so its parts are torn down while their controls
		// still exist.
		form.dispose();
		shell.dispose();
	}

	/**
	 * J42: launch arguments: Restore Defaults and an edit give the new trimmed arguments; the
	 * workspace configuration: deleting the preferences file asks first and enables OK.
	 */
	@Test
	public void launchArgumentsAndWorkspaceConfiguration() throws Exception
	{
		SeedData.fresh("alice");
		// After Restore Defaults only the first text field is edited, so the asserted VM value
		// "-Xmx256m" comes from the restore.
		BlueprintLaunchArgumentsDialog args = new BlueprintLaunchArgumentsDialog(null, "-clean", "", "-Xmx512m", "-Xmx256m");
		args.setBlockOnOpen(false);
		args.open();
		Shell shell = args.getShell();
		// Nothing has changed yet, so OK starts out disabled.
		assertFalse(button(shell, "OK").isEnabled());
		press(button(shell, "Restore Defaults"));
		// The padding checks that getCommandArgs returns the trimmed text.
		find(shell, Text.class).get(0).setText(" -console ");
		assertTrue(button(shell, "OK").isEnabled());
		press(button(shell, "OK"));
		assertEquals(Window.OK, args.getReturnCode());
		assertEquals("-console", args.getCommandArgs());
		assertEquals("-Xmx256m", args.getVMArgs());

		BlueprintLaunchConfigurationDialog config = new BlueprintLaunchConfigurationDialog(null, "workspace.epf", "2024-03-01", null, "");
		config.setBlockOnOpen(false);
		config.open();
		shell = config.getShell();
		assertFalse(button(shell, "OK").isEnabled());
		// The confirmation is modal and opens inside the delete handler, so it is answered by a
		// handler registered first.
		whenShell("Delete Preferences File", question -> press(button(question, "Yes")));
		// The delete action is the second item (index 1) of the first tool bar found in the
		// dialog.
		ToolItem delete = find(shell, ToolBar.class).get(0).getItem(1);
		delete.notifyListeners(SWT.Selection, new Event());
		assertTrue(button(shell, "OK").isEnabled());
		press(button(shell, "OK"));
		// Once the file is deleted and confirmed, the dialog reports a changed preferences setting
		// whose file is null.
		assertTrue(config.hasChangedPreferences());
		assertEquals(null, config.getPreferencesFile());
	}

	/**
	 * J42: a workspace configuration whose files lie in a folder is unchanged until the user
	 * changes it.
	 */
	@Test
	public void workspaceConfigurationInAFolderStartsUnchanged()
	{
		SeedData.fresh("alice");
		// Both files lie in folders here, and opening the dialog alone must not count as a change.
		BlueprintLaunchConfigurationDialog config = new BlueprintLaunchConfigurationDialog(null, "/work/prefs/workspace.epf", "2024-03-01",
				"/work/sets/projects.psf", "2024-03-02");
		config.setBlockOnOpen(false);
		config.open();
		assertFalse(button(config.getShell(), "OK").isEnabled());
		assertFalse(config.hasChangedPreferences());
		assertFalse(config.hasChangedTeamSet());
		config.close();
	}

	/**
	 * J43: bob edits the group sharing of his profile as the Collaboration tab does: the reshare
	 * rows are not offered, owner rows grey the rows they cover, and the new permissions reach
	 * the server.
	 */
	@Test
	public void groupPermissionsOfASharedProfile() throws Exception
	{
		// The returned path is the data file, which is read at the end to see what reached the
		// server.
		Path data = SeedData.fresh("bob");
		ModelServices services = ModelServices.getInstance();
		RealmCustomizedBlueprint shared = (RealmCustomizedBlueprint) services.getModelContext().get(RealmCustomizedBlueprint.class, 511);
		SharedWithGroup group = (SharedWithGroup) services.getSharedGroupsAndMembers(shared).get(0);
		EditRealmCustomizedBlueprintAuthorizedGroupPermissionsDialog dialog = new EditRealmCustomizedBlueprintAuthorizedGroupPermissionsDialog(null, group);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Table table = find(dialog.getShell(), Table.class).get(0);
		// Four rows are expected because the reshare permissions are not offered.
		assertEquals(4, table.getItemCount());
		TableItem everyoneOwner = item(table, RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER);
		// In the seed, GROUPADMIN_EDIT starts out greyed under an owner row, while EVERYONE_EDIT
		// does not.
		assertTrue(item(table, RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT).getGrayed());
		assertFalse(item(table, RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT).getGrayed());
		// setChecked fires no event, so a Selection event with detail CHECK is sent for the row,
		// as a click on its box would send.
		everyoneOwner.setChecked(true);
		Event check = new Event();
		check.item = everyoneOwner;
		check.detail = SWT.CHECK;
		table.notifyListeners(SWT.Selection, check);
		assertTrue(item(table, RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT).getGrayed());
		press(button(dialog.getShell(), "OK"));

		// The dialog only reports the checked permissions, so the group's list is cleared first
		// and refilled, letting unchecked ones drop out.
		group.getPermissions().clear();
		for (Object permission : dialog.getCheckedPermissions())
		{
			group.addPermission((RealmCustomizedBlueprintAuthorizedGroupPermissions) permission);
		}
		services.setGroupPermissions(group, shared);
		// The expected list contains EVERYONE_EDIT, so a row greyed under a checked owner row
		// still counts among the checked permissions.
		assertTrue(Files.readString(data).contains("permissions=\"EVERYONE_OWNER EVERYONE_EDIT GROUPADMIN_OWNER\""));
	}

	/**
	 * J44: alice shares her profile publicly and copies its link from the dialog.
	 */
	@Test
	public void publicShareInformationCopiesTheLink() throws Exception
	{
		Path data = SeedData.fresh("alice");
		ModelServices services = ModelServices.getInstance();
		RealmCustomizedBlueprint shared = (RealmCustomizedBlueprint) services.getModelContext().get(RealmCustomizedBlueprint.class, 501);
		services.shareRealmCustomizedBlueprintPublicly(shared);
		// The second argument prints the whole data file if the mode is missing.
		assertTrue(Files.readString(data).contains("<RealmCustomizedBlueprint id=\"501\" realm=\"1\" mode=\"SHARED_PUBLIC\""), Files.readString(data));

		String url = "http://localhost/profiles/501";
		// its dialog area needs the running workbench's shared images, so the copy is driven directly
		PublicShareInformationDialog dialog = new PublicShareInformationDialog(null, "Profile Shared", "My Java is shared publicly.", url,
				"<a href=\"" + url + "\">My Java</a>");
		dialog.copyUrlToClipboard();
		// A new Clipboard reads the system clipboard that copyUrlToClipboard wrote to, and it is
		// disposed once read.
		Clipboard clipboard = new Clipboard(Display.getDefault());
		assertEquals(url, clipboard.getContents(TextTransfer.getInstance()));
		clipboard.dispose();
	}

	/**
	 * J45: the optional software of Version Control, picked as adding it to a profile does, lands
	 * in the profile (the update-site features: SoftwareListJobsTest).
	 */
	@Test
	public void optionalSoftwareOfVersionControl() throws Exception
	{
		SeedData.fresh("alice");
		ModelServices services = ModelServices.getInstance();
		LazyBlueprint profile = profile("rmb-500");
		RealmSoftware versionControl = services.getSoftware(401);
		SelectOptionalSoftwareDialog optional = new SelectOptionalSoftwareDialog(null, versionControl, null, true);
		optional.setBlockOnOpen(false);
		optional.open();
		Table table = find(optional.getShell(), Table.class).get(0);
		// Version Control is expected to offer exactly two optional units.
		assertEquals(2, table.getItemCount());
		TableItem spellcheck = null;
		// When several rows match, the last match wins, because a non-matching row keeps the
		// earlier value.
		for (TableItem row : table.getItems())
		{
			// the unit's id until it is read, then its name (another test may have read it)
			spellcheck = row.getText().contains("spellcheck") || row.getText().contains("Spell Checker") ? row : spellcheck;
		}
		// If no row matches, the failure message lists the rows.
		assertNotNull(spellcheck, Arrays.toString(table.getItems()));
		spellcheck.setChecked(true);
		Event check = new Event();
		check.item = spellcheck;
		check.detail = SWT.CHECK;
		table.notifyListeners(SWT.Selection, check);
		// The checked units are read after OK and handed on as the caller would hand them on.
		press(button(optional.getShell(), "OK"));
		services.addSoftwareToBlueprint(profile, versionControl, optional.getCheckedSoftware(), null);
		boolean added = false;
		for (ClientBlueprintRequirement requirement : profile.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL))
		{
			// The flag is OR-ed over all personal requirements, so one match by text or by
			// capability name is enough.
			added |= requirement.toString().contains("spellcheck")
					|| requirement instanceof ClientBlueprintRequiredCapability
							&& "org.example.extras.spellcheck.feature.group".equals(((ClientBlueprintRequiredCapability) requirement).getName());
		}
		assertTrue(added);
	}

	/**
	 * Searches the blueprints monitor in order and returns the first blueprint that contains the
	 * id; if none does, it throws an AssertionError naming the id.
	 */
	private static LazyBlueprint profile(String id)
	{
		for (LazyBlueprint blueprint : ModelServices.getInstance().getBlueprintsMonitor().getBlueprints())
		{
			if (blueprint.containsID(id))
			{
				return blueprint;
			}
		}
		throw new AssertionError("no profile " + id);
	}

	/**
	 * Matches rows by equals on their data, so element must be the model object the table stored.
	 * If no row matches, it throws an AssertionError naming the element.
	 */
	private static TableItem item(Table table, Object element)
	{
		for (TableItem row : table.getItems())
		{
			if (element.equals(row.getData()))
			{
				return row;
			}
		}
		throw new AssertionError("no row " + element);
	}

	/**
	 * Runs the action on the shell with the given title once it is open (a modal dialog the code
	 * under test opens); gives up after five seconds.
	 */
	public static void whenShell(String title, Consumer<Shell> action)
	{
		Display display = Display.getDefault();
		// There are 100 tries at 50 ms each, which gives the five seconds; when they run out the
		// action simply never runs.
		int[] tries = { 100 };
		// The one-element array lets the Runnable schedule itself again.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells())
			{
				// Only a visible, undisposed shell whose title matches exactly is used, and the
				// action runs on the first such shell only.
				if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText()))
				{
					action.accept(shell);
					return;
				}
			}
			if (--tries[0] > 0)
			{
				display.timerExec(50, poll[0]);
			}
		};
		// timerExec runs the poll on the UI thread whenever an event loop dispatches, including
		// the modal loop the code under test is spinning.
		display.timerExec(50, poll[0]);
	}

	/**
	 * Does a depth-first search in getChildren order. A matching Composite is also searched
	 * further, so nested matches follow their parent in the list.
	 */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren())
		{
			if (type.isInstance(child))
			{
				found.add(type.cast(child));
			}
			if (child instanceof Composite)
			{
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	public static Button button(Shell shell, String text)
	{
		for (Button button : find(shell, Button.class))
		{
			// Mnemonic markers are stripped first, so "&OK" matches "OK".
			if (text.equals(button.getText().replace("&", "")))
			{
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Sends an empty Selection event straight to the button's listeners, the way a click reaches
	 * them.
	 */
	public static void press(Button button)
	{
		button.notifyListeners(SWT.Selection, new Event());
	}
}
