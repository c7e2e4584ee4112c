package com.privavik.pulse2.tools.explorer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse2.model.NavigationFolderType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * J1 start and J3 reconnect: the base data the view is built from, loaded from the server.
 */
public class StartTest
{
	@Test
	public void loadBaseDataGivesRealmUserAndFolders() throws Exception
	{
		Path data = SeedData.fresh("alice");
		ModelServices services = ModelServices.getInstance();
		assertTrue(services.isConnected());
		assertEquals("Alice Adams", services.getCurrentUser().getDisplayName());
		assertEquals("Community", services.getRealm().getName());
		assertFalse(services.isAnonymous());
		assertEquals(NavigationFolderType.MYPROFILES, services.getMyProfilesNavigationFolder().getType());
		assertNotNull(services.getAccountNavigationFolder());
		assertNotNull(services.getSoftwareCatalogsRoot());
		assertEquals(2, services.getAllAvailableRealms().size());

		// stop saves the last realm visited
		services.setLastRealmVisitedForUser();
		// The server writes back to the copy that fresh returned, so the saved visit is checked as
		// text in that file.
		assertTrue(Files.readString(data).contains("<lastRealmVisited user=\"11\" realm=\"1\""));
	}

	@Test
	public void anUnreadableServerLeavesItDisconnectedUntilTryAgain() throws Exception
	{
		Path data = SeedData.fresh("alice");
		// No file exists at this path yet, so the reload below fails.
		Path later = data.resolveSibling("later.xml");
		System.setProperty("maynstall.standin.data", later.toString());
		assertThrows(RuntimeException.class, SeedData::reload);
		assertFalse(ModelServices.getInstance().isConnected());

		// Once the data exists at that path, a plain reload reconnects without calling fresh
		// again.
		Files.copy(data, later);
		SeedData.reload();
		assertTrue(ModelServices.getInstance().isConnected());
	}
}
