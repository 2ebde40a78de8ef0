package com.mineza.policy.kafka.rules.shared.rule;

import com.mineza.policy.kafka.rules.shared.validation.RuleAction;

import lombok.Getter;
import lombok.Setter;

/**
 * Rule that expects a flag to be true or false; a rule without an expected value always passes.
 */
@Getter
@Setter
public class BooleanRule {

    private Boolean expected;
    private RuleAction action;

    /** Returns {@code true} when {@code actual} is the expected value or none is expected. */
    public boolean isValid(final boolean actual) {
        // expected is unboxed here, and the null check comes first so this never throws.
        return expected == null || expected == actual;
    }
}
