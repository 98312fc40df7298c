/*
 * Loads remote images into ImageViews. The placeholder is set at once on the calling thread. Each
 * call then starts a new thread that opens the URL, decodes the bitmap and posts the assignment
 * back to the main thread through the context, which must therefore be the VividApp application
 * object.
 */
package com.telleto.vivid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.telleto.Analytics;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows the placeholder, then the image fetched from the URL off the UI thread.
 */
public class DefaultViewFactory implements ImageLoader {
  private final Context context;

  public DefaultViewFactory(Context context) {
    this.context = context;
  }

  @Override
  public ImageLoader load(String id, ImageView into) {
    return load(id, into, null);
  }

  @Override
  public ImageLoader load(final String id, final ImageView into, Drawable placeholder) {
    into.setImageDrawable(placeholder);
    new Thread(() -> {
      try (InputStream in = new URL(id).openStream()) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        ((VividApp) context).execute(() -> into.setImageBitmap(bitmap));
      } catch (IOException e) {
        // On a failed fetch the placeholder stays and only a warning is logged.
        Analytics.logError(id, e);
      }
    }).start();
    return this;
  }
}
