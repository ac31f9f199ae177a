/*
 * Robolectric tests that drive AudioPlayerServer only through local broadcasts and check the reply
 * broadcasts it sends back. setUp registers fake media sources with the shadow media player and
 * routes file-descriptor sources to one asset entry. It then creates the service, and a collector
 * records every reply in order. Each request is followed by idling the main looper, so its replies
 * are delivered before assertions run. pass advances the looper clock, which moves the shadow
 * player's position and fires its scheduled events. tearDown destroys the service before
 * unregistering the collector.
 */
package com.lorvilor.player;

import static com.lorvilor.player.AudioPlayerServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServerTest {
    /**
     * SONG and REMOTE are registered with a 10000 ms duration. ASSET is the name the descriptor
     * transform gives to any descriptor source, and it is registered with a 3000 ms duration.
     */
    private static final String SONG = "/sdcard/song.mp3";
    private static final String ASSET = "asset tone.mp3";
    private static final String REMOTE = "http://example.com/assets/song.mp3";

    /**
     * Holds reply intents in arrival order until takeActions or ask clears them.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private LocalBroadcastManager manager;
    private ServiceController<AudioPlayerServer> service;
    private MediaInfo song;
    /**
     * The last descriptor seen by the transform, kept so a test can check afterwards whether it
     * was closed.
     */
    private FileDescriptor assetFd;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        manager = LocalBroadcastManager.getInstance(app);
        IntentFilter replies = new IntentFilter();
        // Only reply actions are in the filter, so the requests the tests send are never
        // collected.
        for (String action : new String[] {MEDIA_PLAYER_PREPARE_COMPLETE, MEDIA_PLAYER_PLAY_ERROR,
                MEDIA_PLAYER_PLAY_COMPLETE, MEDIA_PLAYER_PLAY_BUFFERING_START,
                MEDIA_PLAYER_PLAY_BUFFERING_END, MEDIA_PLAYER_PLAY_GET_CURRENT_BACK,
                MEDIA_PLAYER_PLAY_IS_PLAYING_BACK}) {
            replies.addAction(action);
        }
        manager.registerReceiver(collector, replies);
        // Duration 10000 ms and preparation delay 0, so preparing finishes on the first looper
        // idle. The field lets tests schedule errors or underruns before playing.
        song = new MediaInfo(10000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), song);
        // REMOTE shares the same MediaInfo, so events scheduled on song apply to both sources.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), song);
        // Every descriptor-based source resolves to ASSET, and the descriptor is captured for
        // later checks.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            assetFd = fd;
            return ASSET;
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ASSET), new MediaInfo(3000, 0));
        service = Robolectric.buildService(AudioPlayerServer.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
        manager.unregisterReceiver(collector);
    }

    private void send(Intent request) {
        manager.sendBroadcast(request);
        // LocalBroadcastManager delivers through a main-looper handler, so without this idle the
        // replies would not be in received when send returns.
        ShadowLooper.idleMainLooper();
    }

    private void send(String action) {
        send(new Intent(action));
    }

    private void play(String url) {
        send(new Intent(MEDIA_PLAYER_PLAY).putExtra("url", url));
    }

    /**
     * Moves the main-looper clock forward by ms, which also advances the shadow player's playback
     * position and fires any events due in that span.
     */
    private void pass(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The actions received so far, in order, and forgets them. */
    private List<String> takeActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        received.clear();
        return actions;
    }

    /** Sends a request and returns its one reply. */
    private Intent ask(String action) {
        // Clearing first keeps earlier replies out of the count, and the assertion then demands
        // exactly one reply.
        received.clear();
        send(action);
        assertEquals(1, received.size());
        return received.remove(0);
    }

    private boolean isPlaying() {
        return ask(MEDIA_PLAYER_PLAY_IS_PLAYING).getBooleanExtra("isPlay", false);
    }

    private int current() {
        return ask(MEDIA_PLAYER_PLAY_GET_CURRENT).getIntExtra("current", -1);
    }

    @Test
    public void startAsksForFocusAndDestroyReleasesThePlayerAndStopsAnswering() {
        // The request is read before any play, so it comes from the service's create step.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf((AudioManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
        play(SONG);
        takeActions();

        // After destroy, neither a request nor 20000 ms of playback time may produce any reply.
        service.destroy();
        send(MEDIA_PLAYER_PLAY_IS_PLAYING);
        pass(20000);
        assertEquals(List.of(), takeActions());
    }

    private void assertPlays(String url, int duration) {
        play(url);
        // The prepare reply comes first; isPlaying clears received afterwards through ask.
        Intent prepared = received.get(0);
        assertEquals(MEDIA_PLAYER_PREPARE_COMPLETE, prepared.getAction());
        assertEquals(duration, prepared.getIntExtra("duration", -1));
        assertTrue(isPlaying());
    }

    @Test
    public void playPreparesTheSourceAndPlaysIt() {
        assertPlays(SONG, 10000);
        assertPlays(REMOTE, 10000);
    }

    @Test
    public void playOpensAnAssetOfTheApp() {
        // This URL is opened through a descriptor, resolves to ASSET (3000 ms), and the captured
        // descriptor must be invalid afterwards.
        assertPlays("assets/tone.mp3", 3000);
        assertFalse(assetFd.valid());
    }

    @Test
    public void sourceThatCannotBePlayedSendsErrorAndTheNextPlayWorks() {
        // No media info is registered for this path, so preparation fails and only the error reply
        // is expected.
        play("/sdcard/unknown.mp3");
        assertEquals(List.of(MEDIA_PLAYER_PLAY_ERROR), takeActions());
        assertFalse(isPlaying());
        play("assets/missing.mp3");
        assertEquals(List.of(MEDIA_PLAYER_PLAY_ERROR), takeActions());
        assertPlays(SONG, 10000);
    }

    @Test
    public void emptyUrlChangesNothing() {
        play(SONG);
        pass(1000);
        takeActions();
        // Neither an empty url nor a missing one sends a reply. Playback continues, and because no
        // time has passed the position stays at 1000.
        play("");
        send(MEDIA_PLAYER_PLAY);
        assertEquals(List.of(), takeActions());
        assertTrue(isPlaying());
        assertEquals(1000, current());
    }

    @Test
    public void pauseStopsAtThePositionAndReplayGoesOnFromIt() {
        play(SONG);
        pass(1000);
        send(MEDIA_PLAYER_PAUSE);
        pass(1000);
        assertFalse(isPlaying());
        // Pausing at 1000 ms and then idling 1000 ms more leaves the position at 1000. After
        // replay, 500 ms more gives 1500.
        assertEquals(1000, current());

        send(MEDIA_PLAYER_REPLAY);
        pass(500);
        assertTrue(isPlaying());
        assertEquals(1500, current());
    }

    @Test
    public void stopReleasesThePlayerUntilTheNextPlay() {
        play(SONG);
        pass(1000);
        send(MEDIA_PLAYER_STOP);
        assertFalse(isPlaying());
        // After stop the reported position is 0.
        assertEquals(0, current());

        play(SONG);
        assertTrue(isPlaying());
    }

    @Test
    public void isPlayingAnswersWhetherItPlays() {
        assertFalse(isPlaying());
        play(SONG);
        assertTrue(isPlaying());
    }

    @Test
    public void seekMovesThePositionAndIgnoresATimePastTheDuration() {
        play(SONG);
        send(new Intent(MEDIA_PLAYER_PLAY_SEEK_TO).putExtra("time", 4000));
        assertEquals(4000, current());
        // 10001 is one past the 10000 ms duration, so the position stays at the earlier 4000.
        send(new Intent(MEDIA_PLAYER_PLAY_SEEK_TO).putExtra("time", 10001));
        assertEquals(4000, current());
    }

    @Test
    public void getCurrentAnswersThePosition() {
        play(SONG);
        pass(2500);
        assertEquals(2500, current());
    }

    @Test
    public void endAndErrorOfPlaybackAreSent() {
        play(SONG);
        takeActions();
        pass(10000);
        assertEquals(List.of(MEDIA_PLAYER_PLAY_COMPLETE), takeActions());

        // The error at 2000 ms is expected to arrive followed by a completion reply.
        song.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play(SONG);
        takeActions();
        pass(2000);
        assertEquals(List.of(MEDIA_PLAYER_PLAY_ERROR, MEDIA_PLAYER_PLAY_COMPLETE), takeActions());
    }

    @Test
    public void bufferingEndCarriesTheDurationUnlessPlaybackWasResumedWithReplay() {
        // Two 500 ms underruns, at media times 1000 and 3000. After 1500 ms the first has started
        // and ended, and the end reply carries duration 10000.
        song.scheduleBufferUnderrunAtOffset(1000, 500);
        song.scheduleBufferUnderrunAtOffset(3000, 500);
        play(SONG);
        takeActions();
        pass(1500);
        assertEquals(MEDIA_PLAYER_PLAY_BUFFERING_START, received.get(0).getAction());
        assertEquals(MEDIA_PLAYER_PLAY_BUFFERING_END, received.get(1).getAction());
        assertEquals(10000, received.get(1).getIntExtra("duration", -1));
        takeActions();

        // Playback resumes at 1500 and reaches the 3000 underrun within the 2500 ms passed. Only
        // its start reply is expected, not a buffering end.
        send(MEDIA_PLAYER_PAUSE);
        send(MEDIA_PLAYER_REPLAY);
        pass(2500);
        assertEquals(List.of(MEDIA_PLAYER_PLAY_BUFFERING_START), takeActions());
    }
}
