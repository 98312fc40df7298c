package com.telleto.vivid;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Interface for image loaders.
 */
public interface ImageLoader {
  /**
   * Loads the image with the given id into the view.
   */
  ImageLoader load(String id, ImageView into);

  /**
   * Both load forms return ImageLoader, so calls can be chained.
   */
  ImageLoader load(String id, ImageView into, Drawable placeholder);

  interface LoadListener {
    void onBitmapLoaded(String url, Bitmap b);
  }
}
