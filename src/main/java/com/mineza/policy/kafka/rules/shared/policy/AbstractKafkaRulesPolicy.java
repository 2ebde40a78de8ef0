package com.mineza.policy.kafka.rules.shared.policy;

import java.util.List;

/**
 * Base of the Kafka rules policies: holds the topic scope built from the configured patterns.
 */
public abstract class AbstractKafkaRulesPolicy {

    protected final TopicScopeFilter topicScopeFilter;

    /**
     * Patterns compile here, so a bad regex fails construction with IllegalArgumentException.
     */
    protected AbstractKafkaRulesPolicy(final List<String> topicPatterns) {
        this.topicScopeFilter = new TopicScopeFilter(topicPatterns);
    }
}
