package com.talnomex.conference;

import android.content.Intent;

import com.talnomex.conference.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would: the backend stand-in, then the manifest's launcher activity,
 * whose looper runs until the first screen after the splash is up; a picture of that screen is
 * saved as target/first-screen.png. Run with: mvn test -Dtest=AppLauncher
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Host host = new Host(launcher);
		host.runUntil(() -> host.current instanceof SplashActivity);
		host.runUntil(() -> !(host.current instanceof SplashActivity));
		System.out.println("First screen: " + host.current.getClass().getSimpleName() + ", picture: " + host.picture("first-screen").getAbsolutePath());
	}
}
