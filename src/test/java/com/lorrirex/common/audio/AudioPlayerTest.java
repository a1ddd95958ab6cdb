/*
 * Runs the same playback scenarios on AmrPlayer and on Mp3Player. It covers status changes for
 * start, pause, resume and stop, the completion message, and how bad or changed data sources
 * affect status. ShadowMediaPlayer gives every source a duration of one second, and idling the
 * main looper past that drives completion.
 */
package com.lorrirex.common.audio;

import android.os.Looper;
import android.os.Message;

import com.lorrirex.common.AppTestCase;
import com.lorrirex.common.RecordingHandler;
import com.lorrirex.common.audio.amr.AmrPlayer;
import com.lorrirex.common.audio.mp3.Mp3Player;
import com.lorrirex.common.enums.MediaPlayerStatus;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioPlayerTest extends AppTestCase {

    private RecordingHandler mHandler;
    /**
     * Points to the handler's own list, so clearing it here also clears what the handler has
     * recorded.
     */
    private List<Message> mMessages;
    private String mAudio;

    @Before
    public void setUpMedia() throws Exception {
        // Every data source plays for one second on the device's stand-in.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An empty file is enough, because the shadow's media info, not the file's bytes, sets the
        // duration.
        File audio = new File(app.getFilesDir(), "voice.amr");
        audio.createNewFile();
        mAudio = audio.getPath();
        mHandler = new RecordingHandler();
        mMessages = mHandler.messages;
    }

    /**
     * Builds new players on each call; all of them report to the one recording handler.
     */
    private AudioPlayer[] players() {
        return new AudioPlayer[] {new AmrPlayer(mHandler), new Mp3Player(mHandler)};
    }

    @Test
    public void playPauseResumeStopAndCompletion() {
        for (AudioPlayer player : players()) {
            player.setAudioId("audio-7");
            player.setDataSource(mAudio);

            assertTrue(player.start());
            assertEquals(MediaPlayerStatus.Started, player.getStatus());
            player.pause();
            assertEquals(MediaPlayerStatus.Paused, player.getStatus());
            // Resuming from Paused yields Resumed, not Started, and pausing works again from
            // Resumed.
            assertTrue(player.resume());
            assertEquals(MediaPlayerStatus.Resumed, player.getStatus());
            player.pause();
            assertEquals(MediaPlayerStatus.Paused, player.getStatus());
            assertTrue(player.resume());
            player.stop();
            assertEquals(MediaPlayerStatus.Stoped, player.getStatus());

            // Clearing leaves only the messages from the second playback to be counted.
            mMessages.clear();
            assertTrue(player.start());
            // Idling 2 s runs past the 1 s duration. Completion sets Stoped and sends exactly one
            // message, whose what is AUDIO_PLAYER_COMPLETION and whose obj is the id set earlier.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(MediaPlayerStatus.Stoped, player.getStatus());
            assertEquals(1, mMessages.size());
            assertEquals(AudioPlayer.AUDIO_PLAYER_COMPLETION, mMessages.get(0).what);
            assertEquals("audio-7", mMessages.get(0).obj);
        }
    }

    @Test
    public void badDataSourceFailsAndANewSourceStopsPlayback() {
        for (AudioPlayer player : players()) {
            // A non-string source makes start return false and leaves the status at Initial; a
            // path to a missing file does the same.
            player.setDataSource(42);
            assertFalse(player.start());
            assertEquals(MediaPlayerStatus.Initial, player.getStatus());
            player.setDataSource(new File(app.getFilesDir(), "missing.amr").getPath());
            assertFalse(player.start());
            assertEquals(MediaPlayerStatus.Initial, player.getStatus());

            player.setDataSource(mAudio);
            assertTrue(player.start());
            // Setting the same path again leaves playback Started, while a different path stops
            // it.
            player.setDataSource(mAudio);
            assertEquals(MediaPlayerStatus.Started, player.getStatus());
            player.setDataSource(mAudio + ".other");
            assertEquals(MediaPlayerStatus.Stoped, player.getStatus());
        }
    }
}
