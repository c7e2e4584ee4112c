package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.SelectBlueprintToShareState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;

/**
 * Shares the chosen profile with the group through the server's "shareClientBlueprint" action;
 * this ends the flow.
 */
public class ShareBlueprintWithGroupTransition {

	private final SelectBlueprintToShareState from;
	private final ClientBlueprint blueprint;

	/**
	 * Creates the transition that shares the blueprint chosen in the given step.
	 */
	public ShareBlueprintWithGroupTransition(SelectBlueprintToShareState from, ClientBlueprint blueprint) {
		this.from = from;
		this.blueprint = blueprint;
	}

	/**
	 * Asks the server to share the profile with the group and returns null, as the flow ends
	 * here. Fails when the server cannot be reached or refuses.
	 */
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		ClientGroup group = from.getGroup();
		SubMonitor progress = SubMonitor.convert(monitor, "Sharing " + blueprint.getBranding().getTitle()
				+ " with " + group.getGroupName() + "...", 1);
		try {
			MaynstallActionRequest request = new MaynstallActionRequest();
			request.setAction("shareClientBlueprint");
			Element requestData = request.getRequestData();
			requestData.setAttribute("userId", String.valueOf(from.getUser().getID()));
			requestData.setAttribute("realm", String.valueOf(group.getRealm().getRealmID()));
			requestData.setAttribute("blueprint", blueprint.getPrimaryID());
			requestData.setAttribute("shareWithGroup", String.valueOf(group.getGroupID()));
			MaynstallActionResponse response = request.execute();
			if (response.isError()) {
				throw new TransitionFailedException("The server did not share " + blueprint.getBranding().getTitle()
						+ " with " + group.getGroupName() + ".");
			}
			progress.worked(1);
			return null;
		} catch (HttpErrorResponse e) {
			throw new TransitionFailedException("Unable to talk to the server.", e);
		} catch (IOException e) {
			throw new TransitionFailedException("Unable to talk to the server.", e);
		} finally {
			progress.done();
		}
	}
}
