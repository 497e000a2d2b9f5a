/*
 * Native conversions between PCM or WAV files and Opus files, given as input and output paths; the
 * "opuscodec" library loads with the class.
 */
package com.brirorex.opuscodec;

public class OpusCodec {
    public static native boolean pcm2opus(String input, String output);
    public static native boolean opus2pcm(String input, String output);

    public static native boolean wav2opus(String input, String output);
    public static native boolean opus2wav(String input, String output);

    static {
        System.loadLibrary("opuscodec");
    }
}
