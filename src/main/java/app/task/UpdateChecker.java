/*
 * Checks for a newer build and offers to install it. It fetches a version number through
 * activity.fetchText and compares it with activity.versionCode. If the fetched number is larger,
 * it posts a dialog whose YES button downloads the APK on a new thread and opens it with the
 * package installer. finishUpdate always runs at the end, whatever the outcome, and before the
 * user has answered the dialog.
 */
package app.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.melvenor.MainActivity;

import java.io.File;

public class UpdateChecker implements Runnable {
	public final MainActivity activity;

	public UpdateChecker(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			MainActivity.setStatus(activity, "更新中");//设置状态：更新中

			int latestVersion = 0;
			// The tag is an 8-digit number from 10000000 to 99999999, so each request uses a
			// different query string.
			String latestText = activity.fetchText("app/" + activity.appName + ".txt?tag=" + (10000000 + activity.random.nextInt(90000000)));
			// If the text is null or not numeric, latestVersion stays 0. Example: "13" against
			// versionCode 12 shows the dialog, while "abc" shows nothing.
			try {latestVersion = Integer.valueOf(latestText);} catch (Exception e) {}

			if (activity.versionCode < latestVersion) {
				final String apkPath = MainActivity.getDownloadDir(activity) + "/" + activity.appName + ".apk";
				activity.handler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog ad = new AlertDialog.Builder(activity)
								.setTitle("发现新版本：" + latestText + "，当前版本：" + activity.versionCode)
								.setMessage("下载安装吗？下载到：" + apkPath + "，如果失败，请再打开App，点击通道下方更新链接")
								.setPositiveButton("YES", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();

											// requestPermissions returns immediately, and the
											// download thread below starts without waiting for the
											// user's answer.
											if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
												ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
											}

											new Thread(new Runnable() {
													@Override
													public void run() {
														try {
															File f = new File(apkPath);
															// Any earlier file is removed so the download writes
															// to a fresh path. The same File also builds the
															// install URI.
															if (f.exists()) {
																f.delete();
															}

															// If download returns false, nothing further happens
															// and nothing is shown.
															if (activity.download("app/" + activity.appName + ".apk?tag=" + (10000000 + activity.random.nextInt(90000000)), apkPath)) {
																Intent i = new Intent(Intent.ACTION_VIEW);
																Uri uri;
																if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
																	uri = FileProvider.getUriForFile(activity, "app.melvenor.fileprovider", f);
																	i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//授予临时读取权限
																} else {
																	uri = Uri.fromFile(f);
																	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
																}
																i.setDataAndType(uri, "application/vnd.android.package-archive");

																activity.startActivity(i);
															}
														} catch (Exception e) {
														}
													}
												}).start();
										}
									})
								.setNegativeButton("NO", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
								.create();
							ad.show();
						}
					});
			}

		} catch (Exception e) {
		}

		// This line also runs when the check fails or no update is found, because the catch above
		// swallows every exception.
		MainActivity.finishUpdate(activity);
	}
}
