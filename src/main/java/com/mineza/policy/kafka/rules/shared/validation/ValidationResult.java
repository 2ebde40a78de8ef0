package com.mineza.policy.kafka.rules.shared.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Violations collected while validating one request, in the order they were added.
 */
public class ValidationResult {

    private final List<RuleViolation> violations = new ArrayList<>();

    public void add(final RuleViolation violation) {
        violations.add(violation);
    }

    /**
     * Returns the live list, not a copy. Changing it changes this result.
     */
    public List<RuleViolation> violations() {
        return violations;
    }

    /** Returns {@code true} when any violation asks for FORBID. */
    public boolean hasForbid() {
        // An empty result has no FORBID.
        return violations.stream().anyMatch(v -> v.action() == RuleAction.FORBID);
    }
}
