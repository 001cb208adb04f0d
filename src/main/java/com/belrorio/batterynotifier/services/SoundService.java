/*
 * Plays one notification sound through a MediaPlayer on the music stream; the sound is either a
 * ringtone URI or a media file path passed in the start extras. onStartCommand checks that the
 * source resolves. start() optionally raises the music volume to its maximum and plays. stop()
 * restores the volume, releases the player and ends the service, whether playback completed or
 * failed. setRunning broadcasts the static isRunning flag and id as SERVICE_RUNNING when playback
 * is requested and when the service is destroyed, and isSoundServiceStoppedFromUser makes
 * onDestroy call release() first.
 */
package com.belrorio.batterynotifier.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.belrorio.batterynotifier.R;
import com.belrorio.batterynotifier.util.Globals;

import java.io.File;

public class SoundService extends Service implements ServiceDynamics {

    /**
     * Only ever cleared within this class; onDestroy reads it to decide whether to call release().
     */
    public static boolean isSoundServiceStoppedFromUser = false;
    public static boolean isRunning = false;
    /**
     * Static and overwritten by each start that carries extras, so the broadcast in onDestroy
     * carries the id of the latest request.
     */
    public static long id = -1;
    private Context mContext;
    private AudioManager mAudioManager;
    MediaPlayer mMediaPlayer;
    String path, type;
    private int originalVolume;
    private boolean maxMediaVolume;

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Receivers of SERVICE_RUNNING get both the new state and the id in one bundle.
     */
    public static void setRunning(boolean isRunning, Context context, long id) {
        SoundService.isRunning = isRunning;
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
        mMediaPlayer = new MediaPlayer();

        // Defaults to true, so the music stream is raised to its maximum unless the user turns
        // max_media_volume off.
        maxMediaVolume = Globals.loadBooleanPreferences("max_media_volume", "preferences", mContext, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isSoundServiceStoppedFromUser) {
            release();
        }
        // A player that stop() has not released, e.g. after a missing file or a user stop while not
        // playing.
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        setRunning(false, mContext, id);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = null;

        if (intent != null) {
            bundle = intent.getExtras();
        }

        // Without extras, the previous path, type and id stay in use.
        if (bundle != null) {
            path = bundle.getString("PATH");
            type = bundle.getString("TYPE");
            id = bundle.getLong("ID");
        }

        if (Globals.isValidValue(path)) {
            String status;

            // A type other than RINGTONE or MEDIA plays nothing but is still reported as running
            // below.
            switch (type) {
                case "RINGTONE":
                    status = ":(";
                    Uri ringtone = Uri.parse(path);
                    // The Ringtone object only confirms that the URI resolves; playback itself
                    // goes through the MediaPlayer in start().
                    Ringtone newRingtone = RingtoneManager.getRingtone(mContext, ringtone);
                    if (newRingtone != null) {
                        status = "=)";
                        start(null, ringtone);
                    }

                    if (status.equals(":(")) {
                        Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
                        stopSelf();
                    }
                    break;
                case "MEDIA":
                    status = ":(";
                    File mediaFile = new File(path);
                    // The file must exist before it is played; a missing file shows the error
                    // toast and stops the service.
                    if (mediaFile.exists()) {
                        status = "=)";
                        start(path, null);
                    }

                    if (status.equals(":(")) {
                        Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
                        stopSelf();
                    }
                    break;
            }
            setRunning(true, mContext, id);
        } else {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_LONG).show();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void release() {
        isSoundServiceStoppedFromUser = false;
        try {
            // If stop() has already released the player, mMediaPlayer is null, and the exception
            // from isPlaying is swallowed.
            if (mMediaPlayer.isPlaying())
                stop();
        } catch (Exception e) {
        }
    }

    public void restoreAudioProfile() {
        // Undoes setAudioProfile only when max_media_volume is on; otherwise the volume is never
        // touched.
        if (maxMediaVolume)
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    public void setAudioProfile() {
        if (maxMediaVolume) {
            // A start while a sound plays keeps the original that the first one stored, since
            // the volume is already raised.
            if (!mMediaPlayer.isPlaying())
                originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }

    public void start(String media, Uri ringtone) {
        // The volume is raised before prepare; if preparing or starting fails, stop() restores it.
        setAudioProfile();
        try {
            // A player that is still playing is reset to its idle state so that a new data source
            // can be set.
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.reset();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (media != null)
                mMediaPlayer.setDataSource(media);
            else
                mMediaPlayer.setDataSource(mContext, ringtone);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            return;
        }
        // The listener is registered only after a successful start, because the failure path
        // returns before reaching it.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mMediaPlayer) {
                stop();
            }
        });
    }

    public void stop() {
        try {
            // The volume is restored before the player is released. Nulling the player makes a
            // second stop() skip the release.
            restoreAudioProfile();
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            stopSelf();
        } catch (Exception e) {
        }
    }
}
