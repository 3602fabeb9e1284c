/*
 * Keeps the app's sites, tags, hero images, per-tag search results and "my stuff" items, plus its
 * configuration, in one string-keyed LRU cache, and tells registered observers when some of these
 * change. Writes go through addValue, which stores a non-empty list or deletes the key for an
 * empty or null one, then fires the matching callback. Reads go through getValue, which returns a
 * fresh copy or an immutable empty list. Merge-style writers read the current list, swap matching
 * items and write the whole list back. Configuration is instead mirrored into the application's
 * preferences and reloaded from there on a cache miss.
 */
package com.vallera.podifi.android.client.whitelabel.lib;

import android.support.v4.util.LruCache;
import android.util.Log;

import com.vallera.podifi.android.client.whitelabel.lib.model.AppConfiguration;
import com.vallera.podifi.android.client.whitelabel.lib.utils.LocationUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.PodifiResourceDisplayable;
import com.vallera.podifi.android.sdk.model.Configuration;
import com.vallera.podifi.android.sdk.model.HeroImage;
import com.vallera.podifi.android.sdk.model.Site;
import com.vallera.podifi.android.sdk.model.Tag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DisplayableCache 
{
	private static final String TAG = DisplayableCache.class.getSimpleName();
	
	private final String KEY_LOYALTY_DISPLAYABLES = "list.loyaltyDisplayables";
	
	private final String KEY_SITES = "list.sites";
	
	private final String KEY_SEARCH_DISPLAYABLES = "list.searchdisp.";
	
	private final String KEY_TAGS = "list.tags";
	
	private final String KEY_HERO_IMAGES = "list.heroimages";
	
	private final String KEY_MY_STUFF = "list.mystuff";
	
	private final String KEY_CONFIGURATION = "list.configuration";
	
	/**
	 * Values are lists, except the Configuration entry; since sizeOf is not overridden, the 2 *
	 * 1024 * 1024 limit counts entries, not bytes.
	 */
	private final LruCache<String, Object> cache;
	private WhiteLabelApplication application;
	
	/**
	 * Observers are held weakly, so registering does not keep them alive; the copy-on-write list
	 * lets a notification loop run over a snapshot while observers are added or removed.
	 */
	private List<WeakReference<DisplayableCacheObserver>> observerRefs;
	
	public DisplayableCache(WhiteLabelApplication application)
	{
		this.cache = new LruCache<String, Object>(1024 * 1024 * 2)
		{
			@Override
			protected void entryRemoved(boolean evicted, String key, Object oldValue, Object newValue)
			{
				super.entryRemoved(evicted, key, oldValue, newValue);
				Log.d(TAG, "Entry removed: " + key);
			}
		};
		
		this.observerRefs = new CopyOnWriteArrayList<WeakReference<DisplayableCache.DisplayableCacheObserver>>();
		this.application = application;
	}
	
	public void addObserver(DisplayableCacheObserver observer)
	{
		WeakReference<DisplayableCacheObserver> observerRef = new WeakReference<DisplayableCache.DisplayableCacheObserver>(observer);
		observerRefs.add(observerRef);
	}
	
	/**
	 * Matches by identity and removes only the first matching reference, so an observer added
	 * twice needs two calls.
	 */
	public void removeObserver(DisplayableCacheObserver reference)
	{
		WeakReference<DisplayableCacheObserver> removalCandidate = null;
		for (WeakReference<DisplayableCacheObserver> weakRef : observerRefs)
		{
			if (weakRef.get() == reference)
			{
				removalCandidate = weakRef;
				break;
			}
		}
		
		if (removalCandidate != null)
		{
			observerRefs.remove(removalCandidate);
		}
	}

	/**
	 * Callbacks run on the caller's thread, and when reached from the synchronized writers below
	 * they run while this cache's lock is held.
	 */
	private void notifyOnMyStuffUpdated()
	{
		new ObserverNotifier(observerRefs)
			{
				@Override
				public void onNotify(DisplayableCacheObserver observer)
				{
					observer.onMyStuffUpdated();
				}
			}
			.notifyObservers();
	}
	
	private void notifyOnHeroImagesUpdated()
	{
		new ObserverNotifier(observerRefs)
			{
				@Override
				public void onNotify(DisplayableCacheObserver observer)
				{
					observer.onHeroImagesUpdated();
				}
			}
			.notifyObservers();		
	}
	
	private void notifyOnSitesUpdated()
	{
		new ObserverNotifier(observerRefs)
			{
				@Override
				public void onNotify(DisplayableCacheObserver observer)
				{
					observer.onSitesUpdated();
				}
			}
			.notifyObservers();		
	}
	
	private void notifyOnConfigurationUpdated()
	{
		new ObserverNotifier(observerRefs)
			{
				@Override
				public void onNotify(DisplayableCacheObserver observer)
				{
					observer.onConfigurationUpdated();
				}
			}
			.notifyObservers();		
	}
	
	/**
	 * Drops every entry, configuration included, without notifying any observer.
	 */
	public void clear()
	{
		Log.d(TAG, "Clearing displayable cache now");
		cache.evictAll();
	}
	
	/**
	 * Only hero images are dropped here; my stuff and every other entry stay cached.
	 */
	public void clearOnLogin()
	{
		cache.remove(KEY_HERO_IMAGES);
		notifyOnHeroImagesUpdated();
	}

	public void clearAfterLogout()
	{
		cache.remove(KEY_MY_STUFF);
		cache.remove(KEY_HERO_IMAGES);
		notifyOnMyStuffUpdated();
		notifyOnHeroImagesUpdated();
	}
	
	// sites
	
	public synchronized void putSites(List<? extends Site> sites)
	{
		addValue(KEY_SITES, sites);
	}
	
	public List<Site> getSites()
	{
		return getValue(KEY_SITES);
	}
	
	/**
	 * Removes every cached site with the same non-null site key, then appends the new one; a site
	 * with a null key is only appended. E.g. cached [A(k1), B(k2)] plus B'(k2) gives [A, B'].
	 */
	public synchronized void addSite(Site siteIn)
	{
		if (siteIn!=null)
		{
			// Copied again because getSites can return the immutable empty list, which the
			// iterator removal and add below could not change.
			List<Site> sites = new ArrayList<Site>(getSites());
			Iterator<Site> it = sites.iterator();
			while (it.hasNext())
			{
				Site s = it.next();
				if (s.getSiteKey()!=null && s.getSiteKey().equals(siteIn.getSiteKey()))
					it.remove();
			}//while
			
			sites.add(siteIn);
			putSites(sites);
		}//if
	}//addSite

	// search displayables

	public List<PodifiResourceDisplayable> getSearchDisplayables(String tagName)
	{
		List<PodifiResourceDisplayable> displayables;
		if (tagName != null)
		{
			displayables = getValue(KEY_SEARCH_DISPLAYABLES + tagName);
			
			sortByLocation(displayables);
		}
		else
		{
			displayables = Collections.emptyList();
		}
		
		return displayables;
	}
	
	/**
	 * Merges the results cached under every tag into one list without duplicates by key. The first
	 * item seen for a key wins, and lists are visited in the snapshot's order, least recently used
	 * first; each getValue call counts as an access and so reorders the cache.
	 */
	public List<PodifiResourceDisplayable> getSearchDisplayables()
	{
		Set<Map.Entry<String, Object>> entrySet = cache.snapshot().entrySet();
		List<PodifiResourceDisplayable> displaybles = new ArrayList<PodifiResourceDisplayable>();
		Set<String> dispKeySet = new HashSet<String>();
		
		for (Map.Entry<String, Object> entry : entrySet)
		{
			String key = entry.getKey();
			
			if (key.startsWith(KEY_SEARCH_DISPLAYABLES))
			{
				// If this entry was evicted after the snapshot was taken, getValue yields an empty
				// list and the inner loop does nothing.
				List<PodifiResourceDisplayable> disps = getValue(key);
				
				for (PodifiResourceDisplayable disp : disps)
				{
					if (!dispKeySet.contains(disp.getKey()))
					{
						displaybles.add(disp);
						dispKeySet.add(disp.getKey());
					}
				}
			}
		}
		
		return displaybles;
	}
	
	/**
	 * A null tag is ignored, and an empty or null list deletes that tag's entry; search-result
	 * writes notify no observer.
	 */
	public synchronized void putSearchDisplayables(String tagName, List<PodifiResourceDisplayable> searchDisplayables)
	{
		if (tagName != null)
		{
			addValue(KEY_SEARCH_DISPLAYABLES + tagName, searchDisplayables);
		}
	}
	
	/**
	 * Replaces the first item isSame matches and appends the new one; with a null tag the lookup
	 * is empty and the write is ignored, so nothing is stored.
	 */
	public synchronized void addSearchDisplayable(String tagName, PodifiResourceDisplayable displayable)
	{
		List<PodifiResourceDisplayable> dispsForTag = new ArrayList<PodifiResourceDisplayable>(getSearchDisplayables(tagName));
		
		Iterator<PodifiResourceDisplayable> dispIterator = dispsForTag.iterator();
		while (dispIterator.hasNext())
		{
			PodifiResourceDisplayable disp = dispIterator.next();
			if (disp.isSame(displayable))
			{
				dispIterator.remove();
				break;
			}
		}
		
		dispsForTag.add(displayable);
		putSearchDisplayables(tagName, dispsForTag);
	}
	
	// tags
	
	public synchronized List<Tag> getTags()
	{
		return getValue(KEY_TAGS);
	}
	
	/**
	 * Drops every cached tag whose key equals the new tag's, then appends it and writes the list
	 * back; tag writes notify no observer.
	 */
	public synchronized void addTag(Tag tagIn)
	{
		if (tagIn!=null)
		{
			List<Tag> tags = new ArrayList<Tag>(getTags());
			Iterator<Tag> it = tags.iterator();
			while (it.hasNext())
			{
				Tag tag = it.next();
				if (tag.getTagKey().equals(tagIn.getTagKey()))
					it.remove();
			}//next tag
			
			tags.add(tagIn);
			putTags(tags);
		}//if
	}//addTag
	
	public synchronized void putTags(List<? extends Tag> tags)
	{
		addValue(KEY_TAGS, tags);
	}
	
	/**
	 * Removes only the first item isSame matches; the list written back is the location-sorted
	 * copy from getMyStuff, and an emptied list deletes the entry.
	 */
	public synchronized void removeMystuffItem(PodifiResourceDisplayable dispToRemove)
	{
		Log.d(TAG, "Trying to remove mystuff item: " + dispToRemove);
		
		List<PodifiResourceDisplayable> dispList = new ArrayList<PodifiResourceDisplayable>(getMyStuff());
		Log.d(TAG, "After removing mystuff size:" + dispList.size());
		Iterator<PodifiResourceDisplayable> it = dispList.iterator();
		while (it.hasNext())
		{
			PodifiResourceDisplayable prd = it.next();
			
			boolean isSame = prd.isSame(dispToRemove);
			Log.d(TAG, "Comparison: " + prd + " isSame:" + isSame);
			
			if (isSame)
			{
				it.remove();
				break;
			}
		}
		
		Log.d(TAG, "After removing mystuff size:" + dispList.size());
		
		addValue(KEY_MY_STUFF, dispList);
	}
	
	/**
	 * Replaces the offer part of my stuff but keeps its loyalty-scheme items: with 2 loyalty and 3
	 * offers cached, passing 4 offers stores 2 + 4 = 6 items, and passing null keeps just the 2.
	 * Items that are neither loyalty nor offer are dropped.
	 */
	public synchronized void putMyStuffOffers(List<PodifiResourceDisplayable> offers)
	{
		List<PodifiResourceDisplayable> disps = new ArrayList<PodifiResourceDisplayable>();
		
		for (PodifiResourceDisplayable disp : getMyStuff())
		{
			if (disp.isLoyaltyScheme())
			{
				disps.add(disp);
			}
		}
		
		if (offers != null)
		{
			disps.addAll(offers);
		}
		
		putMyStuff(disps);
	}
	
	/**
	 * Mirror of putMyStuffOffers: keeps cached offers and replaces the loyalty part with the given
	 * list, dropping items that are neither.
	 */
	public synchronized void putMyStuffLoyalty(List<PodifiResourceDisplayable> loyalty)
	{
		List<PodifiResourceDisplayable> disps = new ArrayList<PodifiResourceDisplayable>();
		
		for (PodifiResourceDisplayable disp : getMyStuff())
		{
			if (disp.isOffer())
			{
				disps.add(disp);
			}
		}
		
		if (loyalty != null)
		{
			disps.addAll(loyalty);
		}
		
		putMyStuff(disps);
	}
	
	private synchronized void putMyStuff(List<PodifiResourceDisplayable> dispListIn)
	{
		addValue(KEY_MY_STUFF, dispListIn);
	}
	
	/**
	 * Replaces the first cached item isSame matches, or just appends when none does, then stores
	 * the list and notifies.
	 */
	public synchronized void putMystuffItem(PodifiResourceDisplayable newDisplayable)
	{
		List<PodifiResourceDisplayable> dispList = new ArrayList<PodifiResourceDisplayable>(getMyStuff());
		Iterator<PodifiResourceDisplayable> it = dispList.iterator();
		while (it.hasNext())
		{
			PodifiResourceDisplayable displayable = it.next();
			if (displayable.isSame(newDisplayable))
			{
				it.remove();
				break;
			}
		}
		
		dispList.add(newDisplayable);
		
		addValue(KEY_MY_STUFF, dispList);
	}

	/**
	 * Callers get their own sorted copy; an empty result is the immutable empty list.
	 */
	public List<PodifiResourceDisplayable> getMyStuff()
	{
		List<PodifiResourceDisplayable> myStuffList = getValue(KEY_MY_STUFF);
		return sortByLocation(myStuffList);
	}
	
	public List<HeroImage> getHeroImages()
	{
		return getValue(KEY_HERO_IMAGES);
	}
	
	public synchronized void putHeroImages(List<? extends HeroImage> heroimages)
	{
		addValue(KEY_HERO_IMAGES, heroimages);
	}
	
	/**
	 * Persisted through the application's preferences as well, so getConfigurationPriv can restore
	 * it after eviction or clear; observers are notified here because configuration does not pass
	 * through addValue.
	 */
	public synchronized void putConfiguration(Configuration configuration)
	{
		Log.d(TAG, "Setting value for configuration:" + configuration);
		cache.put(KEY_CONFIGURATION, configuration);
		application.getPreferences().setAppConfiguration(configuration);
		notifyOnConfigurationUpdated();
	}
	
	public AppConfiguration getConfiguration()
	{
		Configuration configuration = getConfigurationPriv();
		return AppConfiguration.get(configuration);
	}
	
	/**
	 * On a cache miss, loads from preferences and, if found, re-caches it through
	 * putConfiguration, which also writes it back and fires onConfigurationUpdated, so
	 * hasConfiguration and getConfiguration can trigger callbacks. Returns null when neither place
	 * holds one.
	 */
	private Configuration getConfigurationPriv()
	{
		Configuration configuration;
		Object configurationObj = cache.get(KEY_CONFIGURATION);
		if (configurationObj == null) 
		{
			Log.d(TAG, "Configuration is NULL! looking into preferences!");
			configuration = application.getPreferences().getAppConfiguration();
			if (configuration != null)
			{
				Log.d(TAG, "Got configuration from preferences!");
				putConfiguration(configuration);
			}
		}
		else 
		{
			configuration = (Configuration)configurationObj;
		}
		
		return configuration;
	}
	
	/**
	 * Empty or null lists remove the key instead of being cached, so readers get the same empty
	 * result either way.
	 */
	private synchronized void addValue(String key, List<?> value)
	{
		Log.d(TAG, "Adding value for key:" + key + " size:" + (value != null ? value.size() : 0));
		if (listHasElements(value))
		{
			cache.put(key, value);
		}
		else
		{
			cache.remove(key);
		}
		
		// The key fields are final and initialised with literals, so they are compile-time
		// constants and legal case labels; tag and search-result keys fall to default and get no
		// callback.
		switch (key)
		{
		case KEY_MY_STUFF:
			Log.d(TAG, "Notifying onmystuff updated");
			notifyOnMyStuffUpdated();
			break;
		case KEY_HERO_IMAGES:
			Log.d(TAG, "Notifying hero images updated");
			notifyOnHeroImagesUpdated();
			break;
		case KEY_SITES:
			Log.d(TAG, "Notifying sites updated");
			notifyOnSitesUpdated();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sorts in place using the application's last known location and returns the same list, so
	 * callers pass a list they own.
	 */
	private List<PodifiResourceDisplayable> sortByLocation(List<PodifiResourceDisplayable> list)
	{
		LocationUtils.sortByLocation(list, application.getLastKnownLocation());
		
		return list;
	}
	
	/**
	 * Copies the cached list so callers can change the result freely; the cast is unchecked, so a
	 * wrong element type fails only when elements are used. On a miss it returns
	 * Collections.emptyList, which rejects modification.
	 */
	@SuppressWarnings("unchecked")
	private <T> List<T> getValue(String key)
	{
		Object result = cache.get(key);
		
		List<T> list;
		
		if (result != null)
		{
			list = new ArrayList<T>();
			list.addAll((List<T>)result);
			Log.d(TAG, "Got " + list.size() + " for key:" + key);
		}
		else
		{
			Log.d(TAG, "Got 0 for key:" + key);
			list = Collections.emptyList();
		}
		
		return list;
	}
	
	private static boolean listHasElements(List<?> list)
	{
		return list != null && !list.isEmpty();
	}
	
	public boolean hasConfiguration()
	{
		return getConfigurationPriv() != null;
	}
	
	public interface DisplayableCacheObserver
	{
		public void onMyStuffUpdated();
		
		public void onHeroImagesUpdated();
		
		public void onConfigurationUpdated();
		
		public void onSitesUpdated();
	}
	
	/**
	 * Empty implementations let an observer override only the callbacks it needs.
	 */
	public static class DisplayableCacheObserverAdapter implements DisplayableCacheObserver
	{
		@Override
		public void onMyStuffUpdated()
		{
		}

		@Override
		public void onHeroImagesUpdated()
		{
		}

		@Override
		public void onConfigurationUpdated()
		{
		}

		@Override
		public void onSitesUpdated()
		{
		}
	}
	
	/**
	 * Each notify method subclasses this with one callback; notifyObservers skips references whose
	 * observer has been collected and catches exceptions per observer, so one failing observer
	 * does not stop the rest from being called.
	 */
	private static abstract class ObserverNotifier
	{
		private final List<WeakReference<DisplayableCacheObserver>> observerRefs;
		
		public ObserverNotifier(List<WeakReference<DisplayableCacheObserver>> observerRefs)
		{
			super();
			this.observerRefs = observerRefs;
		}

		public void notifyObservers()
		{
			for (WeakReference<DisplayableCacheObserver> weakRef : observerRefs)
			{
				DisplayableCacheObserver ref = weakRef.get();
				if (ref != null)
				{
					try
					{
						onNotify(ref);
					}
					catch (Exception exp)
					{
						Log.w(TAG, "Cannot notify observer", exp);
					}
				}
			}
		}
		
		public abstract void onNotify(DisplayableCacheObserver observer);
	}

}
