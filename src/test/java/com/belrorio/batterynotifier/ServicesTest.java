/*
 * Robolectric tests that start SoundService and TTSService with intent extras and check what they
 * do to the music stream volume, the broadcasts they send and whether they stop themselves. setUp
 * gives every test the same application and AudioManager, and sets a known starting volume.
 * lastRunningStatus reads the newest broadcast. Playback and speech finish only when the test
 * moves the main looper forward or calls onInit by hand, so the checks before and after that step
 * see the volume during and after playback.
 */
package com.belrorio.batterynotifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.belrorio.batterynotifier.services.SoundService;
import com.belrorio.batterynotifier.services.TTSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * SoundService and TTSService: play once at maximum volume, restore it, report and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private Application app;
	private AudioManager audioManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// 3 is the baseline that later assertions expect to see again after playback, and it must
		// differ from the stream maximum for the raise to be visible.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
	}

	/**
	 * Needs at least one recorded broadcast, because get(size - 1) throws on an empty list. It
	 * checks the action and an ID of 7, then returns STATUS, which is false when the extra is
	 * absent.
	 */
	private boolean lastRunningStatus() {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.belrorio.batterynotifier.SERVICE_RUNNING", last.getAction());
		assertEquals(7L, last.getLongExtra("ID", -1));
		return last.getBooleanExtra("STATUS", false);
	}

	@Test
	public void soundServicePlaysMediaOnceAtMaximumVolume() throws Exception {
		File media = File.createTempFile("alarm", ".mp3", app.getCacheDir());
		// Registers a 1000 ms duration with a 0 ms preparation delay so the shadow player can
		// prepare this file; the unregistered file in the next test is one the player cannot open.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent intent = new Intent().putExtra("PATH", media.getAbsolutePath()).putExtra("TYPE", "MEDIA").putExtra("ID", 7L);
		SoundService service = Robolectric.buildService(SoundService.class, intent).create().startCommand(0, 1).get();

		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(lastRunningStatus());
		// Moving the looper 2 seconds passes the 1000 ms duration, so playback completes and the
		// volume is restored.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void soundServiceRefusesAMissingFileOrEmptyPath() throws Exception {
		Intent intent = new Intent().putExtra("PATH", "/no/such/file.mp3").putExtra("TYPE", "MEDIA").putExtra("ID", 7L);
		SoundService service = Robolectric.buildService(SoundService.class, intent).create().startCommand(0, 1).get();
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// Clears the first toast so the next assertion must see a new one.
		ShadowToast.reset();
		service = Robolectric.buildService(SoundService.class, new Intent().putExtra("PATH", "").putExtra("TYPE", "MEDIA")).create().startCommand(0, 1).get();
		assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A file that the player cannot open: the volume goes back and the service stops.
		File unplayable = File.createTempFile("broken", ".mp3", app.getCacheDir());
		service = Robolectric.buildService(SoundService.class, new Intent().putExtra("PATH", unplayable.getAbsolutePath()).putExtra("TYPE", "MEDIA")).create().startCommand(0, 1).get();
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void ttsServiceSpeaksOnceAtMaximumVolume() {
		Intent intent = new Intent().putExtra("TEXT", "Battery full").putExtra("ID", 7L);
		// Without the language, or without an engine, nothing is spoken and the service stops.
		for (int status : new int[] {TextToSpeech.SUCCESS, TextToSpeech.ERROR}) {
			TTSService silent = Robolectric.buildService(TTSService.class, intent).create().startCommand(0, 1).get();
			ShadowTextToSpeech engine = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
			// The shadow engine never initialises itself, so the test delivers the init status.
			engine.getOnInitListener().onInit(status);
			assertTrue(shadowOf(silent).isStoppedBySelf());
		}

		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		// The controller is kept so the service can be destroyed at the end.
		ServiceController<TTSService> controller = Robolectric.buildService(TTSService.class, intent).create().startCommand(0, 1);
		TTSService service = controller.get();
		// The running broadcast is already sent before the engine has initialised.
		assertTrue(lastRunningStatus());
		ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

		assertEquals("Battery full", tts.getLastSpokenText());
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Running the pending main-looper tasks finishes the utterance, after which the volume is
		// back at 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Destroying the service is what shuts the engine down.
		controller.destroy();
		assertTrue(tts.isShutdown());
	}
}
