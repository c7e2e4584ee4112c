package com.privavik.pulse2.tools.explorer.ui;

import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.UserEnablement;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.tools.explorer.ui.dialogs.FreelanceEnablementExpirationWarningDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.FreelanceEnablementExpiredDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.FreelanceEnablementUpsellDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.FreelanceRequiredDialog;

import java.util.Date;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Checks the current user's Freelance access, as the server data holds it (the FREELANCE
 * enablements of the current member's user), and tells the user through the Freelance dialogs when
 * he lacks it. Nobody without a valid enablement passes a check. Static helpers; not instantiable.
 */
public class FreelanceUtil {

	/**
	 * An enablement that ends within this many days is about to expire; 7 days.
	 */
	private static final long EXPIRATION_WARNING_MILLIS = 7L * 24 * 60 * 60 * 1000;

	private FreelanceUtil() {
	}

	/**
	 * Returns whether the current user holds a FREELANCE enablement, trial or full, that has not
	 * expired. Shows nothing; callers warn through warnUserThatFreelanceProfileUnavailable.
	 */
	public static boolean checkFreelanceEnabled() {
		return isValid(getFreelanceEnablement());
	}

	/**
	 * Returns whether the current user holds full (not trial) FREELANCE access that has not
	 * expired. Otherwise it tells the user that the feature needs full access and returns false.
	 */
	public static boolean checkFreelanceRequired() {
		UserEnablement enablement = getFreelanceEnablement();
		if (isValid(enablement) && !enablement.isTrial()) {
			return true;
		}
		FreelanceRequiredDialog.open(getShell());
		return false;
	}

	/**
	 * Asks before the given profile becomes a Freelance profile. Returns Window.OK when it may
	 * become one (the user holds valid access and agreed), else Window.CANCEL: the user declined,
	 * or lacks valid access (then the dialog only informs him; a trial is started by the server,
	 * and the profile passes only if the server data then shows a valid enablement).
	 */
	public static int warnFreelanceTransition(RealmMemberBlueprint rmb) {
		UserEnablement enablement = getFreelanceEnablement();
		Shell shell = getShell();
		if (enablement == null) {
			if (new FreelanceEnablementUpsellDialog(shell).open() != Window.OK) {
				return Window.CANCEL;
			}
			return isValid(getFreelanceEnablement()) ? Window.OK : Window.CANCEL;
		}
		if (!isValid(enablement)) {
			if (enablement.getExpiresReason() != null) {
				new FreelanceEnablementExpiredDialog(shell, enablement).open();
			} else {
				FreelanceRequiredDialog.open(shell);
			}
			return Window.CANCEL;
		}
		if (isExpiringSoon(enablement)) {
			return new FreelanceEnablementExpirationWarningDialog(shell, enablement).open();
		}
		return Window.OK;
	}

	/**
	 * Tells the user that the profile he chose needs Freelance access he does not have: the
	 * upsell dialog when he never had it, the expired dialog when his access has run out, else
	 * the required dialog. His answer grants nothing; the caller refuses the profile.
	 */
	public static void warnUserThatFreelanceProfileUnavailable() {
		UserEnablement enablement = getFreelanceEnablement();
		Shell shell = getShell();
		if (enablement == null) {
			new FreelanceEnablementUpsellDialog(shell).open();
		} else if (!isValid(enablement) && enablement.getExpiresReason() != null) {
			new FreelanceEnablementExpiredDialog(shell, enablement).open();
		} else {
			FreelanceRequiredDialog.open(shell);
		}
	}

	/**
	 * Returns the current user's FREELANCE enablement: a valid one if there is one, else the last
	 * expired one, else null (also when no user is loaded).
	 */
	private static UserEnablement getFreelanceEnablement() {
		RealmMember member = ModelServices.getInstance().getCurrentUser();
		if (member == null || member.getUser() == null
				|| member.getUser().getEnablements() == null) {
			return null;
		}
		UserEnablement found = null;
		for (UserEnablement enablement : member.getUser().getEnablements()) {
			if (!UserEnablementType.FREELANCE.equals(enablement.getType())) {
				continue;
			}
			if (isValid(enablement)) {
				return enablement;
			}
			found = enablement;
		}
		return found;
	}

	/**
	 * An enablement is valid when it exists and has no expiry date or one in the future.
	 */
	private static boolean isValid(UserEnablement enablement) {
		if (enablement == null) {
			return false;
		}
		Date expiresOn = enablement.getExpiresOn();
		return expiresOn == null || expiresOn.after(new Date());
	}

	/**
	 * The expiration warning needs both a date and a reason to show.
	 */
	private static boolean isExpiringSoon(UserEnablement enablement) {
		Date expiresOn = enablement.getExpiresOn();
		return expiresOn != null && enablement.getExpiresReason() != null
				&& expiresOn.getTime() - System.currentTimeMillis() < EXPIRATION_WARNING_MILLIS;
	}

	/**
	 * The active shell of the UI thread's display, or null off the UI thread.
	 */
	private static Shell getShell() {
		Display display = Display.getCurrent();
		return display == null ? null : display.getActiveShell();
	}
}
