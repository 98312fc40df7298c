/*
 * Launches BrowserActivity, or PlayerActivity when the media property is set, with native graphics
 * on a 360x640dp screen. It draws the decor view into a bitmap saved as target/screen.png, then
 * prints the visible view tree. System properties choose the media, the URL and an optional c_2
 * name.
 */
package com.telleto.vivid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telleto.vivid.activities.BrowserActivity;
import com.telleto.vivid.activities.PlayerActivity;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.io.File;
import java.io.FileOutputStream;

import org.b.a.d.d.c_2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, out of the default test run:
 * mvn -B test -Dtest=Launch [-Durl=…] [-Dmedia=…] [-Drenderer=name]. Saves target/screen.png and
 * prints the views shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
  @Test
  public void start() throws Exception {
    // The c_2 is added before the activity is built, so it is already in the manager when setup
    // runs.
    if (System.getProperty("renderer") != null) {
      DeviceManagerImpl.getInstance().addDevice(new c_2(System.getProperty("renderer")));
    }
    String media = System.getProperty("media");
    // media takes precedence over url; with neither set, the default URL in the code is opened.
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse(media != null ? media : System.getProperty("url", "https://example.org/")));
    Class<? extends Activity> screen = media != null ? PlayerActivity.class : BrowserActivity.class;
    Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
    // Idling runs the layout and loading work that was posted, so the decor view has a size.
    // Bitmap.createBitmap rejects a zero width or height.
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target/screen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + file.getAbsolutePath());
    print(root, "");
  }

  /**
   * Walks the tree depth first, indenting two spaces per level. A view that is not VISIBLE is
   * skipped along with its whole subtree. TextViews add their quoted text, and WebViews add the
   * last URL loaded per Robolectric's shadow.
   */
  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    String url = view instanceof android.webkit.WebView
        ? " " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl() : "";
    System.out.println(indent + view.getClass().getSimpleName() + text + url);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
