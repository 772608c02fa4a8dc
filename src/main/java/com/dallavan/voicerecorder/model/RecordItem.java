/*
 * Holds one recording's title, path, size, duration and modification time, plus the selected and
 * playing flags the list toggles, and formats size and duration for display. Sorting goes through
 * compareTo, which reads two static settings shared by every item. So setSortType and setSortOrder
 * must be called before a sort, and they apply to every list at once.
 */
package com.dallavan.voicerecorder.model;

import com.dallavan.voicerecorder.util.AppUtils;

import java.util.Locale;

/**
 * One recording in the list. Its natural order follows the static sort type (0 name, 1 size,
 * 2 date, 3 type) and sort order (0 ascending, 1 descending), which callers set before sorting.
 */
public class RecordItem implements Comparable<RecordItem> {

    /**
     * The defaults, date (2) in descending order (1), put the newest recording first until a
     * caller changes them.
     */
    private static int sortType = 2;
    private static int sortOrder = 1;

    private String title;
    private long duration;
    private long fileSize;
    private String path;
    private long dateModified;
    private boolean selected = false;
    private boolean playing = false;

    /**
     * The placeholder behind the adapter's "not found" row.
     */
    public RecordItem() {
        this("", 0, 0, "", 0);
    }

    public RecordItem(String title, long duration, long fileSize, String path, long dateModified) {
        this.title = title;
        this.duration = duration;
        this.fileSize = fileSize;
        this.path = path;
        this.dateModified = dateModified;
    }

    public static void setSortType(int type) {
        sortType = type;
    }

    public static void setSortOrder(int order) {
        sortOrder = order;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    /**
     * The list shows names without their extension, as MediaStore titles are, so "memo.mp3" shows
     * as "memo".
     */
    public void setName(String name) {
        // Testing dot > 0 rather than >= 0 keeps a name that only starts with a dot whole, so
        // ".memo" stays ".memo", while "a.b.mp3" becomes "a.b".
        int dot = name.lastIndexOf('.');
        title = dot > 0 ? name.substring(0, dot) : name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The extension with its dot, such as ".mp3", or "" when the file name has none.
     */
    public String getExtension() {
        // Only the last path segment is searched, so a dot in a folder name does not count:
        // "/rec.d/memo" gives "". The placeholder's empty path also gives "".
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(dot) : "";
    }

    public String getDuration() {
        return AppUtils.formatDuration(duration);
    }

    /**
     * For example, 1536 bytes gives "1.5 KB" and 3 * 1024 * 1024 gives "3.0 MB".
     */
    public String getSize() {
        // Sizes below 1048576 bytes are shown in KB, so 1048575 bytes gives "1024.0 KB". Locale.US
        // keeps the decimal point a dot in every locale.
        if (fileSize < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", fileSize / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", fileSize / (1024.0 * 1024.0));
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * The playing record is the highlighted one.
     */
    public boolean isHighlighted() {
        return playing;
    }

    @Override
    public int compareTo(RecordItem other) {
        int result;
        // Any sort type other than 0, 1 or 3 falls back to date order.
        switch (sortType) {
            case 0:
                result = title.compareToIgnoreCase(other.title);
                break;
            case 1:
                result = Long.compare(fileSize, other.fileSize);
                break;
            case 3:
                result = getExtension().compareToIgnoreCase(other.getExtension());
                break;
            case 2:
            default:
                result = Long.compare(dateModified, other.dateModified);
                break;
        }
        // Descending order negates the ascending result, so with order 1 a larger size or a later
        // date sorts first.
        return sortOrder == 1 ? -result : result;
    }
}
