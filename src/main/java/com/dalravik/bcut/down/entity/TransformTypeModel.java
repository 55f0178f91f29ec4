package com.dalravik.bcut.down.entity;

/**
 * One choice of the format and voice grids: its label and, where it has one, the ffmpeg options.
 */
public class TransformTypeModel {
    private final String type;
    private String cmd;

    public TransformTypeModel(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
}
