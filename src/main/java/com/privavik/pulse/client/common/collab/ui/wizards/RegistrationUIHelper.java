package com.privavik.pulse.client.common.collab.ui.wizards;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse2.common.ui.UserIDServices;
import com.privavik.pulse2.model.User;
import com.privavik.pulse2.model.UserEmail;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Opens the wizards that take an anonymous session to a registered user. Logging in names a
 * registered user of the server by his user name (the server has no passwords); registering adds
 * a new user to the server's data. Either way the session then switches to that user through
 * CommonCollabUIServices.changeUser; if the switch fails the session goes back to the anonymous
 * user and an error is shown.
 */
public class RegistrationUIHelper {

	private RegistrationUIHelper() {
	}

	/**
	 * Opens the log-in wizard.
	 */
	public static void openLoginWizard(Shell shell) {
		new WizardDialog(shell, new LoginWizard()).open();
	}

	/**
	 * Opens the registration wizard.
	 */
	public static void openRegistrationWizard(Shell shell) {
		new WizardDialog(shell, new RegistrationWizard()).open();
	}

	/**
	 * Returns the registered user with the user name, or null.
	 */
	static User findUser(String name) {
		ModelContext context = ModelContext.createModelContext();
		for (Object found : context.search(context.createSearchCriteria(User.class))) {
			User user = (User) found;
			if (!user.isAnonymous() && name.equals(user.getName())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Tells whether a user has the e-mail address.
	 */
	static boolean isEmailUsed(String address) {
		ModelContext context = ModelContext.createModelContext();
		for (Object found : context.search(context.createSearchCriteria(User.class))) {
			for (UserEmail email : ((User) found).getEmails()) {
				if (UserIDServices.sameUserID(email.getId(), address)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Switches the session to the user on the UI thread; on failure goes back to the anonymous
	 * user and shows the error. Returns whether the switch worked.
	 */
	static boolean switchTo(final Shell shell, final int userID, final String username) {
		final CommonCollabUIServices services = CommonCollabUIServices.getInstance();
		final int previousID = services.getUserID();
		final RuntimeException[] failure = new RuntimeException[1];
		BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
			public void run() {
				try {
					services.changeUser(userID, username, SubMonitor.convert(new NullProgressMonitor()));
				} catch (RuntimeException e) {
					failure[0] = e;
					try {
						services.changeUser(previousID, null, SubMonitor.convert(new NullProgressMonitor()));
					} catch (RuntimeException again) {
						Logger.getLogger(RegistrationUIHelper.class.getName()).log(Level.SEVERE,
								"Could not go back to the anonymous user", again); //$NON-NLS-1$
					}
				}
			}
		});
		if (failure[0] != null) {
			Logger.getLogger(RegistrationUIHelper.class.getName()).log(Level.WARNING, "Could not log in " + username, failure[0]); //$NON-NLS-1$
			MessageDialog.openError(shell, "Unable to Log In", //$NON-NLS-1$
					"Pulse could not log you in as " + username + " at this time; please try again later."); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		return true;
	}

	private static Text createField(Composite parent, String label) {
		Label fieldLabel = new Label(parent, SWT.NONE);
		fieldLabel.setText(label);
		Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * Logs in as a registered user named by his user name.
	 */
	private static class LoginWizard extends Wizard {

		private final LoginPage page = new LoginPage();

		LoginWizard() {
			setWindowTitle("Login"); //$NON-NLS-1$
		}

		@Override
		public void addPages() {
			addPage(page);
		}

		@Override
		public boolean performFinish() {
			User user = findUser(page.getUsername());
			if (user == null) {
				page.setErrorMessage("There is no registered user with this user name."); //$NON-NLS-1$
				return false;
			}
			return switchTo(getShell(), user.getId(), user.getName());
		}
	}

	private static class LoginPage extends WizardPage {

		private Text usernameText;

		LoginPage() {
			super("login"); //$NON-NLS-1$
			setTitle("Login"); //$NON-NLS-1$
			setDescription("Enter your user name to log in to your account."); //$NON-NLS-1$
			setPageComplete(false);
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			usernameText = createField(composite, "User name:"); //$NON-NLS-1$
			usernameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validate();
				}
			});
			setControl(composite);
		}

		String getUsername() {
			return usernameText.getText().trim();
		}

		private void validate() {
			String message = null;
			if (getUsername().length() == 0) {
				message = "Enter your user name."; //$NON-NLS-1$
			} else if (findUser(getUsername()) == null) {
				message = "There is no registered user with this user name."; //$NON-NLS-1$
			}
			setErrorMessage(message);
			setPageComplete(message == null);
		}
	}

	/**
	 * Registers a new user and logs in as him.
	 */
	private static class RegistrationWizard extends Wizard {

		private final RegistrationPage page = new RegistrationPage();

		RegistrationWizard() {
			setWindowTitle("Register"); //$NON-NLS-1$
		}

		@Override
		public void addPages() {
			addPage(page);
		}

		@Override
		public boolean performFinish() {
			String message = page.check();
			if (message != null) {
				page.setErrorMessage(message);
				return false;
			}
			ModelContext context = ModelContext.createModelContext();
			User user = context.create(User.class);
			user.setName(page.getUsername());
			user.setDisplayName(page.getDisplayName());
			user.setAnonymous(false);
			UserEmail email = new UserEmail();
			email.setId(page.getEmail());
			email.setUser(user);
			email.setVerified(false);
			user.getEmails().add(email);
			context.persist();
			return switchTo(getShell(), user.getId(), user.getName());
		}
	}

	private static class RegistrationPage extends WizardPage {

		private Text usernameText;

		private Text displayNameText;

		private Text emailText;

		RegistrationPage() {
			super("register"); //$NON-NLS-1$
			setTitle("Register"); //$NON-NLS-1$
			setDescription("Create your Pulse account."); //$NON-NLS-1$
			setPageComplete(false);
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			ModifyListener listener = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					String message = check();
					setErrorMessage(message);
					setPageComplete(message == null);
				}
			};
			usernameText = createField(composite, "User name:"); //$NON-NLS-1$
			usernameText.addModifyListener(listener);
			displayNameText = createField(composite, "Display name:"); //$NON-NLS-1$
			displayNameText.addModifyListener(listener);
			emailText = createField(composite, "E-mail:"); //$NON-NLS-1$
			emailText.addModifyListener(listener);
			setControl(composite);
		}

		String getUsername() {
			return usernameText.getText().trim();
		}

		String getDisplayName() {
			return displayNameText.getText().trim();
		}

		String getEmail() {
			return emailText.getText().trim();
		}

		/**
		 * Returns what is wrong with the entries, or null.
		 */
		String check() {
			if (getUsername().length() == 0) {
				return "Enter a user name."; //$NON-NLS-1$
			}
			if (findUser(getUsername()) != null) {
				return "This user name is already taken."; //$NON-NLS-1$
			}
			if (getDisplayName().length() == 0) {
				return "Enter your name as others should see it."; //$NON-NLS-1$
			}
			String email = getEmail();
			int at = email.indexOf('@');
			if (at < 1 || at == email.length() - 1 || email.indexOf(' ') >= 0) {
				return "Enter a valid e-mail address."; //$NON-NLS-1$
			}
			if (isEmailUsed(email)) {
				return "This e-mail address is already registered."; //$NON-NLS-1$
			}
			return null;
		}
	}
}
