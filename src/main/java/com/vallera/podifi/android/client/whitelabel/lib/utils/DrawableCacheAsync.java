/*
 * Fetches images by URL over HTTP, keeps the raw bytes as files in the app's private storage and
 * keeps decoded bitmaps in a memory LRU cache sized to an eighth of the heap, returning them as
 * drawables. Callers use getDrawable or preloadDrawable, and a lookup tries memory first, then
 * disk. On a miss it marks the URI as loading and queues a download on a thread pool, and the
 * result reaches the caller later through AsyncImageCallback. A per-URI metadata map, shared by
 * all paths, holds the loading flag, original dimensions, current sample size and last-used time,
 * and these drive downsampling, reloads at a new size and the week-based disk cleanup. Bitmaps
 * explicitly removed from memory are kept through soft references so later decodes can reuse them.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Public lookups synchronize on this instance so that checking and marking a URI as loading is one
 * step, while memoryCache, imageMetaData and reusableBitmaps each guard themselves with their own
 * monitors.
 */
public class DrawableCacheAsync
{
   private static final String TAG = DrawableCacheAsync.class.getSimpleName();
   private static final String TAG_MEM = DrawableCacheAsync.class.getSimpleName() + "Mem";
   /**
    * Upper bound in bytes (2 MiB, 2097152) on the advertised Content-Length; responses that
    * declare no length are not limited by it.
    */
   private final static int MAX_IMAGE_LENGTH = 2 * 1024 * 1024;
   /**
    * Milliseconds passed to HttpURLConnection: 5 s to connect and 10 s between reads.
    */
   private final static int CONNECTION_TIMEOUT = 5000;
   private final static int READ_TIMEOUT = 10000;
   /**
    * cleanUp compares this against each metadata entry's lastUsedTime, not against file
    * timestamps.
    */
   private final static long MAX_UNUSED_LIFETIME_ON_DISK = android.text.format.DateUtils.WEEK_IN_MILLIS; // Keep image for 7 days before cleanup
   /**
    * Prepended to the sanitised URI to form the file name in the app's private files directory;
    * every disk read, write and delete builds the name the same way.
    */
   private final String UNIQUE_DISK_DIR_PREFIX = "podifi_cache_";
   /**
    * Read once from a WebView's default settings and sent as the User-Agent header on every
    * download when non-null.
    */
   private final String userAgentString;
   private final Object lock = new Object();
   private final Context context;
   /**
    * Keyed by URI; entry sizes are counted in kilobytes by sizeOf, matching the kilobyte capacity
    * set in the constructor.
    */
   private final LruCache<String, Bitmap> memoryCache;
   /**
    * Soft references let the garbage collector clear idle candidates; cleared or immutable ones
    * are pruned when getBitmapFromReusableSet scans the set.
    */
   private final Set<SoftReference<Bitmap>> reusableBitmaps;
   /**
    * One immutable ImageMetaData per URI, replaced wholesale on each change; the explicit
    * synchronized blocks on this map share the wrapper's own monitor, so read-modify-write
    * sequences are atomic.
    */
   private final Map<String, ImageMetaData> imageMetaData;
   /**
    * Cached pool, so downloads of different URIs run in parallel.
    */
   private ExecutorService imageDownloadExecutor;
   /**
    * Single thread, so cleanUp sweeps never overlap one another.
    */
   private Executor cleanupExecutor;

   /**
    * Immutable snapshot of what is known about one URI; every change goes through a factory that
    * copies the other fields.
    */
   private static class ImageMetaData
   {
      private final String uri;
      private final boolean isLoading;
      /**
       * Sample size of the most recent successful decode; 1 means full size.
       */
      private final int currentSampleSize;
      /**
       * Pixel dimensions of the undecoded image; 0 in entries created only to mark a load in
       * progress.
       */
      private final int originalWidth;
      private final int originalHeight;
      /**
       * Epoch milliseconds; cleanUp deletes the file of any entry older than a week by this value.
       */
      private final long lastUsedTime;

      private ImageMetaData(String uri, boolean isLoading, int currentSampleSize, int originalWidth, int originalHeight,
            long lastUsedTime)
      {
         this.uri = uri;
         this.currentSampleSize = currentSampleSize;
         this.originalWidth = originalWidth;
         this.originalHeight = originalHeight;
         this.lastUsedTime = lastUsedTime;
         this.isLoading = isLoading;
      }

      /**
       * Placeholder for a URI with nothing known yet: sample size 1, zero dimensions, stamped with
       * the current time.
       */
      public static ImageMetaData getWithLoading(String uri, boolean loading)
      {
         return new ImageMetaData(uri, loading, 1, 0, 0, System.currentTimeMillis());
      }

      public static ImageMetaData get(String uri, boolean isLoading, int currentSampleSize, int originalWidth,
            int originalHeight, long lastUsedTime)
      {
         return new ImageMetaData(uri, isLoading, currentSampleSize, originalWidth, originalHeight, lastUsedTime);
      }

      /**
       * Entries built here are not loading and are stamped with the current time.
       */
      public static ImageMetaData get(String uri, int currentSampleSize, int width, int height)
      {
         return get(uri, false, currentSampleSize, width, height, System.currentTimeMillis());
      }

      public static ImageMetaData get(String uri, int width, int height)
      {
         return get(uri, 1, width, height);
      }

      /**
       * These copy helpers each change a single field; getWithSampleSize and getWithLoading keep
       * the old timestamp, so only getWithTime or a fresh entry refreshes it.
       */
      public static ImageMetaData getWithTime(ImageMetaData copy, long lastUsedTime)
      {
         return get(copy.uri, copy.isLoading, copy.currentSampleSize, copy.originalWidth, copy.originalHeight, lastUsedTime);
      }

      public static ImageMetaData getWithSampleSize(ImageMetaData copy, int sampleSize)
      {
         return get(copy.uri, copy.isLoading, sampleSize, copy.originalWidth, copy.originalHeight, copy.lastUsedTime);
      }

      public static ImageMetaData getWithLoading(ImageMetaData copy, boolean isLoading)
      {
         return get(copy.uri, isLoading, copy.currentSampleSize, copy.originalWidth, copy.originalHeight, copy.lastUsedTime);
      }

      @Override
      public String toString()
      {
         return "ImageMetaData [" + uri + " loading:" + isLoading + " sample:" + currentSampleSize + " width:" + originalWidth
               + " height:" + originalHeight + " lastUsed:" + lastUsedTime + "]";
      }
   }

   /**
    * Builds the caches and executors; the WebView is created only to read its user agent string.
    */
   public DrawableCacheAsync(Context context)
   {
      super();

      this.context = context;

      // Setup user agent string
      WebView webView = new WebView(context);
      userAgentString = webView.getSettings().getUserAgentString();
      Log.d(TAG, "User agent string is:" + userAgentString);

      // Get the maximum available memory
      int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

      // Calculate the appropriate cache size,we use 1/8th of the available memory
      final int cacheSize = maxMemory / 8;

      // Values are in kilobytes: a 64 MB heap gives maxMemory 65536 and a cache capacity of 8192
      // kB.
      String logStr = "max memory: " + maxMemory + " kB";
      Log.d(TAG, logStr);
      Log.d(TAG_MEM, logStr);

      logStr = "cacheSize recommended: " + cacheSize + " kB";
      Log.d(TAG, logStr);
      Log.d(TAG_MEM, logStr);

      memoryCache = new LruCache<String, Bitmap>(cacheSize)
      {
         @Override
         protected int sizeOf(String key, Bitmap bitmap)
         {
            // Integer division to kB matches the capacity unit. For example, a 500x400 ARGB_8888
            // bitmap of 800000 bytes counts as 781, and a bitmap under 1024 bytes counts as 0.
            int byteCount = bitmap.getByteCount() / 1024;
            Log.d(TAG, "Bitmap byte count:" + byteCount);
            return byteCount;
         }

         @Override
         protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
         {
            super.entryRemoved(evicted, key, oldValue, newValue);
            Log.d(TAG, "Entry removed evicted:" + evicted + " Bitmap old:" + oldValue + " Bitmap new:" + newValue);
            Log.d(TAG_MEM, "Entry removed evicted:" + evicted + " Bitmap old:" + oldValue + " Bitmap new:" + newValue);

            // Only explicit removals and replacements (evicted false), such as removeFromMemory
            // before a resample or the cleanUp sweep, feed the reuse set; bitmaps dropped for
            // capacity are left to the collector. reusableBitmaps is assigned later in the
            // constructor, which works because no entry can be removed before construction ends.
            if (AppUtils.hasHoneyComb() && !evicted)
            {
               synchronized (reusableBitmaps)
               {
                  Log.d(TAG_MEM, "Adding bitmap for reuse with key:" + key + " evicted:" + evicted + " recycled:" + oldValue.isRecycled()
                        + " isMutable:" + oldValue.isMutable());
                  reusableBitmaps.add(new SoftReference<Bitmap>(oldValue));
               }
            }
         }
      };

      // Wrapped so that single calls are atomic; multi-step updates still lock on the map itself.
      imageMetaData = Collections.synchronizedMap(new HashMap<String, ImageMetaData>());

      imageDownloadExecutor = Executors.newCachedThreadPool();
      cleanupExecutor = Executors.newSingleThreadExecutor();

      // Setup a set of references to possibly reusable bitmaps
      reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
   }

   /**
    * Derives the decode sample size from the stored original dimensions. A null entry counts as
    * 1x1, and any non-positive requested size returns 1, so callers passing -1 get a full-size
    * decode. Example: an original of 2000x1000 requested at 500x500 gives heightRatio 2 and
    * widthRatio 4, so 2 is returned.
    */
   private static int calculateInSampleSize(ImageMetaData imgDimensions, int reqWidth, int reqHeight)
   {
      // Raw height and width of image
      int height = 1;
      int width = 1;

      if (imgDimensions != null)
      {
         height = imgDimensions.originalHeight;
         width = imgDimensions.originalWidth;
      }

      Log.d(TAG, "orig: " + width + "x" + height + " requested: " + reqWidth + "x" + reqHeight);

      int inSampleSize = 1;
      if (reqWidth > 0 && reqHeight > 0)
      {
         // An image no larger than the request in both dimensions keeps sample size 1.
         if (height > reqHeight || width > reqWidth)
         {
            Log.d(TAG, "Calculating new image sample now...");

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            Log.d(TAG, "Width ratio:" + widthRatio + " heightRatio:" + heightRatio);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            if (heightRatio < widthRatio)
            {
               inSampleSize = heightRatio;
            }
            else
            {
               inSampleSize = widthRatio;
            }
         }
      }

      Log.d(TAG, "Returning sample size:" + inSampleSize);
      return inSampleSize;
   }

   /**
    * Decides whether candidate can serve as inBitmap for the decode described by targetOptions,
    * whose outWidth, outHeight and inSampleSize must already be filled in.
    */
   @TargetApi(Build.VERSION_CODES.KITKAT)
   private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions)
   {
      boolean result = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
         // From Android 4.4 (KitKat) onward we can re-use if the byte size of
         // the new bitmap is smaller than the reusable bitmap candidate
         // allocation byte count.
         int width = targetOptions.outWidth / targetOptions.inSampleSize;
         int height = targetOptions.outHeight / targetOptions.inSampleSize;
         int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
         result = byteCount <= candidate.getAllocationByteCount();
      }
      else
      {
         // On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
         result = candidate.getWidth() == targetOptions.outWidth && candidate.getHeight() == targetOptions.outHeight
               && targetOptions.inSampleSize == 1;
      }
      return result;
   }

   /**
    * A helper function to return the byte usage per pixel of a bitmap based on its configuration.
    */
   private static int getBytesPerPixel(Bitmap.Config config)
   {
      // The initial 2 is always overwritten; configs other than the three named ones, such as
      // ALPHA_8, count as 1 byte.
      int result = 2;
      if (config == Bitmap.Config.ARGB_8888)
      {
         result = 4;
      }
      else if (config == Bitmap.Config.RGB_565)
      {
         result = 2;
      }
      else if (config == Bitmap.Config.ARGB_4444)
      {
         result = 2;
      }
      else
      {
         result = 1;
      }
      return result;
   }

   /**
    * Shortcut with no callback; a miss fetches the image to disk only.
    */
   public void preloadDrawable(String uri, double relativeWidthForOriginal)
   {
      preloadDrawable(uri, null, relativeWidthForOriginal);
   }

   /**
    * Warms the cache without scaling (sizes -1). Memory and disk hits are passed straight to
    * callback, while a miss starts a download with loadToMemory false, so the bytes land on disk
    * only and the callback later gets a full-size drawable. Holding this instance's monitor makes
    * the loading check and setBeingLoaded atomic with respect to getDrawable.
    */
   public void preloadDrawable(String uri, AsyncImageCallback callback, double relativeWidthForOriginal)
   {
      Drawable resultDrawable = null;
      synchronized (this)
      {
         // A load already in flight answers the callback at once with null instead of queuing a
         // second download.
         if (isBeingLoaded(uri))
         {
            Log.w(TAG, "Image is already being loaded,ignoring request to reload:" + uri);
            if (callback != null)
            {
               callback.fetchedImage(uri, null);
            }
         }
         else if (hasInMemory(uri))
         {
            resultDrawable = toDrawable(getFromMemory(uri, -1, -1));
         }
         else if (hasOnDisk(uri))
         {
            resultDrawable = toDrawable(getFromDisk(uri, -1, -1));
         }
         else
         {
            setBeingLoaded(uri);
            loadImageAsynchronously(uri, callback, -1, -1, relativeWidthForOriginal, false);
         }

         if (resultDrawable != null && callback != null)
         {
            callback.fetchedImage(uri, resultDrawable);
         }
      }
   }

   /**
    * Reports true only for a URI that is not mid-download and is present in memory or as a file.
    */
   public boolean hasDrawableInCache(String url)
   {
      boolean result = false;
      if (!isBeingLoaded(url))
      {
         if (hasInMemory(url) || hasOnDisk(url))
         {
            result = true;
         }
      }
      return result;
   }

   /**
    * Returns a drawable at once when the image is cached, else defaultDrawable, and notifies
    * callback with whichever it returns. The lookup tries memory, then disk (decoded for
    * desiredWidth x desiredHeight and promoted to memory), and otherwise starts a download that is
    * saved to disk and memory and reported later on a download thread. A null or empty uri returns
    * defaultDrawable without touching the callback.
    */
   public Drawable getDrawable(String uri, AsyncImageCallback callback, Drawable defaultDrawable, int desiredWidth, int desiredHeight,
         double relativeWidthForOriginal)
   {
      // Heap and cache figures in kB, logged for diagnostics only; they do not affect the lookup.
      int totalMemory = (int) (Runtime.getRuntime().totalMemory() / 1024);
      int freeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);
      String memUsageStr = "Memory: " + totalMemory + "/" + freeMemory + " kB" + " cache:" + memoryCache.size() + " kB";
      Log.d(TAG, memUsageStr);
      Log.d(TAG_MEM, memUsageStr);
      Drawable result = defaultDrawable;
      if (uri != null && uri.length() > 0)
      {
         Log.d(TAG, "------------ Getting drawable for uri from memory:" + uri + " for (" + desiredWidth + "x" + desiredHeight + ")");
         Bitmap resultBitmap = null;
         // The whole check-and-mark sequence runs under this instance's monitor, so two callers
         // cannot both start a download for one URI.
         synchronized (this)
         {
            // If image is already being loaded do not load it again
            if (!isBeingLoaded(uri))
            {
               // Not being loaded yet
               resultBitmap = getFromMemory(uri, desiredWidth, desiredHeight);
               if (resultBitmap == null)
               {
                  // Not in memory
                  Log.d(TAG, "Image was not in memory, checking if being loaded or on disk");
                  resultBitmap = getFromDisk(uri, desiredWidth, desiredHeight);
                  if (resultBitmap == null)
                  {
                     // Not on disk either
                     Log.d(TAG, "Was not on disk either, loading the image asynchronously: " + uri);

                     // Double check it is not being loaded by another thread
                     if (isBeingLoaded(uri))
                     {
                        // This uri is already being loaded,don't do it again!
                        Log.d(TAG, "Already being loaded, not loading again");
                        // Returning here skips the callback entirely, unlike the later branches.
                        return defaultDrawable;
                     }
                     else
                     {
                        setBeingLoaded(uri);
                        // loadToMemory true: the download result goes to memory as well as disk.
                        loadImageAsynchronously(uri, callback, desiredWidth, desiredHeight, relativeWidthForOriginal, true);
                     }
                  }
                  else
                  {
                     Log.d(TAG, "Got from disk");
                     // Reuses the metadata that getFromDisk just stored, which carries the new
                     // sample size, so the next getFromMemory at the same size is a hit.
                     saveToMemory(uri, resultBitmap, getImageMetaDataForUri(uri));
                  }
               }
               else
               {
                  Log.d(TAG, "Got from memory");
               }
            }
            else
            {
               Log.d(TAG, "Is being loaded");
            }
         }
         if (resultBitmap != null)
         {
            result = toDrawable(resultBitmap);
            if (callback != null)
            {
               Log.d(TAG, "Sending callback notice of fetched image");
               callback.fetchedImage(uri, result);
            }
            else
            {
               Log.d(TAG, "Callback missing, not sending fetched image notice");
            }
         }
         else
         {
            // With no bitmap yet, the callback still receives a non-null default. A caller whose
            // image is being downloaded is therefore notified twice: now with the default, and
            // later with the fetched drawable.
            if (callback != null && result != null)
            {
               callback.fetchedImage(uri, result);
            }
         }
      }
      else
      {
         Log.w(TAG, "Not a valid uri for drawable:" + uri + " returning default drawable");
      }
      return result;
   }

   /**
    * Relative width 0 makes the download URL carry scale=none, and -1 sizes keep sample size 1.
    * There is no default drawable, so the result is null and no callback is made until the image
    * is cached.
    */
   public Drawable getDrawableWithoutScaling(String uri, AsyncImageCallback callback)
   {
      Log.d(TAG, "Getting drawable without scaling for URI:" + uri);
      return getDrawable(uri, callback, null, 0d);
   }

   /**
    * Passes -1 for both sizes, which makes every decode full size (sample size 1).
    */
   public Drawable getDrawable(String uri, AsyncImageCallback callback, Drawable defaultDrawable, double relativeWidthForOriginal)
   {
      return getDrawable(uri, callback, defaultDrawable, -1, -1, relativeWidthForOriginal);
   }

   /**
    * Passing the context's resources makes the drawable take the display density.
    */
   private Drawable toDrawable(Bitmap bitmap)
   {
      return new BitmapDrawable(context.getResources(), bitmap);
   }

   /**
    * The loading flag lives in the metadata map, so a URI with no entry counts as not loading.
    */
   private boolean isBeingLoaded(String uri)
   {
      boolean isBeingLoaded = isImageLoadingFromMetaData(uri);
      Log.d(TAG, "isBeingLoaded: " + isBeingLoaded + " uri:" + uri);
      return isBeingLoaded;
   }

   private void setBeingLoaded(String uri)
   {
      Log.d(TAG, "Setting image as being loaded:" + uri);
      updateImageMetaDataLoading(uri, true);
   }

   /**
    * Called from the download task's finally block, so the flag clears after success, failure or
    * an oversize rejection alike.
    */
   private void removeBeingLoaded(String uri)
   {
      updateImageMetaDataLoading(uri, false);
   }

   /**
    * Returns true if url exists as a key in the memory cache
    */
   private boolean hasInMemory(String url)
   {
      synchronized (memoryCache)
      {
         // Uses get rather than a key check, so a probe also moves the entry to most recently
         // used.
         return memoryCache.get(url) != null;
      }
   }

   /**
    * Returns the cached bitmap only if its recorded sample size equals what calculateInSampleSize
    * gives for width x height; otherwise it removes the bitmap and returns null. Example: for a
    * bitmap cached at sample 2, a -1x-1 request computes 1, so the entry is dropped and the caller
    * must decode again. A hit refreshes lastUsedTime, which postpones disk cleanup.
    */
   private Bitmap getFromMemory(String uri, int width, int height)
   {
      Bitmap result = null;
      synchronized (memoryCache)
      {
         result = memoryCache.get(uri);
      }

      if (result != null)
      {
         // Check we have sample size for current size
         Log.d(TAG, "We have image in memory");
         int sampleSize = getImageMetaDataSampleSizeForUri(uri);
         if (sampleSize == -1)
         {
            Log.d(TAG, "We get unset sample size, so we are ok with using it as it is");
         }
         else
         {
            // We have measured samplesize,so we should calculate if it is sufficient for this view
            ImageMetaData imgDimensions = getImageMetaDataForUri(uri);
            int sampleSizeNew = calculateInSampleSize(imgDimensions, width, height);
            Log.d(TAG, "Existing sample size:" + sampleSize + " and new sample size:" + sampleSizeNew);
            if (sampleSizeNew != sampleSize)
            {
               // We do not have correct size, request a reload.
               result = null;
               removeFromMemory(uri);
               Log.d(TAG, "Removing from memory for resample");
            }
         }
      }

      if (result != null)
      {
         updateImageMetaDataWithTime(uri, System.currentTimeMillis());
      }

      return result;
   }

   /**
    * Goes through entryRemoved as a non-eviction, so the bitmap becomes a reuse candidate when
    * AppUtils.hasHoneyComb() holds.
    */
   private void removeFromMemory(String uri)
   {
      synchronized (memoryCache)
      {
         memoryCache.remove(uri);
      }
   }

   /**
    * Stores the bitmap and replaces the URI's metadata while holding the cache monitor; a null
    * imgDimensions leaves existing metadata untouched.
    */
   private void saveToMemory(String uri, Bitmap bitmap, ImageMetaData imgDimensions)
   {
      synchronized (memoryCache)
      {
         memoryCache.put(uri, bitmap);
         updateImageMetaData(uri, imgDimensions);
      }
   }

   /**
    * Queues a sweep on the cleanup thread that deletes the cache files of URIs whose lastUsedTime
    * is over a week old and drops those URIs from memory. Only URIs with metadata in this instance
    * are considered, because the map lives in memory only. The call returns at once, and any
    * exception in the sweep is logged and ends it.
    */
   public void cleanUp()
   {
      Log.d(TAG, "Clearing disk cache");
      cleanupExecutor.execute(new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               List<String> cleared = new ArrayList<String>();

               synchronized (imageMetaData)
               {
                  long expiryCutoff = System.currentTimeMillis() - MAX_UNUSED_LIFETIME_ON_DISK;
                  Log.d(TAG, "Image metadata size:" + imageMetaData.size());
                  Iterator<Map.Entry<String, ImageMetaData>> it = imageMetaData.entrySet().iterator();
                  while (it.hasNext())
                  {
                     Map.Entry<String, ImageMetaData> entry = it.next();
                     String uri = entry.getKey();
                     Log.d(TAG, "Clearing checking entry:" + uri);
                     long lastUsed = entry.getValue().lastUsedTime;
                     // Expired URIs go into cleared even when their file is missing or cannot be
                     // deleted, so they still leave memory; their metadata is removed only when a
                     // file was actually deleted.
                     if (lastUsed < expiryCutoff)
                     {
                        // Delete cache entry
                        Log.d(TAG, "Deleting cache entry");
                        cleared.add(uri);
                        String filePath = UNIQUE_DISK_DIR_PREFIX + getFileNameFromUri(uri);
                        File file = DrawableCacheAsync.this.context.getFileStreamPath(filePath);
                        if (file.exists())
                        {
                           boolean deleted = file.delete();
                           Log.d(TAG, "File deleted:" + deleted);
                           if (deleted)
                           {
                              // Only delete from metadata if deleted
                              it.remove();
                           }
                        }
                     }
                     else
                     {
                        Log.d(TAG, "Entry not old enough to delete");
                     }
                  }

                  // Remove the expired entries from memory as well
                  synchronized (memoryCache)
                  {
                     // Each removal goes through entryRemoved as a non-eviction, so these bitmaps
                     // join the reuse set.
                     for (String uri : cleared)
                     {
                        Log.d(TAG, "Clearing from memory:" + uri);
                        memoryCache.remove(uri);
                     }
                  }
               }
            }
            catch (Exception e)
            {
               Log.e(TAG, "Got exception when cleaning up cache of images");
            }
         }
      });
   }

   /**
    * Returns the full-size dimensions of the cached image, or (0,0) if it is neither in memory nor
    * on disk. A memory entry stored at a larger sample size fails the -1x-1 check and is removed.
    * Its size then comes from a full-size disk decode, which is not put back into memory.
    */
   public Point getImageSize(String aUrl)
   {
      Bitmap result = null;
      result = getFromMemory(aUrl, -1, -1);
      Log.d(TAG, "Got image from memory:" + result);
      if (result == null)
      {
         result = getFromDisk(aUrl, -1, -1);
      }
      return result != null ? new Point(result.getWidth(), result.getHeight()) : new Point(0, 0);
   }

   /**
    * Same file test as hasOnDisk, but also tolerating a null File.
    */
   private boolean existsOnDisk(String uri)
   {
      String fileName = UNIQUE_DISK_DIR_PREFIX + getFileNameFromUri(uri);
      File f = context.getFileStreamPath(fileName);
      boolean exists = f != null && f.exists();
      return exists;
   }

   /**
    * Tests only that the file exists; nothing here checks that it decodes.
    */
   private boolean hasOnDisk(String uri)
   {
      String fileName = UNIQUE_DISK_DIR_PREFIX + getFileNameFromUri(uri);
      File f = context.getFileStreamPath(fileName);
      return f.exists();
   }

   /**
    * Decodes the cached file in two passes. The first reads bounds only and creates metadata
    * (original size, sample 1, now) if none exists; the second decodes with the sample size for
    * desiredWidth x desiredHeight, reusing a spare bitmap when one fits. Success records the
    * sample size. A missing file returns null, and exceptions are logged rather than thrown.
    */
   private Bitmap getFromDisk(String uri, int desiredWidth, int desiredHeight)
   {
      String fileName = UNIQUE_DISK_DIR_PREFIX + getFileNameFromUri(uri);

      File f = context.getFileStreamPath(fileName);
      Bitmap result = null;
      try
      {
         if (f.exists())
         {
            BufferedInputStream fin = new BufferedInputStream(context.openFileInput(fileName));
            Log.d(TAG, "Loading image from disk now for (" + desiredWidth + "x" + desiredHeight + ")");
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Decode our size data
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and
            // returns null, so result stays null here.
            result = BitmapFactory.decodeStream(fin, null, options);

            // Store measured size
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;

            fin.close();

            // See if we have metadata for this image, and if we do not update it now
            if (getImageMetaDataForUri(uri) == null)
            {
               ImageMetaData metaData = ImageMetaData.get(uri, outWidth, outHeight);
               updateImageMetaData(uri, metaData);
            }

            // Calculate sample size of actual image by utilizing meta-data
            int sampleSize = calculateInSampleSize(imageMetaData.get(uri), desiredWidth, desiredHeight);
            Log.d(TAG, "New sample size based on info for disk loading:" + sampleSize);

            // Actually decode image with the sample size, and possibly reuse a bitmap
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;

            // Possibly allow reuse if above honeycomb
            if (AppUtils.hasHoneyComb())
            {
               // addInBitmapOptions reads outWidth, outHeight and inSampleSize to choose a
               // candidate, so it must run after the bounds pass and after the sample size is set.
               addInBitmapOptions(options);
            }

            // The bounds pass consumed the first stream, so a second stream is opened for the real
            // decode.
            BufferedInputStream sampledStream = new BufferedInputStream(context.openFileInput(fileName));

            Log.d(TAG, "Decoding sampled stream now");
            result = BitmapFactory.decodeStream(sampledStream, null, options);

            Log.d(TAG, "Result is null?:" + (result == null));

            if (result != null)
            {
               // Recording the sample size lets getFromMemory match this decode to the same
               // request later; the timestamp is left unchanged.
               updateImageMetaDataWithSampleSize(uri, sampleSize);
            }
            sampledStream.close();

         }
         else
         {
            Log.d(TAG, "File does not exist on disk!");
         }
      }
      catch (Exception exp)
      {
         Log.e(TAG, "Could not load file from disk", exp);
      }

      return result;
   }

   /**
    * Marks the decode mutable and, when a candidate from the reuse set fits, hands it to the
    * decoder as inBitmap so the pixels go into existing memory instead of a new allocation.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private void addInBitmapOptions(BitmapFactory.Options options)
   {
      // inBitmap only works with mutable bitmaps, so force the decoder to
      // return mutable bitmaps.
      if (AppUtils.hasHoneyComb())
      {
         options.inMutable = true;

         // Try and find a bitmap to use for inBitmap
         Bitmap inBitmap = getBitmapFromReusableSet(options);

         if (inBitmap != null)
         {
            options.inBitmap = inBitmap;
            Log.d(TAG_MEM, "Found suitable bitmap to reuse, not allocating new memory!");
         }
      }
   }

   /**
    * Scans the reuse set under its lock, dropping entries whose referent was cleared or is
    * immutable. It takes the first fitting bitmap out of the set, so no two decodes receive the
    * same one, and returns null when nothing fits.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options)
   {
      Bitmap bitmap = null;
      if (AppUtils.hasHoneyComb())
      {
         synchronized (reusableBitmaps)
         {
            if (!reusableBitmaps.isEmpty())
            {

               // Iterate over all bitmaps in reuse list
               final Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
               Bitmap item;

               while (iterator.hasNext())
               {
                  item = iterator.next().get();

                  if (null != item && item.isMutable())
                  {
                     // Bitmap is reusable
                     if (canUseForInBitmap(item, options))
                     {
                        bitmap = item;

                        // Remove entry from list of potentially reusable bitmaps
                        iterator.remove();
                        break;
                     }
                  }
                  else
                  {
                     // Remove from reusable set
                     iterator.remove();
                  }
               }
            }
         }
      }
      return bitmap;
   }

   /**
    * Writes the bytes exactly as downloaded, not a downsampled copy, so later disk loads can
    * decode at any sample size. MODE_PRIVATE replaces an existing file of the same name. The
    * metadata is stored even if the write fails.
    */
   private void saveToDisk(byte[] imageBytes, String key, ImageMetaData imgDimensions)
   {
      String fileName = UNIQUE_DISK_DIR_PREFIX + getFileNameFromUri(key);
      Log.d(TAG, "Saving to disk with key:" + key + " filename:" + fileName);

      try
      {
         FileOutputStream fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
         fOut.write(imageBytes);
         fOut.flush();
         fOut.close();
      }
      catch (Exception exp)
      {
         Log.e(TAG, "Failed to save image to disk cache", exp);
      }

      // Update image meta data
      updateImageMetaData(key, imgDimensions);
   }

   private String getFileNameFromUri(String key)
   {
      // File names usually cannot contain "/" characters, so replace them
      StringBuilder strOut = new StringBuilder();

      char[] crArr = key.toCharArray();
      for (char c : crArr)
      {
         switch (c)
         {
            case '/':
            case ':':
            case '.':
            case '?':
            case '&':
            case '\\':
               strOut.append('_');
               break;
            default:
               strOut.append(c);
         }
      }
      return strOut.toString();
   }

   /**
    * Submits a task that fetches the URL with quality parameters appended, decodes it at the
    * sample size for desiredWidth x desiredHeight, and stores the bytes on disk and, if
    * loadToMemory is set, the bitmap in memory. It then calls back on the pool thread. The caller
    * must already have called setBeingLoaded, and the finally block clears the flag.
    */
   private void loadImageAsynchronously(final String uri, final AsyncImageCallback callback, final int desiredWidth, final int desiredHeight,
         final double relativeWidth, final boolean loadToMemory)
   {
      Log.d(TAG, "Loading image asynchronously");

      imageDownloadExecutor.submit(new Runnable()
      {

         public void run()
         {
            // Read the input stream to a bytestream

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

            try
            {
               Log.d(TAG, "Handling in background now");

               Log.d(TAG, "Fetching async image: " + uri);

               String uriAttributed = attributeUrlWithImageQualityParams(uri, relativeWidth);
               Log.d(TAG, "Fetching async image attributed: " + uriAttributed);

               // Open connection
               HttpURLConnection connection = (HttpURLConnection) new URL(uriAttributed).openConnection();

               // Set user agent
               if (userAgentString != null)
               {
                  connection.setRequestProperty("User-Agent", userAgentString);
               }

               connection.setConnectTimeout(CONNECTION_TIMEOUT);
               connection.setReadTimeout(READ_TIMEOUT);
               Log.d(TAG, "Connecting with timeout:" + CONNECTION_TIMEOUT);
               connection.connect();

               int contentLength = connection.getContentLength();
               Log.d(TAG, "Content length:" + contentLength);
               // getContentLength returns -1 when the length is unknown, and such responses pass
               // this check and are read in full. The early return still runs the finally block.
               if (contentLength > -1 && contentLength > MAX_IMAGE_LENGTH)
               {
                  Log.w(TAG, "Content length exceeds max image size, not downloading!");
                  removeBeingLoaded(uri);
                  return;
               }

               // Open input streams
               Log.d(TAG, "Opening input");
               BufferedInputStream input = new BufferedInputStream(connection.getInputStream());

               Log.d(TAG, "Reading input stream");
               int c = 0;
               // Reads one byte per call; the BufferedInputStream keeps each call from reaching
               // the network.
               while ((c = input.read()) != -1)
               {
                  byteOut.write(c);
               }

               byte[] imageBytes = byteOut.toByteArray();
               int size = imageBytes.length;
               Log.d(TAG, "Read:" + size + " bytes, trying to decode for determining sample size");

               BitmapFactory.Options options = new BitmapFactory.Options();

               // A bounds-only decode of the buffered bytes gives the original size without
               // allocating pixels.
               options.inJustDecodeBounds = true;
               BitmapFactory.decodeByteArray(imageBytes, 0, size, options);

               int outWidth = options.outWidth;
               int outHeight = options.outHeight;

               Log.d(TAG, "Image: " + uri + " size:" + outWidth + "x" + outHeight);

               // Save metadata for image
               ImageMetaData imgDimensions = ImageMetaData.get(uri, outWidth, outHeight);
               int sampleSize = calculateInSampleSize(imgDimensions, desiredWidth, desiredHeight);
               imgDimensions = ImageMetaData.get(uri, sampleSize, outWidth, outHeight);

               options.inJustDecodeBounds = false;
               options.inSampleSize = sampleSize;

               Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, size, options);
               if (bitmap != null)
               {
                  Log.d(TAG, "Bitmap decode successful, adding to memory and disk");
                  // saveToDisk replaces the metadata with imgDimensions, whose loading flag is
                  // already false, before the finally block clears it again.
                  saveToDisk(imageBytes, uri, imgDimensions);
                  if (loadToMemory)
                  {
                     saveToMemory(uri, bitmap, imgDimensions);
                  }
               }
               else
               {
                  Log.d(TAG, "Failed to decode image from stream");
               }

               // Create resulting drawable
               if (bitmap != null)
               {
                  // A failed decode reaches neither disk nor callback; only an exception below
                  // reports null to the callback.
                  if (callback != null)
                  {
                     Drawable fetchedDrawable = new BitmapDrawable(context.getResources(), bitmap);
                     try
                     {
                        Log.d(TAG, "Letting callback now image fetched with uri:" + uri);
                        // Runs on the download thread, not the caller's; exceptions from the
                        // callback are caught and logged here.
                        callback.fetchedImage(uri, fetchedDrawable);
                     }
                     catch (Exception exp)
                     {
                        Log.e(TAG, "Exception in image callback", exp);
                     }
                  }
                  else
                  {
                     Log.d(TAG, "Callback is null not sending fetch event for uri:" + uri);
                  }
               }
            }
            catch (Exception exp)
            {
               Log.e(TAG, "Exception in runnable when loading:" + uri, exp);
               try
               {
                  // Let callback know failed to load
                  if (callback != null)
                  {
                     // null signals failure, the same value preloadDrawable sends for a load
                     // already in progress.
                     callback.fetchedImage(uri, null);
                  }
               }
               catch (Exception e)
               {
                  // Ignore
               }
            }
            finally
            {
               // Remember to mark that we are finished loading
               removeBeingLoaded(uri);
               try
               {
                  byteOut.close();
               }
               catch (Exception exp)
               {
                  Log.w(TAG, "Could not close byte stream", exp);
               }
            }
         }
      });
   }

   /**
    * Returns 1 when the URI has no metadata.
    */
   private int getImageMetaDataSampleSizeForUri(String uri)
   {
      int sampleSize = 1;
      synchronized (imageMetaData)
      {
         ImageMetaData meta = imageMetaData.get(uri);
         if (meta != null)
         {
            sampleSize = meta.currentSampleSize;
         }
         return sampleSize;
      }
   }

   /**
    * Keeps the timestamp; if the URI has no entry, this only logs.
    */
   private void updateImageMetaDataWithSampleSize(String uri, int sampleSize)
   {
      synchronized (imageMetaData)
      {
         ImageMetaData metaExisting = imageMetaData.get(uri);
         if (metaExisting != null)
         {
            ImageMetaData metaUpdatedSample = ImageMetaData.getWithSampleSize(metaExisting, sampleSize);
            imageMetaData.put(uri, metaUpdatedSample);
         }
         else
         {
            Log.w(TAG, "We do not seem to have an image metadata entry for setting time for uri:" + uri);
         }
      }
   }

   /**
    * Updates existing entries only, so a memory hit for a URI without metadata gets no timestamp.
    */
   private void updateImageMetaDataWithTime(String uri, long time)
   {
      synchronized (imageMetaData)
      {
         ImageMetaData metaExisting = imageMetaData.get(uri);
         if (metaExisting != null)
         {
            ImageMetaData metaUpdatedTime = ImageMetaData.getWithTime(metaExisting, time);
            imageMetaData.put(uri, metaUpdatedTime);
         }
         else
         {
            Log.w(TAG, "We do not seem to have an image metadata entry for setting time for uri:" + uri);
         }
      }
   }

   /**
    * Replaces the whole entry, including its loading flag and timestamp; a null meta is ignored.
    */
   private void updateImageMetaData(String uri, ImageMetaData meta)
   {
      synchronized (imageMetaData)
      {
         if (meta != null)
         {
            imageMetaData.put(uri, meta);
         }
         else
         {
            Log.w(TAG, "Not updating image metadata as passed in meta is null");
         }
      }
   }

   /**
    * Changes only the loading flag of an existing entry. With no entry, it inserts a fresh one
    * (sample size 1, zero dimensions, stamped now) marked as loading.
    */
   private void updateImageMetaDataLoading(String uri, boolean loading)
   {
      synchronized (imageMetaData)
      {
         ImageMetaData existing = imageMetaData.get(uri);
         if (existing != null)
         {
            ImageMetaData n = ImageMetaData.getWithLoading(existing, loading);
            imageMetaData.put(uri, n);
         }
         else
         {
            ImageMetaData n = ImageMetaData.getWithLoading(uri, true);
            imageMetaData.put(uri, n);
         }
      }
   }

   private boolean isImageLoadingFromMetaData(String uri)
   {
      boolean loading = false;
      synchronized (imageMetaData)
      {
         ImageMetaData existing = imageMetaData.get(uri);
         if (existing != null)
         {
            loading = existing.isLoading;
         }
      }
      return loading;
   }

   /**
    * Relies on the synchronized map wrapper alone; returns null for an unknown URI.
    */
   private ImageMetaData getImageMetaDataForUri(String uri)
   {
      return imageMetaData.get(uri);
   }

   /**
    * Logs every entry while holding the map's lock, which iteration over a synchronized map's
    * views requires.
    */
   @SuppressWarnings("unused")
   private void printMetaData()
   {
      Log.d(TAG, "------------- META START ---------------");
      synchronized (imageMetaData)
      {
         Collection<ImageMetaData> metas = imageMetaData.values();
         for (ImageMetaData m : metas)
         {
            Log.d(TAG, "Meta:" + m);
         }
      }
      Log.d(TAG, "------------- META STOP ---------------");
   }

   private String attributeUrlWithImageQualityParams(String uri, double relativeScreenWidth)
   {
      Log.d(TAG, "attributing uri, in:" + uri + " relativeWidth:" + relativeScreenWidth);
      String result = uri;
      if (result != null)
      {
         // Add width and scale data
         String widthPart;
         if (Math.abs(0d - relativeScreenWidth) < 0.0001d)
         {
            widthPart = "scale=none";
         }
         else
         {
            // The double is formatted by string concatenation, so 0.5 appears as 0.5 and 1 as 1.0.
            widthPart = "width=" + relativeScreenWidth;
         }
         if (!uri.contains("?"))
         {
            // There are no query parameters so start the query parameter list
            result = uri + "?" + widthPart;
         }
         else
         {
            // split drops trailing empty strings, so a URI ending in ? yields one part. A URI with
            // more than one ? yields three or more parts and is returned unchanged.
            String splitString[] = result.split("\\?");
            Log.d(TAG, "Split size:" + splitString.length);
            if (splitString.length == 1)
            {
               // No query params in original or there was a ? as last character
               result = uri + widthPart;
            }
            else if (splitString.length == 2)
            {
               String attributePart = splitString[1];
               if (attributePart.toLowerCase().contains("width"))
               {
                  Log.d(TAG, "Skipping image attributing as already contains width");
               }
               else
               {
                  if (!attributePart.endsWith("&") && !attributePart.endsWith("?"))
                  {
                     result = uri + "&" + widthPart;
                  }
                  else
                  {
                     result = uri + widthPart;
                  }
               }
            }

         }
      }
      Log.d(TAG, "attributing uri, out:" + result);
      return result;
   }

   /**
    * Receives the URI and its drawable, or null when the load failed or another load was already
    * running; it may be called on the caller's thread or on a download thread.
    */
   public interface AsyncImageCallback
   {
      public void fetchedImage(String uri, Drawable drawable);
   }

}
