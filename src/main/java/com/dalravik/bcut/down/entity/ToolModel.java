package com.dalravik.bcut.down.entity;

import com.dalravik.bcut.down.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One card of the audio tools tab: its background and icon. The order is the order that
 * AudioToolsFragment dispatches: cut, merge, extract, mix.
 */
public class ToolModel {
    public int img;
    public int icon;

    public ToolModel(int img, int icon) {
        this.img = img;
        this.icon = icon;
    }

    public static List<ToolModel> getData() {
        List<ToolModel> list = new ArrayList<>();
        list.add(new ToolModel(R.mipmap.tool_card1, R.mipmap.tool_cut));
        list.add(new ToolModel(R.mipmap.tool_card2, R.mipmap.tool_merge));
        list.add(new ToolModel(R.mipmap.tool_card3, R.mipmap.tool_extract));
        list.add(new ToolModel(R.mipmap.tool_card4, R.mipmap.tool_mix));
        return list;
    }
}
