/*
 * Fills and binds list-row views for offers, loyalty schemes and sites, and provides small view,
 * image, barcode and map helpers. The row binder reads the screen width, reuses or inflates the
 * row and its view holder, sizes the row from the configured aspect ratio, and picks the image,
 * address line and validity text for the item's type. Images come from the application's drawable
 * cache, and the holder's callback later posts any fetched image to the main thread. The opt-in
 * helper chooses between a stamp counter, a save or delete button and a saved icon, using the
 * flags in the resources. The barcode helpers turn a string into a bitmap and a spaced footer
 * text.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.model.AppConfiguration;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BaseApiHandlingFragment;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.Positionable;
import com.vallera.podifi.android.client.whitelabel.lib.ui.views.SectionViewHolder;
import com.vallera.podifi.android.sdk.model.Address;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.Site;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and constants, so nothing is shared between calls except the
 * application objects passed in.
 */
public class ViewUtils {

    private static final String TAG = ViewUtils.class.getSimpleName();
    /**
     * Opaque ARGB colours used for the barcode pixels: white for unset modules and black for set
     * ones.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Returns 0x0 for a null view. If the view has been laid out (its width or height is
     * non-zero), the laid-out size is returned. Otherwise the view is measured first, and the
     * measured size is returned.
     */
    public static Dimensions getViewDimensions(View view, int maxWidth, int maxHeight) {
        Dimensions result = new Dimensions(0, 0);
        if (view != null) {
            int width = view.getWidth();
            int height = view.getHeight();
            Log.d(TAG, "Width and height before measure:" + width + "/" + height);
            // A view that has not been laid out yet reports 0x0, so it must be measured to get a
            // usable size.
            if (width == 0 && height == 0) {
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // -1 means no limit (UNSPECIFIED). Any value above -1, including 0, forces that
                // exact size; for example, maxWidth 1080 gives a measured width of 1080.
                if (maxWidth > -1) {
                    widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
                }
                if (maxHeight > -1) {
                    heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY);
                }
                view.measure(widthSpec, heightSpec);
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            } else {
                // The unconstrained measure here only feeds the log; the returned result keeps the
                // laid-out width and height read above.
                view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                Log.d(TAG, "After remeasure: " + view.getMeasuredWidth() + " x " + view.getMeasuredHeight());
            }
            result = new Dimensions(width, height);
        }
        Log.d(TAG, "View dimensions for (" + maxWidth + "x" + maxHeight + ") = " + result);
        return result;
    }

    /**
     * Measures with no width or height limit.
     */
    public static Dimensions getViewDimensions(View view) {
        return getViewDimensions(view, -1, -1);
    }

    /**
     * Inflates a view from passed PodifiResourceDisplayable.
     */
    public static View inflatePodifiResourceDisplayableView(LayoutInflater inflater, PodifiResourceDisplayable item, int position, View convertView, ViewGroup parent, WhiteLabelApplication wlApplication) {
        // Passes no site listeners, so for site items the call/navigate overlay container is
        // hidden.
        return inflatePodifiResourceDisplayableView(inflater, item, position, convertView, parent, wlApplication, null, null);
    }

    /**
     * Inflates a view from passed PodifiResourceDisplayable.
     */
    public static View inflatePodifiResourceDisplayableView(LayoutInflater inflater, PodifiResourceDisplayable item, int position, View convertView, ViewGroup parent, WhiteLabelApplication wlApplication, View.OnClickListener siteCallClickListener, View.OnClickListener siteNavigateClickListener) {

        // Binds one row. A null item only logs and returns convertView unchanged. Otherwise the
        // row is reused or inflated, sized, and then filled with image, name, address, distance
        // and validity text that depend on whether the item is an offer, a loyalty scheme or a
        // site.
        Log.d(TAG, "Item:" + item + " class:" + (item != null && item.getObject() != null ? item.getObject().getClass() : null));
        if (item == null) {
            Log.w(TAG, "Trying to inflate resource displayable view for NULL item!");
        } else {
            // The screen width is used twice: to derive the row height from the aspect ratio, and
            // as the exact width when measuring the image view.
            WindowManager wMgr = (WindowManager) wlApplication.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            wMgr.getDefaultDisplay().getSize(size);

            Resources resources = wlApplication.getResources();
            DrawableCacheAsync drawableCache = wlApplication.getDrawableCache();
            // Check if we are reusing view
            PodifiResourceDisplayableViewHolder baseViewHolder;

            // Use cached view if possible
            if (convertView != null && convertView.getTag() != null && PodifiResourceDisplayableViewHolder.class.isAssignableFrom(convertView.getTag().getClass()) && ((Positionable) convertView.getTag()).getPosition() == position) {
                baseViewHolder = (PodifiResourceDisplayableViewHolder) convertView.getTag();

            } else {
                // Make new view
                Log.d(TAG, "Inflating convertview");
                // Inflated without a parent, so the row layout may have no layout params; that
                // case is handled below.
                convertView = inflater.inflate(R.layout.list_item_podifiresourcedisplayable, null);
                baseViewHolder = new PodifiResourceDisplayableViewHolder(convertView, position);
                convertView.setTag(baseViewHolder);
            }
            // keep the configured aspect ratio
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.collection_list_item_usual_row_layout);
            if (rl != null) {
                AppConfiguration config = wlApplication.getDisplayableCache().getConfiguration();
                double aspectRatio = config.getAspectRatio();
                int width = size.x;
                // Height is screen width divided by the configured ratio; for example, width 1080
                // and ratio 1.5 give 720 pixels, truncated to int.
                double aspectPixelsHeight = width / aspectRatio;
                ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();
                // Params are created here when missing, because the row was inflated without a
                // parent.
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) aspectPixelsHeight);
                    rl.setLayoutParams(layoutParams);
                }
                layoutParams.height = (int) aspectPixelsHeight;
            }

            // The display site, when present, replaces the item's own site for the overlay, the
            // address line and the site image.
            Site site = item.getSite();
            if (item.getDisplaySite() != null) {
                site = item.getDisplaySite();
            }
            if (item.isSite()) {
                ViewGroup siteOverlayContainer = (ViewGroup) convertView.findViewById(R.id.list_item_podifiresourcedisplayable_sitecontainer);
                if (siteOverlayContainer != null) {
                    // The overlay is shown only when both listeners are given. The call icon
                    // appears only if the site has a non-empty contact phone.
                    if (siteCallClickListener != null && siteNavigateClickListener != null) {
                        siteOverlayContainer.setVisibility(View.VISIBLE);
                        String contactPhone = site.getContactPhone();
                        if (!TextUtils.isEmptyOrNull(contactPhone)) {
                            baseViewHolder.getImageViewSiteCall().setVisibility(View.VISIBLE);
                            baseViewHolder.getImageViewSiteCall().setOnClickListener(siteCallClickListener);
                        } else {
                            baseViewHolder.getImageViewSiteCall().setVisibility(View.GONE);
                        }
                    } else {
                        siteOverlayContainer.setVisibility(View.GONE);
                    }
                    baseViewHolder.getImageViewSiteNavigate().setOnClickListener(siteNavigateClickListener);
                }
            }

            // The image view is measured at exactly the screen width with unlimited height. The
            // result is passed to the drawable cache as the requested image size.
            Dimensions dim = ViewUtils.getViewDimensions(baseViewHolder.imageView, size.x, -1);
            Log.d(TAG, "inflating with dimensions:" + dim);

            String uri = null;
            String row1Str = item.getName();
            String row2Str = "";
            String validityStr = "";

            // Row 1 is always the item's name. Each type branch sets the image URI and row 2, and
            // only offers set the validity text.
            if (item.isOffer()) {
                Offer offer = (Offer) item.getObject();
                uri = offer.getImageUri();
                if (site != null) {
                    // A boolean resource chooses between "site name + postcode" and the full
                    // address line.
                    boolean shortFormat = wlApplication.getResources().getBoolean(R.bool.offerAddressFieldsShortFormat);
                    if (shortFormat) {
                        row2Str = getShortAddressStr(site, site.getAddress());
                    } else {
                        row2Str = getFullAddressStr(site.getAddress());
                    }
                }
                // Days are counted by integer division and shown only when more than one full day
                // remains, up to 31. For example, 2.5 days left gives "2 days left", 1.5 days
                // gives "1 day left", 20 hours gives nothing, and 40 days gives nothing.
                if (offer.getEnd() != null) {
                    long endDateTime = offer.getEnd().getTime();
                    long currentDateTime = new Date().getTime();
                    long difference = endDateTime - currentDateTime;

                    // special condition for days
                    if (difference > DateUtils.DAY_IN_MILLIS) {
                        int days = (int) (difference / DateUtils.DAY_IN_MILLIS);
                        // show days
                        if (days <= 31) {
                            if (days == 1) {
                                validityStr = days + " day left";
                            } else {
                                validityStr = days + " days left";
                            }
                        }
                    }
                }
            } else if (item.isLoyaltyScheme()) {
                uri = ((LoyaltyScheme) item.getObject()).getCardImageUrl();
                if (site != null) {
                    boolean shortFormat = wlApplication.getResources().getBoolean(R.bool.loyaltyAddressFieldsShortFormat);
                    if (shortFormat) {
                        row2Str = getShortAddressStr(site, site.getAddress());
                    } else {
                        row2Str = getFullAddressStr(site.getAddress());
                    }
                }
                // No fragment is needed here. For a saved loyalty scheme the opt-in setup only
                // shows the stamp counter, hides the button, or toggles the saved icon, and
                // attaches no click listener.
                if (item.isSaved()) {
                    setupOptinButton(convertView, item, null);
                }

            } else if (item.isSite()) {
                uri = site.getImageUrl();
                row2Str = getFullAddressStr(site.getAddress());
            }

            // Appends the distance unit when a distance is known. A null distance stays null, so
            // the distance text is cleared below.
            String distanceStr = LocationUtils.distanceToLocation(wlApplication, item.getLocation());
            if (distanceStr != null) {
                distanceStr += " " + LocationUtils.distanceUnit(wlApplication);
            } else {
                distanceStr = null;
            }

            // The placeholder is shown when the item has no image URI, and it is also passed to
            // the cache as the default image.
            Drawable defaultDrawable = resources.getDrawable(R.drawable.placeholder_loyalty_card_image);

            if (uri != null) {
                Log.d(TAG, "IV Dimensions: " + dim.width + "x" + dim.height + " url:" + uri);
                // The holder's callback is handed over so that a later fetched image can replace
                // whatever drawable is set here.
                Drawable drawable = drawableCache.getDrawable(uri, baseViewHolder.imageCallback, defaultDrawable, dim.width, dim.height, 1.0);
                baseViewHolder.imageView.setImageDrawable(drawable);
            } else {
                baseViewHolder.imageView.setImageDrawable(defaultDrawable);
            }

            // Text is set explicitly even when null, so a reused row never keeps the previous
            // value.
            if (row1Str != null) {
                baseViewHolder.textViewRow1.setText(row1Str);
            } else {
                baseViewHolder.textViewRow1.setText(null);
            }

            baseViewHolder.textViewRow2.setText(row2Str);

            if (distanceStr != null) {
                baseViewHolder.textViewDistance.setText(distanceStr);
            } else {
                baseViewHolder.textViewDistance.setText(null);
            }

            // Non-offer items and offers outside the 1–31 day window get an empty validity text.
            baseViewHolder.textViewValidity.setText(validityStr);

            convertView.setTag(baseViewHolder);
        }
        return convertView;
    }

    /**
     * Expects a non-null address. Joins the site name and postcode with one space only when both
     * are present; for example, "Mall" and "N1" give "Mall N1", and a null name gives "N1".
     */
    private static String getShortAddressStr(Site site, Address address) {

        String siteName = site.getName();
        String addressPostcode = address.getPostCode();

        StringBuilder res = new StringBuilder();
        if (siteName != null) {
            res.append(siteName);
        }
        if (addressPostcode != null) {
            if (res.length() > 0) {
                res.append(" ");
            }
            res.append(addressPostcode);
        }
        return res.toString();
    }

    /**
     * Expects a non-null address. Joins line one, line two, city and postcode in that order with
     * single spaces, skipping null or whitespace-only parts. For example, "1 High St", blank,
     * "Leeds", "LS1" give "1 High St Leeds LS1".
     */
    private static String getFullAddressStr(Address address) {

        StringBuilder res = new StringBuilder();

        String str = address.getAddressLineOne();
        if (str != null && str.trim().length() > 0) {
            res.append(str);
        }

        str = address.getAddressLineTwo();
        if (str != null
            && str.trim().length() > 0) {
            if (res.length() > 0) {
                res.append(" ");
            }
            res.append(str);
        }

        str = address.getCity();
        if (str != null
            && str.trim().length() > 0) {
            if (res.length() > 0) {
                res.append(" ");
            }
            res.append(str);
        }

        str = address.getPostCode();
        if (str != null
            && str.trim().length() > 0) {
            if (res.length() > 0) {
                res.append(" ");
            }
            res.append(str);
        }

        return res.toString();
    }


    /**
     * Always queues the runnable on the main looper, even when called from the main thread, so it
     * runs later rather than inline.
     */
    public static void runOnUiThread(Runnable runnable) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Caches a row's child views and the position it was created for. That position is what the
     * binder compares to decide whether a recycled view can be reused.
     */
    private static class PodifiResourceDisplayableViewHolder extends SectionViewHolder {
        public TextView textViewRow1;
        public TextView textViewRow2;
        public TextView textViewDistance;
        public TextView textViewValidity;
        public ImageView imageView;
        public ImageView imageViewSiteCall;
        public ImageView imageViewSiteNavigate;
        public ImageView savedIcon;
        public ImageButton optinButton;
        public ViewGroup stampCounterContainer;
        public TextView stampCounterCount;
        public TextView stampCounterTotal;
        public int position;
        public String section;
        public View view;
        /**
         * Posts the drawable to the main thread, so the image view is touched only there, whatever
         * thread delivers the fetch. A null drawable clears the image.
         */
        public final DrawableCacheAsync.AsyncImageCallback imageCallback = new DrawableCacheAsync.AsyncImageCallback() {
            @Override
            public void fetchedImage(String url, final Drawable d) {
                Log.d(TAG, "Fetched image for uri:" + url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Updating image with fetched async image: " + ((d != null) ? d : "null"));
                        imageView.setImageDrawable(d);
                        Log.d(TAG, "Calling notify dataset changed");
                    }
                });
            }
        };


        /**
         * Passes an empty section to the superclass. Each lookup returns null if the row layout
         * lacks that id, so callers of the optional icons depend on the layout.
         */
        public PodifiResourceDisplayableViewHolder(View view, int position) {
            super(view, position, "");
            imageView = (ImageView) view.findViewById(R.id.list_item_podifiresourcedisplayable_image);
            Log.d(TAG, "Found image view:" + imageView);
            textViewRow1 = (TextView) view.findViewById(R.id.list_item_podifiresourcedisplayable_row1);
            textViewRow2 = (TextView) view.findViewById(R.id.list_item_podifiresourcedisplayable_row2);
            imageViewSiteCall = (ImageView) view.findViewById(R.id.list_item_podifiresourcedisplayable_iv_call);
            imageViewSiteNavigate = (ImageView) view.findViewById(R.id.list_item_podifiresourcedisplayable_iv_navigate);
            textViewDistance = (TextView) view.findViewById(R.id.list_item_podifiresourcedisplayable_distance);
            textViewValidity = (TextView) view.findViewById(R.id.list_item_podifiresourcedisplayable_validity);

            // more icons
            savedIcon = (ImageView) view.findViewById(R.id.list_item_podifiresourcedisplayable_savedImage);
            optinButton = (ImageButton) view.findViewById(R.id.list_item_podifiresourcedisplayable_directOptin);
            stampCounterContainer = (ViewGroup) view.findViewById(R.id.list_item_podifiresourcedisplayable_stampcounter_container);
            stampCounterCount = (TextView) view.findViewById(R.id.list_item_podifiresourcedisplayable_stampcounter_count);
            stampCounterTotal = (TextView) view.findViewById(R.id.list_item_podifiresourcedisplayable_stampcounter_total);
            Log.d(TAG, "Found text view:" + textViewRow1);
            this.position = position;
            this.view = view;
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public int getPosition() {
            return position;
        }

        public ImageView getImageViewSiteCall() {
            return imageViewSiteCall;
        }

        public ImageView getImageViewSiteNavigate() {
            return imageViewSiteNavigate;
        }

        @Override
        public String getSection() {
            return section;
        }

        public void setSection(String section) {
            this.section = section;
        }

        /**
         * Makes the counter container visible and shows both numbers as plain text, for example 3
         * and 10.
         */
        public void setStampCounter(int count, int total) {
            stampCounterContainer.setVisibility(View.VISIBLE);
            stampCounterCount.setText("" + count);
            stampCounterTotal.setText("" + total);
        }
    }

    /**
     * Immutable width and height pair in pixels; 0x0 is returned for a null view.
     */
    public static class Dimensions {
        public final int width;
        public final int height;

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "Dimensions: " + width + "x" + height;
        }
    }

    /**
     * Sets a visibility of the saved icon in item's layout.
     *
     * @param aConvertView - view in which the icon exists.
     * @param aVisibility  - visibility of the icon
     */
    private static void setVisibilitySavedIcon(View aConvertView, int aVisibility) {
        // Expects the view's tag to be this holder type. A null tag leaves the view unchanged.
        PodifiResourceDisplayableViewHolder baseViewHolder = (PodifiResourceDisplayableViewHolder) aConvertView.getTag();
        if (baseViewHolder != null) {
            baseViewHolder.savedIcon.setVisibility(aVisibility);
        }
    }

    /**
     * Reads the validated-per-round and total-to-show values from the reward tier calculator and
     * shows them in the holder's stamp counter. A view without a holder is left as is.
     */
    private static void setupStampCounterIcon(View view, LoyaltyScheme scheme) {
        PodifiResourceDisplayableViewHolder baseViewHolder = (PodifiResourceDisplayableViewHolder) view.getTag();
        if (baseViewHolder != null) {
            Log.d(TAG, "ATTEST balance points:" + scheme.getLoyaltyPoints());
            LoyaltyRewardTierValidationCalculator calc = LoyaltyRewardTierValidationCalculator.get(scheme);
            baseViewHolder.setStampCounter(calc.getTotalPointsValidatedPerRound(), calc.getTotalPointsToShow());
        } else {
            Log.d(TAG, "ATTEST reusing points");
        }
    }

    /**
     * Chooses one of three presentations. A saved, non-SURPRISE loyalty scheme always gets the
     * stamp counter and no button. Otherwise, when direct opt-in is enabled, a save or delete
     * button is shown. Otherwise only the saved icon is toggled.
     */
    public static void setupOptinButton(View aConvertView, PodifiResourceDisplayable displayable, BaseApiHandlingFragment fragment) {
        boolean directOptInEnabled = aConvertView.getResources().getBoolean(R.bool.directOptinButton);
        Log.d(TAG, "Direct opt in enabled:" + directOptInEnabled);
        // This check comes before the direct opt-in flag, so a saved non-SURPRISE scheme shows its
        // stamp counter whatever that flag says.
        boolean shouldShowStampCounter = displayable.isLoyaltyScheme() && displayable.isSaved() && ((LoyaltyScheme) displayable.getObject()).getCollectionType() != LoyaltySchemeCollectionType.SURPRISE;
        if (shouldShowStampCounter) {
            setupStampCounterIcon(aConvertView, (LoyaltyScheme) displayable.getObject());
            PodifiResourceDisplayableViewHolder baseViewHolder = (PodifiResourceDisplayableViewHolder) aConvertView.getTag();
            if (baseViewHolder != null) {
                baseViewHolder.optinButton.setVisibility(View.GONE);
            }
        } else if (directOptInEnabled) {
            PodifiResourceDisplayableViewHolder baseViewHolder = (PodifiResourceDisplayableViewHolder) aConvertView.getTag();
            if (baseViewHolder != null) {
                // Do not show for reward offers
                boolean shouldShow = true;
                // Reward offers and saved SURPRISE schemes get no opt-in button.
                if (displayable.isOffer() && ((Offer) displayable.getObject()).isRewardOffer()) {
                    shouldShow = false;
                }
                if (displayable.isLoyaltyScheme() && displayable.isSaved() && displayable.getObject(LoyaltyScheme.class).getCollectionType() == LoyaltySchemeCollectionType.SURPRISE) {
                    shouldShow = false;
                }
                if (shouldShow) {
                    View.OnClickListener clickListener;
                    // A saved item's button deletes it through the fragment; an unsaved item's
                    // button issues it.
                    if (displayable.isSaved()) {
                        clickListener = new DeleteClickListener(fragment, displayable);
                    } else {
                        clickListener = new SaveClickListener(fragment, displayable);
                    }
                    if (displayable.isLoyaltyScheme() && displayable.isSaved()) {
                        setupStampCounterIcon(aConvertView, (LoyaltyScheme) displayable.getObject());
                        // set visibility of optin button
                        baseViewHolder.optinButton.setVisibility(View.GONE);
                    } else {
                        // set visibility of optin button
                        baseViewHolder.optinButton.setVisibility(View.VISIBLE);
                        int resourceId;
                        // Only offers that carry a transaction id show the selected icon; loyalty
                        // schemes and other items show the unselected one.
                        if (displayable.isLoyaltyScheme()) {
                            resourceId = R.drawable.save_unselected;
                        } else if (displayable.isOffer() && ((Offer) displayable.getObject()).getTransactionId() != null) {
                            resourceId = R.drawable.save_selected;
                        } else {
                            resourceId = R.drawable.save_unselected;
                        }
                        baseViewHolder.optinButton.setImageResource(resourceId);
                    }
                    // enable the optin button
                    baseViewHolder.optinButton.setEnabled(true);
                    baseViewHolder.optinButton.setOnClickListener(clickListener);
                } else {
                    baseViewHolder.optinButton.setVisibility(View.GONE);
                }
            }
        } else {
            // With direct opt-in disabled, the row only shows whether the item is saved.
            Log.d(TAG, "Displayable is saved:" + displayable.isSaved());
            // set visibility of the saved image
            if (displayable.isSaved()) {
                setVisibilitySavedIcon(aConvertView, View.VISIBLE);
            } else {
                setVisibilitySavedIcon(aConvertView, View.GONE);
            }
        }
    }

    /**
     * Holds the fragment weakly so that a listener kept by a row view does not keep the fragment
     * alive. Once the fragment is gone, a click does nothing.
     */
    protected static class DeleteClickListener implements View.OnClickListener {

        private final PodifiResourceDisplayable item;
        private WeakReference<BaseApiHandlingFragment> fragmentRef;

        public DeleteClickListener(BaseApiHandlingFragment fragment, PodifiResourceDisplayable item) {
            this.item = item;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View v) {
            BaseApiHandlingFragment fragment = fragmentRef.get();
            if (fragment != null && item != null) {
                fragment.executeDelete(item);
            }
        }
    }

    /**
     * Same weak-reference rule as the delete listener, but a click asks the fragment to issue the
     * item.
     */
    protected static class SaveClickListener implements View.OnClickListener {

        private final PodifiResourceDisplayable item;
        private WeakReference<BaseApiHandlingFragment> fragmentRef;

        public SaveClickListener(BaseApiHandlingFragment fragment, PodifiResourceDisplayable item) {
            this.item = item;
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View v) {
            BaseApiHandlingFragment fragment = fragmentRef.get();
            if (fragment != null && item != null) {
                fragment.executeIssue(item);
            }
        }
    }

    /**
     * Encode a Contents String to {@link Bitmap}.
     * Returns null for null contents or an unsupported format.
     *
     * @param contents String which has to be encoded
     * @param format   The format of the code which will be generated
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        // A null string gives null without encoding.
        if (contents == null) {
            return null;
        }

        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);

        hints.put(EncodeHintType.MARGIN, 1); /* default = 4 */

        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        // The writer rejects formats it cannot encode by throwing this exception, which is turned
        // into a null result.
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        // Fills the pixels row by row. Each row starts at y * width; for example, with width 200,
        // row 3 starts at index 600.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        // ARGB_8888 matches the opaque 32-bit colour values written into the pixel array.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns UTF-8 as soon as any character is above 0xFF. Otherwise it returns null and no
     * character set hint is given, so the writer uses its default.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Sets saturation to 0 and applies the filter to the given drawable itself, then returns that
     * same instance. A null drawable is logged and returned as null.
     */
    public static Drawable convertToGrayscale(Drawable drawable) {
        if (drawable != null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            drawable.setColorFilter(filter);
        } else {
            Log.w(TAG, "Drawable is null, cannot convert to grayscale!");
        }
        return drawable;
    }

    /**
     * Moves the camera at once, with no animation, to the location at zoom level 10. A null
     * location only logs.
     */
    public static void zoomToUserLocation(GoogleMap map, Location loc) {
        Log.d(TAG, "Zooming to user location...");
        if (loc != null) {
            final float lat = (float) loc.getLatitude();
            final float lon = (float) loc.getLongitude();
            final CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 10);
            map.moveCamera(camUpdate);
        } else {
            Log.d(TAG, "Cannot zoom to user location as location is null!");
        }
    }

    /**
     * Always returns the inflated view, even when barcode generation fails. A null type hides the
     * image and shows the raw string as the footer.
     */
    public static View inflateBarcodeView(String barcodeStr, String barcodeType, LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.fragment_resource_detail_section_barcode, null);

        Log.d(TAG, "Inflating barcode view ...");
        try {
            final ImageView barcodeView = (ImageView) view.findViewById(R.id.fragment_offer_detail_list_group_barcode_iv);
            if (barcodeType != null) {
                barcodeView.setVisibility(View.VISIBLE);
                // generate bitmap
                BarcodeFormat format;
                // "ean128" in any letter case selects CODE_128; every other non-null type is drawn
                // as a QR code.
                if (barcodeType.toLowerCase().equals("ean128")) {
                    format = BarcodeFormat.CODE_128;
                } else {
                    format = BarcodeFormat.QR_CODE;
                }
                // Convert the "barcodeHeight" integer resource from dp to pixels.
                int height = inflater.getContext().getResources().getInteger(R.integer.barcodeHeight);
                float densityScale = inflater.getContext().getResources().getDisplayMetrics().density;
                // Converts dp to pixels with rounding; for example, 100 dp at density 2.0 gives
                // (200 + 0.5) truncated to 200 pixels, and a CODE_128 bitmap is then 400 wide.
                int heightPixels = (int) ((height * densityScale) + 0.5f);
                // Double the width for CODE_128 so the bar code is horizontal.
                Bitmap bitmap = encodeAsBitmap(barcodeStr, format, format == BarcodeFormat.QR_CODE ? heightPixels : heightPixels * 2, heightPixels);
                // set image
                barcodeView.setImageBitmap(bitmap);
            } else {
                barcodeView.setVisibility(View.GONE);
            }
            TextView footerView = (TextView) view.findViewById(R.id.fragment_offer_detail_list_group_barcode_tv);
            // The footer is grouped for readability only when a barcode is drawn.
            footerView.setText(barcodeType != null ? toSpacedString(barcodeStr) : barcodeStr);
            Log.d(TAG, "Inflating barcode view ... set barcode footer text to:" + barcodeStr);
        } catch (Exception exp) {
            Log.e(TAG, "Could not generate barcode!", exp);
        }
        return view;
    }


    /**
     * Picks a group size by the string length: 4 if divisible by 4, else 5, else 3. It inserts a
     * space before each group, including the first. For example, "12345678" gives " 1234 5678", a
     * 9-character string gives three groups of 3, and a 7-character string is returned unchanged.
     * Null stays null.
     */
    private static String toSpacedString(String str) {

        String res = null;
        if (str != null) {
            int length = str.length();

            StringBuilder strB = new StringBuilder();
            char[] cArr = str.toCharArray();
            for (int i = 0; i < cArr.length; i++) {
                char c = cArr[i];
                if (length % 4 == 0) {
                    // Every 4th digit
                    if (i % 4 == 0) {
                        strB.append(" ");
                    }
                } else if (length % 5 == 0) {
                    // Every 5th digit
                    if (i % 5 == 0) {
                        strB.append(" ");
                    }
                } else if (length % 3 == 0) {
                    // Every 3rd digit
                    if (i % 3 == 0) {
                        strB.append(" ");
                    }
                }
                strB.append(c);
            }
            res = strB.toString();
        }
        Log.d(TAG, "Processing string for readability, old:" + str + " new:" + res);
        return res;
    }

    /**
     * Compares by reference identity, not equals(), and returns the index of the first match, or
     * -1 when absent or the list is empty.
     */
    public static int posForEnumInArray(Object section, List<?> sections) {
        int result = -1;
        for (int i = 0; i < sections.size(); i++) {
            Object secI = sections.get(i);
            if (secI == section) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * The status bar colour can only be set from API level 21 onward; on older versions this does
     * nothing.
     */
    public static void setStatusBarColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }
}
