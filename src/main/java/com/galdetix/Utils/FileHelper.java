package com.galdetix.Utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Where the app keeps its files: downloaded answers and serialized lists under "feeds/", the image
 * cache under "images/", both in the app folder on the SD card when the "sdcard" setting is on,
 * else in the app's files folder. Helper.clearCache empties both roots.
 */
public class FileHelper {

	public static final String PATH_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GaldeTix/";

	private static final String FEEDS = "feeds/";
	private static final String IMAGES = "images/";

	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };

	/** Image files, by extension. */
	public static final FileFilter ImgFileFilter = new FileFilter() {
		public boolean accept(File file) {
			if (!file.isFile()) return false;
			String name = file.getName().toLowerCase();
			for (String extension : IMAGE_EXTENSIONS) {
				if (name.endsWith(extension)) return true;
			}
			return false;
		}
	};

	/** Folders to look into: visible ones the user has not excluded (AlbumListActivity "ignore folder"). */
	public static final FileFilter ImgFoldersFilter = new FileFilter() {
		public boolean accept(File file) {
			return file.isDirectory() && !file.getName().startsWith(".")
					&& !Preferences.isExcludedFolder(file.getAbsolutePath());
		}
	};

	public static String getRootPath() {
		Context context = Preferences.mContext;
		if (context == null || Preferences.getSDCardSetting()) return PATH_SDCARD;
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/** Path of a downloaded answer or list file; the name is flattened into one file name. */
	public static String getFeedPath(String name) {
		return getRootPath() + FEEDS + sanitizeFilename(name);
	}

	/** Path in the image cache, which may hold sub-folders ("small/x.cache"); absolute paths stay as they are. */
	public static String getImagePath(String name) {
		if (name == null || name.startsWith("/")) return name;
		return getRootPath() + IMAGES + name;
	}

	/** Keeps letters, digits, ".", "_", "-" and "@"; anything else becomes "_". */
	public static String sanitizeFilename(String name) {
		return name.replaceAll("[^A-Za-z0-9._@-]", "_");
	}

	public static File getFile(String path) {
		return path == null ? null : new File(path);
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static InputStream getInputStream(String path) throws FileNotFoundException {
		return new FileInputStream(path);
	}

	/** Opens the file for writing, creating its parent folders first. */
	public static FileOutputStream getOutputStream(String path) throws FileNotFoundException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null) parent.mkdirs();
		return new FileOutputStream(file);
	}

	/** The whole file as UTF-8 text, unchanged. */
	public static String inputFileAsString(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Copies everything from in to out and closes neither. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		return file.delete();
	}

	/**
	 * Adds root and every folder below it that holds images. Sub-folders are entered only when
	 * folderFilter accepts them; with noMedia, a folder holding ".nomedia" is skipped with its
	 * sub-folders. An excluded root is left out of the list, but its sub-folders are still scanned.
	 */
	public static void getRecursiveFolderList(File root, ArrayList<File> folders, FileFilter imgFilter,
			FileFilter folderFilter, boolean noMedia) {
		if (noMedia && new File(root, ".nomedia").exists()) return;

		File[] images = root.listFiles(imgFilter);
		if (images != null && images.length > 0 && !Preferences.isExcludedFolder(root.getAbsolutePath()))
			folders.add(root);

		File[] subFolders = root.listFiles(folderFilter);
		if (subFolders != null) {
			for (File subFolder : subFolders) {
				getRecursiveFolderList(subFolder, folders, imgFilter, folderFilter, noMedia);
			}
		}
	}

}
