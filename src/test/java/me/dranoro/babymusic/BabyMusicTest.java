/*
 * Checks the main screen: the grid's adapter, the toast and the storage folder on first open, how
 * a cached list sets each row's download status, how an unreadable cache is dropped, how the
 * server's list is filtered and merged into the cache, and what a single row shows.
 */
package me.dranoro.babymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Opening the app, its list from the cache and the server, and a row. */
public class BabyMusicTest extends AppHost {
	@Test
	public void opensGridWithAdapterAndCreatesFolder() {
		BabyMusic app = open();
		assertTrue(((GridView) app.findViewById(R.id.gridview)).getAdapter() instanceof MusicListAdapter);
		assertTrue(ShadowToast.showedToast("正在更新视频库..."));
		assertTrue(dir.isDirectory());
	}

	@Test
	public void cacheListsCompleteFileAsDownloadedAndDeletesShortOne() throws Exception {
		// Cached lines are id,name,size; 1.mp4 has its listed 4 bytes and counts as downloaded,
		// while 2.mp4 holds only 3 of 4 and is expected to be deleted.
		write(new File(dir, "music_list.txt"), utf8("1,小星星,4\n2,两只老虎,4\n"));
		write(new File(dir, "1.mp4"), new byte[4]);
		write(new File(dir, "2.mp4"), new byte[3]);
		MusicListAdapter adapter = adapter(open());
		assertEquals("[已下载]", ((Mp3Info) adapter.getItem(0)).getMp3Status());
		assertEquals("[未下载]", ((Mp3Info) adapter.getItem(1)).getMp3Status());
		assertFalse(new File(dir, "2.mp4").exists());
	}

	@Test
	public void unreadableCacheIsDeletedWithToast() throws Exception {
		File cache = new File(dir, "music_list.txt");
		// A size that isn't a number makes the whole cache unreadable.
		write(cache, utf8("1,小星星,many\n"));
		open();
		assertFalse(cache.exists());
		assertTrue(ShadowToast.showedToast("您的歌曲列表，已经不是最新列表，请确保网络能正常更新"));
	}

	@Test
	public void serverAddsOnlyNewFlaggedRowsInsideFolderToListAndCache() throws Exception {
		File cache = new File(dir, "music_list.txt");
		write(cache, utf8("3,数鸭子,5\n"));
		// Server lines add a fourth field of flags. Row 1 (flags ab) is added; row 2 lacks b, ../x
		// points outside the folder and row 3 is already cached, so none of those is added.
		serve("music_list.txt", utf8("1,小星星,5,ab\n2,两只老虎,5,a\n../x,出界,5,b\n3,数鸭子,5,b\n"));
		MusicListAdapter adapter = adapter(open());
		// Two rows: 3 from the cache, then 1 from the server.
		waitFor(() -> adapter.getCount() == 2);
		assertEquals("1", ((Mp3Info) adapter.getItem(1)).getId());
		// The added row is appended to the cache without its flag field.
		assertEquals("3,数鸭子,5\n1,小星星,5\n", new String(Files.readAllBytes(cache.toPath()), "UTF-8"));
	}

	@Test
	public void failedFetchShowsNetworkError() {
		// No list file is served, so the fetch gets a 404.
		open();
		waitFor(() -> ShadowToast.showedToast("网络错误，无法更新歌曲列表"));
	}

	@Test
	public void rowShowsNameFlooredSizeStatusAndAlbumElseNopic() throws Exception {
		// The expected 0.01M for 20900 bytes is the floored, not rounded, two-decimal value in
		// units of 1024 × 1024 bytes (about 0.0199).
		serve("music_list.txt", utf8("1,小星星,20900,b\n2,两只老虎,5,b\n"));
		// Only song 1 has an album image served; song 2's image request gets a 404.
		serve("1.jpg", Files.readAllBytes(Paths.get("stubs/content/babymusic/1.jpg")));
		BabyMusic app = open();
		MusicListAdapter adapter = adapter(app);
		waitFor(() -> adapter.getCount() == 2);
		View row = row(app, 0);
		assertEquals("小星星", text(row, R.id.music_name).getText().toString());
		assertEquals("视频大小: 0.01M", text(row, R.id.music_size).getText().toString());
		assertEquals("[未下载]", text(row, R.id.music_status).getText().toString());
		// The not-downloaded status is drawn in red.
		assertEquals(Color.RED, text(row, R.id.music_status).getCurrentTextColor());
		// The cancel control stays hidden while no download is running for the row.
		assertEquals(View.GONE, row.findViewById(R.id.cancel).getVisibility());
		// The image is first saved into the storage folder and then set on the row, replacing the
		// placeholder.
		waitFor(() -> new File(dir, "1.jpg").exists() && !nopic(row));
		View other = row(app, 1);
		// Song 2 has no image, so its row keeps the placeholder.
		waitFor(() -> nopic(other));
	}

	private static boolean nopic(View row) {
		ImageView album = (ImageView) row.findViewById(R.id.music_album);
		// The placeholder is recognised by the resource id its drawable was created from.
		return shadowOf(album.getDrawable()).getCreatedFromResId() == R.drawable.nopic;
	}

	private static TextView text(View row, int id) {
		return (TextView) row.findViewById(id);
	}
}
