/*
 * Checks the first row of a ReconnectionAdapter and its alarm sound. The row shows the proximity
 * alarm's icon, title, message and a start-end time, and its background flashes only while the
 * item is new. The adapter's sound plays, repeats after a pause, and stops. The choreographer is
 * paused so animations advance only as frames() steps them. Every MediaPlayer the shadow creates
 * is collected, so each playSound call can be checked on its own player.
 */
package com.valnolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnolix.ui.adapters.ReconnectionAdapter;
import com.valnolix.ui.items.AlarmItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 14: the PROXIMITY alarm row and its repeating sound. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRowTest {

    /** Lets the screen's frames come, one every 16 ms. */
    private static void frames(long millis) {
        // For 250 ms the loop runs at times 0, 16, …, 240, which is 16 steps and 256 ms in all, so
        // the span is always covered and slightly overrun.
        for (long time = 0; time < millis; time += 16) {
            Host.idle(16);
        }
    }

    @Test
    public void rowShowsTheAlarmFlashingOnceAndItsSoundRepeatsUntilStopped() {
        // Animation frames come at their times, as the screen's refresh brings them.
        ShadowChoreographer.setPaused(true);
        Context context = RuntimeEnvironment.getApplication();
        ReconnectionAdapter adapter = new ReconnectionAdapter(context);
        // The stamp is taken from the item itself, so the expected time text uses the very instant
        // the row formats.
        long stamp = adapter.getItem(0).getTimestamp();

        View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals(R.drawable.proximity_settings,
                shadowOf(((ImageView) row.findViewById(R.id.item_alarm_iv_icon)).getDrawable()).getCreatedFromResId());
        assertEquals("PROXIMITY", ((TextView) row.findViewById(R.id.item_alarm_tv_title)).getText().toString());
        assertEquals("Device is disconnected", ((TextView) row.findViewById(R.id.item_alarm_tv_message)).getText().toString());
        // Start and end are the same stamp, so a stamp at 09:05 gives "09:05 - 09:05".
        String time = new SimpleDateFormat("HH:mm").format(new Date(stamp));
        assertEquals(time + " - " + time, ((TextView) row.findViewById(R.id.item_alarm_tv_timestamp)).getText().toString());
        View background = row.findViewById(R.id.item_alarm_background);
        frames(250);
        // An alpha below 1 after about 250 ms shows the flash started on the first bind, and by
        // then the item no longer reports itself as new.
        assertTrue(background.getAlpha() < 1f);
        assertFalse(AlarmItem.PROXIMITY.isNew());
        Host.idle(3000);
        // The same row is passed back as convertView with a null parent; after another 250 ms of
        // frames the alpha is exactly 1, so a bind of an item that is not new does not flash.
        adapter.getView(0, row, null);
        frames(250);
        assertEquals(1f, background.getAlpha(), 0f);

        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The sound is given a 1000 ms duration with no preparation delay, so one run ends within
        // the 1100 ms idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, AlarmItem.PROXIMITY.getSoundUri()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        adapter.playSound();
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        Host.idle(1100);
        assertFalse(player.isPlaying());
        Host.idle(5000);
        // Silent at 1.1 s and playing again by 6.1 s on the same player, so the sound repeats
        // after a gap rather than being recreated.
        assertTrue(player.isPlaying());

        adapter.stopPlaySound();
        Host.idle(7000);
        assertFalse(player.isPlaying());
        // Seven seconds pass with no restart, and the player reaches END, so stopPlaySound
        // released it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        adapter.playSound();
        adapter.playSound();
        // Two plays in a row: the player from the first is already released by the second, which
        // plays on a third, so only one player sounds at a time.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(players.get(2).isPlaying());
        adapter.stopPlaySound();
    }
}
