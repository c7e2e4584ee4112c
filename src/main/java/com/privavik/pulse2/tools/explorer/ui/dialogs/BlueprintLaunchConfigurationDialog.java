/*
 * Lets the user pick, replace or clear two optional files for a blueprint's workspace: an Eclipse
 * preferences file (*.epf) and a team project set (*.psf). Each file has its own row of widgets
 * and its own name, path and contents state. Choosing a file reads it into memory through
 * readFile, and deleting one clears all three values after a confirmation. Every change ends in
 * updateButtonEnablement, which enables each delete tool item only while a file is set and enables
 * OK only when hasChangedPreferences or hasChangedTeamSet reports a difference from the
 * constructor's paths.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.FormText;

/**
 * A dialog that allows users to choose the preferences file and team project
 * set that are applied to a blueprint's workspace.
 */
public class BlueprintLaunchConfigurationDialog extends TitleAreaDialog {

	private FormText preferencesFormText;
	private FormText preferencesUploadedFormText;
	private ToolItem deletePreferencesFile;
	private FormText teamSetFormText;
	private FormText teamSetUploadedFormText;
	private ToolItem deleteTeamSetFile;

	/**
	 * Paths as passed to the constructor, kept unchanged as the baseline for the hasChanged
	 * checks; null means no file was set.
	 */
	private String initialPreferences;
	/**
	 * Upload text shown under each file; it is only displayed and never compared.
	 */
	private String preferencesUploaded;

	private String initialTeamSet;
	private String teamSetUploaded;

	/**
	 * The current selection: the last path element, the full path and the text read by readFile.
	 * Contents stay null until a file is chosen in this dialog, so a file that was only passed in
	 * has no contents here.
	 */
	private String preferencesFileName;
	private String preferencesFilePath;
	private String preferencesContents;

	private String teamSetFileName;
	private String teamSetFilePath;
	private String teamSetContents;

	public BlueprintLaunchConfigurationDialog(Shell parentShell,
			String preferencesFile, String preferencesUploaded,
			String teamSetFile, String teamSetUploaded) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);

		// Preferences file
		initialPreferences = preferencesFile;
		// With no preferences file, the name and path stay null, and the row shows "<No file
		// selected>".
		if (preferencesFile != null) {
			File file = new File(preferencesFile);
			preferencesFileName = file.getName();
			preferencesFilePath = file.getPath();
		}

		// Team Set file
		initialTeamSet = teamSetFile;
		if (teamSetFile != null) {
			File file = new File(teamSetFile);
			teamSetFileName = file.getName();
			teamSetFilePath = file.getPath();
		}

		this.preferencesUploaded = preferencesUploaded;
		this.teamSetUploaded = teamSetUploaded;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Edit Workspace Configuration"); //$NON-NLS-1$
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// create Ok button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true).setEnabled(false);

		// create Cancel button.
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		// JFace builds the button bar after createDialogArea, so the delete tool items and the OK
		// button both exist when this runs.
		updateButtonEnablement();
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		setTitle("Edit Workspace Configuration");
		setMessage("Add an Eclipse Preferences File or Team Project Set to this profile's workspace.");
		setTitleImage(PulseExplorerActivator.getImage(
				new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.pulse.logo"));

		// Main composite
		Composite comp = new Composite(container, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Three columns: a label, the file name text and a tool bar for each file row; each
		// "Uploaded on:" row spans its text across the last two columns.
		comp.setLayout(new GridLayout(3, false));

		Label prefsFileLabel = new Label(comp, SWT.NONE);
		prefsFileLabel.setText("Preferences file:");
		prefsFileLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		preferencesFormText = new FormText(comp, SWT.NONE);
		FontData[] fontData = preferencesFormText.getFont().getFontData();
		// Derives an italic variant of the form text's current font; it is shared by the
		// preferences name and its upload text.
		Font font = new Font(parent.getDisplay(), fontData[0].getName(),
				fontData[0].getHeight(), fontData[0].getStyle() | SWT.ITALIC);
		preferencesFormText.setFont(font);
		preferencesFormText.setText(preferencesFileName == null ? "<No file selected>" : getName(preferencesFileName), false, false);
		preferencesFormText 
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ToolBar toolBar = new ToolBar(comp, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
		ToolItem changeFile = new ToolItem(toolBar, SWT.NONE);
		changeFile.setImage(PulseExplorerActivator.getImage(
				new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.search.action"));
		changeFile.setToolTipText("Change the preferences file");
		changeFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				changePreferences();
			}
		});
		deletePreferencesFile = new ToolItem(toolBar, SWT.NONE);
		deletePreferencesFile.setImage(PulseExplorerActivator.getImage(
				new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.delete.action"));
		deletePreferencesFile.setDisabledImage(PulseExplorerActivator.getImage(
				new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.delete.action.disabled"));
		deletePreferencesFile.setToolTipText("Delete the preferences file");
		deletePreferencesFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				deletePreferences();
			}
		});

		Label uploadedLabel = new Label(comp, SWT.NONE);
		uploadedLabel.setText("Uploaded on:");
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.horizontalIndent = 3;
		uploadedLabel.setLayoutData(gridData);
		preferencesUploadedFormText = new FormText(comp, SWT.NONE);
		preferencesUploadedFormText.setFont(font);
		preferencesUploadedFormText.setText(preferencesUploaded, false, false);
		preferencesUploadedFormText.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false, 2, 1));

		Label teamSetLabel = new Label(comp, SWT.NONE);
		teamSetLabel.setText("Team project set:");
		teamSetLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false));
		teamSetFormText = new FormText(comp, SWT.NONE);
		fontData = teamSetFormText.getFont().getFontData();
		// A second italic font, shared by the team set name and its upload text.
		font = new Font(parent.getDisplay(), fontData[0].getName(),
				fontData[0].getHeight(), fontData[0].getStyle() | SWT.ITALIC);
		teamSetFormText.setFont(font);
		// Both italic fonts are released with the dialog's widgets.
		comp.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				// The font variable was reassigned, so the first font can only be reached through
				// preferencesFormText.getFont(); that is why both fonts are fetched from the
				// widgets.
				preferencesFormText.getFont().dispose();
				teamSetFormText.getFont().dispose();
			}
		});
		teamSetFormText.setText(teamSetFileName == null ? "<No file selected>" : getName(teamSetFileName), false, false);
		teamSetFormText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
		toolBar = new ToolBar(comp, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
		changeFile = new ToolItem(toolBar, SWT.NONE);
		changeFile.setImage(PulseExplorerActivator.getImage(
				new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.search.action"));
		changeFile.setToolTipText("Change the team set file");
		changeFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				changeTeamSet();
			}
		});
		deleteTeamSetFile = new ToolItem(toolBar, SWT.NONE);
		deleteTeamSetFile.setImage(PulseExplorerActivator.getImage(
				new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.delete.action"));
		deleteTeamSetFile.setDisabledImage(PulseExplorerActivator.getImage(
				new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.delete.action.disabled"));
		deleteTeamSetFile.setToolTipText("Delete the team set file");
		deleteTeamSetFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				deleteTeamSet();
			}
		});

		uploadedLabel = new Label(comp, SWT.NONE);
		uploadedLabel.setText("Uploaded on:");
		gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gridData.horizontalIndent = 3;
		uploadedLabel.setLayoutData(gridData);
		teamSetUploadedFormText = new FormText(comp, SWT.NONE);
		teamSetUploadedFormText.setFont(font);
		teamSetUploadedFormText.setText(teamSetUploaded, false, false);
		teamSetUploadedFormText.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false, 2, 1));

		return container;
	}

	/**
	 * Delete is disabled when no file is selected, so deletePreferences and deleteTeamSet are
	 * reached from the tool bar only when there is something to clear.
	 */
	private void updateButtonEnablement() {
		deletePreferencesFile.setEnabled(preferencesFileName != null);
		deleteTeamSetFile.setEnabled(teamSetFileName != null);
		// enable ok button
		getButton(IDialogConstants.OK_ID).setEnabled(
				(hasChangedPreferences() || hasChangedTeamSet()));
	}

	protected void changePreferences() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Select File");
		dialog.setFilterExtensions(new String[] { "*.epf" });
		dialog.setFilterNames(new String[] { "Eclipse Preferences File (*.epf)" });
		// Opens the chooser at the current path and name; both are null when no file is set.
		dialog.setFilterPath(preferencesFilePath);
		dialog.setFileName(preferencesFileName);
		String selectedFile = dialog.open();
		if (selectedFile != null) {
			// Read the contents of the file
			String contents = readFile(selectedFile);
			// Returning early skips updateButtonEnablement, but no selection state has changed, so
			// the buttons are still correct.
			if (contents == null) {
				// File missing, too large or unreadable
				return;
			}
			preferencesContents = contents;
			File file = new File(selectedFile);
			preferencesFileName = file.getName();
			// hasChangedPreferences compares this path with the constructor's path by string, so
			// re-selecting the file that was passed in counts as no change.
			preferencesFilePath = file.getPath();
			preferencesFormText.setText(getName(preferencesFileName), false, false);
			// The upload text becomes a reminder until the dialog is confirmed.
			preferencesUploadedFormText.setText(
					"Click 'Ok' to save changes", false, false);
		}
		updateButtonEnablement();
	}

	protected void changeTeamSet() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Select File");
		dialog.setFilterExtensions(new String[] { "*.psf" });
		dialog.setFilterNames(new String[] { "Team Project Set File (*.psf)" });
		dialog.setFilterPath(teamSetFilePath);
		dialog.setFileName(teamSetFileName);
		String selectedFile = dialog.open();
		if (selectedFile != null) {
			// Read the contents of the file
			String contents = readFile(selectedFile);
			if (contents == null) {
				// File missing, too large or unreadable
				return;
			}
			teamSetContents = contents;
			File file = new File(selectedFile);
			teamSetFileName = file.getName();
			teamSetFilePath = file.getPath();
			teamSetFormText.setText(getName(teamSetFileName), false, false);
			teamSetUploadedFormText.setText(
					"Click 'Ok' to save changes", false, false);
		}
		updateButtonEnablement();
	}

	protected void deletePreferences() {
		if (MessageDialog.openQuestion(getShell(), "Delete Preferences File",
				"Are you sure you want to delete the preferences file?")) {
			// After clearing, the getters return null. hasChangedPreferences then reports a change
			// whenever a file was passed in, because initialPreferences.equals(null) is false.
			preferencesFileName = null;
			preferencesFilePath = null;
			preferencesContents = null;
			preferencesFormText.setText("<No file selected>", false, false);
			preferencesUploadedFormText.setText(
					"Click 'Ok' to save changes", false, false);
		}
		updateButtonEnablement();
	}

	protected void deleteTeamSet() {
		if (MessageDialog.openQuestion(getShell(), "Delete Team Set File",
				"Are you sure you want to delete the team set file?")) {
			teamSetFileName = null;
			teamSetFilePath = null;
			teamSetContents = null;
			teamSetFormText.setText("<No file selected>", false, false);
			teamSetUploadedFormText.setText(
					"Click 'Ok' to save changes", false, false);
		}
		updateButtonEnablement();
	}

	/**
	 * Turns backslashes into slashes and keeps the text after the last slash, so
	 * "C:\prefs\team.epf" becomes "team.epf" even where File.getName splits only on '/'. A slash
	 * at index 0 alone is kept, so "/team.epf" is returned unchanged.
	 */
	private String getName(String path) {
		String name = path.replace('\\', '/');
		int index = name.lastIndexOf('/');
		if (index > 0) {
			name = name.substring(index + 1);
		}
		return name;
	}

	public String getPreferencesFile() {
		return preferencesFilePath;
	}

	public String getPreferencesContents() {
		return preferencesContents;
	}

	/**
	 * Compares the constructor argument with the current file path from File.getPath. When both
	 * are null, nothing has changed.
	 */
	public boolean hasChangedPreferences() {
		boolean hasChanged = false;
		// With no initial file, any chosen name counts as a change; otherwise a cleared (null)
		// path or a different path both count.
		if (initialPreferences == null) {
			hasChanged = preferencesFileName != null;
		} else {
			hasChanged = !initialPreferences.equals(preferencesFilePath);
		}
		return hasChanged;
	}

	public String getTeamSetFile() {
		return teamSetFilePath;
	}

	public String getTeamSetContents() {
		return teamSetContents;
	}

	/**
	 * Same rule as hasChangedPreferences, applied to the team set's initial path and current path.
	 */
	public boolean hasChangedTeamSet() {
		boolean hasChanged = false;
		if (initialTeamSet == null) {
			hasChanged = teamSetFileName != null;
		} else {
			hasChanged = !initialTeamSet.equals(teamSetFilePath);
		}
		return hasChanged;
	}

	/**
	 * Returns the file's text with each line ended by "\n" and the whole trimmed, so "a\r\nb\r\n"
	 * reads as "a\nb". Returns null when the file is missing, over the size limit, or fails to
	 * open or read; callers then keep their selection unchanged.
	 */
	private String readFile(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}

		// If the file is larger than 1 MB then warn the user
		long maxFileSize = 1000000;
		// File.length counts raw bytes, so the limit applies before decoding; the error message is
		// looked up by key from the property service.
		if (file.length() > maxFileSize) {
			String message = PropertyServices.getStringProperty(
					"com.privavik.pulse.explorer.file.size.error",
					new SystemOverrideScope(), "");
			MessageDialog.openError(getShell(), "File Size", message);
			return null;
		}

		StringBuilder contents = new StringBuilder();
		BufferedReader reader = null;
		try {
			// FileReader decodes the bytes with the platform default charset.
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = reader.readLine()) != null) {
				contents.append(line);
				contents.append("\n");
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// A failure while closing is ignored, because the contents have already been
			// collected.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
		return contents.toString().trim();
	}

	/**
	 * Starting size in pixels for the resizable shell.
	 */
	protected Point getInitialSize() {
		return new Point(425, 250);
	}
}
