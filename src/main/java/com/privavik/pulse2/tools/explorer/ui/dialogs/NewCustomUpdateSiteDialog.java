/*
 * Collects a name and a location for a new custom update site, checks both as the user types, and
 * hands back the trimmed name and the normalized location once OK is pressed. Each edit to either
 * text box runs its validator, which shows or hides an error decoration on that box. The two
 * validators share state only through those decorations: OK is enabled when the field just checked
 * passes and the other field's decoration has no description text. The Local and Archive buttons
 * fill the location box with a file URL or a jar URL. Uniqueness is checked against the current
 * user's favorite update sites, read once in the constructor.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewCustomUpdateSiteDialog extends TrayDialog {
	/**
	 * The current user's favorite update sites; when null, both uniqueness checks pass.
	 */
	private RealmUpdateSiteSet sites;
	private Text nameText;
	private ControlDecoration nameDecoration;
	private String name;
	protected Text urlText;
	private ControlDecoration urlDecoration;
	private String url;

	public NewCustomUpdateSiteDialog(Shell parent) {
		super(parent);
		// Adds full title-bar trim, so the dialog can be resized, minimized and maximized.
		this.setShellStyle(this.getShellStyle() | SWT.SHELL_TRIM);
		sites = ModelServices.getInstance().getCurrentUser().getFavoriteUpdateSites();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button createButton = createButton(parent, Window.OK, IDialogConstants.OK_LABEL, true);
		// OK starts disabled; validateName and validateURL enable it once both fields pass.
		createButton.setEnabled(false);
		createButton(parent, Window.CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		getShell().setText("New Custom Update Site");
		
		Composite layoutHolder = new Composite(composite, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 350;
		layoutHolder.setLayoutData(gd);
		// Three columns: label, text box, and a button column that spans both the name row and the
		// URL row.
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 8;
		layoutHolder.setLayout(layout);

		Label label = new Label(layoutHolder, SWT.NONE);
		label.setText("Name:");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		nameText = new Text(layoutHolder, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameText.setLayoutData(gd);
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateName();				
			}
		});
		
		// Error decoration at the box's top-left corner; a null description text here is what
		// validateURL reads as "name is valid".
		nameDecoration = new ControlDecoration(nameText, SWT.TOP | SWT.LEFT);
		
		Composite buttonsComposite = new Composite(layoutHolder, SWT.NONE);
		// One column wide and two rows tall, so the Local and Archive buttons sit beside both the
		// name and URL boxes.
		buttonsComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 2));
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 3;
		buttonsComposite.setLayout(layout);
		
		Button button = new Button(buttonsComposite, SWT.NONE);
		button.setText("Local...");
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {						
				DirectoryDialog siteDialog = new DirectoryDialog(parent.getShell());
				siteDialog.setText("Browse to Local Site");
				siteDialog.setMessage("Select the local update site:");
				// Null means the user cancelled the chooser, and the URL box keeps its text.
				String path = siteDialog.open();
				if (path != null) {
					File file = new File(path);
					try {
						// Setting the text already fires the URL box's modify listener;
						// validateURL then runs once more.
						urlText.setText(file.toURL().toExternalForm());
						validateURL();
					} catch (MalformedURLException e1) {
						// If the path cannot be turned into a URL, the stack trace is only printed
						// and the box keeps its old text.
						e1.printStackTrace();
					}
				}
			}			
		});
		
		Button archiveButton = new Button(buttonsComposite, SWT.NONE);
		archiveButton.setText("Archive...");
		archiveButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		archiveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {						
				FileDialog fileDialog = new FileDialog(parent.getShell(), SWT.OPEN | SWT.APPLICATION_MODAL);
				// The zip and jar filter is set only on Windows; on other systems no filter is
				// set.
				if (Platform.OS_WIN32.equals(Platform.getOS())) {
					String[] extensions = { "*.zip", "*.jar" };
					fileDialog.setFilterExtensions(extensions);
				}
				
				fileDialog.setText("Browse to Archived Site");
				String path = fileDialog.open();
				if (path != null) {
					File file = new File(path);
					try {
						// Wraps the archive's file URL as a jar URL pointing at the archive root,
						// e.g. a file URL u becomes jar:u!/; normalizeUpdateSite keeps that
						// trailing "!/".
						urlText.setText("jar:" + file.toURL().toExternalForm() + "!/");
						validateURL();
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
				}
			}			
		});
		
		Label urlLabel = new Label(layoutHolder, SWT.NONE);
		urlLabel.setText("URL:");
		urlLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		urlText = new Text(layoutHolder, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		urlText.setLayoutData(gd);
		urlText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateURL();				
			}
		});
		
		// Its null description text is what validateName reads as "URL is valid".
		urlDecoration = new ControlDecoration(urlText, SWT.TOP | SWT.LEFT);
		
		return composite;
	}
	
	@Override
	protected void okPressed() {
		name = nameText.getText().trim();
		url = normalizeUpdateSite(urlText.getText().trim());
		// The superclass sets the OK return code and closes the dialog.
		super.okPressed();
	}

	@Override
	protected Control createContents(Composite parent) {
		// Validation runs only after the superclass has built the dialog area and the button bar,
		// because it needs the OK button and both decorations. It marks the empty fields as errors
		// from the start and keeps OK disabled.
		Control control = super.createContents(parent);
		validateName();
		validateURL();
		return control;
	}

	/**
	 * Checks the trimmed name in this order: empty, longer than 255 characters, already used. Only
	 * the first rule that fails sets the decoration text and error image.
	 */
	protected void validateName() {
		boolean valid = true;
		String name = nameText.getText().trim();
		if (name == null || name.length() < 1) {
			nameDecoration.setDescriptionText("Name is required");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			nameDecoration.setImage(image);
			nameDecoration.show();
			valid = false;
		} else if (name.length() > 255) {
			nameDecoration.setDescriptionText("Name cannot be longer than 255 characters.  You have entered " + name.length() + " characters.");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			nameDecoration.setImage(image);
			nameDecoration.show();
			valid = false;
		} else if (!isNameUnique(name)) {
			nameDecoration.setDescriptionText("You have already registered an update site with this name.  Name must be unique.");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			nameDecoration.setImage(image);
			nameDecoration.show();
			valid = false;
		} else {
			// Clearing the description text to null marks the name as valid for the OK check in
			// validateURL.
			nameDecoration.setDescriptionText(null);
			nameDecoration.hide();
		}
		
		// OK is enabled only if the name passed and validateURL last left the URL decoration
		// without description text.
		getButton(Window.OK).setEnabled(valid && urlDecoration.getDescriptionText() == null);
	}
	
	/**
	 * Checks the trimmed URL in this order: empty, normalized length over 255, already registered,
	 * not parseable as a URL. Only the first failure is shown.
	 */
	protected void validateURL() {
		boolean valid = true;
		String url = urlText.getText().trim();
		if (url == null || url.length() < 1) {
			urlDecoration.setDescriptionText("URL is required");
			Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
			urlDecoration.setImage(image);
			urlDecoration.show();
			valid = false;
		} else  {
			// The limit applies to the normalized form, so a trailing metadata file name or slash
			// does not count toward the 255.
			if (normalizeUpdateSite(url).length() > 255) {
				urlDecoration.setDescriptionText("URL cannot be longer than 255 characters.  You have entered " + url.length() + " characters.");
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
				urlDecoration.setImage(image);
				urlDecoration.show();
				valid = false;
			} else if (!isUrlUnique(url)) {
				urlDecoration.setDescriptionText("You have already registered an update site with this URL.  URL must be unique.");
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
				urlDecoration.setImage(image);
				urlDecoration.show();
				valid = false;
			} else if (!isValidURL(url)) {
				urlDecoration.setDescriptionText("URL is not valid");
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
				urlDecoration.setImage(image);
				urlDecoration.show();
				valid = false;
			} else {
				urlDecoration.setDescriptionText(null);
				urlDecoration.hide();
			}
		}

		getButton(Window.OK).setEnabled(valid && nameDecoration.getDescriptionText() == null);
	}

	/**
	 * Exact, case-sensitive match against each registered site's name; the loop stops at the first
	 * match.
	 */
	private boolean isNameUnique(String name) {
		if (sites == null) {
			return true;
		}
		boolean isUnique = true;
		Set<RealmUpdateSite> registeredSites = sites.getUpdateSites();
		for (RealmUpdateSite site : registeredSites) {
			if (name.equals(site.getName())) {
				isUnique = false;
				break;
			}
		}
		return isUnique;
	}
	
	/**
	 * Compares the trimmed text, normalized, as a URI against each registered site's URI,
	 * normalized the same way.
	 */
	private boolean isUrlUnique(String url) {
		if (sites == null) {
			return true;
		}
		boolean isUnique = true;
		Set<RealmUpdateSite> registeredSites = sites.getUpdateSites();
		for (RealmUpdateSite site : registeredSites) {
			try {
				if (URIUtil.fromString(normalizeUpdateSite(url)).equals(URIUtil.fromString(
						normalizeUpdateSite(site.getUpdateSite().getURI().toString())))) {
					isUnique = false;
					break;
				}
			} catch (URISyntaxException e) {
				// not comparable as a URI; go on with the next site
			}
		}
		return isUnique;
	}
	
	/**
	 * Normalizes, percent-decodes with decode, then builds a java.net.URL. Any exception makes the
	 * URL invalid, such as a bad hex escape or an unknown protocol.
	 */
	private boolean isValidURL(String url) {
		boolean valid = true;
		String normalizedUrl = normalizeUpdateSite(url);
		try {
			new URL(decode(normalizedUrl));
		} catch (Exception e) {
			valid = false;			
		}
		
		return valid;
	}
	
	/**
	  * Strips a trailing metadata file name and a trailing slash (except after "!/").
	  */
	private String normalizeUpdateSite(String url) {
		if (url.endsWith("content.xml") || url.endsWith("content.jar") || url.endsWith("site.xml")) {
			int index = url.lastIndexOf("/");
			if (index >= 0) {
	        	url = url.substring(0, index);
			}
		}

        if (!url.endsWith("!/") && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        
        return url;
	}
    
	   /**
     * Converts the given String value from the <code>application/x-www-form-urlencoded</code> MIME
     * format to plain String. All the "+" characters are converted to spaces, all the encoded
     * characters both uppercase and lowercase are converted to their character values. Illegal
     * sequences of characters are not handled in any special way.
     *
     * @param s String value in <code>application/x-www-form-urlencoded</code> MIME format.
     * @return String in plain format.
     * @exception UnsupportedEncodingException  thrown if UTF8 encoding is not available
     */
    public String decode ( String s ) throws UnsupportedEncodingException
    {
        // The decoded bytes are read as UTF-8, so a two-byte escape such as %C3%A9 becomes one
        // character.
        return new String ( urlDecode ( s ), "UTF8" );
    }

    /**
     * Main decode method.
     *
     * @param s String to decode.
     * @return bytes in a plain format.
     */
    private byte[] urlDecode ( String s )
    {
        // The input length is only the buffer's starting capacity; each character consumed
        // produces at most one byte.
        final int l = s.length ();
        ByteArrayOutputStream out = new ByteArrayOutputStream ( l );

        for ( int i = 0; i < l; )
        {
            switch ( s.charAt ( i ) )
            {
                case '+':
                {
                    out.write ( ' ' );
                    i++;
                    break;
                }

                case '%':
                {
                    // For "a%4" (l = 3), at i = 1 the test 3 >= 4 fails, nothing is written, and i
                    // becomes 4, which ends the loop.
                    if ( l >= i + 3 )
                    {
                        // Two hex digits become one byte, e.g. %2F gives 47. A pair that is not
                        // hex throws NumberFormatException, which isValidURL counts as invalid.
                        out.write ( Integer.parseInt ( s.substring ( i + 1, i + 3 ), 16 ) );
                    }
                    i += 3;
                    break;
                }

                default:
                {
                    // Any other character is written as its low eight bits through
                    // ByteArrayOutputStream.write(int).
                    out.write ( s.charAt ( i++ ) );
                    break;
                }
            }
        }

        return out.toByteArray ();
    }


	/**
	 * Returns the normalized location saved by okPressed, or null if the dialog closed any other
	 * way.
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Returns the trimmed name saved by okPressed, or null if OK was never pressed.
	 */
	public String getName() {
		return name;
	}	
}
