/*
 * Takes channel indices from the activity's shared counter until they run out, fetching each path
 * and flagging it ready only when the fetch succeeds.
 */
package app.task;

import app.melvenor.MainActivity;

public class StartupWorker implements Runnable {
	public final StartupTask task;

	public StartupWorker(StartupTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		MainActivity activity = task.activity;
		for (int i; (i = activity.nextChannel.getAndIncrement()) < activity.channelPaths.length; ) {
			try {
				activity.fetchText(activity.channelPaths[i]);
				activity.channelReady.set(i, 1);
			} catch (Exception e) {
			}
		}
	}
}
