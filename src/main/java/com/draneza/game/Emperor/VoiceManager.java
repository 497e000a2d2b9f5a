/*
 * Bridges speech dictation and voice-clip playback between the Android side and Lua scripts.
 * initMsc must run first: it creates the Handler and the recognizer, and the recognizer's init
 * callback sets the readiness flag that start, stop and cancel check before posting a message. The
 * Handler runs doStart, doStop or doCancel for each message. doStart records to the path given by
 * setAudioPath, joins partial results in _recognizedResult, and on the last result converts the
 * PCM file to Opus before reporting text and path. play decodes an Opus file to WAV on its own
 * thread and plays it. Every luaOn* helper queues a call to a voice_* Lua function on the GL
 * thread through Cocos2dxGLSurfaceView.queueEvent.
 */
package com.draneza.game.Emperor;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brirorex.opuscodec.OpusCodec;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.util.JavaLua;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VoiceManager {

    private static final String TAG = VoiceManager.class.getSimpleName();

    /**
     * Message codes posted by start, stop and cancel and matched in the Handler's switch; any
     * other code is ignored.
     */
    private static final int START = 1;
    private static final int STOP = 2;
    private static final int CANCEL = 3;

    /**
     * Non-null after the first initMsc call, which makes every later call a no-op.
     */
    private static Activity _activity = null;
    private static Handler _handler = null;
    private static String _audioPath = null;
    private static SpeechRecognizer _speechRecognizer = null;

    /**
     * Written only by the recognizer's InitListener and false until it reports code 0; while
     * false, start, stop and cancel just log an error.
     */
    private static boolean _iatReady = false;
    /**
     * Null between sessions and set back to null at each start of speech, so text from one session
     * never prefixes the next.
     */
    private static String _recognizedResult = null;

    public static void initMsc(Activity activity) {
        if (_activity == null) {
            _activity = activity;
            // The no-argument Handler binds to the Looper of the thread calling initMsc, so the
            // do* methods run there whichever thread calls start, stop or cancel.
            _handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case START:
                            doStart();
                            break;
                        case STOP:
                            doStop();
                            break;
                        case CANCEL:
                            doCancel();
                            break;
                    }
                }
            };
            SpeechUtility.createUtility(_activity, "appid=YOUR_MSC_APPID");
            // 创建SpeechRecognizer对象，初始化成功后才可识别
            _speechRecognizer = SpeechRecognizer.createRecognizer(_activity, new InitListener() {
                @Override
                public void onInit(int code) {
                    // Any non-zero init code leaves the recognizer unusable for the life of the
                    // process, since initMsc does not run again.
                    _iatReady = (code == 0);
                }
            });
        }
    }

    /**
     * Joins the first candidate word of each "ws" entry, e.g.
     * {"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]} gives "你好"; on a parse error it returns
     * whatever was appended before the failure, possibly "".
     */
    private static String parseIatResult(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONObject joResult = new JSONObject(new JSONTokener(json));
            JSONArray wsArray = joResult.getJSONArray("ws");
            for (int i = 0; i < wsArray.length(); i++) {
                JSONArray cwArray = wsArray.getJSONObject(i).getJSONArray("cw");
                ret.append(cwArray.getJSONObject(0).getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    /**
     * Needs to be set before start: doStart saves the recording there, and onResult derives the
     * Opus path from it.
     */
    public static void setAudioPath(String path) {
        _audioPath = path;
    }

    /**
     * Posts instead of calling doStart directly, so the recognizer is driven only from the
     * Handler's thread.
     */
    public static void start() {
        if (_iatReady) {
            _handler.sendEmptyMessage(START);
        } else {
            Log.e(TAG, "SpeechRecognizer not ready.");
        }
    }

    private static void doStart() {
        // 设置听写领域
        _speechRecognizer.setParameter("domain", "iat");
        // 设置语言
        _speechRecognizer.setParameter("language", "zh_cn");
        // 设置语言区域
        _speechRecognizer.setParameter("accent", "mandarin");
        // 设置采样率
        _speechRecognizer.setParameter("sample_rate", "16000");
        // 设置前端点静音超时
        _speechRecognizer.setParameter("vad_bos", "4000");
        // 设置后端点静音检测时间
        _speechRecognizer.setParameter("vad_eos", "16000");
        // 设置录音保存路径
        _speechRecognizer.setParameter("asr_audio_path", _audioPath);
        // 开始听写
        int code = _speechRecognizer.startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int volume, byte[] data) {
                luaOnVolume(volume);
            }

            @Override
            public void onBeginOfSpeech() {
                // Clearing here also drops anything left over from a cancelled or failed session.
                _recognizedResult = null;
                luaOnStarted();
            }

            @Override
            public void onEndOfSpeech() {
                luaOnStopped();
            }

            @Override
            public void onResult(RecognizerResult recognizerResult, boolean isLast) {
                // Partial results are appended in arrival order, e.g. "你好" then "世界" gives "你好世界"
                // when isLast arrives.
                if (_recognizedResult == null) {
                    _recognizedResult = parseIatResult(recognizerResult.getResultString());
                } else {
                    _recognizedResult = _recognizedResult + parseIatResult(recognizerResult.getResultString());
                }
                if (isLast) {
                    // String.replace swaps every "pcm" in the path, e.g. "/data/pcm/v.pcm" becomes
                    // "/data/opus/v.opus".
                    String opusPath = _audioPath.replace("pcm", "opus");
                    // Runs synchronously inside the callback, so the Opus file has been written
                    // before voice_onResult is queued.
                    OpusCodec.pcm2opus(_audioPath, opusPath);
                    luaOnResult(_recognizedResult, opusPath);
                }
            }

            @Override
            public void onError(SpeechError speechError) {
                luaOnError(speechError.getErrorDescription());
            }

            @Override
            public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {}
        });
        // A non-zero start code is reported to Lua as a fixed error string.
        if (code != 0) {
            luaOnError("startListening failed.");
        }
    }

    /**
     * Same readiness gate as start; the actual stopListening call runs on the Handler's thread.
     */
    public static void stop() {
        if (_iatReady) {
            _handler.sendEmptyMessage(STOP);
        } else {
            Log.e(TAG, "SpeechRecognizer not ready.");
        }
    }

    private static void doStop() {
        _speechRecognizer.stopListening();
    }

    public static void cancel() {
        if (_iatReady) {
            _handler.sendEmptyMessage(CANCEL);
        } else {
            Log.e(TAG, "SpeechRecognizer not ready.");
        }
    }

    /**
     * Lua gets voice_onCancelled right after cancel, from here rather than from the recognizer
     * listener.
     */
    private static void doCancel() {
        _speechRecognizer.cancel();
        luaOnCancelled();
    }

    /**
     * Decoding and player setup run on a new thread, so the caller returns at once.
     */
    public static void play(final String opusPath) {
        Log.i(TAG, "playWav: " + opusPath);
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // As with the recording path, every "opus" in the path is replaced, e.g. "a.opus"
                // becomes "a.wav".
                String wavPath = opusPath.replace("opus", "wav");
                OpusCodec.opus2wav(opusPath, wavPath);
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(wavPath);
                    // Lua is notified before the player is released; this is the only release on
                    // the normal and error paths.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            luaOnPlayCompleted();
                            mediaPlayer.release();
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            // Returning false makes MediaPlayer call the OnCompletionListener
                            // next, so Lua sees voice_onError and then voice_onPlayCompleted, and
                            // the player is released there.
                            luaOnError("play onError: what" + what + ", extra=" + extra);
                            return false;
                        }
                    });
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            // Playback starts only after the asynchronous prepare finishes.
                            mediaPlayer.start();
                        }
                    });
                    // The worker thread has no Looper, so MediaPlayer delivers these listener
                    // callbacks on the main Looper after this thread has ended.
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Lua hears of it as of a player error: the error, then completion.
                    luaOnError("play: " + e.getMessage());
                    luaOnPlayCompleted();
                    mediaPlayer.release();
                }
            }
        })).start();
    }

    /**
     * Pushes one string and calls voice_onError with an argument count of 1; the count must match
     * the number of pushes.
     */
    private static void luaOnError(final String message) {
        Log.e(TAG, "luaOnError: " + message);
        // queueEvent runs the Lua call on the GL thread, where the Lua state is used, rather than
        // on the recognizer or player thread.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushString(message);
                JavaLua.call("voice_onError", 1);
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

    /**
     * Unlike the other helpers, this one logs nothing; it is called for every volume change while
     * recording.
     */
    private static void luaOnVolume(final int volume) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushInteger(volume);
                JavaLua.call("voice_onVolume", 1);
            }
        });
    }

    /**
     * Lua receives two arguments, in this order: the recognized text, then the Opus file path.
     */
    private static void luaOnResult(final String result, final String path) {
        Log.i(TAG, "luaOnResult: result=" + result + ", path=" + path);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushString(result);
                JavaLua.pushString(path);
                JavaLua.call("voice_onResult", 2);
            }
        });
    }

    /**
     * Queued both on normal completion and after any player error, so Lua can treat it as the end
     * of every play call.
     */
    private static void luaOnPlayCompleted() {
        Log.i(TAG, "luaOnPlayCompleted");
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.call("voice_onPlayCompleted", 0);
            }
        });
    }
}
