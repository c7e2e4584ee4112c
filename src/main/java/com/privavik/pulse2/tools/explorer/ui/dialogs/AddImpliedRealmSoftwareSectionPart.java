/*
 * Builds a form section that lists the software another realm software item needs and asks whether
 * to add that item. The constructor stores the set of required catalog entries and builds every
 * widget at once. The texts start as placeholder markup because no RealmSoftware is known yet.
 * refresh later puts the set into the table and reads the managed form's input as a RealmSoftware
 * to fill in the intro and question. It then lays the section out again so the table's new size is
 * used. Titles go through escape because FormText parses these strings as markup.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ImpliedSoftwareColumnProvider;
import com.privavik.pulse.client.common.collab.ui.tab.software.providers.ImpliedSoftwareLabelProvider;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledTableViewer;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.model.RealmSoftware;

import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class AddImpliedRealmSoftwareSectionPart extends SizzleSectionPart {

	
	
	/**
	 * The rows for the table; they reach the viewer only in refresh, not while the widgets are
	 * built.
	 */
	private Set<ClientCatalogSoftware> impliedSoftware;

	private FormText introFormText;
	private TitledViewersScrolledComposite titledComposite;
	private TitledTableViewer impliedViewer;
	private FormText questionFormText;
	
	public AddImpliedRealmSoftwareSectionPart(Composite parent, FormToolkit toolkit, 
			Set<ClientCatalogSoftware> impliedSoftware) {
		super(parent, toolkit);

		this.impliedSoftware = impliedSoftware;
		
		// Builds the widgets inside the constructor, so refresh can dereference the viewer and
		// text fields.
		createContents(toolkit);
	}

	public void createContents(FormToolkit toolkit) {
		SizzleSection section = getSection();
		section.setText("Add Software");
		section.setImage(CommonCollabUIActivator.getImage("/icons/sections48/add.png"));
		
		Composite contents = toolkit.createComposite(getContentsParent(), SWT.NONE);
		section.setClient(contents);
		((GridData)contents.getLayoutData()).verticalAlignment = SWT.FILL;
		
		toolkit.paintBordersFor(contents);
		
		GridLayout mainLayout = new GridLayout();
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		contents.setLayout(mainLayout);

		introFormText = toolkit.createFormText(contents, false);
		GridData introGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		introGD.widthHint = 350;
		introFormText.setLayoutData(introGD);
		PulseToolkit.getDefault().adaptFormText(toolkit, introFormText);
		// Passing null gives the placeholder form; the real wording is set in refresh once the
		// form input exists.
		introFormText.setText(getIntro(null), true, false);
		
		titledComposite =  new TitledViewersScrolledComposite(contents, toolkit);
		GridData titledGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		titledGD.verticalIndent = 10;
		titledComposite.setLayoutData(titledGD);
		
		// The table has to be a child of the scrolled composite's inner content, and is then
		// registered with addTitledSection.
		Composite content = (Composite) titledComposite.getContent();

		
		impliedViewer = new TitledTableViewer(content, toolkit, 
				new ImpliedSoftwareColumnProvider(), false);
		GridData impliedGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		impliedViewer.getControl().setLayoutData(impliedGD);
		impliedViewer.setContentProvider(new ArrayContentProvider());
		impliedViewer.setLabelProvider(new ImpliedSoftwareLabelProvider());
		impliedViewer.setSorter(new PulseSorter());
		impliedViewer.setTitle("Required Software");
		
		
		
	
		titledComposite.addTitledSection(impliedViewer);
		
		questionFormText = toolkit.createFormText(contents, false);
		GridData questionGD = new GridData(SWT.FILL, SWT.FILL, true, false);
		questionGD.widthHint = 350;
		questionFormText.setLayoutData(questionGD);
		PulseToolkit.getDefault().adaptFormText(toolkit, questionFormText);
		questionFormText.setText(getQuestion(null), true, false);

		
		
		// Only the scrolled composite is in the tab order, so Tab skips both FormText widgets.
		contents.setTabList(new Control[] {
				titledComposite
		});
	}


	
	
	public void refresh() {
		// Stops work on a disposed section, where touching the SWT widgets would throw.
		if(getSection().isDisposed())
			return;
		
		impliedViewer.setInput(impliedSoftware);
		
		// A null form input gives the placeholder texts again; an input of any other type throws
		// ClassCastException here.
		RealmSoftware realmSoftware = (RealmSoftware) getManagedForm().getInput();
		introFormText.setText(getIntro(realmSoftware), true, false);
		questionFormText.setText(getQuestion(realmSoftware), true, false);
	
		titledComposite.refresh();

		
		// childrenUpdated runs first, then layout(true, true) recomputes cached sizes all the way
		// down, and finally the scrolled composite lays out its titled children.
		SizzleSection section = getSection();
		section.childrenUpdated();
		section.layout(true, true);
		titledComposite.layoutChildren();
	}

	
	private String getIntro(RealmSoftware realmSoftware) {
		if(realmSoftware == null)
			return "<form><p>This will change</p></form>";
		
		StringBuffer intro = new StringBuffer();
		intro.append("<form><p>Adding ");
		intro.append(escape(realmSoftware.getTitle()));
		intro.append(" requires the following software to operate properly.");
		intro.append("</p></form>");

		return intro.toString();
	}
	
	private String getQuestion(RealmSoftware realmSoftware) {
		if(realmSoftware == null)
			return "<form><p>This will change</p></form>";
		
		StringBuffer question = new StringBuffer();
		question.append("<form><p>");
		question.append("If you add ");
		question.append(escape(realmSoftware.getTitle()));
		question.append(", Pulse will ensure the required software is on this ");
		question.append("profile and automatically add it if necessary.  Do you want to add ");
		question.append(escape(realmSoftware.getTitle()));
		question.append("?");

		question.append("</p></form>");

		return question.toString();
	}
	
	/**
	 * String.valueOf turns a null title into "null". Ampersands are replaced first so the ones
	 * added by &lt; and &gt; are not escaped again. For example, "A<B&C" becomes "A&lt;B&amp;C".
	 */
	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
}
