/*
 * Reads and edits the user's classification tree in user_classify.xml, where folder entries point
 * to further list files and book entries point to word book files. loadBookNames walks the tree
 * breadth-first into two static parallel lists of names and paths, which getFileAt and
 * getFileByName index into. clearCache drops those lists so the next load rereads the files.
 * importAutoOpenBooks walks the same tree to import books marked for auto-open, and
 * migrateLegacyList turns the older serialized name list into a new xml file.
 */
package com.ralrodor;

import app.data.WordBook;
import app.speech.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class ClassifyManager {

	/**
	 * Static caches filled together by loadBookNames: entry i of paths is the file of entry i of
	 * bookNames.
	 */
	private static ArrayList bookNames;
	private static ArrayList paths;
	private static boolean exists;

	static void clearCache() {
		ClassifyManager.bookNames = null;
		ClassifyManager.paths = null;
	}

	/**
	 * Opens the store from user_classify.xml only when none is open, so an already open store is
	 * added to rather than replaced. The name cache is cleared so the new book appears on the next
	 * loadBookNames.
	 */
	public void addBook(String name, File file) {
		Boolean load = FolderStore.getEntries() != null;
		if (!load) {
			File dir = new File(AppUtil.initBaseDir(null, true), "user_classify.xml");
			FolderStore.load(dir);
		}
		ClassifyItem item = new ClassifyItem(name);
		item.path = file.getAbsolutePath();
		item.type = ItemType.eWordBook;
		FolderStore.addEntry(item);
		// only save when the store was loaded here
		if (!load) {
			FolderStore.save();
			FolderStore.reset();
		}
		clearCache();
	}

	public void importAutoOpenBooks() {
		List<ClassifyItem> subs = new ArrayList<>();
		File file = new File(AppUtil.initBaseDir(null, true), "user_classify.xml");
		// Breadth-first walk: subs queues the folders found so far, and each pass reads the next
		// queued folder's file until the queue is empty.
		do {
			FolderStore store = new FolderStore();
			List<ClassifyItem> entries = store.readEntries(file);
			if (entries != null && entries.size() > 0) {
				for (ClassifyItem item : entries) {
					if (!item.autoOpen) {
						continue;
					}
					if (item.type == ItemType.eWordFolder) {
						subs.add(item);
					} else if (item.type == ItemType.eWordBook) {
						File book = new File(item.path);
						if (book.exists()) {
							WordBook data = WordBook.getInstance();
							data.importFile(book);
						}
					}
				}
			}
			file = null;
			if (subs.size() > 0) {
				ClassifyItem item = subs.remove(0);
				file = new File(item.path);
			}
		} while (file != null);
	}

	/**
	 * Returns false, writing no xml, when the legacy file is missing, unreadable or empty. Each
	 * legacy name becomes a word book entry whose file lies in the user classify directory.
	 */
	public boolean migrateLegacyList() {
		ArrayList items = readLegacyList();
		if (items.size() == 0) {
			return false;
		}
		List<ClassifyItem> entries = new ArrayList<>();
		String dir = AppUtil.getUserClassifyDir(null, false);
		for (int i = 0; i < items.size(); i += 1) {
			ClassifyItem item = new ClassifyItem((String)items.get(i));
			item.path = new File(dir, item.name).getAbsolutePath();
			item.type = ItemType.eWordBook;
			entries.add(item);
		}
		File dst = new File(AppUtil.initBaseDir(null, true), "user_classify.xml");
		FolderStore store = new FolderStore();
		store.writeXml(dst, entries);
		return true;
	}

	public File getFileAt(int index) {
		// loadBookNames must have filled the cache first. An out-of-range index, including the -1
		// returned for a name that is not found, gives null.
		if (index >= 0 && index < ClassifyManager.paths.size()) {
			return new File((String)ClassifyManager.paths.get(index));
		}
		return null;
	}

	public File getFileByName(String name) {
		if (name != null) {
			int index = ClassifyManager.bookNames.indexOf(name);
			return getFileAt(index);
		}
		return null;
	}

	/**
	 * Only a positive result is cached, so while the file is absent every call checks the disk
	 * again.
	 */
	public boolean hasClassifyFile() {
		if (ClassifyManager.exists) {
			return true;
		}
		ClassifyManager.exists = new File(AppUtil.initBaseDir(null, false), "user_classify.xml").exists();
		return ClassifyManager.exists;
	}

	/**
	 * Always returns a list. It is empty when the base directory or user_classify.rc is missing,
	 * or when the stream cannot be read as a list.
	 */
	public ArrayList readLegacyList() { 
        ObjectInputStream oi = null;
		ArrayList ans = null;
		try {
			String spath = AppUtil.initBaseDir(null, false);
			if (spath == null) {
				return new ArrayList();
			}
			File ffile = new File(spath, "user_classify.rc");
			if (!ffile.exists()) {
				return new ArrayList();
			}
			FileInputStream fr = new FileInputStream(ffile);
			oi = new ObjectInputStream(fr);
			ans = (ArrayList)oi.readObject();
		} catch (Exception ex) {
		}
		try {
			oi.close();
		} catch (Exception ex2) {
		}
		if (ans == null) {
			ans = new ArrayList();
		}
		return ans;
	}

	/**
	 * Returns the cached list until clearCache is called. Entries with visible false are skipped,
	 * and a hidden folder's contents are skipped with it.
	 */
	public ArrayList loadBookNames() {
		if (ClassifyManager.bookNames != null) {
			return ClassifyManager.bookNames;
		}
		ClassifyManager.bookNames = new ArrayList();
		ClassifyManager.paths = new ArrayList();
		List<ClassifyItem> subs = new ArrayList<>();
		File file = new File(AppUtil.initBaseDir(null, true), "user_classify.xml");
		do {
			FolderStore store = new FolderStore();
			List<ClassifyItem> entries = store.readEntries(file);
			if (entries != null && entries.size() > 0) {
				for (ClassifyItem item : entries) {
					if (!item.visible) {
						continue;
					}
					if (item.type == ItemType.eWordFolder) {
						subs.add(item);
					} else if (item.type == ItemType.eWordBook) {
						ClassifyManager.bookNames.add(item.name);
						ClassifyManager.paths.add(item.path);
					}
				}
			}
			file = null;
			if (subs.size() > 0) {
				ClassifyItem item = subs.remove(0);
				file = new File(item.path);
			}
		} while (file != null && ClassifyManager.bookNames.size() < 200);
		return ClassifyManager.bookNames;
	}
}
