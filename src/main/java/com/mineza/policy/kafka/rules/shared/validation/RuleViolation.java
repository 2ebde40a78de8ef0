package com.mineza.policy.kafka.rules.shared.validation;

/**
 * One failed rule: the action it asks for and a message that describes the failing value.
 */
public record RuleViolation(RuleAction action, String message) {}
