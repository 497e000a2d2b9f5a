/*
 * Tests voice input and output. VoiceManager's recognizer events must reach Lua, and
 * RawVoiceManager must record from a fake microphone to PCM and Opus and play clips back. Bad
 * paths must produce errors, and OpusCodec must convert between PCM, Opus and WAV. The test signal
 * is a 440 Hz sine at 16 kHz, and because Opus is lossy, round trips are judged by normalized
 * correlation. await advances the paused looper in 10 ms steps while real time passes, so the
 * recording and GL threads can run, and watches both Lua calls and the log.
 */
package com.draneza.game.Emperor;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirorex.opuscodec.OpusCodec;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.util.ShadowJavaLua;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Thread recording;
    /**
     * The test thread writes at and silent, and the recording thread reads them inside the fake
     * microphone source.
     */
    private long at; // the microphone's next sine sample
    private boolean silent; // the microphone's next read is all zero

    /** Sample i of a 440 Hz sine at 16 kHz. */
    private static short sample(long i) {
        // An amplitude of 8000 stays well inside the short range. At 16000 samples a second, one
        // 440 Hz cycle takes about 36.4 samples, and sample(0) is 0.
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
    }

    /** The sine as 16-bit little-endian PCM. */
    private static byte[] sine(int samples) {
        // Each sample takes two bytes, so 3300 samples give 6600 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort(sample(i));
        }
        return pcm.array();
    }

    /** Correlation of PCM a with the start of PCM b. */
    private static double correlation(byte[] a, byte[] b) {
        ByteBuffer x = ByteBuffer.wrap(a).order(LITTLE_ENDIAN), y = ByteBuffer.wrap(b).order(LITTLE_ENDIAN);
        double xy = 0, xx = 0, yy = 0;
        // Only a.length bytes are read from b, so b must be at least as long as a. Identical
        // signals give 1, and an all-zero a gives 0/0 = NaN, which fails any "> 0.9" check.
        for (int i = 0; i < a.length; i += 2) {
            xy += x.getShort(i) * y.getShort(i);
            xx += x.getShort(i) * x.getShort(i);
            yy += y.getShort(i) * y.getShort(i);
        }
        return xy / Math.sqrt(xx * yy);
    }

    private static boolean seen(String text) {
        // Lua calls and log lines are searched as one string, and the list's ", " separator lets a
        // text match two calls in a row.
        return (ShadowJavaLua.calls() + "" + ShadowLog.getLogs()).contains(text);
    }

    /** Runs the paused clock in 10 ms steps until Lua's calls or the log show text. */
    private static void await(String text) throws InterruptedException {
        // At most 1000 rounds, which is about 10 s of both real time and looper time.
        for (int i = 0; i < 1000 && !seen(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(text + ShadowJavaLua.calls(), seen(text));
    }

    private String file(String name) {
        return tmp.getRoot() + "/" + name;
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(Paths.get(file(name)));
    }

    /** 3300 samples of the sine as name.pcm (returned) and name.opus. */
    private byte[] opus(String name) throws Exception {
        // 3300 samples are 206.25 ms of audio. Decoding rounds up to 11 whole 20 ms frames of 320
        // samples, 640 bytes each, so 7040 bytes come back.
        Files.write(Paths.get(file(name + ".pcm")), sine(3300));
        assertTrue(OpusCodec.pcm2opus(file(name + ".pcm"), file(name + ".opus")));
        return read(name + ".pcm");
    }

    /** The device's media stack: 100 ms to prepare name.wav, 200 ms to play it. */
    private void playsAsWav(String name) {
        // The info is registered under the .wav path, so playback completes only if the Opus clip
        // is first converted to that WAV file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(name + ".wav")), new ShadowMediaPlayer.MediaInfo(200, 100));
    }

    @Test
    public void recognitionReportsToLua() throws Exception {
        GameHost.start();
        // The path is set before start, so the recognizer's asr_audio_path carries it.
        VoiceManager.setAudioPath(file("v.pcm"));
        VoiceManager.start();
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = SpeechRecognizer.getRecognizer();
        for (String p : ("domain=iat language=zh_cn accent=mandarin sample_rate=16000 vad_bos=4000 vad_eos=16000"
                + " asr_audio_path=" + file("v.pcm")).split(" ")) {
            // Each "key=value" pair is checked by reading its key back from the recognizer.
            assertEquals(p, p.split("=")[0] + "=" + recognizer.getParameter(p.split("=")[0]));
        }
        RecognizerListener service = recognizer.getListener();
        // These listener calls take the speech service's place, in its order: begin, volume, end.
        service.onBeginOfSpeech();
        service.onVolumeChanged(7, null);
        service.onEndOfSpeech();
        byte[] sound = opus("v");
        // v.pcm holds the sine as the recognizer's saved audio. Deleting v.opus means the v.opus
        // checked below must have been written from v.pcm when the result came in.
        new File(file("v.opus")).delete();
        service.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"你好\"}]}]}"), false);
        // The partial texts are joined, and only the result marked last produces voice_onResult,
        // carrying "你好吗" and the Opus path.
        service.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"吗\"}]}]}"), true);
        GameHost.awaitLua("voice_onResult");
        assertEquals("[voice_onStarted(), voice_onVolume(7), voice_onStopped(), voice_onResult(\"你好吗\", \""
                + file("v.opus") + "\")]", ShadowJavaLua.calls().toString());
        assertTrue(OpusCodec.opus2pcm(file("v.opus"), file("back")));
        assertTrue(correlation(sound, read("back")) > 0.9);
    }

    @Test
    public void recognitionNotReadyErrorStopCancelAndPlay() throws Exception {
        // After reset with no start, VoiceManager has no activity, so each of the three calls only
        // logs under its tag and none reaches Lua.
        GameHost.reset();
        VoiceManager.start();
        VoiceManager.stop();
        VoiceManager.cancel();
        assertEquals(3, ShadowLog.getLogsForTag("VoiceManager").size());
        assertEquals(0, ShadowJavaLua.calls().size());
        GameHost.start();
        VoiceManager.start();
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer.getRecognizer().getListener().onError(new SpeechError("no speech"));
        await("voice_onError(\"no speech\")");
        VoiceManager.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // After stop, the recognizer has no listener.
        assertNull(SpeechRecognizer.getRecognizer().getListener());
        VoiceManager.cancel();
        await("voice_onCancelled()");

        opus("a");
        playsAsWav("a");
        VoiceManager.play(file("a.opus"));
        await("voice_onPlayCompleted()");
        // A 44-byte WAV header plus 11 frames of 640 bytes makes 7084 bytes.
        assertEquals(44 + 11 * 640, new File(file("a.wav")).length());
    }

    /** Lua's calls, made on the engine's GL thread. */
    private void record(String output) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(() -> {
            RawVoiceManager.setOutputFile(output);
            RawVoiceManager.startRecord();
        });
    }

    private void recordThen(Runnable end, String endCall) throws Exception {
        ShadowJavaLua.clear();
        at = 0;
        // Silent reads do not advance at, so the sine in the file starts from sample 0.
        silent = true; // the first read is silent, as on many devices
        record(file("r.pcm"));
        await("voice_onStarted()");
        await("voice_onVolume(0)");
        // Lua must hear volume 0 for the silent read, then 75 once the sine arrives.
        await("voice_onVolume(75)");
        end.run();
        await(endCall);
        recording.join(); // it releases the recorder after telling Lua
        byte[] recorded = read("r.pcm");
        // one read is Robolectric's minimum buffer, 8000 bytes
        byte[] heard = ByteBuffer.allocate(recorded.length).put(new byte[8000]).put(sine(recorded.length / 2 - 4000)).array();
        assertArrayEquals(heard, recorded);
        assertTrue(OpusCodec.opus2pcm(file("r.opus"), file("back")));
        assertTrue(correlation(recorded, read("back")) > 0.9);
    }

    @Test
    public void rawRecordingStopCancelAndPlayback() throws Exception {
        GameHost.start();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                recording = Thread.currentThread();
                // the sound comes once Lua has heard the silence
                for (int i = 0; i < 1000 && !silent && !seen("voice_onVolume(0)"); i++) {
                    LockSupport.parkNanos(10000000L);
                }
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = silent ? 0 : sample(at++);
                }
                silent = false;
                // 62500 ns is 1/16000 s, so each read takes as long as a 16 kHz microphone would;
                // 4000 samples take 250 ms.
                LockSupport.parkNanos(size * 62500L); // the microphone's pace
                return size;
            }
        });
        recordThen(RawVoiceManager::stopRecord, "voice_onStopped()");
        // The second run clears the Lua calls, starts the sine over and records to the same r.pcm.
        // Cancelling must still leave r.pcm and r.opus.
        recordThen(RawVoiceManager::cancelRecord, "voice_onCancelled()");

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Every PCM buffer written to an AudioTrack is collected.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        long start = System.nanoTime();
        RawVoiceManager.play(file("r.opus"));
        await("voice_onPlayCompletion()");
        // The played audio must equal the decoding of r.opus made in the last recordThen run.
        assertArrayEquals(read("back"), played.toByteArray());
        // the clip plays out before the track goes: 32 bytes a millisecond
        assertTrue(System.nanoTime() - start >= read("back").length / 32 * 1000000L);
        playsAsWav("r");
        RawVoiceManager.playWav(file("r.opus"));
        // The earlier completion is still in the list, so the text waits for a second one.
        await("voice_onPlayCompletion(), voice_onPlayCompletion()");
        // The WAV is written next to the Opus file as r.wav, with 44 header bytes before the PCM.
        assertEquals(44 + read("back").length, new File(file("r.wav")).length());
    }

    @Test
    public void rawVoiceFileErrors() throws Exception {
        GameHost.start();
        // The "no" directory does not exist, so the output file cannot be created; the Lua call is
        // matched by its prefix.
        record(file("no/r.pcm"));
        await("voice_onStartRecording(\"" + file("no/r.pcm"));
        int volumes = GameHost.lua("voice_onVolume").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GameHost.drain();
        // After a second of looper time, at most one more volume call may arrive, which shows
        // recording has stopped.
        assertTrue(GameHost.lua("voice_onVolume").size() <= volumes + 1); // the recorder is let go
        RawVoiceManager.play(file("x.opus"));
        // x.opus is missing, and play logs its x.pcm path; no completion may be reported.
        await("play: " + file("x.pcm"));
        assertTrue(GameHost.lua("voice_onPlayCompletion").isEmpty());
    }

    @Test
    public void opusConversions() throws Exception {
        byte[] pcm = opus("a");
        assertTrue(OpusCodec.opus2pcm(file("a.opus"), file("back")));
        byte[] back = read("back");
        assertEquals(11 * 640, back.length); // to the 20 ms frame
        assertTrue(correlation(pcm, back) > 0.9);

        assertTrue(OpusCodec.opus2wav(file("a.opus"), file("w")));
        byte[] w = read("w");
        ByteBuffer wav = ByteBuffer.wrap(w).order(LITTLE_ENDIAN);
        // Bytes 0–3, 8–15 and 36–39 must hold the WAV header's "RIFF", "WAVEfmt " and "data" tags.
        assertEquals("RIFFWAVEfmt data", new String(w, 0, 4) + new String(w, 8, 8) + new String(w, 36, 4));
        assertEquals(Arrays.asList(1, 16000, 16, back.length),
                Arrays.asList((int) wav.getShort(22), wav.getInt(24), (int) wav.getShort(34), wav.getInt(40)));
        assertArrayEquals(back, Arrays.copyOfRange(w, 44, w.length));
        assertTrue(OpusCodec.wav2opus(file("w"), file("b")));
        assertTrue(OpusCodec.opus2pcm(file("b"), file("back")));
        // The limit is lower because the audio has gone through two lossy encodes.
        assertTrue(correlation(pcm, read("back")) > 0.8);

        // Each conversion must return false for a missing input, a raw PCM file given as WAV, or
        // an output in a missing directory. The || chain stops at the first true.
        assertFalse(OpusCodec.pcm2opus(file("x"), file("y")) || OpusCodec.opus2pcm(file("x"), file("y"))
                || OpusCodec.opus2wav(file("x"), file("y")) || OpusCodec.wav2opus(file("a.pcm"), file("y"))
                || OpusCodec.pcm2opus(file("a.pcm"), file("no/y")));
    }
}
