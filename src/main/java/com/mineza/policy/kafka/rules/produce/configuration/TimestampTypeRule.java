/*
 * Binds the shared enum-value rule to the policy-owned timestamp-type values.
 */
package com.mineza.policy.kafka.rules.produce.configuration;

import com.mineza.policy.kafka.rules.shared.rule.EnumValueRule;

public class TimestampTypeRule extends EnumValueRule<TimestampTypeValue> {}
