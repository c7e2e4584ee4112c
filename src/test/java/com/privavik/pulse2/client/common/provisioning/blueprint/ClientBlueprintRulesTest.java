/*
 * Checks the client blueprint rules without any UI: how requirements from several scopes merge
 * into one, which additions each scope refuses, and how an OSGi platform filter is matched against
 * the running machine.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.model.UserEnablementType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules that Run and the profile pages rest on: requirements merged across scopes, the
 * scopes' guards, and whether a profile's filter fits this machine.
 */
public class ClientBlueprintRulesTest
{
	/**
	 * Base holds a branding and a Freelance enablement, and personal adds its own branding; the
	 * merged branding takes its title from personal but keeps the base description, since the
	 * personal branding sets only a title.
	 */
	@Test
	public void requirementsMergeNarrowestFirstAndTheBaseStaysFixed() throws Exception
	{
		ClientBlueprint profile = new ClientBlueprint("rmb-1");
		ClientBlueprintBranding base = branding("Base");
		base.setDescription("from the catalog");
		ClientBlueprintEnablements freelance = new ClientBlueprintEnablements();
		freelance.getRequiredEnablements().add(UserEnablementType.FREELANCE);
		profile.replaceRequirements(ClientBlueprintRequirementScope.BASE, List.of(base, freelance));
		ClientBlueprintBranding personal = branding("Mine");
		profile.addRequirement(ClientBlueprintRequirementScope.PERSONAL, personal);

		ClientBlueprintBranding merged = profile.getMergedRequirement(ClientBlueprintBranding.class);
		assertEquals("Mine", merged.getTitle());
		assertEquals("from the catalog", merged.getDescription());
		assertTrue(profile.getMergedRequirement(ClientBlueprintEnablements.class).getRequiredEnablements()
				.contains(UserEnablementType.FREELANCE));

		// After replaceRequirements, the base scope refuses direct additions; a second branding in
		// personal conflicts with the first; and the object already in personal is refused for
		// shared.
		assertThrows(UnmodifiableScopeException.class,
				() -> profile.addRequirement(ClientBlueprintRequirementScope.BASE, branding("Other")));
		assertThrows(ConflictingRequirementsException.class,
				() -> profile.addRequirement(ClientBlueprintRequirementScope.PERSONAL, branding("Other")));
		assertThrows(InvalidRequirementException.class,
				() -> profile.addRequirement(ClientBlueprintRequirementScope.SHARED, personal));
	}

	@Test
	public void aFilterMustFitThisMachine()
	{
		// No filter fits any machine; the gtk filter must match the machine running the tests and
		// the win32 one must not; a filter missing its closing parenthesis gives false rather than
		// an exception.
		assertTrue(ClientBlueprint.isApplicable(null));
		assertTrue(ClientBlueprint.isApplicable("(osgi.ws=gtk)"));
		assertFalse(ClientBlueprint.isApplicable("(osgi.os=win32)"));
		assertFalse(ClientBlueprint.isApplicable("(osgi.os=linux"));
	}

	/**
	 * Sets only the title, leaving the description to come from another scope when merged.
	 */
	private static ClientBlueprintBranding branding(String title)
	{
		ClientBlueprintBranding branding = new ClientBlueprintBranding();
		branding.setTitle(title);
		return branding;
	}
}
