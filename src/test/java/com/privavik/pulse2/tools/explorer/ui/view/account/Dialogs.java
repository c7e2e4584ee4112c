package com.privavik.pulse2.tools.explorer.ui.view.account;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Answers the modal dialogs the code under test opens: a timer finds the next dialog shell on
 * the display and hands it to the test's answer, which must close it.
 */
class Dialogs
{
	/**
	 * Hands each of the next dialogs (one per answer, in order) to its answer once it is open;
	 * returns the titles of the dialogs answered.
	 */
	@SafeVarargs
	static List<String> answer(Consumer<Shell>... answers)
	{
		List<String> shown = new ArrayList<String>();
		Display display = Display.getDefault();
		int[] next = { 0 };
		int[] tries = { 200 };
		List<Shell> seen = new ArrayList<Shell>(List.of(display.getShells()));
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells())
			{
				if (!shell.isDisposed() && shell.isVisible() && !seen.contains(shell))
				{
					seen.add(shell);
					shown.add(shell.getText());
					answers[next[0]++].accept(shell);
					break;
				}
			}
			if (next[0] < answers.length && --tries[0] > 0)
			{
				display.timerExec(50, poll[0]);
			}
		};
		display.timerExec(50, poll[0]);
		return shown;
	}

	/**
	 * An answer that presses the button with the text once it is enabled (within some seconds),
	 * or else closes the dialog.
	 */
	static Consumer<Shell> press(String text)
	{
		return shell -> press(shell, text, 100);
	}

	private static void press(Shell shell, String text, int tries)
	{
		if (shell.isDisposed())
		{
			return;
		}
		List<Button> buttons = find(shell, Button.class, b -> b.isEnabled() && text.equals(b.getText().replace("&", "")));
		if (!buttons.isEmpty())
		{
			buttons.get(0).notifyListeners(SWT.Selection, new Event());
		}
		else if (tries <= 0)
		{
			shell.close();
		}
		else
		{
			shell.getDisplay().timerExec(50, () -> press(shell, text, tries - 1));
		}
	}

	/**
	 * Returns the controls of the type under parent that pass the test, depth first.
	 */
	static <T extends Control> List<T> find(Composite parent, Class<T> type, Predicate<T> test)
	{
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren())
		{
			if (type.isInstance(child) && test.test(type.cast(child)))
			{
				found.add(type.cast(child));
			}
			if (child instanceof Composite)
			{
				found.addAll(find((Composite) child, type, test));
			}
		}
		return found;
	}
}
