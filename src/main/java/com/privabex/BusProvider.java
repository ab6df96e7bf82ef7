package com.privabex;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's single event bus. Events are delivered on the main thread: the posts come from the
 * WebView's JavaBridge thread, and the subscribers show dialogs.
 */
public final class BusProvider {

	private static final Bus BUS = new MainThreadBus();

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}

	/**
	 * A post from another thread is queued to the main looper, so it reaches the subscribers
	 * registered when it runs, not when it was posted.
	 */
	private static class MainThreadBus extends Bus {
		private final Handler mainHandler = new Handler(Looper.getMainLooper());

		MainThreadBus() {
			super(ThreadEnforcer.ANY);
		}

		@Override
		public void post(final Object event) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				super.post(event);
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						MainThreadBus.super.post(event);
					}
				});
			}
		}
	}
}
