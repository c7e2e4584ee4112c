/*
 * Tests the group jobs against seed data that each test loads with SeedData.fresh for one user.
 * Groups are always read through the current user of CommonCollabUIServices by group id and
 * changed through ModelServices; results are checked on those client groups and on model objects
 * taken from the ModelContext by id. Actions and sections get their area from composite(), which
 * builds one shell per test and registers the icons they need; closeShell disposes it. A test that
 * runs an action arms Dialogs.answer first, because run blocks on a modal dialog that only the
 * timer can answer, and settle drains display work and background jobs between steps.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.dialogs.SearchResultUser;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.UserInvitedToGroupNotification;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.SeedData;
import com.privavik.pulse2.tools.explorer.ui.dialogs.SelectUserDialog;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.BlueprintPermissionsAction;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.RemoveGroupAction;
import com.privavik.pulse2.tools.explorer.ui.view.account.actions.ShareBlueprintAction;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * J35-J40: groups, their members and the profiles shared with them.
 */
public class GroupJobsTest
{
	/**
	 * Created by the first composite() call and shared by every section, action and dialog of one
	 * test; JUnit makes a new instance per test, so it starts null each time.
	 */
	private Shell shell;

	@AfterEach
	public void closeShell()
	{
		// Tests that never call composite() leave the shell null.
		if (shell != null)
		{
			shell.dispose();
		}
	}

	/**
	 * J35: Alice's groups in Community with their members, profiles and her permissions.
	 */
	@Test
	public void groupsShowMembersProfilesAndPermissions()
	{
		SeedData.fresh("alice");
		ClientGroup javaTeam = group(600);
		assertEquals(Set.of("Java Team", "Alice Solo", "QA Guild"), CommonCollabUIServices.getInstance().getUser()
				.getRealmByID(1).getGroups().stream().map(ClientGroup::getGroupName).collect(Collectors.toSet()));
		assertEquals(Set.of("Alice Adams", "Bob Brown"), javaTeam.getMembers().stream().map(ClientGroupMember::getDisplayName).collect(Collectors.toSet()));
		assertEquals(Set.of("Java Team Profile", "Shared Tools"), javaTeam.getBlueprints().stream().map(ClientGroupBlueprint::getTitle).collect(Collectors.toSet()));
		assertTrue(javaTeam.getPermissions().contains(RealmGroupMemberPermissions.SHAREBLUEPRINTS));
		// 620 is the group whose invitation alice has not yet answered, so her membership is still
		// pending.
		assertTrue(group(620).isPendingAccess());
		assertTrue(group(610).getPermissions().contains(RealmGroupMemberPermissions.ADMIN));
	}

	/**
	 * J35: the groups section stops listening for user changes once it is disposed.
	 */
	@Test
	public void aDisposedGroupsSectionStopsListening() throws Exception
	{
		SeedData.fresh("alice");
		GroupsSectionPart part = new GroupsSectionPart(composite(), new FormToolkit(Display.getDefault()));
		part.dispose();
		// The part registers itself as a listener, so the part object is what must be gone from
		// the list.
		assertFalse(CommonCollabUIServices.getInstance().getUserChangedListeners().contains(part));
	}

	/**
	 * J36: Alice creates "Web Crew" as its one admin, deletes it again and leaves Java Team; Remove
	 * is offered to a member and to a sole admin, not to an admin with other members.
	 */
	@Test
	public void aGroupIsCreatedDeletedOrLeft() throws Exception
	{
		SeedData.fresh("alice");
		ModelServices services = ModelServices.getInstance();
		// The creator becomes the one member, with ADMIN.
		ClientGroup webCrew = services.createGroup("Web Crew");
		assertEquals("Web Crew", webCrew.getGroupName());
		assertEquals(1, webCrew.getMembers().size());
		assertTrue(webCrew.getPermissions().contains(RealmGroupMemberPermissions.ADMIN));

		RemoveGroupAction remove = new RemoveGroupAction(composite());
		assertTrue(enabled(remove, webCrew));
		// In group 600 alice is a plain member (bob is its admin), so leaving is offered.
		assertTrue(enabled(remove, group(600)));
		services.inviteUserToGroup(bob(), webCrew);
		// With bob invited, alice is an admin with another member, so Remove is refused; each
		// check looks the group up again by id because group() reads the current user's list.
		assertFalse(enabled(remove, group(webCrew.getGroupID())));
		// Taking bob out first makes alice sole admin again before the delete.
		services.removeUserFromGroup(member(group(webCrew.getGroupID()), "Bob Brown"));

		services.deleteGroup(group(webCrew.getGroupID()));
		assertNull(group(webCrew.getGroupID()));
		// Leaving group 600 removes it from alice's list only; bob's copy of the group keeps him
		// as its one member.
		services.deleteGroupMembership(group(600));
		assertNull(group(600));
		RealmMember bob = (RealmMember) services.getModelContext().get(RealmMember.class, 22);
		assertEquals(1, bob.getGroupMemberships().stream().filter(m -> m.getGroup().getId() == 600).findFirst().get().getGroup().getMembers().size());
	}

	/**
	 * J37: Alice invites bob into Alice Solo: he is a pending member with an invitation; she
	 * removes him again. In the user dialog an existing member cannot be chosen.
	 */
	@Test
	public void aUserIsInvitedAndRemoved() throws Exception
	{
		SeedData.fresh("alice");
		ModelServices services = ModelServices.getInstance();
		// Alice already belongs to group 610, so the dialog must not let her be chosen.
		assertFalse(canChoose(group(610), "alice@example.org"));
		assertTrue(canChoose(group(610), "bob@example.org"));

		services.inviteUserToGroup(bob(), group(610));
		ClientGroupMember invited = member(group(610), "Bob Brown");
		assertTrue(invited.isPendingAccess());
		RealmMember bob = (RealmMember) services.getModelContext().get(RealmMember.class, 22);
		assertTrue(bob.getNotifications().stream().anyMatch(n -> n instanceof UserInvitedToGroupNotification
				&& ((UserInvitedToGroupNotification) n).getGroupMembership().getGroup().getId() == 610));

		// Removing the pending member takes the group back to its one member and withdraws bob's
		// invitation.
		services.removeUserFromGroup(invited);
		assertEquals(1, group(610).getMembers().size());
		assertFalse(bob.getNotifications().stream().anyMatch(n -> n instanceof UserInvitedToGroupNotification));
	}

	/**
	 * J38: bob (admin of Java Team) lets alice add members too.
	 */
	@Test
	public void aMembersPermissionsAreEdited() throws Exception
	{
		SeedData.fresh("bob");
		ClientGroupMember alice = member(group(600), "Alice Adams");
		ModelServices.getInstance().setGroupMemberPermissions(alice,
				EnumSet.of(RealmGroupMemberPermissions.VIEWMEMBERS, RealmGroupMemberPermissions.ADDMEMBERS));
		// 602 is the model membership the test expects for alice in group 600.
		RealmGroupMember membership = (RealmGroupMember) ModelServices.getInstance().getModelContext().get(RealmGroupMember.class, 602);
		assertTrue(membership.getPermissions().contains(RealmGroupMemberPermissions.ADDMEMBERS));
		// The new set replaces the old permissions, so SHAREBLUEPRINTS is gone rather than kept.
		assertFalse(membership.getPermissions().contains(RealmGroupMemberPermissions.SHAREBLUEPRINTS));
		assertEquals(Set.of(RealmGroupMemberPermissions.VIEWMEMBERS, RealmGroupMemberPermissions.ADDMEMBERS),
				member(group(600), "Alice Adams").getPermissions());
	}

	/**
	 * J39: Alice shares My Java with Alice Solo through the wizard, stops sharing it, and may then
	 * share it again.
	 */
	@Test
	public void aProfileIsSharedThroughTheWizardAndUnshared() throws Exception
	{
		SeedData.fresh("alice");
		ShareBlueprintAction share = new ShareBlueprintAction(composite());
		share.setCurrentGroup(group(610));
		// Armed before run, since run does not return until the wizard is closed; one Finish press
		// answers one dialog.
		List<String> shown = Dialogs.answer(Dialogs.press("Finish"));
		share.run();
		assertEquals(1, shown.size());
		ClientGroupBlueprint shared = group(610).getBlueprints().iterator().next();
		assertEquals("My Java", shared.getTitle());
		assertEquals(501, shared.getSharedBlueprintId());

		ModelServices.getInstance().unshareGroupBlueprint(group(610), shared);
		assertTrue(group(610).getBlueprints().isEmpty());
		// Lets the background work of the unshare finish before the wizard opens again.
		settle();
		share.setCurrentGroup(group(610));
		shown = Dialogs.answer(Dialogs.press("Finish"));
		share.run();
		assertEquals(1, group(610).getBlueprints().size());
	}

	/**
	 * J40: bob gives Java Team's admins edit rights on Shared Tools; taking the last owner
	 * permission away is refused with "Last Owner Removed".
	 */
	@Test
	public void aGroupsProfilePermissionsAreEditedButOneOwnerStays() throws Exception
	{
		SeedData.fresh("bob");
		ClientGroupBlueprint sharedTools = blueprint(group(600), "Shared Tools");
		ModelServices.getInstance().setGroupBlueprintPermissions(sharedTools, EnumSet.of(
				RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER, RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT));
		RealmCustomizedBlueprintAuthorizedGroup authorization = (RealmCustomizedBlueprintAuthorizedGroup) ModelServices.getInstance()
				.getModelContext().get(RealmCustomizedBlueprintAuthorizedGroup.class, 522);
		assertTrue(authorization.getPermissions().contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT));

		BlueprintPermissionsAction edit = new BlueprintPermissionsAction(composite());
		edit.setCurrentGroup(group(600));
		edit.selectionChanged(new StructuredSelection(blueprint(group(600), "Shared Tools")));
		// Two answers in order: the first unchecks every row and presses OK, the second presses OK
		// on the refusal, so shown.get(1) is the refusal's title.
		List<String> shown = Dialogs.answer(dialog -> {
			for (TableItem item : Dialogs.find(dialog, Table.class, t -> true).get(0).getItems())
			{
				item.setChecked(false);
			}
			Dialogs.press(IDialogConstants.OK_LABEL).accept(dialog);
		}, Dialogs.press("OK"));
		edit.run();
		assertEquals("Last Owner Removed", shown.get(1));
		// The refusal leaves the stored permissions as they were.
		assertTrue(authorization.getPermissions().contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER));
	}

	/**
	 * Returns a group section's area in a test shell. The sections' and actions' icons come from
	 * the plug-in's image registry, which needs the plug-in instance an OSGi start would set; here
	 * it is set by hand with stand-in descriptors for those icons.
	 */
	private TitledViewersScrolledComposite composite() throws Exception
	{
		if (shell == null)
		{
			shell = new Shell(Display.getDefault());
			// The static field is set only when empty, so an instance from an earlier test is
			// kept.
			Field plugin = PulseExplorerActivator.class.getDeclaredField("plugin");
			plugin.setAccessible(true);
			if (plugin.get(null) == null)
			{
				plugin.set(null, new PulseExplorerActivator());
			}
			ImageRegistry images = PulseExplorerActivator.getDefault().getImageRegistry();
			for (String icon : List.of("/icons/actions16/Add12.png", "/icons/actions16/Cancel12.png", "/icons/actions16/permissions12.png",
					"/icons/sections48/groups.png"))
			{
				// ImageRegistry.put throws on a key already in use, so only icons without a
				// descriptor get the missing-image descriptor.
				if (images.getDescriptor(icon) == null)
				{
					images.put(icon, ImageDescriptor.getMissingImageDescriptor());
				}
			}
		}
		// Each call gives a new area on the same shell.
		return new TitledViewersScrolledComposite(shell, new FormToolkit(Display.getDefault()));
	}

	/**
	 * Opens the user dialog on the group's members, searches the address and tells whether the
	 * found user may be chosen.
	 */
	private boolean canChoose(ClientGroup group, String address) throws Exception
	{
		// The group's current members go to the dialog so it can refuse them.
		SelectUserDialog dialog = new SelectUserDialog(composite().getShell(), "Add User to Group", 1, group.getMembers());
		// Without blocking, open returns and the test drives the dialog's widgets directly instead
		// of through Dialogs.answer.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell dialogShell = dialog.getShell();
		Dialogs.find(dialogShell, Text.class, t -> true).get(0).setText(address);
		Dialogs.press("Search").accept(dialogShell);
		// The search result reaches the table only after display work runs.
		settle();
		Table table = Dialogs.find(dialogShell, Table.class, t -> true).get(0);
		table.select(0);
		// Selecting by code fires no event, so the Selection event is sent by hand for the dialog
		// to update its OK button.
		table.notifyListeners(SWT.Selection, new Event());
		// Unlike press, this compares the button text exactly, without removing '&'.
		Button ok = Dialogs.find(dialogShell, Button.class, b -> IDialogConstants.OK_LABEL.equals(b.getText())).get(0);
		boolean enabled = ok.isEnabled();
		dialog.close();
		return enabled;
	}

	private static boolean enabled(RemoveGroupAction action, ClientGroup group)
	{
		action.selectionChanged(new StructuredSelection(group));
		return action.isEnabled();
	}

	/**
	 * Runs the display's pending work and waits for the background jobs (profile syncs).
	 */
	private static void settle()
	{
		Display display = Display.getDefault();
		// Runs at least 5 rounds and at most 100, stopping after round 5 once the job manager is
		// idle; with nothing running that is 5 rounds of 50 ms, about a quarter second, and at
		// most about 5 seconds.
		for (int i = 0; i < 100 && (i < 5 || !Job.getJobManager().isIdle()); i++)
		{
			try
			{
				while (display.readAndDispatch())
				{
				}
			}
			catch (SWTException e)
			{
				// queued work of widgets an earlier test disposed
			}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait early without restoring the flag.
				return;
			}
		}
	}

	private static ClientGroup group(int id)
	{
		// Null when the user is not in the group, which the delete and leave checks rely on.
		return CommonCollabUIServices.getInstance().getUser().findGroupByGroupID(id);
	}

	private static ClientGroupMember member(ClientGroup group, String name)
	{
		// get throws NoSuchElementException when no member has that display name.
		return group.getMembers().stream().filter(m -> name.equals(m.getDisplayName())).findFirst().get();
	}

	private static ClientGroupBlueprint blueprint(ClientGroup group, String title)
	{
		return group.getBlueprints().stream().filter(b -> title.equals(b.getTitle())).findFirst().get();
	}

	private static SearchResultUser bob()
	{
		// Takes the first search hit for bob's address in realm 1.
		return CommonCollabUIServices.getInstance().searchUser(1, "bob@example.org", true)[0];
	}
}
