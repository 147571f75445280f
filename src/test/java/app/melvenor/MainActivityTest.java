/*
 * Robolectric tests run MainActivity against a loopback HttpServer that serves pages from a map,
 * and launch stores that server's address as the "server" preference first. launch then polls the
 * main looper until startup settles. The tests cover the update offer and install intent,
 * declining the offer and versions that are not newer, MediaWebView's visibility forwarding, and
 * StringHelper's text building.
 */
package app.melvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import a.g.a.d;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.webkit.WebViewProvider;

import app.text.StringHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  // a loopback server standing in for the update server
  private final Hashtable<String, String> pages = new Hashtable<String, String>();
  /**
   * Port 0 lets the system pick a free port, and url is built from the port that was actually
   * bound.
   */
  private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  private final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

  public MainActivityTest() throws IOException {
    // fetchText trims the spaces and newline, so the served version reads as 2, above the current
    // 1.
    pages.put("/app/melvenor.txt", " 2\n");
    pages.put("/app/melvenor.apk", "apk bytes");
    // Only channel "a/" has a page; "b/" and "c/" get 404, so opening their stream throws and they
    // stay not ready.
    pages.put("/a/", "channel one");
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String page = pages.get(exchange.getRequestURI().getPath());
        // A length of 0 sends a chunked body of any length; a 404 gets an empty body.
        exchange.sendResponseHeaders(page == null ? 404 : 200, 0);
        exchange.getResponseBody().write(page == null ? new byte[0] : page.getBytes("UTF-8"));
        exchange.close();
      }
    });
    server.start();
  }

  // starts the app as the launcher does; waits until it and its workers are done
  private MainActivity launch() throws Exception {
    // commit writes at once, so server() already sees the loopback address during onCreate.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("server", url).commit();
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.melvenor");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    // Waits at most 500 × 10 ms = 5 s, running posted tasks such as setTitle on each pass. Each
    // worker raises nextChannel once past the last index before it stops, so with three paths and
    // three workers the count ends at 6. A timeout does not fail here; the later asserts do.
    for (int i = 0; i < 500 && !("已就绪".contentEquals(activity.getTitle()) && activity.nextChannel.get() == 6); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return activity;
  }

  @Test // the README's start: it prints what the app shows
  public void start() throws Exception {
    MainActivity activity = launch();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
    // The title is expected to show the new version 2 and the current version 1.
    assertEquals("发现新版本：2，当前版本：1", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent install = null;
    // Waits until an activity with a MIME type has been started, which is the install intent.
    for (int i = 0; i < 500 && (install == null || install.getType() == null); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      install = shadowOf(activity).getNextStartedActivity();
    }
    System.out.println("YES: " + install.getData());
    assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals("content://app.melvenor.fileprovider/download/melvenor.apk", install.getData().toString());
    // The saved file must match the served body: 9 bytes.
    assertEquals("apk bytes".length(), new File(MainActivity.getDownloadDir(activity), "melvenor.apk").length());

    ShadowWebView web = shadowOf(activity.webView);
    System.out.println(activity.getTitle() + ": " + web.getLastLoadDataWithBaseURL().data);
    assertEquals(true, web.getLastLoadDataWithBaseURL().data.contains("環門"));
    MainActivity external = (MainActivity) web.getJavascriptInterface("external");
    // Channel b has no page, so this sets the not-ready title. LinA then loads a/ but leaves the
    // title alone, so both asserts below hold.
    external.LinB();
    external.LinA();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("external.LinB(), LinA(): " + activity.getTitle() + ", " + web.getLastLoadedUrl());
    assertEquals("未就绪", activity.getTitle().toString());
    assertEquals(url + "a/", web.getLastLoadedUrl());
  }

  @Test
  public void noDownloadOnNoNorWithoutANewerNumber() throws Exception {
    File apk = new File(MainActivity.getDownloadDir(launch()), "melvenor.apk");
    // Declining must dismiss the dialog and, as checked at the end, download nothing.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // Cleared so that the next launch, if it shows no dialog, reads as null.
    ShadowAlertDialog.reset();
    // These cases are a version equal to the current one, an unparsable text, and a missing page
    // (404). None may offer an update, yet each launch must still reach the ready title.
    for (String version : new String[] {"1", "not a number", null}) {
      pages.remove("/app/melvenor.txt");
      if (version != null) {
        pages.put("/app/melvenor.txt", version);
      }
      assertEquals("已就绪", launch().getTitle().toString());
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
    assertFalse(apk.exists());
  }

  @Test
  public void hidingTheWindowIsNotPassedOnToTheWebView() {
    final StringBuilder passedOn = new StringBuilder();
    // Records the first argument of every call that has arguments, and so captures whatever
    // MediaWebView forwards to the provider.
    Object provider = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebViewProvider.class, WebViewProvider.ViewDelegate.class}, new InvocationHandler() {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args) {
            passedOn.append(args == null ? "" : args[0] + " ");
            return proxy;
          }
        });
    MediaWebView view = new MediaWebView(RuntimeEnvironment.getApplication());
    // Replaces the view's internal provider so that forwarded calls reach the proxy.
    ReflectionHelpers.setField(view, "mProvider", provider);
    view.onWindowVisibilityChanged(View.INVISIBLE);
    view.onWindowVisibilityChanged(View.GONE);
    view.onWindowVisibilityChanged(View.VISIBLE);
    // View.VISIBLE is 0, so only "0 " may be recorded; the INVISIBLE and GONE calls must not have
    // been forwarded.
    assertEquals(View.VISIBLE + " ", passedOn.toString());
  }

  @Test
  public void stringHelperBuildsMessageText() throws Exception {
    // Used only through its string form.
    d middle = new d();
    assertEquals("<" + middle + ">", StringHelper.join("<", middle, ">"));
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(new StringReader("<a/>"));
    String text = "at " + parser.getPositionDescription() + "!";
    // The expected result is the builder's prefix, then the parser's position description, then
    // the suffix.
    assertEquals(text, StringHelper.appendWithPosition(parser, StringHelper.newBuilder("at "), "!"));
  }
}
