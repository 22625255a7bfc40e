package com.melrator.stream.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Waits for work that other threads hand to the main looper: Retrofit's and rx's callbacks, bus
 * posts from background threads, Picasso. Runs the main looper, lets its clock follow the time that
 * passes, and checks the condition between rounds.
 */
public final class MainLooper {

    private static final long STEP_MS = 10;

    private MainLooper() {
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 10_000);
    }

    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        for (long waited = 0; ; waited += STEP_MS) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (waited >= timeoutMs) {
                throw new AssertionError("Timed out after " + timeoutMs + " ms waiting for " + what);
            }
        }
    }

    /** Runs the main looper for about the given time, whatever happens meanwhile. */
    public static void settle(long ms) {
        for (long waited = 0; waited < ms; waited += STEP_MS) {
            step();
        }
    }

    private static void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
        looper.idleFor(Duration.ofMillis(STEP_MS));
    }
}
