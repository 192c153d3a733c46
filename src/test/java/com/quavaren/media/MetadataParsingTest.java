/*
 * Checks how stream text becomes a Song, how an ad-slot script becomes a DfpAd, and that TritonAd
 * equality looks inside nested Bundles.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataParsingTest {

    @Test
    public void streamTitleBecomesASongByTheStreamsDelimiterAndOrder() {
        // The text is split at the first delimiter only; with true the artist comes first, so the
        // rest, Paper Boats - Live, is the title.
        Song song = Song.createFromMetadata("Ada Moss - Paper Boats - Live", 7, "Main", " - ", true);
        assertEquals("Ada Moss", song.getArtistName());
        assertEquals("Paper Boats - Live", song.getTitle());
        // With false the order flips, and the part before the delimiter is the title.
        song = Song.createFromMetadata("Paper Boats / Ada Moss", 7, "Main", " / ", false);
        assertEquals("Ada Moss", song.getArtistName());
        assertEquals("Paper Boats", song.getTitle());
        // Text with no delimiter gives an empty artist and the trimmed text as the title; empty
        // text gives no song at all.
        song = Song.createFromMetadata(" Station ID ", 7, "Main", " - ", true);
        assertEquals("", song.getArtistName());
        assertEquals("Station ID", song.getTitle());
        assertNull(Song.createFromMetadata("", 7, "Main", " - ", true));
    }

    @Test
    public void dfpSlotIsParsedWithItsSizeAndCart() {
        DfpAd ad = DfpAd.parseFeed("googletag.defineSlot('/station/live', [300, 250]).setTargeting('cart', ['4711'])", "Main", 7);
        assertEquals("/station/live", ad.getAdUnit());
        // The size is the text between the brackets, kept as one string.
        assertEquals("300, 250", ad.getSize());
        assertEquals("4711", ad.getCart());
        // A slot without setTargeting has a null cart, and text with no defineSlot call yields no
        // ad.
        assertNull(DfpAd.parseFeed("googletag.defineSlot('/x', [320, 50])", "Main", 7).getCart());
        assertNull(DfpAd.parseFeed("StreamTitle='A - B';", "Main", 7));
    }

    @Test
    public void tritonAdsWithEqualNestedCuePointsAreEqualAndHashAlike() {
        // Each pass builds fresh Bundles, so the two ads share no objects and equality must
        // compare the nested ad Bundle by its content.
        Bundle[] cues = new Bundle[2];
        for (int i = 0; i < 2; i++) {
            Bundle ad = new Bundle();
            ad.putInt("ad_duration", 30);
            cues[i] = new Bundle();
            cues[i].putString("cue_title", "Spot");
            cues[i].putBundle("ad", ad);
        }
        TritonAd one = new TritonAd(cues[0], "Main", 7);
        TritonAd two = new TritonAd(cues[1], "Main", 7);
        assertEquals(one, two);
        assertEquals(one.hashCode(), two.hashCode());
    }
}
