/*
 * Drives a six-track Playlist in shuffle mode. It checks that the shuffle order starts at the
 * current track, that automatic advancing visits that order once and then stops, and that previous
 * and a wrapping manual next follow the same order. It also checks that an order whose length no
 * longer matches the items is rebuilt.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size asset items whose file names and titles carry their index, so each track can be
     * told apart.
     */
    private static Playlist playlist(int size) {
        Playlist playlist = new Playlist("Audio215164/playlist_0", "Recitation");
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem(AudioItem.Type.ASSET, "recitation_" + i + ".wav", "Track " + i));
        }
        return playlist;
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrent() {
        Playlist playlist = playlist(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        // With the current index set to 4, shuffle puts 4 first in the order.
        assertEquals(4, (int) playlist.shuffleOrder.get(0));

        List<Integer> visited = new ArrayList<>();
        visited.add(playlist.getCurrentIndex());
        // The loop ends when an automatic next returns false after the last entry, under the
        // default repeat mode.
        while (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(playlist.shuffleOrder, visited);
        assertTrue(playlist.previous());
        // One step back from the sixth visited track lands on the fifth, visited.get(4).
        assertEquals(visited.get(4), (Integer) playlist.getCurrentIndex());

        playlist.setCurrentIndex(visited.get(5));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS set, a manual next from the last entry wraps to the first entry of the
        // order, which is index 4.
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());

        // an order that no longer fits the items is made anew
        playlist.items.remove(5);
        // The order still has six entries but only five items remain, and this next call is where
        // it is rebuilt. Its return value is not checked.
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(5, playlist.shuffleOrder.size());
    }
}
