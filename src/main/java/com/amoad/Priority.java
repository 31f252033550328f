package com.amoad;

/**
 * A priority level. {@link RingBlockingQueue} takes the {@link Prioritized} element with the
 * highest level first.
 */
final class Priority {

    private final int level;

    Priority(int level) {
        this.level = level;
    }

    int getLevel() {
        return level;
    }

    /**
     * An element that carries its priority.
     */
    static class Prioritized {
        final Priority priority;

        Prioritized(Priority priority) {
            this.priority = priority;
        }
    }
}
