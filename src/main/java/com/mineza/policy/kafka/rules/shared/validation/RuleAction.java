package com.mineza.policy.kafka.rules.shared.validation;

/**
 * What the policy does when a rule fails.
 */
public enum RuleAction {
    /**
     * hasForbid and fromRequest act only on FORBID.
     */
    FORBID,
    OVERRIDE,
    THROTTLE,
    LOG
}
