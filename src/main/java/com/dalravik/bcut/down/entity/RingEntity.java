/*
 * Holds one ring's title, singer, picture URL and audio URL. It has no setters and no constructor
 * arguments, so its fields are filled only by reflection-based parsing.
 */
package com.dalravik.bcut.down.entity;

/**
 * One ring of the voice/*.json lists.
 */
public class RingEntity {
    private String title;
    private String singer;
    private String imgurl;
    private String audiourl;

    public String getTitle() {
        return title;
    }

    public String getSinger() {
        return singer;
    }

    public String getImgurl() {
        return imgurl;
    }

    public String getAudiourl() {
        return audiourl;
    }
}
