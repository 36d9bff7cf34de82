package com.talnomex.conference;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: runs the main looper while the app's requests finish, starts
 * the activities that the app asks for, returns to the one below when one finishes (with its
 * result), and takes pictures of screens.
 */
public class Host {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<IntentForResult> startedBy = new ArrayList<>();
	public Activity current;

	public Host(Intent first) {
		push(first, null);
	}

	public Host(Class<? extends Activity> first) {
		this(new Intent(Intent.ACTION_MAIN).setClassName("com.talnomex.conferencepef", first.getName()));
	}

	/** Runs the looper, following the app's screens, until the condition holds or 20 s pass. */
	public boolean runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			follow();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Runs the looper until the current screen is of the given class, which it returns. */
	public <T extends Activity> T runUntilShown(Class<T> screen) {
		runUntil(() -> screen.isInstance(current));
		if (!screen.isInstance(current)) {
			throw new AssertionError("expected " + screen.getSimpleName() + " but " + current.getClass().getSimpleName() + " is shown");
		}
		return screen.cast(current);
	}

	/** Home: the current screen goes to the background. */
	public void home() {
		stack.get(stack.size() - 1).pause().stop();
	}

	/** The system ends the process and brings the current screen back from its saved state. */
	public void restore() {
		ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
		Bundle state = new Bundle();
		done.saveInstanceState(state).pause().stop().destroy();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(done.get().getClass(), done.get().getIntent()).setup(state);
		stack.add(controller);
		current = controller.get();
	}

	/** Starts a screen as the system does for a notification's intent. */
	public void open(Intent intent) {
		push(intent, null);
	}

	private void follow() {
		IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
		if (next != null) {
			if (!current.isFinishing()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			push(next.intent, next);
		}
		// Screens below that finished (a sign-in's result may finish those that started it)
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing() && stack.size() > 1) {
				remove(i);
			}
		}
		if (current != stack.get(stack.size() - 1).get()) {
			current = stack.get(stack.size() - 1).get();
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	private void push(Intent intent, IntentForResult request) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			stack.add(controller);
			startedBy.add(request);
			current = controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void remove(int i) {
		boolean top = i == stack.size() - 1 && stack.get(i).get() == current;
		ActivityController<? extends Activity> done = stack.remove(i);
		IntentForResult request = startedBy.remove(i);
		Activity finished = done.get();
		if (top) {
			done.pause().stop();
		}
		done.destroy();
		if (i > 0 && request != null && request.requestCode >= 0) {
			shadowOf(stack.get(i - 1).get()).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
	}

	public <T extends View> T view(int id) {
		return current.findViewById(id);
	}

	/** Saves a picture of the current screen under target/. */
	public File picture(String name) throws IOException {
		View root = current.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
