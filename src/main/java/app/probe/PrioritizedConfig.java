/*
 * Pairs a proxy config with a mutable integer priority, so configs can be sorted by priority.
 */
package app.probe;

import app.config.ProxyConfig;

public final class PrioritizedConfig implements Comparable<PrioritizedConfig> {
        public final ProxyConfig config;
        public volatile int priority;
        public PrioritizedConfig(ProxyConfig config, int priority) {
            this.config = config;
            this.priority = priority;
        }
        @Override
        public final int compareTo(PrioritizedConfig o) {
            // Ascending order: priority 1 sorts before 5, and equal priorities compare as 0.
            return Integer.compare(priority, o.priority);
        }
    }
