package com.dalvivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivo.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part of running the app under Robolectric, shared by the start and the tests: the stand-in
 * API server on this machine, the services the app starts, the main looper and the app's worker threads.
 */
public final class Host {
	private static final long QUIET_MS = 300;
	private static final long MAX_SETTLE_MS = 20000;

	private static ApiServer server;
	private static final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	private Host() {
	}

	/** Starts the stand-in API server once and points the app at it. */
	public static synchronized ApiServer server() {
		if (server == null) {
			try {
				server = ApiServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("dalvivo.api.base", server.baseUri());
		}
		return server;
	}

	/** Launches an activity as the system would, and lets the app settle. */
	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		server();
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		controllers.add(controller);
		controller.setup();
		settle();
		return controller.get();
	}

	/** Opens the screen that the app asked for last, or null when it asked for none. */
	public static Activity next() {
		Intent intent = null;
		for (Intent i; (i = shadowOf(application()).getNextStartedActivity()) != null; ) {
			intent = i;
		}
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs what the app has started until it is quiet: started services, the main looper, the app's
	 * running tasks, and a quiet spell for the other worker threads (requests to the server, image loads).
	 */
	public static void settle() {
		long end = System.currentTimeMillis() + MAX_SETTLE_MS;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			boolean busy = runServices();
			Looper main = Looper.getMainLooper();
			if (!shadowOf(main).isIdle()) {
				shadowOf(main).idle();
				busy = true;
			}
			if (busy || server().busy() || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince >= QUIET_MS) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static boolean runServices() {
		ShadowApplication app = shadowOf(application());
		boolean ran = false;
		for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ran = true;
		}
		return ran;
	}

	/** Ends the activities the host launched, so each test starts on a clean screen stack. */
	public static void finishAll() {
		for (ActivityController<?> controller : controllers) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already ended by the app
			}
		}
		controllers.clear();
		settle();
	}

	/** The texts that a person sees on the activity's screen, one a line. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}

	public static Application application() {
		return RuntimeEnvironment.getApplication();
	}
}
