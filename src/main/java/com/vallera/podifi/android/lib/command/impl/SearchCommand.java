/*
 * Runs an offer search on the platform and reports it as a SearchResultMessage that carries the
 * original Search. Before the call, onCall fills in missing channel keys from the client
 * credentials, and the consumer key and user name when a consumer is set. A null search result
 * sends FAILED, and a connection failure sends FAILED_NO_CONNECTION.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.util.Log;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.resource.core.SearchResource;
import com.vallera.podifi.android.sdk.message.SearchResultMessage;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchCommand extends BaseCommand<SearchResultMessage,SearchResult> {
	private static final String TAG = SearchCommand.class.getSimpleName();
	private final PlatformClientUtils podifiClientUtil;
	private final Search search;

	public SearchCommand(DatabaseHandler dbHandler,PlatformClientUtils podifiUtil,
							 Search search){
		super(dbHandler,false,true);
		podifiClientUtil = podifiUtil;
		this.search = search;
	}

	@Override
	SearchResult onCall() throws Exception {
		SearchResource sresource = SearchResource.get(search);
		// Null or empty channel keys are replaced with a single-element list holding the
		// credentials' channel key; keys the caller gave are kept.
		if (sresource.getChannelKeys() == null
				|| (sresource.getChannelKeys() != null && sresource.getChannelKeys().isEmpty())) {
			List<String> channelKeys = new ArrayList<String>();
			channelKeys.add(podifiClientUtil.getCredentials().getChannelKey());
			sresource.setChannelKeys(channelKeys);
		}
		// consumer comes from the base class; when it is null the search runs without consumer key
		// or user name.
		if (consumer != null) {
			sresource.setConsumerKey(consumer.getUserKey());
			sresource.setUsername(consumer.getUserName());
		}
		Log.d(TAG, "Excecuting search now!");
		SearchResult searchResult = podifiClientUtil.search(sresource);
		// A null result is reported as FAILED and returned as null to the caller.
		if (searchResult != null) {
			Log.d(TAG, "Excecuting search now, done, offers:" + searchResult.getOffers());
			sendMessage(new SearchResultMessage(SearchResultMessage.Type.SUCCESS, search,
					searchResult));
		} else {
			Log.d(TAG, "Search failed!");
			onFailure();
		}
		return searchResult;
	}

	@Override
	protected void onFailure() {
		sendMessage(new SearchResultMessage(SearchResultMessage.Type.FAILED, search, null));
	}

	@Override
	protected void onConnectionFailure() {
		sendMessage(new SearchResultMessage(SearchResultMessage.Type.FAILED_NO_CONNECTION, search,
				null));
	}

}
