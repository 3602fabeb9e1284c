/*
 * Builds one Flurry analytics event fluently. get() picks the event and records the page location;
 * chained locCtx and attr calls add string parameters to one map; send() logs the event name with
 * that map through FlurryAgent. A later put with the same key overwrites an earlier one. The map
 * lives as long as the helper, so calling send twice logs the same parameters twice.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import com.flurry.android.FlurryAgent;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BaseFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BrowseFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BrowseTabFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.HeroImagesFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.LoginFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.LoyaltyDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.MyAccountFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.OfferDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.RegisterFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteDetailFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.SiteLocatorFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.WelcomeFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.LoyaltyTrailMapView;
import com.vallera.podifi.android.sdk.model.HeroImage;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.Site;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps up logging of Flurry events
 */
public class FlurryHelper {
	
	/**
	 * Each constant carries the event name string that send() passes to FlurryAgent.
	 */
	public enum PodifiFlurryEvent {
		HERO_CLICKED("heroClicked"),
		LOGIN_CLICKED("loginClicked"),
		REGISTER_CLICKED("registerClicked"),
		FB_LOGIN_CLICKED("fbLoginClicked"),
		CONFIRM_DEVICE("confirmDeviceShown"),
		TERMS_AND_CONDITIONS("termsAndConditionsClicked"),
		PRIVACY("privacyPolicyClicked"),
		
		FORGOT_PASSWORD_CLICKED("forgotPasswordClicked"),
		MENU_CLICKED("menuClicked"),
		UPDATE_PROFILE("updateProfileClicked"),
		RESOURCE_CLICKED("resourceClicked"),

		// all related to offer detail
		REDEEM_OFFER("redeemOfferClicked"),		
		SAVE_OFFER("saveOfferClicked"),
		DELETE_OFFER("deleteOfferClicked"), 
		
		// all related to site detail
		CALL_SITE("callSiteClicked"),				
		NAVIGATE_SITE("navigateSiteClicked"),
		SHOW_SITE("showSiteClicked"), 
		
		// all related to loyalty detail
		REDEEM_LOYALTY("redeemLoyaltyClicked"),
		SAVE_LOYALTY("saveLoyaltyClicked"),
		SEARCH("search"),
		SETTINGS_CHANGED("settingsChanged");
		
		String eventStr;
		private PodifiFlurryEvent(String eventStr) {
			this.eventStr = eventStr;
		}

		public String getEventStr() {
			return eventStr;
		}
		
		
	}
	
	/**
	 * Set only in get(); the private constructor leaves it unset until then.
	 */
	private PodifiFlurryEvent event;
	/**
	 * HashMap keeps null values, so attr calls with a null value store the key with null.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	
	/**
	 * Private, so every instance is made through get().
	 */
	private FlurryHelper() {
	}
	
	/**
	 * Example: get(LOGIN_CLICKED, LoginFragment.class) gives a helper with params
	 * {pageLocation=login}, ready for more attr calls or send().
	 */
	public static FlurryHelper get(PodifiFlurryEvent event, Class<? extends BaseFragment> loc) {
		FlurryHelper helper = new FlurryHelper();
		helper.event = event;
		helper.loc(loc);
		return helper;
	}
	
	/**
	 * Matching is by exact class identity, so subclasses are not recognised. A fragment class not
	 * listed, such as SiteDetailFragment, records an empty pageLocation. A null loc adds no
	 * pageLocation key at all.
	 */
	public FlurryHelper loc(Class<? extends BaseFragment> loc) {
		if (loc != null) {
			String location = "";
			if (loc == WelcomeFragment.class) {
				location = "welcome";
			} else if (loc == LoginFragment.class) {
				location = "login";
			} else if (loc == RegisterFragment.class) {
				location = "register";
			} else if (loc == HeroImagesFragment.class) {
				location = "hero";
			} else if (loc == BrowseFragment.class || loc == BrowseTabFragment.class) {
				location = "browse";
			} else if (loc == SiteLocatorFragment.class) {
				location = "siteMap";
			} else if (loc == MyAccountFragment.class) {
				location = "myAccount";
			} else if (loc == OfferDetailFragment.class) {
				location = "offerDetail";
			} else if (loc == LoyaltyDetailFragment.class) {
				location = "loyaltyDetail";
			}
			params.put("pageLocation", location);
		}
		return this;
	}
	
	/**
	 * Sets a secondary location context
	 * @param locCtx
	 * @return
	 */
	private FlurryHelper locCtx(String locCtx) {
		params.put("pageLocationCtx", locCtx);
		return this;
	}
	
	/**
	 * The argument is ignored; any call, even with null, stores "loyaltyTrailMap".
	 */
	public FlurryHelper locCtx(Class<LoyaltyTrailMapView> tmvClass) {
		return this.locCtx("loyaltyTrailMap");
	}
	
	/**
	 * A null section, or a constant not listed in the switch, still stores pageLocationCtx, as an
	 * empty string. The null check comes first because a switch on a null enum throws.
	 */
	public FlurryHelper locCtx(SiteDetailFragment.SiteDetailSection section) {
		String ctxStr = "";
		if (section != null) {
			switch (section) {
			case MY_STUFF:
				ctxStr = "myStuff";
				break;
			case ALSO_AVAILABLE:
				ctxStr = "alsoAvailable";
				break;
			}
		}
		return this.locCtx(ctxStr);
	}
	
	public FlurryHelper attr(String key, String value) {
		params.put(key, value);
		return this;
	}
	
	/**
	 * Stores all interesting attributes of given hero
	 * @param hero
	 * @return
	 */
	public FlurryHelper attr(HeroImage hero) {
		// Unlike the other object overloads, this one has no null check, so hero must be non-null.
		// A null screen is stored as a null value.
		this.attr("heroScreen", hero.getScreen() != null ? hero.getScreen().name():null);
		this.attr("heroResource", hero.getResource());
		return this;
	}
	
	public FlurryHelper attr(Offer offer) {
		if (offer != null) {
			this.attr("offerKey", offer.getOfferKey());
			this.attr("offerName", offer.getName());
		}
		return this;
	}
	
	public FlurryHelper attr(Site site) {
		if (site != null) {
			this.attr("siteKey", site.getSiteKey());
			this.attr("siteName", site.getName());
		}
		return this;
	}
	
	public FlurryHelper attr(LoyaltyScheme scheme) {
		if (scheme != null) {
			this.attr("schemeKey", scheme.getLoyaltySchemeKey());
			this.attr("schemeName", scheme.getName());
		}
		return this;
	}
	
	/**
	 * Behaves exactly like attr(String, String).
	 */
	public FlurryHelper attrStr(String key, String value) {
		this.attr(key, value);
		return this;
	}
	
	/**
	 * Checks the type flags in this order: offer, then loyalty scheme, then site. The matching
	 * getObject() result is cast and delegated. If no flag is set, nothing is added.
	 */
	public FlurryHelper attr(PodifiResourceDisplayable disp) {
		if (disp != null) {
			Object obj = disp.getObject();
			if (disp.isOffer()) {
				this.attr((Offer)obj);
			} else if (disp.isLoyaltyScheme()) {
				this.attr((LoyaltyScheme)obj);
			} else if (disp.isSite()) {
				this.attr((Site)obj);
			}
		}
		return this;
	}
	
	public void send() {
		// Every parameter gathered so far is sent with the event name in one call.
		FlurryAgent.logEvent(event.getEventStr(), params);
	}

}
