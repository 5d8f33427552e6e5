/*
 * Stands in for the Android system in Robolectric tests. The constructor resets the local
 * broadcast singleton, registers a binder for each non-IntentService declared in the manifest and
 * then creates those services. launch starts the launcher activity, and settle drains the starts
 * that Robolectric records: deliver hands each one to a bound service or to an IntentService built
 * on demand. settle then destroys an IntentService once its stopSelf id matches its last start id.
 */
package com.ralvezo.onedirectionmusic.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves undone, shared by the start command and the tests: it
 * launches the manifest's launcher screen, and binds and starts the services the app asks for as
 * Android would, running an IntentService's work on its own thread, until nothing more is asked.
 */
public class AppHost {

	/**
	 * The Robolectric application of the running test, whose shadow records the calls to
	 * startService and bindService.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/** Bound services: created once and kept, as while a screen is bound to them. */
	private final Map<String, Service> boundServices = new HashMap<>();
	/** IntentServices that have work, with the last start id they were given. */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * A single counter for every service, as in one process; starts to A, B and A get ids 1, 2 and
	 * 3.
	 */
	private int startId;
	/**
	 * Compared by reference in deliver, not by equals.
	 */
	private Intent lastDelivered;

	/** The actions the app binds services with: none, and the play service's START and PLAY. */
	private static final String[] BIND_ACTIONS = { null, "com.ralvezo.onedirectionmusic.app.audio.action.START",
			"com.ralvezo.onedirectionmusic.app.audio.action.PLAY" };

	/**
	 * Creates every declared service that is not an IntentService and answers binds to it with
	 * its binder. All binders are in place before any service is created, as a service may bind
	 * another in onCreate.
	 */
	public AppHost() throws Exception {

		// A new host is a new process: the support library's broadcast manager (a static, with the
		// receivers of an earlier test's services) starts anew.
		Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
		// The private field name "mInstance" is read by reflection, and a library that renamed it
		// would make getDeclaredField throw NoSuchFieldException.
		broadcastManager.setAccessible(true);
		// Nulling the static makes the next getInstance build a new manager with no receivers.
		broadcastManager.set(null, null);

		// GET_SERVICES fills info.services from the manifest's service entries.
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		Map<String, ServiceController<? extends Service>> controllers = new HashMap<>();

		for (ServiceInfo serviceInfo : info.services) {

			Class<? extends Service> type = Class.forName(serviceInfo.name).asSubclass(Service.class);

			// IntentServices are skipped here; deliver builds them when a start arrives.
			if (!IntentService.class.isAssignableFrom(type)) {

				// The service is built but not created, so onBind below runs before onCreate and
				// must not depend on it.
				ServiceController<? extends Service> controller = Robolectric.buildService(type);
				ComponentName name = new ComponentName(app, type);

				for (String action : BIND_ACTIONS) {

					// The null action gives an intent that carries only the component.
					Intent intent = new Intent(action).setComponent(name);

					// A later bindService with an intent of this action and component receives
					// this binder.
					shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, controller.get().onBind(intent));
				}

				controllers.put(serviceInfo.name, controller);
			}
		}

		// HashMap order is unspecified, so creation order among the services is arbitrary; the
		// binders registered above let it be.
		for (Map.Entry<String, ServiceController<? extends Service>> entry : controllers.entrySet()) {

			// create runs onCreate, and the instance is kept for getBoundService and for deliver.
			boundServices.put(entry.getKey(), entry.getValue().create().get());
		}
	}

	/**
	 * Launches the launcher screen through create, start and resume, then settles.
	 */
	public <T extends android.app.Activity> ActivityController<T> launch() throws Exception {

		// The manifest's launcher activity gives both the intent and the class to build.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());

		// setup runs create, start, postCreate, resume and visible; settle then serves any binds
		// and starts those callbacks made.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();

		return controller;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T getBoundService(Class<T> type) {

		// Returns null for a class that is not declared, or for an IntentService, since neither is
		// kept here.
		return (T) boundServices.get(type.getName());
	}

	/**
	 * Delivers started services and runs the main thread until no start is pending and every
	 * IntentService has stopped itself, or ten seconds pass.
	 */
	public void settle() throws Exception {

		// The deadline is wall-clock time, and on reaching it settle just returns, so a test must
		// assert its own results.
		long deadline = System.currentTimeMillis() + 10000L;

		while (System.currentTimeMillis() < deadline) {

			// Running posted main-thread work first lets broadcasts and handler posts queue the
			// starts they cause.
			shadowOf(Looper.getMainLooper()).idle();

			// getNextStartedService removes the intent from the queue, and continue goes back to
			// idle before the stop checks, so chains of starts are served first.
			Intent intent = shadowApp.getNextStartedService();

			if (intent != null) {

				deliver(intent);

				continue;
			}

			// The keys are copied because the loop removes entries from running.
			for (String name : running.keySet().toArray(new String[0])) {

				ServiceController<? extends Service> controller = running.get(name);

				// An IntentService calls stopSelf with the id of each intent it finishes, and, as
				// on Android, only the latest id stops it: with starts 4 and 5 queued, stopSelf(4)
				// leaves it running.
				if (shadowOf(controller.get()).isStoppedBySelf()
						&& shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(name)) {

					running.remove(name);
					controller.destroy();
				}
			}

			if (running.isEmpty()) {

				shadowOf(Looper.getMainLooper()).idle();

				// peek leaves the queue unchanged; the second idle runs any work that a destroy or
				// a finished job posted before settle decides it is done.
				if (shadowApp.peekNextStartedService() == null) return;

			} else {

				// The short sleep lets the IntentService worker threads progress between polls.
				Thread.sleep(10L);
			}
		}
	}

	/**
	 * Robolectric records bindService's intents among the started ones: those that only bind (no
	 * action, or START) and the second record of an intent both started and bound are left out.
	 * A test may call it to deliver a start while an IntentService is still at work.
	 */
	void deliver(Intent intent) throws Exception {

		// Only explicit intents are handled; an intent without a component throws a
		// NullPointerException here.
		String name = intent.getComponent().getClassName();
		Service bound = boundServices.get(name);

		// Only the very same Intent object seen just before is skipped; an equal but separate
		// intent is delivered again.
		if (intent == lastDelivered) return;

		lastDelivered = intent;
		// The id is counted before the bound check, so bind-only intents also use up ids.
		startId++;

		if (bound != null) {

			// BIND_ACTIONS[1] is the START action.
			if (intent.getAction() != null && !intent.getAction().equals(BIND_ACTIONS[1])) {

				bound.onStartCommand(intent, 0, startId);
			}

			return;
		}

		ServiceController<? extends Service> controller = running.get(name);

		if (controller == null) {

			// create runs IntentService.onCreate, which starts its worker thread; the intent given
			// here is only the service's build intent.
			controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			running.put(name, controller);
		}

		lastStartIds.put(name, startId);
		// IntentService.onStartCommand only queues the intent for the worker and returns at once;
		// settle waits for the matching stopSelf.
		controller.get().onStartCommand(intent, 0, startId);
	}
}
