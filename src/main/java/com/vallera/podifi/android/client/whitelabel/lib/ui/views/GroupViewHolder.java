/*
 * Caches the image and title views of one expandable-list group row together with its group
 * position, and exposes them through Positionable. Null checks let the same holder serve rows
 * whose layout lacks the image or title view. Its image callback, created once per holder, applies
 * a fetched drawable to the cached image view, passing the update to ViewUtils.runOnUiThread
 * because view changes belong on the UI thread.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.DrawableCacheAsync;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;

public class GroupViewHolder implements Positionable
{
    private static final String TAG = GroupViewHolder.class.getSimpleName();

    private ImageView imageView;

    private TextView textView;

    private ImageView expandCollapseView;

    private int groupPosition;

    private View view;

    /**
     * One instance exists per holder and is bound to this holder's imageView, so getImageCallback
     * returns the same object on every call.
     */
    private final DrawableCacheAsync.AsyncImageCallback imageCallback = new DrawableCacheAsync.AsyncImageCallback(){

        /**
         * Called when the given image is fetched [or fetch fails]
         *
         * @param uri              uri of the image
         * @param fetchedDrawable fetched image drawable
         */
        @Override
        public void fetchedImage(String uri, final Drawable fetchedDrawable) {
            Log.d(TAG, "Fetched image for uri:" + uri);
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Updating image with fetched async image: " + ((fetchedDrawable != null)? fetchedDrawable : "null"));
                    // A null drawable, which a failed fetch may deliver, clears the image.
                    imageView.setImageDrawable(fetchedDrawable);
                    Log.d(TAG, "Calling notify dataset changed");
                }
            });
        }
    };

    public GroupViewHolder(View convertView, int groupPosition) {

        // findViewById returns null when the row layout lacks that id. The null checks in setText,
        // setImageDrawable and hasImageView allow for this.
        this.imageView = (ImageView) convertView.findViewById(R.id.list_item_offer_detail_group_imageview);
        this.textView = (TextView) convertView.findViewById(R.id.list_item_offer_detail_group_title);
        this.groupPosition = groupPosition;
        view = convertView;
    }

    public void setText(CharSequence text) {
        if(textView != null) {
            this.textView.setText(text);
        }
    }

    public void setImageDrawable(Drawable imageDrawable) {
        if(imageView != null) {
            this.imageView.setImageDrawable(imageDrawable);
        }
    }

    public boolean hasImageView() {return imageView!= null;}

    public int getGroupPosition() {
        return groupPosition;
    }

    public DrawableCacheAsync.AsyncImageCallback getImageCallback() {
        return imageCallback;
    }

    public ImageView getImageView() {return imageView;}

    @Override
    public int getPosition() {
        return groupPosition;
    }

    @Override
    public String getSection() {
        // Group rows belong to no section, so null is returned.
        return null;
    }

    @Override
    public View getView() {
        // Returns the row view passed to the constructor.
        return view;
    }
}
