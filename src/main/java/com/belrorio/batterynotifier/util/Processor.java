package com.belrorio.batterynotifier.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrorio.batterynotifier.model.Template;
import com.belrorio.batterynotifier.services.SoundService;
import com.belrorio.batterynotifier.services.TTSService;

/**
 * Starts and stops the tasks of the templates: a sound through SoundService or a spoken text
 * through TTSService.
 */
public class Processor {

    /**
     * The stopped-from-user flags are set first, so that onDestroy really stops the sound or
     * speech.
     */
    public static void stopAllRunningTasks(Context context) {
        if (SoundService.isRunning()) {
            SoundService.isSoundServiceStoppedFromUser = true;
            context.stopService(new Intent(context, SoundService.class));
        }
        if (TTSService.isRunning()) {
            TTSService.isTTSServiceStoppedFromUser = true;
            context.stopService(new Intent(context, TTSService.class));
        }
    }

    public static void restartTasks(Template template, Context context) {
        stopAllRunningTasks(context);
        Bundle bundle = new Bundle();
        bundle.putLong("ID", template.getId());
        if ("TTS".equals(template.getType())) {
            bundle.putString("TEXT", template.getText());
            Globals.startGenericService(context, context.getPackageName(), TTSService.class.getName(), bundle, 0);
        } else {
            bundle.putString("PATH", template.getPath());
            bundle.putString("TYPE", template.getType());
            Globals.startGenericService(context, context.getPackageName(), SoundService.class.getName(), bundle, 0);
        }
    }
}
