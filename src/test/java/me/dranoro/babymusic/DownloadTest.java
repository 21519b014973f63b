/*
 * Drives the download path: a grid tap either plays a complete file or starts the download
 * service, after a size prompt when the active network isn't Wi-Fi. Robolectric records started
 * services without running them, so tests take the intent the app sent, pass it through a parcel
 * and start the service with it themselves. A gated, half-sent file holds a download at 50%, so
 * progress, repeated taps, cancelling and a reopened list can be checked while it runs; opening
 * the gate lets it finish. Notifications are looked up by id: the first download in a test shows
 * under 1, the second under 2.
 */
package me.dranoro.babymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import me.dranoro.babymusic.service.DownloadService;

/** Tapping a row, the download service, cancelling and returning to the list. */
public class DownloadTest extends AppHost {
	/**
	 * The activity opened last; reopening it in a test replaces it, so tap() and row() then act on
	 * the new one.
	 */
	private BabyMusic app;

	private MusicListAdapter list(String rows) throws Exception {
		serve("music_list.txt", utf8(rows));
		app = open();
		MusicListAdapter adapter = adapter(app);
		// Waits for the server's list: one adapter item per line, which holds only when every line
		// is accepted.
		waitFor(() -> adapter.getCount() == rows.split("\n").length);
		return adapter;
	}

	private void tap(int position) {
		GridView grid = (GridView) app.findViewById(R.id.gridview);
		// The position is also passed as the item id; no view is given, as the click goes straight
		// to the grid's item-click listener.
		grid.performItemClick(null, position, position);
	}

	private static void wifi() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Makes the active network a connected Wi-Fi link, so a tap downloads at once; without
		// this call a tap opens the confirmation dialog, as the no-Wi-Fi test expects.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The intent of the service that the app started, parcelled as Android hands it on. */
	private static Intent startedService() {
		// Takes the oldest recorded service start, so each call uses up one; with none recorded
		// the null intent fails in writeToParcel.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Going through a Parcel turns the Mp3Info extra into a deserialized copy, as a service
		// receives it, instead of the activity's own object.
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(parcel);
	}

	private static ServiceController<DownloadService> startService() {
		// Start id 1; later starts in a test pass 2 and 3, numbering them in order as the system
		// would.
		return Robolectric.buildService(DownloadService.class, startedService()).create().startCommand(0, 1);
	}

	private static Notification notification(int id) {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getNotification(id);
	}

	/** The percentage that a progress notification shows. */
	private static String progress(Notification notification) {
		// RemoteViews only hold instructions, so they are applied to a throwaway parent to read
		// the text they set.
		View view = notification.contentView.apply(RuntimeEnvironment.getApplication(),
				new FrameLayout(RuntimeEnvironment.getApplication()));
		return ((TextView) view.findViewById(R.id.progress_text)).getText().toString();
	}

	@Test
	public void tapPlaysCompleteFileAndDownloadsOtherOnWifi() throws Exception {
		// The 4-byte local file matches its listed size of 4, so tapping row 0 plays it.
		write(new File(dir, "1.mp4"), new byte[4]);
		list("1,小星星,4,b\n2,两只老虎,4,b\n");
		wifi();
		tap(0);
		Intent played = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), played.getComponent().getClassName());
		// Playing a complete file starts no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		tap(1);
		assertTrue(ShadowToast.showedToast("开始下载，请稍等..."));
		Intent started = startedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		// The extra carries the tapped row's Mp3Info, recognised by its id.
		assertEquals("2", ((Mp3Info) started.getSerializableExtra("mp3Info")).getId());
	}

	@Test
	public void tapWithoutWifiAsksWithSizeAndDownloadsOnlyOnYes() throws Exception {
		// Without wifi() the tap asks first, and the message gives the size: 20900 bytes shown as
		// 0.01M.
		list("1,小星星,20900,b\n");
		tap(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("0.01M"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the dialog's dismissal, which the click posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		tap(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", ((Mp3Info) startedService().getSerializableExtra("mp3Info")).getId());
	}

	/** Song 1 downloading from a tap, its size bytes held at half until the gate opens. */
	private ServiceController<DownloadService> downloadHeldAtHalf(int size, String moreRows) throws Exception {
		// Set before serving, so the server's handler holds this file at half.
		gated = "1.mp4";
		serve("1.mp4", new byte[size]);
		list("1,小星星," + size + ",b\n" + moreRows);
		wifi();
		tap(0);
		ServiceController<DownloadService> controller = startService();
		// Once half of the size has arrived, the running notification, id 1, reads 50%.
		waitFor(() -> progress(notification(1)).equals("50%"));
		return controller;
	}

	@Test
	public void downloadShowsProgressThenSuccessAndMarksRow() throws Exception {
		DownloadService service = downloadHeldAtHalf(44000000, "").get();
		gate.countDown();
		waitFor(() -> ShadowToast.showedToast("下载成功，点击播放"));
		assertEquals("下载成功!", notification(1).tickerText);
		// Both halves must land on disk, 44000000 bytes in all.
		assertEquals(44000000, new File(dir, "1.mp4").length());
		assertEquals("[已下载]", ((Mp3Info) adapter(app).getItem(0)).getMp3Status());
		// With no other download pending, the service stops itself once this one ends.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void repeatedRequestOnlyToastsAndServiceStopsAfterLastDownload() throws Exception {
		gated = "1.mp4";
		serve("1.mp4", new byte[20000]);
		serve("2.mp4", new byte[4]);
		MusicListAdapter adapter = list("1,小星星,20000,b\n2,两只老虎,4,b\n");
		wifi();
		tap(0);
		ServiceController<DownloadService> controller = startService();
		tap(0);
		// A second start for song 1 while it is held only shows a toast and begins no second
		// download.
		controller.withIntent(startedService()).startCommand(0, 2);
		assertTrue(ShadowToast.showedToast("此歌曲正在下载中，请稍等..."));
		tap(1);
		// Song 2 isn't gated, so it finishes while song 1 still waits at half.
		controller.withIntent(startedService()).startCommand(0, 3);
		waitFor(() -> "[已下载]".equals(((Mp3Info) adapter.getItem(1)).getMp3Status()));
		// One download still running keeps the service from stopping itself.
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		gate.countDown();
		// The service stops itself only after the last download has ended.
		waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
		assertEquals("[已下载]", ((Mp3Info) adapter.getItem(0)).getMp3Status());
	}

	@Test
	public void failedDownloadDeletesItsFile() throws Exception {
		// The server sends 2000 bytes where the list promises 3000, so the download ends short and
		// counts as failed.
		serve("2.mp4", new byte[2000]);
		list("2,两只老虎,3000,b\n");
		wifi();
		tap(0);
		DownloadService service = startService().get();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals("下载失败！", notification(1).tickerText);
		assertFalse(new File(dir, "2.mp4").exists());
	}

	@Test
	public void cancelStopsWritingAndShowsFailure() throws Exception {
		DownloadService service = downloadHeldAtHalf(20000, "").get();
		Notification running = notification(1);
		View cancel = row(app, 0).findViewById(R.id.cancel);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		gate.countDown();
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		// The notification taken while the download was running still reads 50%: after the cancel
		// no further progress reaches it.
		assertEquals("50%", progress(running));
		assertEquals("下载失败！", notification(1).tickerText);
		// Cancelling deletes the partial file and sets the row back to not downloaded.
		assertFalse(new File(dir, "1.mp4").exists());
		assertEquals("[未下载]", ((Mp3Info) adapter(app).getItem(0)).getMp3Status());
	}

	@Test
	public void reopenedListShowsCancelOnlyForRunningDownloadAndKeepsItsFile() throws Exception {
		// Song 2 is served short, 2000 of 3000 bytes, so its download fails under notification 2
		// while song 1 is held.
		serve("2.mp4", new byte[2000]);
		ServiceController<DownloadService> controller = downloadHeldAtHalf(20000, "2,两只老虎,3000,b\n");
		tap(1);
		controller.withIntent(startedService()).startCommand(0, 2);
		waitFor(() -> notification(2) != null && "下载失败！".equals(notification(2).tickerText));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DownloadService.class);
		// Reports the download service as running, so the reopened list sees a download still
		// under way.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		app = open();
		waitFor(() -> row(app, 0).findViewById(R.id.cancel).getVisibility() == View.VISIBLE);
		// Song 2's download has already failed, so its row shows no cancel control.
		assertEquals(View.GONE, row(app, 1).findViewById(R.id.cancel).getVisibility());
		gate.countDown();
		waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
		// Reopening the list must not delete song 1's file while it is still being written; the
		// file ends whole.
		assertEquals(20000, new File(dir, "1.mp4").length());
		assertTrue(ShadowToast.showedToast("下载成功，点击播放"));
	}

	@Test
	public void stickyRestartWithoutIntentStartsNothing() {
		// A null intent is what a sticky service gets when the system restarts it; no download
		// starts, so no notification appears.
		Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);
		assertNull(notification(1));
	}
}
