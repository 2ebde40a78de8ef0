package com.mineza.policy.kafka.rules.shared.rule;

import com.mineza.policy.kafka.rules.shared.validation.RuleAction;

import lombok.Getter;
import lombok.Setter;

/**
 * Rule that expects one enum value; a rule without an expected value always passes.
 */
@Getter
@Setter
public class EnumValueRule<E extends Enum<E>> {

    private E expected;
    private RuleAction action;

    /** Returns {@code true} when {@code actual} is the expected value or none is expected. */
    public boolean isValid(final E actual) {
        // Enum constants are single instances, so == compares identity. A null actual fails when a
        // value is expected.
        return expected == null || expected == actual;
    }
}
