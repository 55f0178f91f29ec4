package com.dalravik.bcut.down.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Wallpaper image URLs per category (创意, 动物, 太空, 建筑, 植物, 风景, and the paintings 绘画), on
 * the backend's file host.
 */
public final class ImageDataSource {
    /** A new list on each call, so that callers may keep or change it. */
    public static List<String> getImages(String category) {
        List<String> urls = new ArrayList<>();
        int count = "绘画".equals(category) ? 4 : 3;
        for (int i = 1; i <= count; i++) {
            urls.add(ServiceInitializer.BASE_URL + "files/wallpaper/" + category + "/" + i + ".png");
        }
        return urls;
    }
}
