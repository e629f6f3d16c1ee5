package com.dalvivo;

import android.app.Activity;
import android.content.Intent;

import com.dalvivo.ui.ExploreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the launcher activity in its host, against the stand-in API server, then each screen the
 * app opens by itself, printed as a person would read it. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Activity screen = Host.launch(ExploreActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		for (Activity next = screen; next != null; next = Host.next()) {
			screen = next;
		}
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		System.out.print(Host.screen(screen));
	}
}
