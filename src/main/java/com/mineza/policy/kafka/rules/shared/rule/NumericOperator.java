package com.mineza.policy.kafka.rules.shared.rule;

/**
 * Comparison between a value and a rule's threshold; it names the rejected range.
 */
public enum NumericOperator {
    /**
     * SharedRulesTest indexes its expected table by ordinal, so keep this order.
     */
    GT,
    GTE,
    LT,
    LTE,
    EQ
}
