package com.mineza.policy.kafka.rules.shared.enforcement;

import com.mineza.policy.kafka.rules.shared.validation.RuleAction;
import com.mineza.policy.kafka.rules.shared.validation.RuleViolation;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

/**
 * Builds the response that rejects a request for its FORBID violations.
 */
public final class PolicyViolationResponses {

    /**
     * Utility class; it has only static methods.
     */
    private PolicyViolationResponses() {}

    /**
     * Returns the request's own error response, with POLICY_VIOLATION and the FORBID messages for
     * each of its partitions, or {@code null} when the request has no response (a PRODUCE with
     * acks=0).
     */
    public static AbstractResponse fromRequest(final AbstractRequest request, final List<RuleViolation> violations) {
        // Only FORBID messages are kept, in list order, joined with "; ". A list without FORBID
        // gives an empty message.
        String message = violations
            .stream()
            .filter(v -> v.action() == RuleAction.FORBID)
            .map(RuleViolation::message)
            .collect(Collectors.joining("; "));
        // Kafka's getErrorResponse turns the exception into POLICY_VIOLATION for every partition
        // the request names.
        return request.getErrorResponse(new PolicyViolationException(message));
    }
}
