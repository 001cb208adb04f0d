/*
 * Speaks one text, given in the start extras, through the TextToSpeech engine created in onCreate.
 * onStartCommand stores the text and id and reports running at once. When the engine's onInit
 * callback succeeds and the default locale is supported, speakOut raises the music volume if that
 * is enabled and speaks. onUtteranceCompleted then restores the volume and stops the service.
 * onDestroy shuts the engine down, through release() when isTTSServiceStoppedFromUser is set, and
 * broadcasts the stopped state.
 */
package com.belrorio.batterynotifier.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.belrorio.batterynotifier.util.Globals;

import java.util.HashMap;
import java.util.Locale;

public class TTSService extends Service implements ServiceDynamics, TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener {
    public static boolean isTTSServiceStoppedFromUser = false;
    public static boolean isRunning = false;
    public static long id = -1;
    TextToSpeech tts;
    String text;
    private Context mContext;
    private AudioManager mAudioManager;
    private int originalVolume;
    private boolean maxMediaVolume;

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Uses the same action as SoundService, so one SERVICE_RUNNING receiver sees both services.
     */
    public static void setRunning(boolean isRunning, Context context, long id) {
        TTSService.isRunning = isRunning;
        Bundle bundle = new Bundle();
        bundle.putLong("ID", id);
        bundle.putBoolean("STATUS", isRunning);
        Globals.sendGenericBroadcast(context, "com.belrorio.batterynotifier.SERVICE_RUNNING", bundle);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getBaseContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Engine setup is asynchronous, so speaking waits for onInit, which reads the text field
        // stored by onStartCommand.
        tts = new TextToSpeech(mContext, this);
        maxMediaVolume = Globals.loadBooleanPreferences("max_media_volume", "preferences", mContext, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release() shuts the engine down on a user stop; every other stop shuts it down here.
        if (isTTSServiceStoppedFromUser)
            release();
        else
            tts.shutdown();
        setRunning(false, mContext, id);
    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            tts.setOnUtteranceCompletedListener(this);
            // The device's default locale decides the speaking language.
            int result = tts.setLanguage(Locale.getDefault());

            // With an unsupported language nothing is spoken, the volume is untouched and the
            // service stops.
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "This Language is not supported");
                stopSelf();
            } else {
                speakOut(text);
            }

        } else {
            Log.e("TTS", "Initilization Failed!");
            stopSelf();
        }

    }

    private void speakOut(String text) {
        setAudioProfile();
        HashMap<String, String> params = new HashMap<String, String>();
        // An utterance id is needed for onUtteranceCompleted to be called; without it, the volume
        // would not be restored and the service would not stop itself.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
        // QUEUE_FLUSH drops anything still queued on this engine before speaking.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }

        if (bundle != null) {
            text = bundle.getString("TEXT");
            id = bundle.getLong("ID");
        }
        // The service is reported as running before anything has been spoken, even when no text
        // was given.
        setRunning(true, mContext, id);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        restoreAudioProfile();
        stopSelf();
    }

    @Override
    public void release() {
        isTTSServiceStoppedFromUser = false;
        stop();
    }

    public void restoreAudioProfile() {
        if (maxMediaVolume)
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    public void setAudioProfile() {
        if (maxMediaVolume) {
            // The current volume is stored on every call, whereas SoundService keeps the first
            // value while a sound plays.
            originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }

    public void stop() {
        try {
            restoreAudioProfile();
            // Speech is cut off and the engine shut down only after the volume has been restored
            // above.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
            stopSelf();
        } catch (Exception e) {
        }
    }

}
