/*
 * Runs one MediaPlayer inside a Service that cannot be bound, and drives it only through local
 * broadcasts. onCreate registers a LocalReceiver for command actions and builds the player with
 * its listeners. Each command is sent to a private method (play, pause, rePlay, stop, seekTo), or
 * answered by a separate "_back" broadcast that carries the queried value. Player events
 * (prepared, buffering, completion, error) go out as further local broadcasts. The player field is
 * shared state: release() sets it to null, and play() rebuilds it through initMediaPlayer before
 * loading a url, while totalDuration bounds seekTo.
 */
package com.lorvilor.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

public class AudioPlayerServer extends Service {
    /**
     * The action strings form a broadcast protocol: the ones registered in initLocalBroadcast are
     * commands this service receives, the rest are sent out, and each query action has a matching
     * _BACK reply.
     */
    public static final String MEDIA_PLAYER_PREPARE_COMPLETE = "com.android.action.media_player_prepare_complete";
    public static final String MEDIA_PLAYER_PLAY = "com.android.action.media_player_play";
    public static final String MEDIA_PLAYER_PLAY_ERROR = "com.android.action.media_player_error";
    public static final String MEDIA_PLAYER_PLAY_COMPLETE = "com.android.action.media_player_complete";
    public static final String MEDIA_PLAYER_PLAY_BUFFERING_START = "com.android.action.media_player_buffer_start";
    public static final String MEDIA_PLAYER_PLAY_BUFFERING_END = "com.android.action.media_player_buffer_end";
    public static final String MEDIA_PLAYER_PLAY_GET_CURRENT = "com.android.action.media_player_get_current";
    public static final String MEDIA_PLAYER_PLAY_GET_CURRENT_BACK = "com.android.action.media_player_get_current_back";
    public static final String MEDIA_PLAYER_PLAY_IS_PLAYING = "com.android.action.media_player_is_playing";
    public static final String MEDIA_PLAYER_PLAY_IS_PLAYING_BACK = "com.android.action.media_player_is_playing_back";
    public static final String MEDIA_PLAYER_PLAY_SEEK_TO = "com.android.action.media_player_seek_to";
    public static final String MEDIA_PLAYER_PLAY_SEEK_TO_BACK = "com.android.action.media_player_seek_to_back";
    public static final String MEDIA_PLAYER_REPLAY = "com.android.action.media_player_replay";
    public static final String MEDIA_PLAYER_PAUSE = "com.android.action.media_player_pause";
    public static final String MEDIA_PLAYER_STOP = "com.android.action.media_player_stop";

    private LocalBroadcastManager broadcastManager;
    private LocalReceiver localReceiver;

    private MediaPlayer player;

    /**
     * Set true by rePlay and cleared by play; while it is true, BUFFERING_END is not broadcast.
     */
    private boolean isPressContinuePlay = false;

    /**
     * Length in milliseconds from getDuration, taken on prepare or buffering end. It keeps its
     * last value after release, and seekTo rejects targets beyond it.
     */
    private int totalDuration;

    /**
     * Ignores every focus change, so losing audio focus does not pause playback. The same instance
     * is passed to abandonAudioFocus in release, so that call refers to this request.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {}
    };

    private void initLocalBroadcast() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        localReceiver = new LocalReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MEDIA_PLAYER_PLAY);
        intentFilter.addAction(MEDIA_PLAYER_PAUSE);
        intentFilter.addAction(MEDIA_PLAYER_REPLAY);
        intentFilter.addAction(MEDIA_PLAYER_STOP);
        intentFilter.addAction(MEDIA_PLAYER_PLAY_IS_PLAYING);
        intentFilter.addAction(MEDIA_PLAYER_PLAY_SEEK_TO);
        intentFilter.addAction(MEDIA_PLAYER_PLAY_GET_CURRENT);
        // Only these seven actions reach LocalReceiver. Event and _BACK actions are not
        // registered, so the service never handles its own outgoing broadcasts.
        broadcastManager.registerReceiver(localReceiver, intentFilter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initLocalBroadcast();
        initMediaPlayer();
    }

    private void initMediaPlayer() {
        // Any exception here is printed and swallowed, so later code must treat player as possibly
        // null, which the methods below check.
        try {
            // get the audioManger instance
            AudioManager aManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // request the audio focus,even the notifications displaying.
            aManager.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            player = new MediaPlayer();
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance
                            (AudioPlayerServer.this);
                    Intent intent = new Intent();
                    intent.setAction(MEDIA_PLAYER_PLAY_COMPLETE);
                    manager.sendBroadcast(intent);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance
                            (AudioPlayerServer.this);
                    Intent intent = new Intent();
                    intent.setAction(MEDIA_PLAYER_PLAY_ERROR);
                    manager.sendBroadcast(intent);
                    // Returning false makes MediaPlayer also call the completion listener, so an
                    // error produces both an ERROR and a COMPLETE broadcast.
                    return false;
                }
            });

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The duration is cached for the seekTo bound and sent as the "duration" extra
                    // of PREPARE_COMPLETE.
                    totalDuration = mp.getDuration();
                    LocalBroadcastManager manager = LocalBroadcastManager.getInstance
                            (AudioPlayerServer.this);
                    Intent intent = new Intent();
                    intent.putExtra("duration", totalDuration);
                    intent.setAction(MEDIA_PLAYER_PREPARE_COMPLETE);
                    manager.sendBroadcast(intent);
                }
            });

            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Only the two buffering codes are acted on; every other info code falls
                    // through and returns false.
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            LocalBroadcastManager manager2 = LocalBroadcastManager.getInstance
                                    (AudioPlayerServer.this);
                            Intent intent2 = new Intent();
                            intent2.setAction(MEDIA_PLAYER_PLAY_BUFFERING_START);
                            manager2.sendBroadcast(intent2);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            // not reported when playback was resumed via rePlay()
                            if (!isPressContinuePlay) {
                                // Re-reads the duration, so the seek bound and the broadcast extra
                                // follow the source now loaded.
                                totalDuration = mp.getDuration();
                                LocalBroadcastManager manager = LocalBroadcastManager.getInstance
                                        (AudioPlayerServer.this);
                                Intent intent = new Intent();
                                intent.putExtra("duration", totalDuration);
                                intent.setAction(MEDIA_PLAYER_PLAY_BUFFERING_END);
                                manager.sendBroadcast(intent);
                            }
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // release also abandons audio focus. The receiver is removed only if initLocalBroadcast
        // created it.
        release();

        if (broadcastManager != null && localReceiver != null) {
            broadcastManager.unregisterReceiver(localReceiver);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; they start the service and talk to it only
        // through local broadcasts.
        return null;
    }

    /**
     * Dispatches on the action string. Queries reply with a new broadcast instead of a return
     * value, so callers must register for the matching _BACK action to get the answer.
     */
    private class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MEDIA_PLAYER_PLAY.equals(intent.getAction())) {
                // A missing url extra gives null, which setURL ignores, leaving current playback
                // untouched.
                String url = intent.getStringExtra("url");
                play(url);
            } else if (MEDIA_PLAYER_PAUSE.equals(intent.getAction())) {
                pause();
            } else if (MEDIA_PLAYER_REPLAY.equals(intent.getAction())) {
                rePlay();
            } else if (MEDIA_PLAYER_STOP.equals(intent.getAction())) {
                stop();
            } else if (MEDIA_PLAYER_PLAY_IS_PLAYING.equals(intent.getAction())) {
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance
                        (AudioPlayerServer.this);
                Intent isPlay = new Intent();
                // False once the player has been released.
                isPlay.putExtra("isPlay", isPlaying());
                isPlay.setAction(MEDIA_PLAYER_PLAY_IS_PLAYING_BACK);
                manager.sendBroadcast(isPlay);
            } else if (MEDIA_PLAYER_PLAY_SEEK_TO.equals(intent.getAction())) {
                // A missing time extra defaults to 0, which seeks to the start.
                int time = intent.getIntExtra("time",0);
                seekTo(time);
            } else if (MEDIA_PLAYER_PLAY_GET_CURRENT.equals(intent.getAction())) {
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance
                        (AudioPlayerServer.this);
                Intent current = new Intent();
                // Position in milliseconds, or 0 once the player has been released.
                current.putExtra("current",getCurrentPosition());
                current.setAction(MEDIA_PLAYER_PLAY_GET_CURRENT_BACK);
                manager.sendBroadcast(current);
            }
        }
    }

    private void setURL(String url) {
        try {
            // A null or empty url does nothing: no reset and no error broadcast.
            if (!TextUtils.isEmpty(url)) {
                // reset returns the player to the idle state, so setDataSource is allowed even
                // while another source is playing.
                player.reset();
                // A url starting with "assets/" has its first seven characters cut off and the rest
                // opened as an asset path, e.g. "assets/a.mp3" opens "a.mp3".
                if (url.startsWith("assets/")) {
                    AssetManager assetManager = getAssets();
                    AssetFileDescriptor fileDescriptor = assetManager.openFd(url.substring("assets/"
                            .length()));
                    player.setDataSource(fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                    // setDataSource has already taken the descriptor, so closing it here does not
                    // stop playback.
                    fileDescriptor.close();
                } else {
                    player.setDataSource(url);
                }
                // prepare is synchronous, so start runs only once the source is ready. Both run on
                // the thread that delivers the local broadcast.
                player.prepare();
                player.start();
            }
        } catch (Exception e) {
            // Any failure releases the player, which nulls it and abandons focus, and broadcasts
            // ERROR. The next PLAY then rebuilds the player through initMediaPlayer.
            e.printStackTrace();
            release();

            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AudioPlayerServer
                    .this);
            Intent intent = new Intent();
            intent.setAction(MEDIA_PLAYER_PLAY_ERROR);
            manager.sendBroadcast(intent);
        }
    }

    private void play(String url) {
        if (player != null) {
            // Clearing the flag turns BUFFERING_END reports back on for the new source.
            isPressContinuePlay = false;
            setURL(url);
        } else {
            // After stop or a failed load the player is null, so it is rebuilt first, which
            // requests audio focus again.
            initMediaPlayer();
            isPressContinuePlay = false;
            setURL(url);
        }
    }

    private void pause() {
        // Pausing when nothing is playing has no effect, so repeated PAUSE commands change
        // nothing.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    private void rePlay() {
        // Resumes from the paused position. Setting the flag silences any BUFFERING_END that
        // follows.
        if (player != null && !player.isPlaying()) {
            isPressContinuePlay = true;
            player.start();
        }
    }

    private void seekTo(int time) {
        // Targets above totalDuration are dropped without notice. For example, with totalDuration
        // 180000, time 200000 does nothing while 180000 is accepted. Negative values reach
        // player.seekTo unchecked.
        if (player != null && time <= totalDuration) {
            player.seekTo(time);
            player.getCurrentPosition();
        }
    }

    private int getCurrentPosition() {
        // Falls back to 0 when the player has been released.
        return player != null ? player.getCurrentPosition() : 0;
    }

    private boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    private void stop() {
        release();
    }

    private void release() {
        if (player != null) {
            // Setting the field to null is how the null checks elsewhere detect a released player.
            // Focus is abandoned only when a player existed, so a second call does nothing.
            player.stop();
            player.release();
            player = null;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(mAudioFocusChangeListener);
        }
    }
}
