/*
 * Groups fixed names: the local storage folder, the server base URL and the music list file name.
 */
package me.dranoro.babymusic;

public interface AppConstant {
	class URL {
		public static final String BASE_DIR = "babymusic";
		public static final String BASE_URL = "http://res.example/babymusic/";
		public static final String MUSIC_LIST = "music_list.txt";
	}
}
