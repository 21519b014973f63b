package me.dranoro.babymusic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import contentserver.ContentServer;

/**
 * The README's start command: does the host's part for the app, in Robolectric, against the
 * content-server stand-in on stubs/content, and prints what the screen shows. Not a test: its name
 * keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(new File("stubs/content"));
		server.proxyApp();
		BabyMusic app = Robolectric.buildActivity(BabyMusic.class).setup().get();
		GridView grid = (GridView) app.findViewById(R.id.gridview);
		File dir = new File(Environment.getExternalStorageDirectory(), "babymusic");
		int toasts = 0;
		// Idles the main looper while the app's threads fetch the list and the album images.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (grid.getChildCount() > 0
					&& dir.list((d, name) -> name.endsWith(".jpg")).length == grid.getChildCount()) {
				break;
			}
			Thread.sleep(100);
		}
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			System.out.println(text(row, R.id.music_name) + "  " + text(row, R.id.music_size) + "  "
					+ text(row, R.id.music_status));
		}
		for (String name : dir.list()) {
			System.out.println("saved: " + new File(dir, name));
		}
		server.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
