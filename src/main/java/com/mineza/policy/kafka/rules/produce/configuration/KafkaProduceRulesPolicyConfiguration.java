package com.mineza.policy.kafka.rules.produce.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mineza.policy.kafka.rules.shared.policy.KafkaRulesPolicyConfiguration;
import com.mineza.policy.kafka.rules.shared.rule.BooleanRule;
import com.mineza.policy.kafka.rules.shared.rule.NumberRule;

import io.gravitee.policy.api.PolicyConfiguration;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Produce-side rules added to the shared Kafka rules configuration; any rule left null is simply
 * absent.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class KafkaProduceRulesPolicyConfiguration extends KafkaRulesPolicyConfiguration implements PolicyConfiguration {

    /** {@code acks}: how many brokers must acknowledge a write. */
    private AcksRule acks;

    /** {@code batch.size}: bounds on the producer batch size. */
    private NumberRule<Integer> batchSize;

    /** {@code message.timestamp.type}: which timestamp the broker records. */
    private TimestampTypeRule timestampType;

    /** {@code enable.idempotence}: whether the producer must be idempotent. */
    private BooleanRule idempotence;

    /** Rules for required or forbidden headers, by name pattern. */
    private List<HeaderRule> headers;

    /** {@code compression.type}: the record batch compression codec. */
    private CompressionTypeRule compression;
}
