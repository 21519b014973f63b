/*
 * Tests the player activity, started with an Mp3Info extra holding only an id, over a storage
 * folder filled with 4-byte files for ids 1, 2 and 10 plus a list file. The tests cover which file
 * plays, looping on completion, stepping to the next and previous id, hiding and showing the ad
 * strip by taps and on resume, remeasuring on rotation, and the ad view's listener and file
 * download. Views are found by place: the video view has id 1 and the ad strip is its parent's
 * second child.
 */
package me.dranoro.babymusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorlavo.momark.util.AdViewListener;
import com.dorlavo.momark.view.view.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The player and its ad strip. */
public class VideoActivityTest extends AppHost {
	private ActivityController<VideoActivity> play(String id) throws Exception {
		// With ids 1, 2 and 10, next and prev can be checked against numeric order, where 10 comes
		// after 2; in string order it would come before it.
		for (String name : new String[] {"1.mp4", "2.mp4", "10.mp4", "music_list.txt"}) {
			// The bytes never matter, because Robolectric's VideoView doesn't decode the file.
			write(new File(dir, name), new byte[4]);
		}
		Mp3Info info = new Mp3Info();
		info.setId(id);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("mp3Info", info);
		return Robolectric.buildActivity(VideoActivity.class, intent).setup();
	}

	private static VideoView video(ActivityController<VideoActivity> player) {
		return (VideoView) player.get().findViewById(1);
	}

	private static View adStrip(ActivityController<VideoActivity> player) {
		return ((ViewGroup) video(player).getParent()).getChildAt(1);
	}

	private static void tap(View view) {
		// Only a down event is sent; each call counts as one tap in the toggle test.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/** Robolectric's VideoView opens no player, so the host anchors the controller as the player would. */
	private static void press(VideoView video, String button) {
		// VideoView has no public getter for its MediaController, so the private field is read.
		MediaController controller = ReflectionHelpers.getField(video, "mMediaController");
		controller.setAnchorView((View) video.getParent());
		// The next and prev buttons are framework views whose ids aren't public, so they are
		// looked up by name in the android package.
		controller.findViewById(Resources.getSystem().getIdentifier(button, "id", "android")).performClick();
	}

	private String playing(VideoView video) {
		// Only the file name is compared, since every file sits in the same folder.
		return new File(shadowOf(video).getVideoPath()).getName();
	}

	@Test
	public void playsLoopsAndStepsThroughNumericIdsWrappingAround() throws Exception {
		VideoView video = video(play("10"));
		assertEquals(new File(dir, "10.mp4").getPath(), shadowOf(video).getVideoPath());
		video.pause();
		// The completion callback must restart the paused video, which shows as state START, so
		// the video loops.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// In numeric order 1, 2, 10: next from 10 wraps to 1, prev from 1 wraps to 10, and prev
		// again gives 2.
		press(video, "next");
		assertEquals("1.mp4", playing(video));
		press(video, "prev");
		assertEquals("10.mp4", playing(video));
		press(video, "prev");
		assertEquals("2.mp4", playing(video));
	}

	@Test
	public void tapTogglesAdStripAndResumeShowsIt() throws Exception {
		ActivityController<VideoActivity> player = play("1");
		tap(video(player));
		// The first tap hides the strip and the second shows it again.
		assertEquals(View.GONE, adStrip(player).getVisibility());
		tap(video(player));
		assertEquals(View.VISIBLE, adStrip(player).getVisibility());
		tap(video(player));
		// The third tap hides it once more, and pause followed by resume shows it regardless.
		player.pause().resume();
		assertEquals(View.VISIBLE, adStrip(player).getVisibility());
	}

	@Test
	public void rotationRemeasuresVideo() throws Exception {
		ActivityController<VideoActivity> player = play("1");
		// The default portrait screen is 320 pixels wide.
		assertEquals(320, video(player).getMeasuredWidth());
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// Qualifiers and display rotation are both set, so the configuration handed in reports
		// landscape.
		player.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		// In landscape the height is 320, and 426 is 320 × 4 / 3 = 426.67 with the fraction
		// dropped.
		assertEquals(426, video(player).getMeasuredWidth());
		assertEquals(320, video(player).getMeasuredHeight());
	}

	@Test
	public void adViewCallsItsListenerAndLoadsFile() throws Exception {
		AdView ad = (AdView) ((ViewGroup) adStrip(play("1"))).getChildAt(0);
		List<String> calls = new ArrayList<>();
		ad.setAdViewListener(new AdViewListener() {
			@Override
			public void onAdViewSwitchedAd(AdView adView) {
				calls.add("switched");
			}

			@Override
			public void onConnectFailed(AdView adView) {
				calls.add("failed");
			}
		});
		ad.AdViewSwitchedWakeUp();
		// These fire the listener's two callbacks, which the list records in order.
		ad.ConnectFailedWakeUp();
		assertEquals(List.of("switched", "failed"), calls);
		serve("app.apk", utf8("package"));
		// The file is fetched through the proxy server and saved as NightMan.apk one level above
		// the babymusic folder.
		ad.loadFile(url("babymusic/app.apk"));
		assertEquals("package", new String(Files.readAllBytes(
				new File(dir.getParentFile(), "NightMan.apk").toPath()), "UTF-8"));
	}
}
