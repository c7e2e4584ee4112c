package com.privavik.pulse2.tools.explorer.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Points the stand-in server at a fresh copy of the seed data (beside links to its update sites
 * and pages) and loads the explorer's base data from it, as the workbench does at start.
 */
public class SeedData
{
	/**
	 * Copies the seed data to a new file, names it to the stand-in server and loads the base data
	 * for the given user. Returns the data file, which the server writes its changes back to.
	 */
	public static Path fresh(String user)
	{
		try
		{
			Path data = Paths.get("stubs/data").toAbsolutePath();
			Path dir = Files.createTempDirectory("explorer-data");
			Files.createSymbolicLink(dir.resolve("updatesites"), data.resolve("updatesites"));
			Files.createSymbolicLink(dir.resolve("pages"), data.resolve("pages"));
			Path file = Files.copy(data.resolve("seed.xml"), dir.resolve("seed.xml"));
			System.setProperty("maynstall.standin.data", file.toString());
			ModelServices.getInstance().changeUser(0, user, new NullProgressMonitor());
			return file;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reloads the base data for the current user from the current data file.
	 */
	public static void reload()
	{
		ModelServices.getInstance().loadBaseData(new NullProgressMonitor());
	}

	/**
	 * Syncs the current user's profiles with the server (within 20 seconds) and returns them.
	 */
	public static LazyBlueprint[] syncProfiles() throws InterruptedException
	{
		LazyBlueprintsMonitor monitor = ModelServices.getInstance().getBlueprintsMonitor();
		CountDownLatch synced = new CountDownLatch(1);
		LazyBlueprintsAdapter listener = new LazyBlueprintsAdapter()
		{
			@Override
			public void lazyBlueprintsSyncComplete()
			{
				synced.countDown();
			}
		};
		monitor.addListener(listener);
		monitor.start();
		assertTrue(synced.await(20, TimeUnit.SECONDS));
		monitor.removeListener(listener);
		waitForJobs();
		return monitor.getBlueprints();
	}

	/**
	 * Waits (up to 20 seconds) until no background job runs or waits, such as a sync of the
	 * profiles that a start of the monitor while another sync ran scheduled after it.
	 */
	public static void waitForJobs() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (!Job.getJobManager().isIdle() && System.currentTimeMillis() < end)
		{
			Thread.sleep(10);
		}
	}
}
