/*
 * Holds a rule over Kafka compression codecs, extending the shared enum-value rule with an
 * override codec.
 */
package com.mineza.policy.kafka.rules.produce.configuration;

import com.mineza.policy.kafka.rules.shared.rule.EnumValueRule;

import lombok.Getter;
import lombok.Setter;

import org.apache.kafka.common.record.CompressionType;

@Getter
@Setter
public class CompressionTypeRule extends EnumValueRule<CompressionType> {

    private CompressionType overrideValue;
}
