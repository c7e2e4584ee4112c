/*
 * Edits four branding values of a RealmMemberBlueprint: name, description, program group and
 * workspace name. The constructor records the blueprint's current values, turning null into "",
 * and its default values. Each edit in any field runs updateButtons. That call validates the
 * fields in a fixed order, copies their text into the result fields and shows or hides an error
 * decoration per field. It enables OK only when the input is valid and differs from the starting
 * values, and enables Restore Defaults when it differs from the defaults. After the dialog closes,
 * callers read the values through the getters, which return what the last validation captured,
 * trimmed.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BlueprintBrandingDialog extends TitleAreaDialog {

	/**
	 * Custom button id, shared by createButtonsForButtonBar, updateButtonEnablement and
	 * buttonPressed.
	 */
	private static int RESTORE_DEFAULTS_ID = 10000;
	/**
	 * Characters rejected in the name, program group and workspace name; each character is looked
	 * up with indexOf. The backslash and quote are escaped in the Java literal.
	 */
	private static String ILLEGAL_CHARS = "\\/:*?\"<>|";
	
	private RealmMemberBlueprint blueprint;
	
	private String initialTitle, initialDescription, initialProgramGroup, initialWorkspaceName;
	/**
	 * The defaults are stored as returned and later receive equals calls, so a null default would
	 * throw in createButtonsForButtonBar or updateButtonEnablement.
	 */
	private String defaultTitle, defaultDescription, defaultProgramGroup, defaultWorkspaceName;

	private Text titleText;
	private ControlDecoration titleDecoration;
	private Text descriptionText;
	private ControlDecoration descriptionDecoration;
	private Text programGroupText;
	private ControlDecoration programGroupDecoration;
	private Text workspaceNameText;
	private ControlDecoration workspaceNameDecoration;
	
	/**
	 * Text captured by the validate methods on each check; null until the first modify event. Only
	 * the name is trimmed at capture.
	 */
	private String title, description, programGroup, workspaceName;
	
	public BlueprintBrandingDialog(Shell parentShell, RealmMemberBlueprint blueprint) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);

		this.blueprint = blueprint;
		// Null values become "" so the equals checks in updateButtonEnablement never run on null.
		initialTitle = blueprint.getTitle() == null ? "" : blueprint.getTitle();
		initialDescription = blueprint.getDescription() == null ? "" : blueprint.getDescription();
		initialProgramGroup = blueprint.getProgramGroupName() == null ? "" : blueprint.getProgramGroupName();
		initialWorkspaceName = blueprint.getWorkspaceName() == null ? "" : blueprint.getWorkspaceName();
		defaultTitle = blueprint.getDefaultTitle();
		defaultDescription = blueprint.getDefaultDescription();
		defaultProgramGroup = blueprint.getDefaultProgramGroupName();
		defaultWorkspaceName = blueprint.getDefaultWorkspaceName();
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Edit Profile Branding");
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		boolean restoreEnabled = true;
		// Restore Defaults starts disabled only when all four starting values already match the
		// defaults.
		if(defaultTitle.equals(initialTitle) && defaultDescription.equals(initialDescription) && 
				defaultProgramGroup.equals(initialProgramGroup) && defaultWorkspaceName.equals(initialWorkspaceName))
			restoreEnabled = false;
		
		createButton(parent, RESTORE_DEFAULTS_ID, "Restore Defaults", false).setEnabled(restoreEnabled);
		// OK starts disabled. Validation runs only from modify listeners, so OK can turn on only
		// after an edit.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected Control createDialogArea(Composite parent) {
		Composite contents = (Composite) super.createDialogArea(parent);
		
		setTitle("Edit Profile Branding");
		setMessage("Change the name, description, initial program group, or initial workspace name for this profile.");
		
		Composite comp = new Composite(contents, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 8;
		layout.marginRight = 10;
		comp.setLayout(layout);
		{
			Label titleLabel = new Label(comp, SWT.NONE);
			titleLabel.setText("Name:");
			titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		}
		{
			titleText= new Text(comp, SWT.BORDER);
			titleText.setText(initialTitle != null ?  initialTitle : "");
			GridData nameTextGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
			titleText.setLayoutData(nameTextGD);
			titleText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateButtons();
				}
			});
			
			// Error marker for this field; it has no image until a validation failure sets one.
			titleDecoration = new ControlDecoration(titleText, SWT.TOP | SWT.LEFT);			
			
			// Help marker shown only while the field has focus; its text explains what the value
			// is used for.
			ControlDecoration info = new ControlDecoration(titleText, SWT.BOTTOM | SWT.RIGHT);
			info.setDescriptionText("The name shown in the explorer");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_INFORMATION).getImage();
			info.setImage(image);
			info.setShowOnlyOnFocus(true);
		}
		{
			Label descriptionLabel = new Label(comp, SWT.NONE);
			descriptionLabel.setText("Description:");
			descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		}
		{			
			descriptionText = new Text(comp, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER | SWT.WRAP);
			descriptionText.setText(initialDescription != null ? initialDescription : "");
			GridData descriptionGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
			descriptionGD.widthHint = 100;
			// Size hints give the wrapping field a fixed starting width and room for several
			// lines, instead of letting long text widen the grid.
			descriptionGD.heightHint = 75;
			descriptionText.setLayoutData(descriptionGD);
			descriptionText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateButtons();
				}
			});
			
			descriptionDecoration = new ControlDecoration(descriptionText, SWT.TOP | SWT.LEFT);
			
			ControlDecoration info = new ControlDecoration(descriptionText, SWT.BOTTOM | SWT.RIGHT);
			info.setDescriptionText("The description shown in Shared with You when this profile is shared");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_INFORMATION).getImage();
			info.setImage(image);
			info.setShowOnlyOnFocus(true);
		}
		{
			Label programGroupLabel = new Label(comp, SWT.NONE);
			programGroupLabel.setText("Program group:");
			programGroupLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		}
		{
			programGroupText= new Text(comp, SWT.BORDER);
			programGroupText.setText(initialProgramGroup != null ?  initialProgramGroup : "");
			GridData programGroupGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
			programGroupText.setLayoutData(programGroupGD);
			programGroupText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateButtons();
				}
			});
			
			programGroupDecoration = new ControlDecoration(programGroupText, SWT.TOP | SWT.LEFT);			
			
			ControlDecoration info = new ControlDecoration(programGroupText, SWT.BOTTOM | SWT.RIGHT);
			info.setDescriptionText("The initial program group for shortcuts when this profile is installed");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_INFORMATION).getImage();
			info.setImage(image);
			info.setShowOnlyOnFocus(true);
		}
		{
			Label workspaceNameLabel = new Label(comp, SWT.NONE);
			workspaceNameLabel.setText("Workspace name:");
			workspaceNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		}
		{
			workspaceNameText= new Text(comp, SWT.BORDER);
			workspaceNameText.setText(initialWorkspaceName != null ?  initialWorkspaceName : "");
			GridData workspaceNameGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
			workspaceNameText.setLayoutData(workspaceNameGD);
			workspaceNameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateButtons();
				}
			});
			
			workspaceNameDecoration = new ControlDecoration(workspaceNameText, SWT.TOP | SWT.LEFT);			
			
			ControlDecoration info = new ControlDecoration(workspaceNameText, SWT.BOTTOM | SWT.RIGHT);
			info.setDescriptionText("The initial install directory name (not path) when this profile is installed");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_INFORMATION).getImage();
			info.setImage(image);
			info.setShowOnlyOnFocus(true);
		}
		

		
		return contents;
	}
	
	protected void updateButtons() {
		boolean valid = validateDialog();
		updateButtonEnablement(valid);
	}
	
	private boolean validateDialog() {
		boolean valid = true;
		// The checks short-circuit: once one fails, later validators do not run. Their captured
		// values and decorations then keep the state from their last run. For example, with an
		// empty name, a description edited earlier is not captured again here.
		valid = valid ? validateTitle() && validateDescription() : valid;
		valid = valid ? validateProgramGroup() : valid;
		valid = valid ? validateWorkspaceaName() : valid;
		
		return valid;
	}
	
	private boolean validateTitle() {
		boolean valid = true;
		// Trimming comes before the checks, so "   " counts as empty and surrounding spaces do not
		// count toward the 64-character limit.
		title = titleText.getText().trim();
		if(title == null || title.length() < 1) {
			titleDecoration.setDescriptionText("Name is required");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_ERROR).getImage();
			titleDecoration.setImage(image);
			titleDecoration.show();
			valid = false;
		}
		if(valid) {
			// A 65-character trimmed name fails; exactly 64 passes.
			if(title.length() > 64) {
				titleDecoration.setDescriptionText("Name cannot be longer than 64 characters");
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR).getImage();
				titleDecoration.setImage(image);
				titleDecoration.show();
				valid = false;
			}
		}
		if(valid) {
			boolean containsIllegal = false;
			char[] charArr = title.toCharArray();
			for(int i = 0; i < charArr.length; ++i) {
				// The scan stops at the first forbidden character; one is enough to reject the
				// name.
				if(ILLEGAL_CHARS.indexOf(charArr[i]) != -1) {
					containsIllegal = true;
					break;
				}
			}
			if(containsIllegal) {
				titleDecoration.setDescriptionText("Name cannot contain any of the following characters: \\, /, :, *, ?, \", <, >, |");
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR).getImage();
				titleDecoration.setImage(image);
				titleDecoration.show();
				valid = false;
			}			
		}
		if(valid) {
			boolean dupe = false;
			// Compares against every blueprint of the current user except this one. The match is
			// an exact, case-sensitive comparison of the trimmed text.
			Set<RealmMemberBlueprint> blueprints = ModelServices.getInstance().getCurrentUser().getBlueprints();
			for(RealmMemberBlueprint check : blueprints) {
				if(!check.equals(blueprint)) {
					if(title.equals(check.getTitle())) {
						dupe = true;
						break;
					}
				}
			}
			if(dupe) {
				titleDecoration.setDescriptionText("Name must be unique");
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR).getImage();
				titleDecoration.setImage(image);
				titleDecoration.show();
				valid = false;
			}
		}
		
		// The marker is cleared only when every check passed; each failing branch already set its
		// own message and error image.
		if(valid) {
			titleDecoration.setDescriptionText(null);
			titleDecoration.hide();
		}
		
		return valid;
	}
	
	private boolean validateDescription() {
		boolean valid = true;
		// The description is not trimmed here, so spaces count toward the 1024 limit. It has no
		// forbidden-character check.
		description = descriptionText.getText();
		if(description != null && description.length() > 1024) {
			descriptionDecoration.setDescriptionText("Description cannot be longer than 1024 characters");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_ERROR).getImage();
			descriptionDecoration.setImage(image);
			descriptionDecoration.show();
			valid = false;
		}
		
		if(valid) {
			descriptionDecoration.setDescriptionText(null);
			descriptionDecoration.hide();
		}
		
		return valid;
	}
	
	private boolean validateProgramGroup() {
		boolean valid = true;
		programGroup = programGroupText.getText();
		// A 256-character program group fails; the value is not trimmed before this length check
		// or the character scan.
		if(programGroup != null && programGroup.length() > 255) {
			programGroupDecoration.setDescriptionText("Program group cannot be longer than 255 characters");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_ERROR).getImage();
			programGroupDecoration.setImage(image);
			programGroupDecoration.show();
			valid = false;
		}
		if(valid) {
			boolean containsIllegal = false;
			char[] charArr = programGroup.toCharArray();
			for(int i = 0; i < charArr.length; ++i) {
				if(ILLEGAL_CHARS.indexOf(charArr[i]) != -1) {
					containsIllegal = true;
					break;
				}
			}
			if(containsIllegal) {
				programGroupDecoration.setDescriptionText("Program group cannot contain any of the following characters: \\, /, :, *, ?, \", <, >, |");
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR).getImage();
				programGroupDecoration.setImage(image);
				programGroupDecoration.show();
				valid = false;
			}			
		}
		
		if(valid) {
			programGroupDecoration.setDescriptionText(null);
			programGroupDecoration.hide();
		}
		
		return valid;
	}
	
	private boolean validateWorkspaceaName() {
		boolean valid = true;
		workspaceName = workspaceNameText.getText();
		if(workspaceName != null && workspaceName.length() > 255) {
			workspaceNameDecoration.setDescriptionText("Workspace name cannot be longer than 255 characters");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
					FieldDecorationRegistry.DEC_ERROR).getImage();
			workspaceNameDecoration.setImage(image);
			workspaceNameDecoration.show();
			valid = false;
		}
		if(valid) {
			boolean containsIllegal = false;
			char[] charArr = workspaceName.toCharArray();
			for(int i = 0; i < charArr.length; ++i) {
				if(ILLEGAL_CHARS.indexOf(charArr[i]) != -1) {
					containsIllegal = true;
					break;
				}
			}
			if(containsIllegal) {
				workspaceNameDecoration.setDescriptionText("Workspace name cannot contain any of the following characters: \\, /, :, *, ?, \", <, >, |");
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(
						FieldDecorationRegistry.DEC_ERROR).getImage();
				workspaceNameDecoration.setImage(image);
				workspaceNameDecoration.show();
				valid = false;
			}			
		}
		
		if(valid) {
			workspaceNameDecoration.setDescriptionText(null);
			workspaceNameDecoration.hide();
		}
		
		return valid;
	}
	
	private void updateButtonEnablement(boolean valid) {
		boolean restoreEnabled = false;
		// Compares the captured values with the defaults. Only the name was trimmed, so a
		// description that differs from its default by a trailing space still enables Restore
		// Defaults. It also counts as changed for OK.
		if(!defaultTitle.equals(title) || !defaultDescription.equals(description) || 
				!defaultProgramGroup.equals(programGroup) || !defaultWorkspaceName.equals(workspaceName))
			restoreEnabled = true;
		getButton(RESTORE_DEFAULTS_ID).setEnabled(restoreEnabled);
		
		boolean different = true;
		// OK needs at least one captured value to differ from its starting value, as well as all
		// run checks passing.
		if(initialTitle.equals(title) && initialDescription.equals(description) && 
				initialProgramGroup.equals(programGroup) && initialWorkspaceName.equals(workspaceName))
			different = false;
		getButton(IDialogConstants.OK_ID).setEnabled(valid && different);
	}
	
	/**
	 * Restore Defaults is handled here and leaves the dialog open; every other id goes to the
	 * superclass, where OK and Cancel close the dialog.
	 */
	protected void buttonPressed(int buttonId) {
		if(RESTORE_DEFAULTS_ID == buttonId) {
			restoreDefaultsPressed();
		} else {
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * Each setText fires the modify listener, so validation and button states follow each step and
	 * end by reflecting the four default values.
	 */
	private void restoreDefaultsPressed() {
		titleText.setText(defaultTitle);
		descriptionText.setText(defaultDescription);
		programGroupText.setText(defaultProgramGroup);
		workspaceNameText.setText(defaultWorkspaceName);
	}

	/**
	 * Returns the name from the last validation; "" if no field was ever edited.
	 */
	public String getTitle() {
		if(title == null)
			return "";
		return title.trim();
	}

	/**
	 * Trimmed here, unlike at capture, so the result can be shorter than what the length check
	 * measured.
	 */
	public String getDescription() {
		if(description == null)
			return "";
		return description.trim();
	}
	
	public String getProgramGroup() {
		if(programGroup == null)
			return "";
		return programGroup.trim();
	}

	public String getWorkspaceName() {
		if(workspaceName == null)
			return "";
		return workspaceName.trim();
	}

	/**
	 * Fixed starting size of 500 by 400 pixels; SHELL_TRIM lets the user resize it.
	 */
	protected Point getInitialSize() {
		return new Point(500, 400);
	}
}
