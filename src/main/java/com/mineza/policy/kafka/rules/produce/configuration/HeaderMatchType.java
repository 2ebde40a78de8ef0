/*
 * Lists whether a header rule requires or forbids headers matching its pattern.
 */
package com.mineza.policy.kafka.rules.produce.configuration;

public enum HeaderMatchType {
    REQUIRED,
    FORBIDDEN
}
