package com.daldelin.artists.mod.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The client's image-fetch demand: the paintings it wants images for, the requests in flight, and
 * the unavailable set that stays out of the wanted set until its metadata arrives again. Pure
 * bookkeeping; sending is left to the caller.
 */
final class ImageRequests {
    /** Concurrent requests. */
    static final int MAX_IN_FLIGHT = 8;
    /** Total request budget per second. */
    static final int MAX_PER_SECOND = 60;
    /** Progress timeout, not completion timeout: any progress keeps in-flight requests alive. */
    static final long RESPONSE_TIMEOUT_MS = 10_000;

    // id -> earliest send time (0 = as soon as the request budget allows)
    private final Map<UUID, Long> wanted = new HashMap<>();
    // id -> send time
    private final Map<UUID, Long> inFlight = new HashMap<>();
    // ids the server answered unavailable: out of the wanted set until their metadata arrives
    private final Set<UUID> unavailable = new HashSet<>();
    // most recent progress on any request
    private long progressAt;
    // shared per-second request budget
    private long window = -1;
    /**
     * Counts sends in the whole second held by window; -1 forces a reset on the first pump.
     */
    private int sentInWindow;

    /** Wants an image; in-flight and unavailable ids are not re-wanted. */
    void want(UUID id) {
        // putIfAbsent keeps an existing retry time, so wanting again does not cut a parked retry
        // short.
        if (!inFlight.containsKey(id) && !unavailable.contains(id)) wanted.putIfAbsent(id, 0L);
    }

    /** Fresh metadata makes an unavailable painting wantable again. */
    void metadata(UUID id) {
        unavailable.remove(id);
    }

    /** Records progress, which postpones every in-flight timeout. */
    void progress(long now) {
        progressAt = now;
    }

    /** A completed or malformed reply: no retry. */
    void done(UUID id) {
        inFlight.remove(id);
        wanted.remove(id);
    }

    /** A retryable failure: still wanted, parked until the given instant. */
    void retryAt(UUID id, long at) {
        inFlight.remove(id);
        // Clearing unavailable lets a retry override an earlier unavailable answer.
        unavailable.remove(id);
        wanted.put(id, at);
    }

    /** Demoted out of the retry loop until metadata makes the painting available again. */
    void unavailable(UUID id) {
        inFlight.remove(id);
        wanted.remove(id);
        unavailable.add(id);
    }

    /** A painting leaving visibility. */
    void forget(UUID id) {
        inFlight.remove(id);
        wanted.remove(id);
        unavailable.remove(id);
    }

    /** A world swap or disconnect: all demand is dropped. */
    void clear() {
        wanted.clear();
        inFlight.clear();
        unavailable.clear();
        progressAt = 0;
        window = -1;
        sentInWindow = 0;
    }

    boolean isInFlight(UUID id) {
        return inFlight.containsKey(id);
    }

    boolean isWanted(UUID id) {
        return wanted.containsKey(id);
    }

    int inFlightCount() {
        return inFlight.size();
    }

    /**
     * A request with no progress for the timeout since it was sent or since the last progress
     * times out and is wanted again right away.
     */
    void expire(long now) {
        Iterator<Map.Entry<UUID, Long>> it = inFlight.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            // The deadline runs from the later of send time and last progress. Sent at 0 with
            // progress at 8000, the request lives until now passes 18000. Progress is shared, so
            // any reply keeps every request alive.
            if (now - Math.max(entry.getValue(), progressAt) <= RESPONSE_TIMEOUT_MS) continue;
            it.remove();
            wanted.put(entry.getKey(), 0L);
        }
    }

    /**
     * Sends due demand within range, nearest first, inside the {@link #MAX_IN_FLIGHT} and
     * {@link #MAX_PER_SECOND} bounds. Requests already sent are not aborted.
     */
    void pump(long now, double maxDistanceSq, Distance squaredDistance, Sender send) {
        if (wanted.isEmpty() || inFlight.size() >= MAX_IN_FLIGHT) return;
        // Windows are aligned to whole seconds of now, so 12_999 and 13_000 fall in different
        // windows, and up to 120 sends can land a few milliseconds apart across a boundary.
        long second = now / 1000;
        if (second != window) {
            window = second;
            sentInWindow = 0;
        }
        if (sentInWindow >= MAX_PER_SECOND) return;

        List<Map.Entry<UUID, Double>> ready = new ArrayList<>();
        Iterator<Map.Entry<UUID, Long>> it = wanted.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> entry = it.next();
            double distance = squaredDistance.squared(entry.getKey());
            // Untracked ids are dropped whether or not they are due.
            if (Double.isNaN(distance)) { // no longer tracked: drop
                it.remove();
                continue;
            }
            if (entry.getValue() <= now && distance <= maxDistanceSq) {
                ready.add(Map.entry(entry.getKey(), distance));
            }
        }
        // Sorted nearest first; due entries out of range stay wanted for a later pump.
        ready.sort(Map.Entry.comparingByValue());

        for (Map.Entry<UUID, Double> entry : ready) {
            if (inFlight.size() >= MAX_IN_FLIGHT || sentInWindow >= MAX_PER_SECOND) break;
            // The failed id and every farther one stay wanted, and the failure uses none of the
            // per-second budget.
            if (!send.send(entry.getKey())) break; // send failed: hold demand for the next pump
            sentInWindow++;
            wanted.remove(entry.getKey());
            // The send time starts this request's timeout.
            inFlight.put(entry.getKey(), now);
        }
    }

    /** Squared distance to the eye, or {@code NaN} for a painting no longer tracked. */
    @FunctionalInterface
    interface Distance {
        double squared(UUID id);
    }

    @FunctionalInterface
    interface Sender {
        /**
         * False means the send failed; pump stops for this call.
         */
        boolean send(UUID id);
    }
}
