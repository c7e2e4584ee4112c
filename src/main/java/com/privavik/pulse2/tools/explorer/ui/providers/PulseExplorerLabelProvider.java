/*
 * Picks icons and text for blueprint nodes of two kinds, member blueprints and lazily loaded
 * blueprints. Private blueprints get the profile icon and shared ones the shared-profile icon.
 * Each image key is resolved in the scope of the blueprint's realm; a lazy blueprint whose realm
 * lookup fails uses the system override scope. Other elements get the default icon and text from
 * LabelProvider.
 */
package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmCustomizedBlueprintMode;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class PulseExplorerLabelProvider extends LabelProvider {

	@Override
	public Image getImage(Object element) {
		if (element instanceof RealmMemberBlueprint) {
			RealmMemberBlueprint memberBlueprint = (RealmMemberBlueprint) element;
			AbstractRealmBlueprint parentBlueprint = memberBlueprint
					.getParent();
			// Only the parent blueprint's mode matters: PRIVATE gives the profile icon and any
			// other mode the shared one.
			if (RealmCustomizedBlueprintMode.PRIVATE.equals(parentBlueprint
					.getMode())) {
				return PulseExplorerActivator.getImage(new RealmScope(
						memberBlueprint.getRealm()), "com.privavik.pulse.explorer.image.profile");
			}
			return PulseExplorerActivator.getImage(new RealmScope(
					memberBlueprint.getRealm()), "com.privavik.pulse.explorer.image.shared.profile");
		} else if (element instanceof LazyBlueprint) {
			LazyBlueprint lazyBlueprint = (LazyBlueprint) element;

			PropertyScope scope;
			try {
				// Looks up the realm by id in the model context; any exception, for example from
				// an id that is not a number, falls back to the system override scope so an icon
				// is still found.
				scope = new RealmScope((Realm)ModelServices.getInstance().getModelContext().get(Realm.class, Integer.valueOf(lazyBlueprint.getRealmID())));
			}
			catch (Exception e) {
				scope = new SystemOverrideScope();
			}

			// A lazy blueprint is private when not shared, which mirrors the PRIVATE check for
			// member blueprints.
			if (!lazyBlueprint.isShared()) {
				return PulseExplorerActivator.getImage(scope, "com.privavik.pulse.explorer.image.profile");
			}
			return PulseExplorerActivator.getImage(scope, "com.privavik.pulse.explorer.image.shared.profile");
		}

		return super.getImage(element);
	}
	
	@Override
	public String getText(Object element) {
		if (element instanceof RealmMemberBlueprint) {
			return ((RealmMemberBlueprint) element).getTitle();
		} else if (element instanceof LazyBlueprint ) {
			// Lazy blueprints take their title from their branding rather than from the blueprint
			// itself.
			return ((LazyBlueprint) element).getBranding().getTitle();
		}

		return super.getText(element);
	}

}
