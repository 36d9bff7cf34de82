package com.jalvito.util;

import android.content.Context;

import com.talnomex.conference.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Class for managing stored files in SD card.
 */
public class SDCardManager {

    /**
     * Once the tracked total goes over the upper limit, files are deleted until it is at or below
     * the lower limit, which leaves headroom so trimming does not run on every add.
     */
    public static final int MEM_LIMIT_UP = 100 * 1024 * 1024; // 100 MB
    public static final int MEM_LIMIT_DOWN = 90 * 1024 * 1024; // 90 MB

    public static final String PREFS_DATE = "last_clear_date";

    /**
     * Sorted oldest first at startup, then appended to by addFile, so the head is always the oldest
     * file.
     */
    private LinkedList<File> files = new LinkedList<File>(); // Our files
    private long size = 0; // Size in bytes

    private Context context;
    public static SDCardManager manager;

    /**
     * Class for managing stored files in SD card.
     */
    private SDCardManager() {
        this.context = App.getContext();
        initSize();
    }

    public static SDCardManager getInstance() {
        if (manager == null) {
            synchronized (SDCardManager.class) {
                if (manager == null) {
                    manager = new SDCardManager();
                }
            }
        }
        return manager;
    }

    /**
     * Initialize cache manager
     */
    private void initSize() {
        // Scans both content directories once; files written later are only counted if passed to
        // addFile.
        String[] listOfFiles = SDCardUtil.getContentDir(context).list();
        if (listOfFiles != null) {
            for (int i = 0; i < listOfFiles.length; i++) {
                File f = new File(SDCardUtil.getContentDir(context) + "/" + listOfFiles[i]);
                files.add(f);
                size += f.length();
            }
        }
        String[] listOfBigFiles = SDCardUtil.getContentDirBigPhoto(context).list();
        if (listOfBigFiles != null) {
            for (int i = 0; i < listOfBigFiles.length; i++) {
                File f = new File(SDCardUtil.getContentDirBigPhoto(context) + "/" + listOfBigFiles[i]);
                files.add(f);
                size += f.length();
            }
        }

        // Orders by lastModified ascending, so index 0 holds the oldest file found at startup.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return lhs.lastModified() < rhs.lastModified() ? -1 : (lhs.lastModified() == rhs.lastModified() ? 0 : 1);
            }
        });
    }

    /**
     * Method for removing old files.
     */
    private synchronized void removeFiles() {
        // Removes from the head of the list (the oldest), one file per pass, until size falls to
        // MEM_LIMIT_DOWN.
        while (size > MEM_LIMIT_DOWN) {
            size -= files.get(0).length();
            files.get(0).delete();
            LogUtil.logI("size : "+size+" files.size : "+files.size());
            files.remove(0);
        }
    }

    /**
     * Method adding files to be watched.
     */
    public synchronized void addFile(File file) {
        files.add(file);
        size += file.length();
        if (size > MEM_LIMIT_UP) {
            removeFiles();
        }
    }

    /**
     * Method for checking for too old files and removing them.
     */
    public synchronized void checkAndRemoveFiles() {
        long timeFromLastClear = PreferencesUtil.getLong(PREFS_DATE);
        long currentDate = Calendar.getInstance().getTimeInMillis();
        // On the first run (no stored date) only the start date is saved and nothing is deleted.
        if (timeFromLastClear == -1) {
            PreferencesUtil.putLong(PREFS_DATE, currentDate);
        } else {
            // Whole hours since the last clear; for example 49.5 hours truncates to 49 and
            // triggers a clear, 47.9 truncates to 47 and does not.
            long hours = ((currentDate - timeFromLastClear) / 1000) / 60 / 60;
            if (hours >= 48) {
                removeAllFiles();
                PreferencesUtil.putLong(PREFS_DATE, currentDate);
            }
        }

    }

    /**
     * Method removing all watched files.
     */
    public synchronized void removeAllFiles() {
        // Deletes every tracked file, whether or not the delete succeeds, and resets the count to
        // zero.
        Calendar cal = Calendar.getInstance();
        long currentDate = cal.getTimeInMillis();
        for (File f : files) {  
            f.delete();
        }
        files.clear();
        size = 0;
    }

    /**
     * Method removing old files (older than 48 hours).
     */
    public synchronized void removeAllOldFiles() {
        long currentDate = Calendar.getInstance().getTimeInMillis();
        // 1000*60*60*24*2 = 172,800,000 ms, which fits in int before being widened to long.
        long twoDays = 1000 * 60 * 60 * 24 * 2;
        ArrayList<Integer> toRemove = new ArrayList<Integer>();
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            // Strictly older than 48 hours; size drops by each file's length before it is deleted.
            if ((currentDate - f.lastModified()) > twoDays) {
                size -= f.length();
                f.delete();
                toRemove.add(i);
            }
        }
        // Remove by position, from the last index so earlier ones stay valid
        for (int j = toRemove.size() - 1; j >= 0; j--) {
            files.remove(toRemove.get(j).intValue());
        }

    }
}
