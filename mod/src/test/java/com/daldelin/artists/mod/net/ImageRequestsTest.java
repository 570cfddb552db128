/*
 * Runs ImageRequests, which tracks wanted canvas images and sends fetch requests from pump.
 * Requests go nearest first and only within range. A cap limits how many are in flight and a
 * budget limits how many go each second. A failed send stops the pump. Retries wait, and
 * unavailable images are skipped until metadata comes. Silence times out in-flight requests, while
 * any progress keeps them alive.
 */
package com.daldelin.artists.mod.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The image-fetch demand: pacing, retries, timeouts and the unavailable set. */
class ImageRequestsTest {
    private final ImageRequests requests = new ImageRequests();
    /**
     * Holds squared distances, and a canvas missing here reads as NaN, which pump treats as no
     * longer tracked.
     */
    private final Map<UUID, Double> distance = new HashMap<>();
    private final List<UUID> sent = new ArrayList<>();

    private UUID canvasAt(double squaredDistance) {
        UUID id = UUID.randomUUID();
        distance.put(id, squaredDistance);
        requests.want(id);
        return id;
    }

    private void pump(long now) {
        // With 100 as the range, squared distance 400 is never sent and 0 to 9 are. Each sent id
        // is recorded, and true from add means the send worked.
        requests.pump(now, 100, id -> distance.getOrDefault(id, Double.NaN), id -> sent.add(id));
    }

    @Test
    void nearestInRangeGoFirstWithinTheInFlightCap() {
        UUID far = canvasAt(400);
        List<UUID> near = new ArrayList<>();
        // Inserting each new canvas at the front while counting down leaves near.get(i) at squared
        // distance i.
        for (int i = 9; i >= 0; i--) near.add(0, canvasAt(i));
        pump(0);
        // These are the nearest MAX_IN_FLIGHT, in order of distance.
        assertEquals(near.subList(0, ImageRequests.MAX_IN_FLIGHT), sent);
        assertTrue(requests.isWanted(far), "out of range stays wanted");

        requests.done(near.get(0));
        sent.clear();
        pump(0);
        // Finishing one request frees one slot, and near.get(8) is the nearest not yet sent, so
        // MAX_IN_FLIGHT is 8 here.
        assertEquals(List.of(near.get(8)), sent);
        distance.remove(near.get(9));
        requests.done(near.get(1));
        pump(0);
        assertFalse(requests.isWanted(near.get(9)), "an untracked canvas is dropped");
    }

    @Test
    void theBudgetIsPerSecondAndAFailedSendStopsThePump() {
        // Each of the first MAX_PER_SECOND canvases is sent at 5000 and finished at once, so only
        // the per-second budget can hold back the last one.
        for (int i = 0; i < ImageRequests.MAX_PER_SECOND + 1; i++) {
            UUID id = canvasAt(1);
            if (i < ImageRequests.MAX_PER_SECOND) {
                pump(5_000);
                requests.done(id);
            }
        }
        // 5999 is still in the second that began at 5000, and at 6000 a new second starts and the
        // last canvas goes out.
        pump(5_999);
        assertEquals(ImageRequests.MAX_PER_SECOND, sent.size());
        pump(6_000);
        assertEquals(ImageRequests.MAX_PER_SECOND + 1, sent.size());

        UUID refused = canvasAt(1);
        // The sender returns false, so the canvas stays wanted for a later pump.
        requests.pump(7_000, 100, id -> 1, id -> false);
        assertTrue(requests.isWanted(refused));
    }

    @Test
    void retriesWaitAndUnavailableWaitsForMetadata() {
        UUID id = canvasAt(1);
        pump(0);
        requests.retryAt(id, 500);
        // The retry is not yet due at 499, but it is by 1500.
        pump(499);
        assertEquals(1, sent.size());
        pump(1_500);
        assertEquals(2, sent.size());

        requests.unavailable(id);
        requests.want(id);
        // Marked unavailable, the canvas is dropped even though it was wanted again.
        pump(3_000);
        assertFalse(requests.isWanted(id));
        // After metadata arrives, wanting it again lets it be sent.
        requests.metadata(id);
        requests.want(id);
        pump(4_000);
        assertEquals(3, sent.size());
    }

    @Test
    void silenceTimesRequestsOutButAnyProgressKeepsThemAlive() {
        UUID id = canvasAt(1);
        pump(0);
        // Progress at 8000 restarts the silence clock for the requests in flight.
        requests.progress(8_000);
        // RESPONSE_TIMEOUT_MS + 1 is past the timeout from the send at 0 but not from 8000, so the
        // request stays.
        requests.expire(ImageRequests.RESPONSE_TIMEOUT_MS + 1);
        assertTrue(requests.isInFlight(id));
        requests.expire(18_001);
        assertFalse(requests.isInFlight(id));
        // A timed-out request leaves the in-flight set but stays wanted, so pump will send it
        // again.
        assertTrue(requests.isWanted(id));
    }
}
