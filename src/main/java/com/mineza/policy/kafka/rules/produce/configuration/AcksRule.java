package com.mineza.policy.kafka.rules.produce.configuration;

import com.mineza.policy.kafka.rules.shared.rule.NumericOperator;
import com.mineza.policy.kafka.rules.shared.validation.RuleAction;

import lombok.Getter;
import lombok.Setter;

/**
 * Rule on the producer acks value; isValid compares the acks value against threshold with
 * operator, and a match means the rule fails.
 */
@Getter
@Setter
public class AcksRule {

    private NumericOperator operator;
    private Integer threshold;
    private RuleAction action;
    /**
     * Short rather than Integer, unlike threshold; null means no override.
     */
    private Short overrideValue;

    /**
     * Returns {@code true} when the supplied acks value passes the rule.
     *
     * <p>A rule without an {@code operator} or without a {@code threshold} always
     * passes. Otherwise the rule fails when {@code value operator threshold} holds.
     */
    public boolean isValid(int value) {
        if (operator == null || threshold == null) {
            return true;
        }
        boolean conditionMet = switch (operator) {
            case GT -> value > threshold;
            case GTE -> value >= threshold;
            case LT -> value < threshold;
            case LTE -> value <= threshold;
            case EQ -> value == threshold;
        };
        // Inverted because the operator describes the rejected range, e.g. GT with threshold 0
        // rejects acks 1 but accepts 0.
        return !conditionMet;
    }
}
