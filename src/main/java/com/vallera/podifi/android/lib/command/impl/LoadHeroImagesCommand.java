/*
 * Reads the stored hero images and sends them to the caller as a list of the public HeroImage
 * type.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.resource.core.HeroImageResource;
import com.vallera.podifi.android.sdk.message.LoadHeroImagesMessage;
import com.vallera.podifi.android.sdk.message.LoadHeroImagesMessage.Type;
import com.vallera.podifi.android.sdk.model.HeroImage;

import java.util.ArrayList;
import java.util.List;

public class LoadHeroImagesCommand extends
		BaseCommand<LoadHeroImagesMessage, List<HeroImage>> {

	public LoadHeroImagesCommand(DatabaseHandler dbHandler) {
		super(dbHandler, false);
	}

	@Override
	List<HeroImage> onCall() throws Exception {
		// The stored resources are copied into a new List<HeroImage>, because a
		// List<HeroImageResource> cannot be passed as one. An empty store gives an empty list that
		// is still reported as SUCCESS.
		List<HeroImage> heroImageList = new ArrayList<HeroImage>();
		List<HeroImageResource> heroImagesResources = dbHandler.getHeroImages();
		heroImageList.addAll(heroImagesResources);
		sendMessage(new LoadHeroImagesMessage(Type.SUCCESS, heroImageList));
		return heroImageList;
	}

	@Override
	protected void onFailure() {
		// A failure sends null, not an empty list, so receivers must tell "none stored" apart from
		// "load failed".
		sendMessage(new LoadHeroImagesMessage(Type.FAILED, null));
	}

}
