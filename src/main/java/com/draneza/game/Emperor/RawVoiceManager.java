/*
 * Records microphone speech to a raw 16 kHz mono 16-bit PCM file, encodes it to Opus, and plays
 * Opus clips back, reporting each step to Lua. startRecord sets the shared flags and starts a
 * worker that owns the AudioRecord and writes the file. It also starts a timer that reports the
 * latest volume every 100 ms. stopRecord and cancelRecord only clear the flag that the worker's
 * loop polls. play decodes to PCM for an AudioTrack, and playWav decodes to WAV for a MediaPlayer;
 * init and setOutputFile must be called before startRecord.
 */
package com.draneza.game.Emperor;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brirorex.opuscodec.OpusCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.util.JavaLua;

public class RawVoiceManager {
    public static final String TAG = RawVoiceManager.class.getSimpleName();

    /**
     * One rate serves capture and playback, so play treats its decoded PCM as 16 kHz mono.
     */
    private static final int _sampleRateInHz    = 16000;
    private static final int _channelConfig     = AudioFormat.CHANNEL_IN_MONO;
    private static final int _audioFormat       = AudioFormat.ENCODING_PCM_16BIT;


    private static final int _volumeUpdateInterval  = 100;   // 毫秒

    /**
     * Path of the raw PCM file. The Opus file is named by replacing every "pcm" in this path with
     * "opus", so voice.pcm becomes voice.opus.
     */
    private static String _outputFile = null;
    /**
     * Set by the recording worker and cleared when it ends; while it is non-null the volume timer
     * keeps rescheduling.
     */
    private static AudioRecord _recorder = null;
    private static final ArrayList<AudioEffect> _effects = new ArrayList<AudioEffect>();   // 录音时开启的音效

    /**
     * volatile, so the worker's loop sees a stop or cancel made on another thread.
     */
    private static volatile boolean _isRecording = false;    // 是否正在录音
    /**
     * Read only after the loop ends, to choose voice_onCancelled over voice_onStopped.
     */
    private static boolean _hasCancelled = false;   // 是否主动进行了取消

    /**
     * Last computed level: the worker writes it in calculateVolume, and the timer reads it on the
     * handler's thread.
     */
    private static int _volume = 0;
    private static Handler _handler = null;
    /**
     * Posts a volume report, then reschedules itself. On its first tick after the worker clears
     * _recorder it reports once more and stops.
     */
    private static Runnable _updateVolumeTimer = new Runnable() {
        @Override
        public void run() {
            luaOnVolume(_volume);
            if (_recorder != null) {
                _handler.postDelayed(_updateVolumeTimer, _volumeUpdateInterval);
            }
        }
    };

    public static void init() {
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one; startRecord posts to this handler.
        _handler = new Handler();
    }

    public static void setOutputFile(final String outputFile) {
        Log.i(TAG, "setOutputFile: " + outputFile);
        _outputFile = outputFile;
    }

    ///------------------------------------------------------------------------
    /// 开始录音并启动音量刷新定时器
    ///------------------------------------------------------------------------
    public static void startRecord() {
        Log.i(TAG, "startRecord");

        // Both flags are set before the worker starts, so its loop cannot see a stale false left
        // by an earlier stop.
        _isRecording = true;
        _hasCancelled = false;

        /* 在子线程里进行录音操作 */
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveAudioToFile();
            }
        }).start();

        _handler.postDelayed(_updateVolumeTimer, _volumeUpdateInterval);
    }

    ///------------------------------------------------------------------------
    /// 停止录音
    ///------------------------------------------------------------------------
    public static void stopRecord() {
        Log.i(TAG, "stopRecord");
        // The worker finishes its current read and write, then closes the file, encodes it and
        // reports voice_onStopped.
        _isRecording = false;
        _hasCancelled = false;
    }

    ///------------------------------------------------------------------------
    /// 取消录音
    ///------------------------------------------------------------------------
    public static void cancelRecord() {
        Log.i(TAG, "cancelRecord");
        // The audio is still saved and encoded as on stop; only the Lua callback differs.
        _isRecording = false;
        _hasCancelled = true;
    }

    ///------------------------------------------------------------------------
    /// 播放 opus 格式的声音文件
    ///------------------------------------------------------------------------
    public static void play(final String opusPath) {
        Log.i(TAG, "play: " + opusPath);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every "opus" in the path becomes "pcm", so the decoded file sits beside the
                // source: a.opus gives a.pcm.
                String pcmPath = opusPath.replace("opus", "pcm");
                OpusCodec.opus2pcm(opusPath, pcmPath);

                File file = new File(pcmPath);
                // The whole clip is read into one array, and the AudioTrack buffer is made exactly
                // that size, so a single write holds it.
                byte[] music = new byte[(int) file.length()];
                AudioTrack audioTrack = null;
                try {
                    int size;
                    try (FileInputStream fis = new FileInputStream(file)) {
                        size = fis.read(music, 0, music.length);
                    }

                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, _sampleRateInHz,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, size,
                            AudioTrack.MODE_STREAM);
                    audioTrack.play();
                    audioTrack.write(music, 0, size);
                    audioTrack.stop();
                    // stop() lets the written clip play out; it is released once the clip's length
                    // (2 bytes a sample at 16 kHz) has passed.
                    Thread.sleep(size / 2 * 1000L / _sampleRateInHz);
                    audioTrack.release();

                    // Reached only if nothing above throws; on failure the error is logged, the
                    // track released and Lua gets no callback.
                    luaOnPlayCompletion();
                } catch (Throwable t) {
                    Log.e(TAG, "play: " + t.getMessage());
                    if (audioTrack != null) {
                        audioTrack.release();
                    }
                }
            }
        }).start();
    }

    public static void playWav(final String opusPath) {
        Log.i(TAG, "playWav: " + opusPath);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String wavPath = opusPath.replace("opus", "wav");
                OpusCodec.opus2wav(opusPath, wavPath);

                // This worker thread has no Looper, so MediaPlayer calls the listeners below on
                // the main thread.
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    player.setDataSource(wavPath);

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            luaOnPlayCompletion();
                            mediaPlayer.release();
                        }
                    });

                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            luaOnError("play onError: what" + what + ", extra=" + extra);
                            // Returning false makes MediaPlayer call the completion listener next,
                            // which notifies Lua and releases the player.
                            return false;
                        }
                    });

                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });
                    // Preparation runs in the background; playback begins in onPrepared.
                    player.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Lua hears of it as of a player error: the error, then completion.
                    luaOnError("playWav: " + e.getMessage());
                    luaOnPlayCompletion();
                    player.release();
                }
            }
        }).start();
    }

    ///------------------------------------------------------------------------
    /// 尝试开启降噪、自动增益和回声消除
    ///------------------------------------------------------------------------
    private static void enableNoiseSuppressor(AudioRecord recorder) {
        // Each effect is optional. A missing one is only logged, and recording goes on without it.
        // The created ones are released with the recorder.
        if (Build.VERSION.SDK_INT >= 16) {
            Log.i(
                    TAG,
                    "Trying to clean up audio because running on SDK " + Build.VERSION.SDK_INT);
            // The effects attach to this recorder's audio session, so they act only on its input.
            int id = recorder.getAudioSessionId();

            if (NoiseSuppressor.isAvailable() && keepEffect(NoiseSuppressor.create(id))) {
                Log.i(TAG, "NoiseSuppressor enabled.");
            } else {
                Log.e(TAG, "NoiseSuppressor is not available :(");
            }

            if (AutomaticGainControl.isAvailable() && keepEffect(AutomaticGainControl.create(id))) {
                Log.i(TAG, "AutomaticGainControl enabled.");
            } else {
                Log.e(TAG, "AutomaticGainControl is not available :(");
            }

            if (AcousticEchoCanceler.isAvailable() && keepEffect(AcousticEchoCanceler.create(id))) {
                Log.i(TAG, "AcousticEchoCanceler enabled.");
            } else {
                Log.e(TAG, "AcousticEchoCanceler is not available :(");
            }
        }
    }

    private static boolean keepEffect(AudioEffect effect) {
        // ArrayList.add always returns true, so this is true exactly when the effect was created
        // and is now tracked.
        return effect != null && _effects.add(effect);
    }

    private static void releaseEffects() {
        // The list is cleared after release so the next recording starts with it empty.
        for (AudioEffect effect : _effects) {
            effect.release();
        }
        _effects.clear();
    }

    ///------------------------------------------------------------------------
    /// 录音并进行保存
    ///------------------------------------------------------------------------
    private static void saveAudioToFile() {
        try {
            int bufferSizeInBytes = AudioRecord.getMinBufferSize(
                    _sampleRateInHz, _channelConfig, _audioFormat);

            // getMinBufferSize counts bytes and each 16-bit sample takes two, so a 1280-byte
            // minimum gives 640 samples per read.
            short[] audioData = new short[bufferSizeInBytes / 2];
            _recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    _sampleRateInHz, _channelConfig, _audioFormat, bufferSizeInBytes);

            enableNoiseSuppressor(_recorder);

            _recorder.startRecording();

            // Lua hears voice_onStarted only after capture has begun, before the output file is
            // opened.
            luaOnStarted();

            File file = new File(_outputFile);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                while (_isRecording){
                    // A negative error code from read makes short2byte throw. That closes the file
                    // and ends the recording through luaOnError.
                    int size = _recorder.read(audioData, 0, bufferSizeInBytes / 2);
                    calculateVolume(audioData, size);
                    fos.write(short2byte(audioData,size));
                }
            }
            // Runs after try-with-resources has closed the stream, so the encoder reads the
            // complete recording.
            OpusCodec.pcm2opus(_outputFile, _outputFile.replace("pcm", "opus"));

            // Lua is notified before the recorder is stopped and released below.
            if (_hasCancelled) {
                luaOnCancelled();
            } else {
                luaOnStopped ();
            }

            if (_recorder != null) {
                _recorder.stop();
                releaseEffects();
                _recorder.release();
                _recorder = null;
            }
        } catch (Exception e) {
            // On failure the recorder is released without a stop; clearing _recorder also ends the
            // volume timer.
            if (_recorder != null) {
                releaseEffects();
                _recorder.release();
                _recorder = null;
            }
            luaOnError(e.getMessage());
        }
    }

    ///------------------------------------------------------------------------
    /// 计算当前麦克风的音量
    ///------------------------------------------------------------------------
    private static void calculateVolume(short[] buffer, int readSize) {
        double sum = 0;
        // Each product is int arithmetic. The largest, -32768 squared, is 1,073,741,824, which
        // fits in an int.
        for (int i = 0; i < readSize; i++) {

            // 这里没有做运算的优化，为了更加清晰的展示代码
            sum += buffer[i] * buffer[i];
        }

        // A read of zero or fewer samples leaves the previous _volume in place.
        if (readSize > 0) {
            double amplitude = sum / readSize;
            // This is ten times log10 of the mean square. Samples of ±1000 give a mean of
            // 1,000,000, which gives 60; full scale gives about 90. All-zero input (silence) gives 0.
            _volume = amplitude > 0 ? (int) (10 * Math.log10(amplitude)) : 0;
        }
    }

    ///------------------------------------------------------------------------
    /// 保存的音频文件是 byte 类型，这里进行转换运算
    ///------------------------------------------------------------------------
    private static byte[] short2byte(short[] sData,int size){
        // Little-endian, low byte first: the sample 0x1234 is written as 0x34 then 0x12.
        byte[] bData = new byte[size*2];
        for (int i=0;i<size;i++){
            bData[i*2] = (byte) (sData[i]&0x00FF);
            bData[i*2+1] = (byte) (sData[i]>>8);
        }
        return bData;
    }

    ///------------------------------------------------------------------------
    /// lua 回调函数
    ///------------------------------------------------------------------------
    private static void luaOnError(final String message) {
        Log.e(TAG, "luaOnError: " + message);
        // Errors reach Lua through voice_onStartRecording, with the message pushed as its single
        // argument.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushString(message);
                JavaLua.call("voice_onStartRecording", 1);
            }
        });
    }

    private static void luaOnStarted() {
        Log.i(TAG, "luaOnStarted");
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.call("voice_onStarted", 0);
            }
        });
    }

    private static void luaOnStopped() {
        Log.i(TAG, "luaOnStopped");
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.call("voice_onStopped", 0);
            }
        });
    }

    private static void luaOnCancelled() {
        Log.i(TAG, "luaOnCancelled");
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.call("voice_onCancelled", 0);
            }
        });
    }

    private static void luaOnVolume(final int volume) {
        // Not logged, unlike the other callbacks, since it fires every 100 ms while recording.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushInteger(volume);
                JavaLua.call("voice_onVolume", 1);
            }
        });
    }

    private static void luaOnPlayCompletion() {
        Log.i(TAG, "luaOnPlayCompletion");
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.call("voice_onPlayCompletion", 0);
            }
        });
    }
}
