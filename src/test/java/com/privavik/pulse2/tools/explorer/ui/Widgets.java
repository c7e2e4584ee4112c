package com.privavik.pulse2.tools.explorer.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives the UI in the job tests: finds controls and dialogs, answers dialogs the code under test
 * opens, and waits while running the UI's events.
 */
public class Widgets
{
	/**
	 * Waits (up to 20 seconds) for the condition, running the UI's events meanwhile.
	 */
	public static void waitFor(BooleanSupplier condition)
	{
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end, "timed out");
			while (display.readAndDispatch())
			{
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Tells the control that its item's box was clicked, as a click on it does once the item's
	 * check state is set.
	 */
	public static void clickCheck(Control control, Widget item)
	{
		Event event = new Event();
		event.item = item;
		event.detail = SWT.CHECK;
		control.notifyListeners(SWT.Selection, event);
	}

	/**
	 * Drives the dialog whose title starts with the given one once the code under test opens it.
	 */
	public static void whenOpen(String title, Consumer<Shell> driver)
	{
		Display display = Display.getDefault();
		int[] tries = { 200 };
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			Shell dialog = find(title);
			if (dialog != null)
			{
				driver.accept(dialog);
			}
			else if (--tries[0] > 0)
			{
				display.timerExec(50, poll[0]);
			}
		};
		display.timerExec(50, poll[0]);
	}

	/**
	 * Presses the button on the dialog whose title starts with the given one once the code under
	 * test opens it (or closes it when no button is named); returns the titles answered.
	 */
	public static List<String> answer(String title, String buttonText)
	{
		List<String> shown = new ArrayList<String>();
		whenOpen(title, dialog -> {
			shown.add(dialog.getText());
			Button button = buttonText == null ? null : find(dialog, Button.class, buttonText);
			if (button != null)
			{
				button.notifyListeners(SWT.Selection, new Event());
			}
			else
			{
				dialog.close();
			}
		});
		return shown;
	}

	/**
	 * The visible dialog whose title starts with the given one, the newest first; shells a test
	 * marks with the data "test" are not dialogs.
	 */
	public static Shell find(String title)
	{
		Shell[] shells = Display.getDefault().getShells();
		for (int i = shells.length - 1; i >= 0; i--)
		{
			Shell shell = shells[i];
			if (!shell.isDisposed() && shell.isVisible() && shell.getData("test") == null && shell.getText().startsWith(title))
			{
				return shell;
			}
		}
		return null;
	}

	/**
	 * Returns the first control of the type under the parent, with the given text when one is
	 * given (mnemonics ignored).
	 */
	public static <T extends Control> T find(Composite parent, Class<T> type, String text)
	{
		for (Control child : parent.getChildren())
		{
			if (type.isInstance(child) && (text == null || child instanceof Button
					&& text.equals(((Button) child).getText().replace("&", ""))))
			{
				return type.cast(child);
			}
			if (child instanceof Composite)
			{
				T found = find((Composite) child, type, text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
