package com.mineza.policy.kafka.rules.shared.rule;

import com.mineza.policy.kafka.rules.shared.validation.RuleAction;

import lombok.Getter;
import lombok.Setter;

/**
 * Rule on a numeric value; isValid compares the value against threshold with operator, and a
 * match means the rule fails. throttleMs is null when the policy's default delay applies.
 */
@Getter
@Setter
public class NumberRule<T extends Number & Comparable<T>> {

    private NumericOperator operator;
    private T threshold;
    private RuleAction action;
    private Integer throttleMs;

    /**
     * Returns {@code true} when the supplied value passes the rule.
     *
     * <p>A rule without an {@code operator} or without a {@code threshold} always
     * passes. Otherwise the rule fails when {@code value operator threshold} holds.
     */
    public boolean isValid(final T value) {
        // Both must be set; a rule with only one of them passes everything.
        if (operator == null || threshold == null) {
            return true;
        }
        // When the rule is configured, a null value throws NullPointerException here.
        int comparison = value.compareTo(threshold);
        // The switch lists every NumericOperator, so a new constant will not compile without a
        // case. Example: GT with threshold 1024 fails 1025 and passes 1024.
        boolean conditionMet = switch (operator) {
            case GT -> comparison > 0;
            case GTE -> comparison >= 0;
            case LT -> comparison < 0;
            case LTE -> comparison <= 0;
            case EQ -> comparison == 0;
        };
        return !conditionMet;
    }
}
