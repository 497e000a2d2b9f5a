/*
 * Replacement for OpusCodec's native library (libopuscodec), which is not rebuilt: a Robolectric
 * shadow (registered in robolectric.properties) that encodes and decodes Opus with the pure-Java
 * Concentus codec. Audio is 16 kHz mono 16-bit little-endian PCM, coded in 20 ms (320-sample)
 * frames, the last one padded with silence.
 *
 * Opus file framing (this replacement's own): the packets in order, each after its length as a
 * 2-byte big-endian number. The encoder feeds one extra frame of silence to flush its lookahead,
 * and the decoder drops that lookahead from the front, so decoded audio lines up with the input
 * and has the input's length rounded up to whole frames.
 *
 * WAV: opus2wav writes a 44-byte RIFF/WAVE header (PCM, 16 kHz, mono, 16 bit); wav2opus takes the
 * "data" chunk of a 16 kHz mono 16-bit PCM WAV. Each conversion returns false when its input
 * can't be read (or is not such audio) or its output can't be written.
 */
package com.brirorex.opuscodec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OpusCodec.class)
public class ShadowOpusCodec {

    private static final int RATE = 16000;
    private static final int FRAME = 320;
    private static final int MAX_PACKET = 1275;
    private static final int WAV_HEADER = 44;

    @Implementation
    protected static boolean pcm2opus(String input, String output) {
        byte[] pcm = read(input);
        return pcm != null && write(output, encode(pcm, 0, pcm.length));
    }

    @Implementation
    protected static boolean opus2pcm(String input, String output) {
        byte[] opus = read(input);
        return opus != null && write(output, decode(opus, 0));
    }

    @Implementation
    protected static boolean wav2opus(String input, String output) {
        byte[] wav = read(input);
        if (wav == null) {
            return false;
        }
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            return false; // not "RIFF" ... "WAVE"
        }
        boolean format = false;
        for (int at = 12; at + 8 <= wav.length; ) {
            int id = in.getInt(at);
            int size = in.getInt(at + 4);
            if (size < 0 || at + 8 + size > wav.length) {
                size = wav.length - at - 8;
            }
            if (id == 0x20746d66 && size >= 16) { // "fmt "
                format = in.getShort(at + 8) == 1 && in.getShort(at + 10) == 1
                        && in.getInt(at + 12) == RATE && in.getShort(at + 22) == 16;
            } else if (id == 0x61746164) { // "data"
                byte[] opus = format ? encode(wav, at + 8, size & ~1) : null;
                return opus != null && write(output, opus);
            }
            at += 8 + size + (size & 1);
        }
        return false;
    }

    @Implementation
    protected static boolean opus2wav(String input, String output) {
        byte[] opus = read(input);
        return opus != null && write(output, decode(opus, WAV_HEADER));
    }

    /** Opus packets, each after its length, from PCM bytes; null if the encoder fails. */
    private static byte[] encode(byte[] pcm, int offset, int length) {
        try {
            OpusEncoder encoder = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            int samples = length / 2;
            int frames = (samples + FRAME - 1) / FRAME + (encoder.getLookahead() > 0 ? 1 : 0);
            short[] audio = new short[frames * FRAME];
            ByteBuffer.wrap(pcm, offset, samples * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audio, 0, samples);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] packet = new byte[MAX_PACKET];
            for (int frame = 0; frame < frames; frame++) {
                int size = encoder.encode(audio, frame * FRAME, FRAME, packet, 0, MAX_PACKET);
                out.write(size >> 8);
                out.write(size);
                out.write(packet, 0, size);
            }
            return out.toByteArray();
        } catch (OpusException e) {
            return null;
        }
    }

    /**
     * PCM bytes after headerSize bytes (a WAV header when nonzero) from Opus packets, each after
     * its length; null if the framing is broken or the decoder fails.
     */
    private static byte[] decode(byte[] opus, int headerSize) {
        try {
            OpusDecoder decoder = new OpusDecoder(RATE, 1);
            int skip = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).getLookahead();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            short[] audio = new short[FRAME];
            int decoded = 0;
            for (int at = 0; at < opus.length; ) {
                int size = at + 2 <= opus.length ? ((opus[at] & 0xff) << 8) | (opus[at + 1] & 0xff) : -1;
                if (size <= 0 || at + 2 + size > opus.length) {
                    return null;
                }
                int samples = decoder.decode(opus, at + 2, size, audio, 0, FRAME, false);
                for (int i = 0; i < samples; i++, decoded++) {
                    if (decoded >= skip) {
                        pcm.write(audio[i]);
                        pcm.write(audio[i] >> 8);
                    }
                }
                at += 2 + size;
            }
            // The flushing frame's tail beyond the lookahead is dropped: whole input frames remain.
            int length = decoded <= skip ? 0 : (decoded - (skip > 0 ? FRAME : 0)) * 2;
            byte[] body = pcm.toByteArray();
            ByteBuffer out = ByteBuffer.allocate(headerSize + length).order(ByteOrder.LITTLE_ENDIAN);
            if (headerSize > 0) {
                out.putInt(0x46464952).putInt(36 + length).putInt(0x45564157) // "RIFF" size "WAVE"
                        .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1) // "fmt " PCM mono
                        .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                        .putInt(0x61746164).putInt(length); // "data"
            }
            return out.put(body, 0, length).array();
        } catch (OpusException e) {
            return null;
        }
    }

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static boolean write(String path, byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            Files.write(Paths.get(path), data);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
