/*
 * Checks how PlaylistBuilder reads RSS feeds and pls or m3u station lists, how it rejects sources
 * it cannot read, how it turns plain entries into tracks, and how Playlist moves under its repeat
 * and shuffle modes. The feed and episode helpers build the RSS text in memory, so parsing never
 * touches the network. Robolectric supplies Parcel and the app resources the builder reads.
 */
package com.ixlerel.dev17782.app715443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;
import com.ixlerel.dev17782.app715443.AudioItem.TrackType;
import com.ixlerel.dev17782.app715443.Playlist.AdvanceMode;
import com.ixlerel.dev17782.app715443.Playlist.PlaylistBuilder;
import com.ixlerel.dev17782.app715443.Playlist.RepeatMode;
import com.ixlerel.dev17782.app715443.Playlist.ShuffleMode;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist expansion and the playlist's moves rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Wraps the channel body in an RSS root that declares the itunes namespace, so itunes:
     * elements in the body parse. parseFeed fills the builder's fields and appends one item per
     * playable entry to the list.
     */
    private static List<AudioItem> feed(PlaylistBuilder builder, String channel) throws IOException {
        String xml = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + channel + "</channel></rss>";
        List<AudioItem> items = new ArrayList<>();
        PlaylistBuilder.parseFeed(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), builder, items);
        return items;
    }

    /**
     * The duration text is passed through verbatim so each duration form reaches the parser as
     * written. The enclosure url is made from the title, so titles must stay usable in a url.
     */
    private static String episode(String title, String duration) {
        return "<item><title>" + title + "</title><itunes:duration>" + duration + "</itunes:duration>"
                + "<enclosure url=\"http://host/" + title + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    @Test
    public void feedFieldsAndDurationForms() throws IOException {
        PlaylistBuilder builder = new PlaylistBuilder("id", null);
        // Set before parsing: the assertion shows a given author is kept over the feed's
        // itunes:author. That feed author instead becomes the artist of items that name none, as
        // item 1 shows.
        builder.author = "Given Author";
        List<AudioItem> items = feed(builder, "<title>Show</title><link>http://host/</link>"
                + "<itunes:summary>Summary</itunes:summary><itunes:author>Feed Author</itunes:author>"
                + "<image><url>http://host/i.png</url><title>Not the show</title></image>"
                + "<item><title>Notes</title><description>No audio</description></item>"
                + "<item><title><![CDATA[A & B]]></title><itunes:summary>Only a summary</itunes:summary>"
                + "<author>Item Author</author><enclosure url=\"http://host/ab.mp3\"/></item>"
                + episode("hms", "1:02:03") + episode("ms", "4:05") + episode("s", "90") + episode("frac", "12.5")
                + episode("empty", "") + episode("bad", "ten") + episode("four", "1:2:3:4"));

        assertEquals("Show|Given Author|Summary|http://host/i.png|http://host/", builder.title + "|" + builder.author
                + "|" + builder.description + "|" + builder.imageUrl + "|" + builder.link);
        // Nine item elements go in but the first has no enclosure, so it is dropped, leaving 8.
        // The image's own title also does not replace the channel title.
        assertEquals(8, items.size());
        AudioItem ab = items.get(0);
        // The CDATA title arrives unescaped. itunes:summary stands in for a missing description,
        // the item's author beats the feed's, the channel title becomes the album, and no duration
        // tag gives 0.
        assertEquals("A & B|Only a summary|http://host/ab.mp3|Item Author|Show|0",
                ab.title + "|" + ab.description + "|" + ab.uri + "|" + ab.artist + "|" + ab.album + "|" + ab.duration);
        assertEquals(TrackType.FILE, ab.type);
        int[] seconds = new int[7];
        for (int i = 0; i < 7; i++) {
            seconds[i] = items.get(i + 1).duration;
        }
        // Traced: 1:02:03 gives 3600+120+3 = 3723, 4:05 gives 240+5 = 245, and 90 stays 90. 12.5
        // loses its fraction to give 12. Empty, non-numeric and four-part forms all give 0.
        assertEquals("[3723, 245, 90, 12, 0, 0, 0]", java.util.Arrays.toString(seconds));
        assertEquals("Feed Author", items.get(1).artist);
    }

    @Test
    public void stationPlaylistsGiveTheirStreams() throws IOException {
        // Entries are ordered by their number, not by line order, so File1 comes first though
        // written second. CRLF endings parse too. An entry with no Title takes the station name,
        // and every entry takes the station description.
        List<AudioItem> pls = PlaylistBuilder.parseStationPlaylist("[playlist]\nNumberOfEntries=2\n"
                + "File2=http://host:8000/backup\r\nFile1=http://host:8000/live\nTitle1=Main\nLength1=-1\nVersion=2\n",
                "http://host/station.pls", "Station", "About");
        assertEquals("http://host:8000/live Main, http://host:8000/backup Station",
                pls.get(0).uri + " " + pls.get(0).title + ", " + pls.get(1).uri + " " + pls.get(1).title);
        assertTrue(pls.get(1).type.isLiveStream());
        assertEquals("About", pls.get(1).description);

        // Blank lines and # comments are skipped, and EXTINF names the url that follows it. The
        // relative path low/b is resolved against the playlist's own directory, radio/, not
        // against the host root.
        List<AudioItem> m3u = PlaylistBuilder.parseStationPlaylist("#EXTM3U\n\n#EXTINF:-1,Named\nhttp://other/a\n"
                + "# a comment\nlow/b\n", "http://host/radio/station.m3u", "Station", "About");
        assertEquals("http://other/a Named, http://host/radio/low/b Station",
                m3u.get(0).uri + " " + m3u.get(0).title + ", " + m3u.get(1).uri + " " + m3u.get(1).title);
    }

    @Test
    public void unreadableSourcesAreRejected() {
        // Each pair names the parser and its input. A page without rss, truncated XML, a pls with
        // no entries and a bare m3u header must all throw IOException. fail throws an
        // AssertionError, which the catch does not take, so any successful parse fails the test.
        String[][] sources = {
            {"feed", "<html><body>Not found</body></html>"},
            {"feed", "<rss><channel><title>Cut off"},
            {"station", "[playlist]\nNumberOfEntries=0\n"},
            {"station", "#EXTM3U\n"},
        };
        for (String[] source : sources) {
            try {
                if (source[0].equals("feed")) {
                    PlaylistBuilder.parseFeed(new ByteArrayInputStream(source[1].getBytes(StandardCharsets.UTF_8)),
                            new PlaylistBuilder("id", null), new ArrayList<AudioItem>());
                } else {
                    PlaylistBuilder.parseStationPlaylist(source[1], "http://host/s.pls", "S", "");
                }
                fail("read " + source[1]);
            } catch (IOException expected) {
                // Unreadable.
            }
        }
    }

    @Test
    public void plainEntriesBecomeOneItemEachWithoutAFetch() {
        // Nothing listens on the stand-in server's port here: plain entries need no fetch.
        PlaylistBuilder builder = new PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The classNameSuffix asserted below is the part of this id before the slash.
        builder.id = "Screen_1/list";
        // The four arrays run in parallel, one index per track: uri, title, description and type.
        Playlist playlist = builder.addTracks(
                new String[] {"http://localhost:8099/stream", "http://localhost:8099/podcast1/episode1.wav", "sounds/a.mp3"},
                new String[] {"Live", "Episode", "Asset"}, new String[] {"d1", "d2", "d3"},
                new String[] {"stream", "file", "asset"}).build();

        assertEquals(3, playlist.size());
        AudioItem live = playlist.getItem(0);
        AudioItem file = playlist.getItem(1);
        AudioItem asset = playlist.getItem(2);
        // A stream is stream-only and shared by uri, a remote file is downloadable, and an asset
        // is local and neither downloadable nor shared.
        assertTrue(live.isStreamOnly() && !live.isDownloadable() && live.shouldShareUri());
        assertTrue(file.isRemote() && file.isDownloadable() && !file.type.isLiveStream());
        assertTrue(asset.isAsset() && asset.isLocal() && !asset.isDownloadable() && !asset.shouldShareUri());
        assertEquals("Asset|d3", asset.title + "|" + asset.description);
        assertEquals("Screen_1", playlist.classNameSuffix);
        assertEquals(0, playlist.getCurrentIndex());

        // The data position must be reset to 0 after writing, or createFromParcel would read from
        // the end of the data.
        Parcel parcel = Parcel.obtain();
        asset.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(AudioItem.areSame(asset, AudioItem.CREATOR.createFromParcel(parcel)));
        assertFalse(AudioItem.areSame(asset, AudioItem.empty()));

        // A declared stream whose path ends in .pls is still a PLAYLIST, even with a query string
        // after it.
        assertEquals(TrackType.PLAYLIST, TrackType.of("stream", "http://host/live.pls?x=1"));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Shoutcastradio_1588376965_93d3e4da99_track_types, R.array.Shoutcastradio_1588376965_93d3e4da99_track_files));
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // The empty title and description arrays are accepted for three uris.
        Playlist playlist = new PlaylistBuilder("id", "t").addTracks(new String[] {"a", "b", "c"},
                new String[0], new String[0], new String[] {"asset", "asset", "asset"}).build();
        // At the last index with repeat off, a manual next returns false and the index stays at 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK makes an automatic next replay index 2. ALL_TRACKS then wraps next from 2 to 0
        // and previous from 0 back to 2.
        assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // Over 20 automatic moves, shuffle always lands on a valid index that differs from the one
        // before.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.getCurrentIndex() != before);
        }
        // Index 7 is out of range for three items: the test only requires that whatever index
        // results counts as current. getItem returns null past the end.
        playlist.setCurrentIndex(7);
        assertTrue(playlist.isCurrentIndex(playlist.getCurrentIndex()));
        assertEquals(null, playlist.getItem(3));
    }
}
