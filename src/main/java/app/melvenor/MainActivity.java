/*
 * Shows a MediaWebView whose page script can call this activity as "external", and fetches text
 * and files from a base address kept in the default shared preferences under "server". onCreate
 * builds the view and starts an UpdateChecker thread, and finishUpdate later starts a StartupTask
 * thread. Workers mark channels ready in channelReady, and openChannel reads those flags. Status
 * text always goes to the window title through the main-looper handler.
 */
package app.melvenor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import app.task.StartupTask;
import app.task.UpdateChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class MainActivity extends Activity {
  /**
   * Bound to the main looper, so any thread can post UI work here.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final int workerCount = 3;
  public final String appName = "melvenor";
  public final Random random = new Random();
  public final String[] channelPaths = {"a/", "b/", "c/"};
  /**
   * Shared cursor: workers take the next channel index with getAndIncrement, so no index is handed
   * out twice.
   */
  public final AtomicInteger nextChannel = new AtomicInteger();
  /**
   * One 0/1 flag per entry of channelPaths, at the same index; all start at 0.
   */
  public final AtomicIntegerArray channelReady = new AtomicIntegerArray(channelPaths.length);
  public MediaWebView webView;
  public int versionCode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new MediaWebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(this, "external");
    setContentView(webView);
    try {
      // If the lookup fails, versionCode keeps its default of 0.
      versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (Exception e) {
    }
    // Network reads run off the main thread, because Android throws when the main thread opens a
    // connection.
    new Thread(new UpdateChecker(this)).start();
  }

  /**
   * Safe to call from worker threads: the title only changes once the main looper runs the posted
   * task.
   */
  public static void setStatus(final MainActivity activity, final String text) {
    activity.handler.post(new Runnable() {
      @Override
      public void run() {
        activity.setTitle(text);
      }
    });
  }

  public static String getDownloadDir(MainActivity activity) {
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    dir.mkdirs();
    return dir.getPath();
  }

  public static void finishUpdate(MainActivity activity) {
    new Thread(new StartupTask(activity)).start();
  }

  private String server() {
    return PreferenceManager.getDefaultSharedPreferences(this).getString("server", "https://cdn.example/");
  }

  public String fetchText(String path) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    fetch(path, out);
    // Trimming means a body of " 2\n" comes back as "2".
    return out.toString("UTF-8").trim();
  }

  public boolean download(String path, String file) throws IOException {
    // Never returns false; a failure arrives as an IOException, and fetch closes the file stream.
    fetch(path, new FileOutputStream(file));
    return true;
  }

  private void fetch(String path, OutputStream out) throws IOException {
    // Takes ownership of out: both streams are closed here, in reverse order, even when the read
    // or write throws.
    try (out; InputStream in = new URL(server() + path).openStream()) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
  }

  /**
   * LinA, LinB and LinC map to channel indices 0, 1 and 2.
   */
  @JavascriptInterface
  public void LinA() {
    openChannel(0);
  }

  @JavascriptInterface
  public void LinB() {
    openChannel(1);
  }

  @JavascriptInterface
  public void LinC() {
    openChannel(2);
  }

  private void openChannel(final int channel) {
    // A channel whose fetch has not succeeded only sets the status and loads nothing.
    if (channelReady.get(channel) == 0) {
      setStatus(this, "未就绪");
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Posted because script-interface calls arrive on a WebView background thread, and loadUrl
        // must run on the main thread.
        webView.loadUrl(server() + channelPaths[channel]);
      }
    });
  }
}
