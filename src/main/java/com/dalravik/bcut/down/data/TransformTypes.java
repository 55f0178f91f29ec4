/*
 * Builds two fresh lists of TransformTypeModel options, output formats and voice effects, each
 * with a label and in some cases a command string. The format commands are ffmpeg command-line
 * options and the effect commands are ffmpeg audio filter chains. MP3, WAV and AAC are added with
 * no command set.
 */
package com.dalravik.bcut.down.data;

import com.dalravik.bcut.down.entity.TransformTypeModel;

import java.util.ArrayList;

public class TransformTypes {
    public static ArrayList<TransformTypeModel> getFormatTypes() {

        ArrayList<TransformTypeModel> formatTypes = new ArrayList<>();
        formatTypes.add(new TransformTypeModel("MP3"));
        formatTypes.add(new TransformTypeModel("WAV"));

        TransformTypeModel pcm = new TransformTypeModel("PCM");
        // Only PCM carries options: signed 16-bit little-endian samples, one channel and 16,000
        // Hz, written as a bare s16le stream that holds no header to describe them.
        pcm.setCmd("-acodec pcm_s16le -f s16le -ac 1 -ar 16000");
        formatTypes.add(pcm);
        formatTypes.add(new TransformTypeModel("AAC"));

        return formatTypes;
    }


    public static ArrayList<TransformTypeModel> getEffectTypes() {
        ArrayList<TransformTypeModel> effectTypes = new ArrayList<>();
        effectTypes.add(new TransformTypeModel("正常"));
        TransformTypeModel script1 = new TransformTypeModel("搞怪");
        // After aresample=48000, asetrate=48000*2^(n/12) raises pitch by n semitones and
        // atempo=1/2^(n/12) restores speed. For n=10 that gives about 85,530 Hz and 0.561.
        script1.setCmd("aresample=48000,asetrate=48000*2^(10/12),atempo=1/2^(10/12),aecho=0.8:0.9:1000:0.3");
        effectTypes.add(script1);
        TransformTypeModel script2 = new TransformTypeModel("大叔");
        // This uses the same pitch shift as above with n=-6: 48000*2^(-0.5) is about 33,941 Hz and
        // atempo about 1.414, so pitch drops half an octave while speed stays the same.
        script2.setCmd("aresample=48000,asetrate=48000*2^(-6/12),atempo=1/2^(-6/12)");
        effectTypes.add(script2);
        TransformTypeModel script3 = new TransformTypeModel("萝莉");
        script3.setCmd("aresample=48000,asetrate=48000*2^(6/12),atempo=1/2^(6/12)");
        effectTypes.add(script3);
        TransformTypeModel script4 = new TransformTypeModel("机器人");
        script4.setCmd("aresample=48000,asetrate=48000*2^(-10/12),atempo=1/2^(-10/12),aecho=0.8:0.88:6:0.4");
        effectTypes.add(script4);
        TransformTypeModel script5 = new TransformTypeModel("空灵");
        // aecho takes in_gain:out_gain:delays_ms:decays, so this gives one 60 ms echo; the next
        // entry lists two echoes at 1000 and 1800 ms, with '|' separating both the delays and the
        // decays.
        script5.setCmd("aecho=0.8:0.88:60:0.4");
        effectTypes.add(script5);
        TransformTypeModel script6 = new TransformTypeModel("混合");
        script6.setCmd("aecho=0.8:0.9:1000|1800:0.3|0.25");
        effectTypes.add(script6);
        TransformTypeModel script7 = new TransformTypeModel("恐怖");
        script7.setCmd("aresample=48000,asetrate=48000*2^(-10/12),atempo=1/2^(-10/12),aecho=0.8:0.9:1000:0.3");
        effectTypes.add(script7);
        return effectTypes;
    }
}
