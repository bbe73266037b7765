/*
 * Checks how the track database stores fixes. Equal fixes from one provider share a location row,
 * while every fix adds a visit row. Visits in a row merge only when no other track's visit came
 * between them. Deleting a track removes its visits but leaves location rows that another track
 * still uses.
 */
package com.dorrilin.trackmylocations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.track.GeoFix;
import app.track.db.LocationVisit;
import app.track.db.TrackPoint;

import java.util.List;

import org.junit.Test;

public class TrackDatabaseTest extends AppTestBase {

    @Test
    public void equalFixesShareALocationPerProvider() {
        long id = track(1000, 9000L);
        fix(id, 1000, 48100000, 11500000, 5f);
        fix(id, 2000, 48100000, 11500000, 9f);
        // Same coordinates, but with provider 1, which the fix helper does not use, so a second
        // location row is made: 2 locations and 3 visits.
        trackDb.saveLocation(new GeoFix(1, 3000, 48100000, 11500000), id);
        awaitAddresses();
        assertEquals(2, count("location"));
        assertEquals(3, count("visit"));
        // a reused location keeps its first accuracy
        assertEquals(5f, trackDb.getTrackPoints(id).get(0).accuracy, 0f);
        // The last location is the newest fix, the provider-1 one at time 3000.
        assertEquals(3000, trackDb.getLastLocation(id).time);
        assertEquals(1, trackDb.getLastLocation(id).provider);
    }

    @Test
    public void visitsMergeOnlyWhenNothingCameBetween() {
        long first = track(1000, 9000L);
        // The second track is made so that its fix at 1500 falls between the first track's fixes
        // at 1000 and 2000.
        long other = track(1500, 9000L);
        fix(first, 1000, 48100000, 11500000, 5f);
        fix(other, 1500, 47000000, 8000000, 5f);
        fix(first, 2000, 48100000, 11500000, 5f);
        fix(first, 3000, 48100000, 11500000, 5f);
        fix(first, 4000, 48200000, 11600000, 5f);

        List<TrackPoint> points = trackDb.getTrackPoints(first);
        // Two points: the shared coordinates, and the moved fix at 4000.
        assertEquals(2, points.size());
        // visit 1, then visits 3 and 4 (in a row): another track's visit 2 came between
        assertEquals(2, points.get(0).visits.size());
        assertEquals(1000, points.get(0).visits.get(0).timeTill);
        assertEquals(2000, points.get(0).visits.get(1).timeFrom);
        assertEquals(3000, points.get(0).visits.get(1).timeTill);

        List<LocationVisit> segments = trackDb.getTrackVisitSegments(first);
        // A segment is not split by the other track's visit: the first segment spans 1000 to 3000,
        // and the fix at 4000 makes the second.
        assertEquals(2, segments.size());
        assertEquals(1000, segments.get(0).timeFrom);
        assertEquals(3000, segments.get(0).timeTill);
    }

    @Test
    public void deletingATrackKeepsLocationsAndOtherTracks() {
        long first = track(1000, 9000L);
        long second = track(2000, 9000L);
        fix(first, 1000, 48100000, 11500000, 5f);
        fix(second, 2000, 48100000, 11500000, 5f);
        // Both tracks used the same coordinates, so the one location row stays, still referenced
        // by the second track's visit.
        trackDb.deleteTrack(first);
        assertEquals(1, trackDb.getTracks().size());
        assertEquals(1, count("visit"));
        assertEquals(1, count("location"));
        assertFalse(trackDb.getTrackPoints(second).isEmpty());
    }
}
