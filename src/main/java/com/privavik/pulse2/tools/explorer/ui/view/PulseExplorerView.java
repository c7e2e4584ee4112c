/*
 * Builds the explorer view inside a managed form, with one of two layouts. When the model services
 * report a connection, the form gets a banner (logo, a header naming the user, search box), then a
 * separator, then the master-details content. Otherwise it shows a red "unable to talk to the
 * server" message with a link that starts a reconnect. A reconnect clears the form body and shows
 * a "contacting" message. It then reloads base data in a background job and rebuilds the body
 * through layoutView on the UI thread. The view also listens for user changed and refreshed events
 * and rewrites the header text on the UI thread; the listeners are added in createPartControl and
 * removed in dispose.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.IUserRefreshedListener;
import com.privavik.pulse.client.contrib.ui.widget.ReflectedLabel;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.actions.SearchContribution;
import com.privavik.pulse2.tools.explorer.ui.dialogs.SwitchRealmsTipDialog;
import com.privavik.pulse2.tools.explorer.ui.preferences.PreferenceConstants;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineLayoutData;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallClient;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.part.ViewPart;

public class PulseExplorerView extends ViewPart implements IUserChangedListener, IUserRefreshedListener {
	/**
	 * The perspective uses this id to place the view.
	 */
	public static String VIEW_ID = "com.privavik.pulse.tools.explorer.ui.view.PulseExplorerView";
	
	private ManagedForm managedForm;
	private ReflectedLabel headerText;

	/**
	 * Name of the status-line group that holds the "Connected to" item; the group is created just
	 * before the END_GROUP marker.
	 */
	private static final String CONNECTED_GROUP = "connected";
	
	/**
	 * The form is created and its toolkit adjusted before layoutView uses them. The listeners
	 * registered here are removed again in dispose.
	 */
	public void createPartControl(Composite composite) {
		managedForm = new ManagedForm(composite);
		managedForm.setContainer(this); 
		PulseExplorerFormFix.fix(managedForm.getToolkit());
		CommonCollabUIServices.getInstance().addUserChangedListener(this);
		CommonCollabUIServices.getInstance().addUserRefreshedListener(this);
		layoutView();
		// Only the presence of the system property is checked, so any value, even an empty one,
		// turns on the status-line item.
		String showConnectedStatus = System.getProperty("pulse.showConnectedStatus");
		if (showConnectedStatus != null){
			IActionBars bars = getViewSite().getActionBars ();
			IStatusLineManager slManager = bars.getStatusLineManager ();

			// Inserting the separator creates the named group, which the appendToGroup call below
			// needs as its target.
			slManager.prependToGroup ("END_GROUP", new Separator (CONNECTED_GROUP));
			
			slManager.appendToGroup(CONNECTED_GROUP, new ContributionItem() {

				@Override
				public void fill(Composite parent) {
					// A GC is made only to measure the font height for the separator's height
					// hint. It is disposed right away because it holds a native resource.
					GC gc = new GC (parent);
					FontMetrics fm = gc.getFontMetrics ();
					int hint = fm.getHeight();
					gc.dispose ();
					StatusLineLayoutData data;
					Label sep = new Label (parent, SWT.SEPARATOR);
					data = new StatusLineLayoutData ();
					data.heightHint = hint;
					sep.setLayoutData (data);

					CLabel label = new CLabel (parent, SWT.LEFT | SWT.SHADOW_NONE);
					// The host is read once, when the item fills the status line; nothing here
					// updates the label later.
					MaynstallClient mclient = MaynstallActionServices.getInstance()
							.getMaynstallClient();
					String host = mclient.getHost();
					label.setText(MessageFormat.format("Connected to: {0}", host));
				}
			});
			// Without this refresh the newly added status-line item would not appear.
			bars.updateActionBars();
		}
	}
	
	/**
	 * Called from createPartControl and again from updateDisplayForReconnect after the body's
	 * children have been disposed. The branch is chosen by the connection state at the moment of
	 * the call.
	 */
	private void layoutView() {
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		
		if(ModelServices.getInstance().isConnected()){		
			// The current user may be null; the header then says "Anonymous User".
			RealmMember user = ModelServices.getInstance().getCurrentUser();
	
			Composite banner = toolkit.createComposite(managedForm.getForm().getBody());
	
			banner.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			// Three columns: the logo on the left, the header in the middle, the search control on
			// the right.
			GridLayout layout = new GridLayout(3,false);
			layout.marginWidth = 3;
			layout.marginTop = 2;
			layout.marginHeight = 0;
			layout.marginRight = 4;
			layout.horizontalSpacing = 0;
			banner.setLayout(layout);
	
			Label logoLabel = toolkit.createLabel(banner, "");
			Image logoImage = PulseExplorerActivator.getImage("/icons/pulse-logo-small.png");
			logoLabel.setImage(logoImage);
			//maybe 200 should be stored elswhere 
			int width = Math.max(200, logoImage.getBounds().width);
			// All banner parts share the form's header gradient start colour so the banner reads
			// as one strip.
			banner.setBackground(toolkit.getColors().getColor(IFormColors.H_GRADIENT_START));
			logoLabel.setBackground(toolkit.getColors().getColor(IFormColors.H_GRADIENT_START));
			
			GridData gdLogo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			// The width is at least 200 pixels: a 150-pixel logo gets 200, a 240-pixel logo keeps
			// 240. The same width is also passed to the search contribution.
			gdLogo.widthHint=width;
			logoLabel.setLayoutData(gdLogo);
												   
			String logoMessage = MessageFormat.format("{0} - Powered by Pulse 3.0", user == null ? "Anonymous User" : user.getDisplayName());  
			headerText = new ReflectedLabel(banner, SWT.CENTER);
			headerText.setText(logoMessage);
			
			GridData logoData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			logoData.verticalIndent=3;
			headerText.setLayoutData(logoData);
			headerText.setReflectionHeight(5);
			// 130% of the current height, with the style left as it is; released with the label.
			final Font headerFont = growFont(headerText, 1.3, false);
			headerText.setFont(headerFont);
			// The font was created by this code rather than borrowed, so it is released when the
			// label is disposed.
			headerText.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					headerFont.dispose();
				}
			});
			headerText.setBackground(toolkit.getColors().getColor(IFormColors.H_GRADIENT_START));		
							
			SearchContribution search = new SearchContribution();
			search.createControl(toolkit, banner, width);
			
			// Stores this search contribution in the SearchUtil singleton so the code that uses
			// SearchUtil can reach it.
			SearchUtil.getInstance().setSearchContribution(search);				
												   				   												   
			Label separator = toolkit.createSeparator(managedForm.getForm().getBody(), SWT.HORIZONTAL);
			separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// The master-details content goes into the form below the banner and separator.
			new PulseExplorerMasterDetails().createContent(managedForm);
			// the switch-realms tip, shown once, after the view is laid out
			final IPreferenceStore preferences = PulseExplorerActivator.getDefault().getPreferenceStore();
			// The tip is scheduled only when it is enabled and the "already shown" flag is still
			// false.
			if (preferences.getBoolean(PreferenceConstants.SHOW_REALMS_TIP) && !preferences.getBoolean(PreferenceConstants.HAS_SHOWN_REALMS_TIP_GALILEO)) {
				// Deferred so the dialog opens after the view is built. The runnable checks again
				// because the form may be disposed, or the flag may have been set, before it runs.
				// The flag is set before the dialog opens, so the tip appears at most once.
				form.getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (form.isDisposed() || preferences.getBoolean(PreferenceConstants.HAS_SHOWN_REALMS_TIP_GALILEO))
							return;
						preferences.setValue(PreferenceConstants.HAS_SHOWN_REALMS_TIP_GALILEO, true);
						new SwitchRealmsTipDialog(form.getShell()).open();
					}
				});
			}
		} else {
			
			// Disconnected layout: the body fills without margins, and one composite holds the
			// title and the description.
			GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			form.getBody().setLayout(layout);
			
			Composite comp = toolkit.createComposite(form.getBody(), SWT.NONE);
			GridLayout compLayout = new GridLayout();
			compLayout.verticalSpacing = 10;
			comp.setLayout(compLayout);
			comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
			// The colour is created under a key in the toolkit's colour registry, which owns it,
			// so it is not disposed here.
			Color color = toolkit.getColors().createColor("not-connected-red", 255, 0, 0 );
			
			FormText header = toolkit.createFormText(comp, false);
			header.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, true));
			header.setForeground(color);
			
			HyperlinkSettings settings = header.getHyperlinkSettings();
			
			// The group copies the header's default hyperlink settings but forces the red
			// foreground, so links match the surrounding message.
			HyperlinkGroup group = new HyperlinkGroup(comp.getDisplay());
			group.setForeground(color);
			group.setActiveBackground(settings.getActiveBackground());
			group.setActiveForeground(settings.getActiveForeground());
			group.setBackground(settings.getBackground());
			group.setHyperlinkUnderlineMode(settings.getHyperlinkUnderlineMode());
			header.setHyperlinkSettings(group);
			// Each text comes from a property lookup that falls back to the built-in form markup.
			// In setText, true parses the markup tags and false leaves URLs unexpanded.
			header.setText(PropertyServices.getStringProperty(
					"com.privavik.pulse.explorer.view.no.connection.title",
					new SystemOverrideScope(),
					"<form><p><b>Pulse is unable to talk to the Pulse server</b></p></form>"),
					true, false);

			FormText descText = toolkit.createFormText(comp, true);
			GridData gdDesc = new GridData(SWT.CENTER, SWT.TOP, true, true);
			gdDesc.widthHint = 500;
			
			descText.setLayoutData(gdDesc);
			descText.setForeground(color);
			descText.setHyperlinkSettings(group);
			descText.setText(PropertyServices.getStringProperty(
					"com.privavik.pulse.explorer.view.no.connection.description",
					new SystemOverrideScope(),
					"<form><p>We apologize, but at this time Pulse can not communicate to the Pulse server either due to network connectivity issues or the server being unavailable.  You can <a href=\"reconnect\">try again</a> at a later time or use the Pulse forums to access support.</p></form>"),
					true, false);
			// Any link in the description starts a reconnect; the href of the link is not checked.
			descText.addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					reconnectToServer();
				};
			});
		}
	}
		
	/**
	 * Replaces the body with a "contacting" message, then schedules a job that reloads base data.
	 * The view is rebuilt afterwards whether the reload worked or not.
	 */
	protected void reconnectToServer() {
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();		
		
		final Composite body = form.getBody();
	
		for (Control c : body.getChildren()) {
			c.setMenu(null);
			c.dispose();
		}
		
		Composite comp = toolkit.createComposite(body, SWT.NONE);
		GridLayout compLayout = new GridLayout();
		comp.setLayout(compLayout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		FormText header = toolkit.createFormText(comp, false);
		header.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		header.setText(PropertyServices.getStringProperty(
				"com.privavik.pulse.explorer.view.connecting",
				new SystemOverrideScope(),
				"<form><p>Contacting pulse server...</p></form>"),
				true, false);
		
		// The body is relaid at once so the "contacting" message shows before the job starts.
		body.layout(true,true);
		
		Job reconnectJob = new Job("Reconnecting to server") {			
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Runs on the job's worker thread, so the UI stays responsive during the
					// reload.
					ModelServices.getInstance().loadBaseData(monitor);
				} catch (RuntimeException e) {
					// still not connected: the rebuilt view shows the message again
				}
				// Widgets may only be touched on the UI thread, so the rebuild is posted to the
				// display from the job.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						updateDisplayForReconnect();
					}
				});
				
				// Always OK, so the job framework reports no error; the rebuilt view itself shows
				// whether a connection exists.
				return Status.OK_STATUS;
			}
		};
		
		reconnectJob.schedule();
	}

	/**
	 * Runs on the UI thread after the reload. It discards the "contacting" message and builds the
	 * view again, unless the view was closed meanwhile.
	 */
	protected void updateDisplayForReconnect() {
		// managedForm is set to null in dispose.
		if (managedForm == null)
			return;
		Composite body = managedForm.getForm().getBody();
		
		for (Control c : body.getChildren()) {
			c.setMenu(null);
			c.dispose();
		}
		
		// layoutView checks the connection again, so a failed reload brings the disconnected
		// message back.
		layoutView();
		body.layout(true, true);
	}
	

	
	/**
	 * Reads the user from the collaboration services, not from ModelServices as layoutView does.
	 * headerText is null when the disconnected layout was built, so only the connected banner is
	 * updated.
	 */
	public void resetViewFormTitle(){	
		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		String logoMessage = MessageFormat.format("{0} - Powered by Pulse 3.0",
				user == null ? "Anonymous User" : user.getDisplayName());
		
		if(headerText!=null)
			headerText.setText(logoMessage);
	}
	
	/**
	 * Uses only the first FontData. For example, a 9-point font with factor 1.3 gives (int) 11.7 =
	 * 11 points. If bold is false the style is kept as is; if true, bold is added to it. The
	 * caller owns the returned font and must dispose it.
	 */
	private Font growFont(Control control, double factor, boolean bold){
		Font currentFont = control.getFont();
		FontData currentFontData[] = currentFont.getFontData();
		return new Font(currentFont.getDevice(), currentFontData[0]
				.getName(), (int)(currentFontData[0]
				.getHeight() * factor), (bold ? currentFontData[0].getStyle() | SWT.BOLD : currentFontData[0].getStyle()));
	}
	
	@Override
	public void setFocus() {
		managedForm.setFocus();
	}

	/**
	 * managedForm is set to null so a reconnect update still pending from the job returns early.
	 * The listeners are removed so this disposed view gets no more user events.
	 */
	public void dispose(){
		managedForm.dispose();
		managedForm = null;
		CommonCollabUIServices.getInstance().removeUserChangedListener(this);
		CommonCollabUIServices.getInstance().removeUserRefreshedListener(this);
		super.dispose();
	}

	/**
	 * The display is checked first because asyncExec on a disposed display throws.
	 */
	public void userRefreshed() {
		// update the title asynchronously on the UI thread
		Display display = managedForm.getForm().getDisplay();
		if(display.isDisposed())
			return;
		
		display.asyncExec(new Runnable() {
			public void run() {
				resetViewFormTitle();
			}
		});
	}

	@Override
	public void userChanged(int changeType) {
		Display display = managedForm.getForm().getDisplay();
		if(display.isDisposed())
			return;
		
		display.asyncExec(new Runnable() {
			public void run() {
				resetViewFormTitle();
			}
		});				
	}
}
