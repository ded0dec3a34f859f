/*
 * A static test harness that plays the system around the app. launch and next build activities
 * from intents through Robolectric and keep each controller, follow walks from a finishing screen
 * to the one it started, and settle runs loopers and AsyncTask threads until they are quiet. wifi,
 * runStartedServices and restartProcess stand in for network changes, service starts and the end
 * of a process, and describe dumps the visible text of a screen.
 */
package com.mitaren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mitaren.android.models.Flashbox;
import com.mitaren.android.models.FlashboxItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host's part under Robolectric: starts activities as the system would, follows the
 * screens they start while they finish, and lets background tasks and the main looper run.
 */
public class Host {

	/**
	 * Maps each activity built by start to its controller; leave works only for activities in this
	 * map, and entries are never removed.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers =
			new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Starts the activity the intent names and returns the screen that stays. */
	public static Activity launch(Intent intent) {
		return follow(start(intent));
	}

	/** The launcher activity, as a tap on the app's icon starts it. */
	public static Activity launchApp() {
		Context app = RuntimeEnvironment.getApplication();
		// The package's launch intent; follow carries it past any screen that finishes at once.
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The next screen the activity started, started in turn. */
	public static Activity next(Activity activity) {
		// Settling first lets the activity's queued start be recorded before it is read.
		settle();
		return launch(shadowOf(activity).getNextStartedActivity());
	}

	/** The started screen has finished: its result goes back to the screen that asked for it. */
	public static void returnResult(Activity caller, Activity started) {
		// The started activity's own intent is handed back as the request.
		shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
		settle();
	}

	/** Wi-Fi on or off; mobile data stays connected. */
	public static void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? State.CONNECTED : State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		if (connected) {
			shadowOf(cm).setActiveNetworkInfo(wifi);
		} else {
			// When off, the active network falls back to the mobile network info the manager
			// already holds.
			shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
		}
	}

	/** Runs the services the app started, as the system would. */
	public static void runStartedServices() {
		settle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Each queued intent is built and run once with flags 0 and start id 1; services
			// started during a run join the queue and are run by the same loop.
			Robolectric.buildService(Host.<Service>componentClass(intent), intent).create().startCommand(0, 1);
		}
		settle();
	}

	/** The user leaves the screen: pause and stop. */
	public static void leave(Activity activity) {
		controllers.get(activity).pause().stop();
		settle();
	}

	/**
	 * A new process for the app: what it kept in memory is gone, its files and settings stay.
	 */
	public static void restartProcess() {
		MitarenApplication app = (MitarenApplication) RuntimeEnvironment.getApplication();
		app.setCurrentUser(null);
		app.setCookieStore(null);
		app.setLocalContext(null);
		app.setFlashbox(null, false);
		app.setFlashboxAdapter(null);
		app.setHomeActivity(null);
		app.setSession(null);
		app.setEmptySourceName();
		// Adding the negative of the index brings it to 0, as a fresh start has.
		app.incDbIndexBy(-app.getDbIndex());
		resetStatics();
	}

	/** Static state that a new process starts without. */
	public static void resetStatics() {
		// A new empty flashbox that holds only the header item.
		MitarenApplication.base_flashbox = new Flashbox(new FlashboxItem(-1, "header",
				MitarenApplication.FLASHBOX_TYPE_HEAD, -1, -1));
	}

	private static Activity start(Intent intent) {
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(Host.<Activity>componentClass(intent), intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Runs pending work; while the activity finishes, moves on to the screen it started. */
	public static Activity follow(Activity activity) {
		settle();
		Intent next;
		// Example: the gate finishes after starting home, so the loop starts home and returns it;
		// a screen that stays open is returned as is.
		while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = start(next);
			settle();
		}
		return activity;
	}

	/** Lets AsyncTasks finish and the loopers run until all are quiet. */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Three quiet rounds in a row are needed and any busy round resets the count, so settling
		// takes at least three passes over the loopers with a 5 ms sleep each.
		for (int quiet = 0; quiet < 3;) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			// Busy means a pool thread is still running or tasks are queued; only the shared
			// AsyncTask.THREAD_POOL_EXECUTOR is watched.
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(busy ? 20 : 5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The screen's name and the text of each visible text view, hints for empty fields. */
	public static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// An invisible view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence text = tv.getText();
			// An empty edit field shows its hint in brackets; other empty text views add no line.
			if (text.length() == 0 && tv instanceof EditText && tv.getHint() != null) {
				text = "[" + tv.getHint() + "]";
			}
			if (text.length() > 0) {
				out.append("  ").append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> componentClass(Intent intent) {
		try {
			// The intent must name a component, as explicit intents do.
			return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
