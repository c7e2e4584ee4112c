package com.privavik.pulse.client.contrib.ui.sizzle;

import com.privavik.pulse.client.contrib.ui.widget.InfoPopup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

/**
 * The section every explorer page is built from: a form section with a title bar whose text
 * client is a tool bar, an optional description, and an "About" popup that shows the section's
 * image and info message. Contents are either created directly in the section or in
 * {@link #getContentsParent()}, and the one handed to {@link #setClient(Control)} is shown.
 */
public class SizzleSection extends Section {

	private final FormToolkit toolkit;
	private final ToolBarManager toolBarManager;
	private final InfoAction infoAction = new InfoAction();
	private Composite contentsParent;
	private Label descriptionLabel;
	private Image image;
	private String infoMessage;
	private final Map<String, Image> infoMessageImages = new LinkedHashMap<String, Image>();

	/**
	 * Creates the section in parent, adapted to the toolkit; titleBar gives it a coloured title
	 * bar, otherwise only the title text is drawn.
	 */
	public SizzleSection(Composite parent, FormToolkit toolkit, boolean titleBar) {
		super(parent, titleBar ? Section.TITLE_BAR : SWT.NONE);
		this.toolkit = toolkit;
		toolkit.adapt(this, true, true);
		FormColors colors = toolkit.getColors();
		if (titleBar) {
			colors.initializeSectionToolBarColors();
			setTitleBarBackground(colors.getColor(IFormColors.TB_BG));
			setTitleBarBorderColor(colors.getColor(IFormColors.TB_BORDER));
		}
		setTitleBarForeground(colors.getColor(IFormColors.TB_TOGGLE));
		setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		toolBarManager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);
		ToolBar toolBar = toolBarManager.createControl(this);
		toolBar.setBackground(getTitleBarBackground() != null ? getTitleBarBackground() : getBackground());
		setTextClient(toolBar);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				toolBarManager.dispose();
			}
		});
	}

	/**
	 * Returns the manager of the tool bar in the title bar; callers add actions and update it.
	 */
	public ToolBarManager getToolBarManager() {
		return toolBarManager;
	}

	/**
	 * Returns the composite that contents are created in when they should not be direct children
	 * of the section; it is created on first use and becomes the section's client.
	 */
	public Composite getContentsParent() {
		if (contentsParent == null || contentsParent.isDisposed()) {
			contentsParent = toolkit.createComposite(this, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.marginWidth = 0;
			layout.marginHeight = 0;
			contentsParent.setLayout(layout);
			super.setClient(contentsParent);
		}
		return contentsParent;
	}

	/**
	 * A control created in {@link #getContentsParent()} is shown inside it, filling it unless it
	 * already has grid data; any other control must be a child of the section and becomes its
	 * client.
	 */
	@Override
	public void setClient(Control client) {
		if (contentsParent != null && !contentsParent.isDisposed() && client.getParent() == contentsParent) {
			if (!(client.getLayoutData() instanceof GridData)) {
				client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			}
			super.setClient(contentsParent);
			return;
		}
		super.setClient(client);
	}

	/**
	 * Shows the text below the title, wrapped to the section's width.
	 */
	@Override
	public void setDescription(String description) {
		if (descriptionLabel == null || descriptionLabel.isDisposed()) {
			descriptionLabel = toolkit.createLabel(this, "", SWT.WRAP); //$NON-NLS-1$
			setDescriptionControl(descriptionLabel);
		}
		descriptionLabel.setText(description != null ? description : ""); //$NON-NLS-1$
	}

	/**
	 * Sets the section's image, shown beside the info message in the section's "About" popup.
	 */
	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Sets the info message (FormText markup, a &lt;form&gt; document) that the "About" button
	 * in the tool bar shows.
	 */
	public void setInfoMessage(String sectionInfoMessage) {
		this.infoMessage = sectionInfoMessage;
		if (toolBarManager.find(InfoAction.ID) == null) {
			toolBarManager.add(infoAction);
			toolBarManager.update(true);
		}
	}

	/**
	 * Registers the image that the info message names by key in an img or li tag.
	 */
	public void setInfoMessageImage(String key, Image image) {
		infoMessageImages.put(key, image);
	}

	/**
	 * Lays the section out again after its contents, text or tool bar changed, and reflows the
	 * scrolled form that holds it. The "About" button is kept last in the tool bar.
	 */
	public void childrenUpdated() {
		if (isDisposed()) {
			return;
		}
		IContributionItem[] items = toolBarManager.getItems();
		if (toolBarManager.find(InfoAction.ID) != null && !InfoAction.ID.equals(items[items.length - 1].getId())) {
			toolBarManager.remove(InfoAction.ID);
			toolBarManager.add(infoAction);
		}
		toolBarManager.update(true);
		layout(true, true);
		getParent().layout(true);
		for (Composite parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof SharedScrolledComposite) {
				((SharedScrolledComposite) parent).reflow(true);
				break;
			}
		}
	}

	/**
	 * Opens the popup with the section's image and info message.
	 */
	private class InfoAction extends Action {

		static final String ID = "com.privavik.pulse.client.contrib.ui.sizzle.info"; //$NON-NLS-1$

		InfoAction() {
			super("About"); //$NON-NLS-1$
			setId(ID);
			setToolTipText("About this section"); //$NON-NLS-1$
			setImageDescriptor(JFaceResources.getImageRegistry().getDescriptor(Dialog.DLG_IMG_MESSAGE_INFO));
		}

		@Override
		public void run() {
			if (infoMessage == null || isDisposed()) {
				return;
			}
			Control anchor = toolBarManager.getControl();
			new InfoPopup(anchor != null ? anchor : SizzleSection.this, image, infoMessage, infoMessageImages).open();
		}
	}
}
