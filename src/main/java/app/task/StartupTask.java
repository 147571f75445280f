/*
 * Prepares the app's start screen and its worker threads. It sets a status, queues the HTML
 * channel page to load into the activity's WebView on the handler's thread, starts
 * activity.workerCount StartupWorker threads that each get this task, and then sets a second
 * status. Any exception raised along the way sets a failure status instead.
 */
package app.task;

import app.melvenor.MainActivity;

public class StartupTask implements Runnable {
	public final MainActivity activity;

	public StartupTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			MainActivity.setStatus(activity, "就绪中");

			// The page load is only queued here. It can run after the workers have started and
			// after the second status is set.
			activity.handler.post(new Runnable() {
					@Override
					public void run() {
						// The three channel buttons call external.LinA, LinB and LinC, so they
						// respond only if the WebView exposes an object named external to the
						// page.
						String html = "<!DOCTYPE html>\n"
							+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
							+ "<head>\n"
							+ "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n"
							+ "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
							+ "  <style type=\"text/css\">\n"
							+ "    body {margin:0px; color:#ff4080; font-size:15px; font-family:Warnock,Georgia,Helvetica,Arial,Microsoft YaHei; line-height:24px;}\n"
							+ "    a:link {text-decoration:none; color:#dda839;} a:visited {text-decoration:none; color:#dda839;} a:hover {text-decoration:none; color:#dda839;} a:active {text-decoration:none; color:#dda839;} \n"
							+ "    div.back {position:absolute; top:0; left:0; width:100%; height:100%; background:radial-gradient(ellipse at center,#fffff0 0,#ffffe0 10%,#ffffd0 20%,#ffffc0 30%,#ffffb0 50%,#ffffa0 70%,#ffff90 90%,#ffff80 100%);}\n"
							+ "    div.cont {position:relative; top:20%; text-align:center;}\n"
							+ "    div.link {background-color:#ffffff; color:#dda839; margin:20px auto; width:200px; height:28px; line-height:28px; font-size:16px; box-shadow:0 0 3px 1px rgba(226,191,171,0.5); border-radius:14px;}\n"
							+ "  </style>\n"
							+ "</head>\n"
							+ "<body>\n"
							+ "  <div class=\"back\"><div class=\"lds-default\"><div></div><div></div><div></div><div></div><div></div><div></div><div></div><div></div><div></div><div></div><div></div><div></div></div>\n"
							+ "    <div class=\"cont\">\n"
							+ "      <font style=\"font-size:28px;\">環門</font><br><br>\n"
							+ "      請點擊通道<br>\n"
							+ "      <div class=\"link\" onclick=\"javascript:external.LinA();\">通道一（快速）</div>\n"
							+ "      <div class=\"link\" onclick=\"javascript:external.LinB();\">通道二（智能）</div>\n"
							+ "      <div class=\"link\" onclick=\"javascript:external.LinC();\">通道三（強勁）</div>\n"
							+ "      <div style=\"height:28px;\"></div>\n"
							+ "      <br>\n"
							+ "      新版請獲取<br>\n"
							+ "      <a href=\"https://cdn.example/releases/app.apk\" target=\"_blank\">https://short.example/app</a><br>\n"
							+ "      <a href=\"https://mirror-one.example/project/blob/master/README.md\" target=\"_blank\">https://mirror-one.example/project</a><br>\n"
							+ "      <a href=\"https://mirror-two.example/project/blob/master/README.md\" target=\"_blank\">https://mirror-two.example/project</a><br>\n"
							+ "    </div>\n"
							+ "  </div>\n"
							+ "</body>\n"
							+ "</html>";
						// With a null base URL and history URL, the page loads as about:blank.
						activity.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
					}
				});

			// If workerCount is zero or negative, no workers start, but the status still changes.
			// The threads are not joined, so the second status follows their start, not their
			// completion.
			for (int i = 0; i < activity.workerCount; i++) {
				new Thread(new StartupWorker(this)).start();
			}

			MainActivity.setStatus(activity, "已就绪");

		} catch (Exception e) {
			// Only failures in this method's own steps land here. Exceptions inside the posted
			// page load or inside the workers are not caught.
			MainActivity.setStatus(activity, "未就绪");
		}
	}
}
