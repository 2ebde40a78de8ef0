package com.mineza.policy.kafka.rules.produce.configuration;

import com.mineza.policy.kafka.rules.shared.validation.RuleAction;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class HeaderRule {

    /** Whether matching headers are required or forbidden. */
    private HeaderMatchType matchType;

    /** Pattern matched against header names. */
    private String namePattern;

    /**
     * Action applied when the header condition is not satisfied.
     */
    private RuleAction action;
}
