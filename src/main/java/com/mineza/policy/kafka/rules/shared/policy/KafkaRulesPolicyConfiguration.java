package com.mineza.policy.kafka.rules.shared.policy;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuration shared by the Kafka rules policies: the topics they apply to, as regexes that must
 * match the whole topic name. No patterns means every topic.
 */
@Getter
@Setter
public class KafkaRulesPolicyConfiguration {

    /**
     * May be null. TopicScopeFilter treats null as an empty list.
     */
    private List<String> topicPatterns;
}
