/*
 * Lets a WebView keep playing media while its window is hidden: visibility changes to GONE or
 * INVISIBLE are dropped, and any other change reaches the WebView as VISIBLE.
 */
package app.melvenor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MediaWebView extends WebView {
  public MediaWebView(Context context) {
    super(context);
  }

  public MediaWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MediaWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  // 窗口隐藏时不通知WebView，使其保持播放
  @Override
  public void onWindowVisibilityChanged(int visibility) {
    if (visibility != GONE && visibility != INVISIBLE) {
      super.onWindowVisibilityChanged(VISIBLE);
    }
  }
}
