package com.dalravik.bcut.down.data;

import java.util.Random;

public final class RandomUtil {
    // Returns a random int from min (inclusive) to max (exclusive).
    public static int randomInt(int min, int max) {
        // Requires max > min, or nextInt throws IllegalArgumentException.
        return new Random().nextInt(max - min) + min;
    }
}
