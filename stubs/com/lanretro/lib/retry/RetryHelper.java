// Stand-in for the framework library: pauses between retries that double up to a maximum.
package com.lanretro.lib.retry;

import com.lanretro.lib.flex.FlexMap;

public final class RetryHelper {
    private final int pause;
    private final int maxPause;

    private RetryHelper(final int pause, final int maxPause) {
        this.pause = pause;
        this.maxPause = maxPause;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Backoff newBackoff() {
        return new Backoff(pause, maxPause);
    }

    public static final class Builder {
        private int pause = 1000;
        private int maxPause = 60000;

        /**
         * Reads retry_pause and retry_max_pause, both in milliseconds.
         */
        public Builder standardSettings(final FlexMap settings) {
            pause = settings.getPositiveInteger("retry_pause", pause);
            maxPause = settings.getPositiveInteger("retry_max_pause", maxPause);
            return this;
        }

        public RetryHelper build() {
            return new RetryHelper(pause, maxPause);
        }
    }

    public static final class Backoff {
        private final long maxPause;
        private long next;

        private Backoff(final long pause, final long maxPause) {
            this.next = pause;
            this.maxPause = maxPause;
        }

        /**
         * The first pause, then twice the one before, never more than the maximum.
         */
        public long nextPauseMillis() {
            final long pause = Math.min(next, maxPause);
            next = Math.min(pause * 2, maxPause);
            return pause;
        }
    }
}
