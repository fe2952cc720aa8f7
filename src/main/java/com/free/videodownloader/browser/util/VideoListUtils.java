/*
 * Compares items by address alone, so two items with the same url but different labels count as
 * one video; an empty list gives false.
 */
package com.free.videodownloader.browser.util;

import java.util.List;

import lib.browser.core.data.model.VideoItem;

public class VideoListUtils {
    /** True when the list holds an item with the same address. */
    public static boolean contains(List<VideoItem> list, VideoItem item) {
        for (VideoItem listed : list) {
            if (listed.getUrl().equals(item.getUrl())) {
                return true;
            }
        }
        return false;
    }
}
