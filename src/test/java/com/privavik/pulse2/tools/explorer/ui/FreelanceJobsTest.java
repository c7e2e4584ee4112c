package com.privavik.pulse2.tools.explorer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.User;
import com.privavik.pulse2.model.UserEnablement;
import com.privavik.pulse2.model.UserEnablementExpiresReason;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmBlueprintAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * J46: the Freelance prompts shown to users without paid access; none of them grants it.
 */
public class FreelanceJobsTest
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Alice (unpaid) adds the Freelance catalog profile "Team Java": the upsell prompt shows, her
	 * Yes grants nothing and the profile is not added; asked before a Freelance step she is
	 * refused too.
	 */
	@Test
	public void anUnpaidUserIsPromptedAndRefused() throws Exception
	{
		Path data = SeedData.fresh("alice");
		String before = Files.readString(data);
		RealmBlueprint teamJava = (RealmBlueprint) ModelServices.getInstance().getModelContext().get(RealmBlueprint.class, 303);
		UseRealmBlueprintAction use = new UseRealmBlueprintAction(null);
		use.selectionChanged(new StructuredSelection(teamJava));
		List<String> shown = answer("Freelance Team Edition Required", "Yes");
		use.run();
		assertEquals(List.of("Freelance Team Edition Required"), shown);
		assertFalse(FreelanceUtil.checkFreelanceEnabled());
		assertEquals(before, Files.readString(data));

		shown = answer("Freelance Team Edition Required", "Yes");
		assertEquals(Window.CANCEL, FreelanceUtil.warnFreelanceTransition(null));
		assertEquals(1, shown.size());
	}

	/**
	 * With an enablement given by the test: an expired one shows the expired prompt, a trial
	 * about to expire warns and passes, and a trial is refused where full access is required.
	 */
	@Test
	public void expiredExpiringAndTrialEnablements()
	{
		SeedData.fresh("alice");
		User alice = ModelServices.getInstance().getCurrentUser().getUser();
		UserEnablement enablement = new UserEnablement();
		enablement.setType(UserEnablementType.FREELANCE);
		enablement.setTrial(true);
		enablement.setExpiresReason(UserEnablementExpiresReason.TRIALENDED);
		enablement.setExpiresOn(new Date(System.currentTimeMillis() - DAY));
		alice.getEnablements().add(enablement);

		List<String> shown = answer("Freelance Team Edition Expired", "No");
		FreelanceUtil.warnUserThatFreelanceProfileUnavailable();
		assertEquals(1, shown.size());
		assertFalse(FreelanceUtil.checkFreelanceEnabled());

		enablement.setExpiresOn(new Date(System.currentTimeMillis() + 3 * DAY));
		shown = answer("Freelance Team Edition Expiration Warning", "Yes");
		assertEquals(Window.OK, FreelanceUtil.warnFreelanceTransition(null));
		assertEquals(1, shown.size());

		shown = answer("Freelance Team Edition Required", "OK");
		assertFalse(FreelanceUtil.checkFreelanceRequired());
		assertEquals(1, shown.size());
	}

	/**
	 * Presses the button on the dialog with the given title once the code under test opens it;
	 * returns the titles of the dialogs answered.
	 */
	private static List<String> answer(String title, String buttonText)
	{
		List<String> shown = new ArrayList<String>();
		Display display = Display.getDefault();
		int[] tries = { 100 };
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells())
			{
				if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText()))
				{
					shown.add(title);
					for (Button button : buttons(shell))
					{
						if (buttonText.equals(button.getText().replace("&", "")))
						{
							button.notifyListeners(SWT.Selection, new Event());
							return;
						}
					}
					shell.close();
					return;
				}
			}
			if (--tries[0] > 0)
			{
				display.timerExec(50, poll[0]);
			}
		};
		display.timerExec(50, poll[0]);
		return shown;
	}

	private static List<Button> buttons(Composite parent)
	{
		List<Button> found = new ArrayList<Button>();
		for (Control child : parent.getChildren())
		{
			if (child instanceof Button)
			{
				found.add((Button) child);
			}
			if (child instanceof Composite)
			{
				found.addAll(buttons((Composite) child));
			}
		}
		return found;
	}
}
