package com.privavik.pulse2.tools.explorer.ui.view.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.wizards.RegistrationUIHelper;
import com.privavik.pulse2.model.GroupUnauthorizedForProfileNotification;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberNotification;
import com.privavik.pulse2.model.UserEmail;
import com.privavik.pulse2.model.UserInvitedToGroupNotification;
import com.privavik.pulse2.model.UserUnauthorizedForProfileNotification;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.SeedData;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * J32 my account, J33 register or log in from an anonymous session, J34 notifications.
 */
public class AccountJobsTest
{
	/**
	 * J32: Alice changes her name; the server keeps it and the session's user shows it. An address
	 * she does not have cannot be verified.
	 */
	@Test
	public void myAccountNameChangesAndOnlyOwnAddressesVerify() throws Exception
	{
		Path data = SeedData.fresh("alice");
		ModelServices services = ModelServices.getInstance();
		services.changeDisplayName("Alice A. Adams");
		CommonCollabUIServices.getInstance().refreshCurrentUser();
		assertEquals("Alice A. Adams", CommonCollabUIServices.getInstance().getUser().getDisplayName());
		assertTrue(Files.readString(data).contains("displayName=\"Alice A. Adams\""));

		UserEmail other = new UserEmail();
		other.setId("bob@example.org");
		// verifyEmail answers true when the server reports an error
		assertTrue(services.verifyEmail(other));
	}

	/**
	 * J33: a guest logs in as bob through the login wizard (an unknown name keeps Finish
	 * disabled), and another guest registers as carol.
	 */
	@Test
	public void aGuestLogsInOrRegisters() throws Exception
	{
		SeedData.fresh("anonymous");
		ModelServices services = ModelServices.getInstance();
		assertTrue(services.isAnonymous());
		Shell parent = new Shell(Display.getDefault());
		boolean[] finishWithUnknownName = { true };
		Dialogs.answer(shell -> {
			Text name = Dialogs.find(shell, Text.class, t -> true).get(0);
			name.setText("nobody");
			finishWithUnknownName[0] = finish(shell).isEnabled();
			name.setText("bob");
			Dialogs.press("Finish").accept(shell);
		});
		RegistrationUIHelper.openLoginWizard(parent);
		assertFalse(finishWithUnknownName[0]);
		assertFalse(services.isAnonymous());
		assertEquals("Bob Brown", services.getCurrentUser().getDisplayName());

		Path data = SeedData.fresh("anonymous");
		Dialogs.answer(shell -> {
			List<Text> fields = Dialogs.find(shell, Text.class, t -> true);
			fields.get(0).setText("carol");
			fields.get(1).setText("Carol Clark");
			fields.get(2).setText("carol@example.org");
			Dialogs.press("Finish").accept(shell);
		});
		RegistrationUIHelper.openRegistrationWizard(parent);
		parent.dispose();
		assertEquals("Carol Clark", CommonCollabUIServices.getInstance().getUser().getDisplayName());
		assertFalse(CommonCollabUIServices.getInstance().getUser().isAnonymous());
		assertTrue(Files.readString(data).contains("name=\"carol\""));
	}

	/**
	 * J34: Alice accepts the QA Guild invitation: her membership becomes active, the answered
	 * invitation goes and bob is told; the invitation cannot be answered twice. Declining it
	 * instead removes the pending membership.
	 */
	@Test
	public void anInvitationIsAcceptedOrDeclined() throws Exception
	{
		Path data = SeedData.fresh("alice");
		ModelServices services = ModelServices.getInstance();
		ModelContext context = services.getModelContext();
		UserInvitedToGroupNotification invitation = (UserInvitedToGroupNotification) context.get(UserInvitedToGroupNotification.class, 700);
		assertTrue(services.getCurrentUser().getAllNotifications().contains(invitation));
		services.acceptGroupInvitation(invitation);
		RealmGroupMember membership = (RealmGroupMember) context.get(RealmGroupMember.class, 622);
		assertFalse(membership.isPendingAccess());
		assertFalse(CommonCollabUIServices.getInstance().getUser().findGroupByGroupID(620).isPendingAccess());
		assertFalse(services.getCurrentUser().getAllNotifications().contains(invitation));
		RealmMember bob = (RealmMember) context.get(RealmMember.class, 22);
		assertTrue(titles(bob).contains("Invitation accepted"));
		assertThrows(RuntimeException.class, () -> services.acceptGroupInvitation(invitation));

		data = SeedData.fresh("alice");
		context = services.getModelContext();
		services.declineGroupInvitation((UserInvitedToGroupNotification) context.get(UserInvitedToGroupNotification.class, 700));
		assertNull(CommonCollabUIServices.getInstance().getUser().findGroupByGroupID(620));
		assertFalse(Files.readString(data).contains("id=\"622\""));
	}

	/**
	 * J34: the notifications table names a profile taken back from the user or from her group as
	 * such, not as an unknown type.
	 */
	@Test
	public void unsharedProfileNotificationsShowTheirType() throws Exception
	{
		Constructor<?> provider = Class.forName(AnonymousNotificationsNavigationFolderSectionPart.class.getName()
				+ "$NotificationsLabelProvider").getDeclaredConstructor(Table.class);
		provider.setAccessible(true);
		Shell shell = new Shell(Display.getDefault());
		ITableLabelProvider labels = (ITableLabelProvider) provider.newInstance(new Table(shell, SWT.NONE));
		assertEquals("Profile removed from you", labels.getColumnText(new UserUnauthorizedForProfileNotification(), 0));
		assertEquals("Profile removed from group", labels.getColumnText(new GroupUnauthorizedForProfileNotification(), 0));
		labels.dispose();
		shell.dispose();
	}

	private static List<String> titles(RealmMember member)
	{
		return member.getNotifications().stream().map(RealmMemberNotification::getDisplayedTitle).toList();
	}

	private static Button finish(Shell shell)
	{
		return Dialogs.find(shell, Button.class, b -> "Finish".equals(b.getText().replace("&", ""))).get(0);
	}
}
