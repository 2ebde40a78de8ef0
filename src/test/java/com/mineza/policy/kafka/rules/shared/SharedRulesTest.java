/*
 * The building blocks the policies share are tested on their own here, without a policy:
 * NumberRule is run against a truth table for each operator, EnumValueRule and BooleanRule against
 * their expected values, TopicScopeFilter against whole-name matching and bad regexes, and
 * PolicyViolationResponses.fromRequest against a real ProduceRequest built by StandInGateway.
 */
package com.mineza.policy.kafka.rules.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.kafka.rules.shared.enforcement.PolicyViolationResponses;
import com.mineza.policy.kafka.rules.shared.policy.TopicScopeFilter;
import com.mineza.policy.kafka.rules.shared.rule.BooleanRule;
import com.mineza.policy.kafka.rules.shared.rule.EnumValueRule;
import com.mineza.policy.kafka.rules.shared.rule.NumberRule;
import com.mineza.policy.kafka.rules.shared.rule.NumericOperator;
import com.mineza.policy.kafka.rules.shared.validation.RuleAction;
import com.mineza.policy.kafka.rules.shared.validation.RuleViolation;

import gateway.StandInGateway;

import java.util.List;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.requests.ProduceResponse;
import org.junit.jupiter.api.Test;

class SharedRulesTest {

    @Test
    void numberRuleRejectsTheRangeItsOperatorNames() {
        // A fresh rule has neither operator nor threshold, so isValid passes any value.
        NumberRule<Integer> rule = new NumberRule<>();
        assertTrue(rule.isValid(2048), "no operator and no threshold passes");
        rule.setOperator(NumericOperator.GT);
        assertTrue(rule.isValid(2048), "no threshold passes");
        rule.setThreshold(1024);

        // value below, equal to and above the threshold, for each operator
        int[] values = { 1023, 1024, 1025 };
        // Rows are in NumericOperator's declaration order because the loop below indexes them by
        // ordinal; for example GT with 1025 gives 1025 > 1024, so the condition holds and the rule
        // fails (false), while 1023 and 1024 pass.
        boolean[][] valid = {
            { true, true, false }, // GT
            { true, false, false }, // GTE
            { false, true, true }, // LT
            { false, false, true }, // LTE
            { true, false, true } // EQ
        };
        // values() returns the constants in declaration order, so reordering the enum would
        // misalign this table.
        for (NumericOperator operator : NumericOperator.values()) {
            rule.setOperator(operator);
            for (int i = 0; i < values.length; i++) {
                assertEquals(valid[operator.ordinal()][i], rule.isValid(values[i]), operator + " " + values[i]);
            }
        }
    }

    @Test
    void enumAndBooleanRulesPassOnlyTheExpectedValue() {
        // CompressionType is used as the enum here because it is the codec that the produce rules
        // check.
        EnumValueRule<CompressionType> compression = new EnumValueRule<>();
        assertTrue(compression.isValid(CompressionType.GZIP), "no expected value passes");
        compression.setExpected(CompressionType.LZ4);
        assertTrue(compression.isValid(CompressionType.LZ4));
        assertFalse(compression.isValid(CompressionType.GZIP));

        BooleanRule idempotence = new BooleanRule();
        assertTrue(idempotence.isValid(false), "no expected value passes");
        idempotence.setExpected(true);
        assertTrue(idempotence.isValid(true));
        assertFalse(idempotence.isValid(false));
    }

    @Test
    void topicFilterMatchesWholeNamesAndRefusesBadPatterns() {
        TopicScopeFilter filter = new TopicScopeFilter(List.of("orders", "audit-.*"));
        assertFalse(filter.isEmpty());
        // A null context works here only because a non-empty name skips the registry lookup, so
        // Uuid.ZERO_UUID is never looked up.
        assertTrue(filter.matches(Uuid.ZERO_UUID, "orders", null));
        assertTrue(filter.matches(Uuid.ZERO_UUID, "audit-eu", null));
        // Matcher.matches needs the whole name to match, so the pattern orders does not accept
        // orders-eu.
        assertFalse(filter.matches(Uuid.ZERO_UUID, "orders-eu", null), "a partial match is no match");

        // A null list of patterns gives an empty filter rather than an error.
        assertTrue(new TopicScopeFilter(null).isEmpty());
        // An unclosed group makes Pattern.compile throw PatternSyntaxException, which the
        // constructor wraps as IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new TopicScopeFilter(List.of("orders(")));
    }

    @Test
    void violationResponseAnswersEachPartitionWithTheForbidMessages() throws Exception {
        // %d takes the acks value; the two partitions let the test check that each one gets the
        // error.
        String request = "{'acks':%d,'topics':[{'name':'orders','partitions':[{'index':0,'batches':[{'records':[{'value':'a'}]}]},{'index':1,'batches':[{'records':[{'value':'b'}]}]}]}]}";
        // The LOG violation sits between the two FORBID ones to show it is dropped while the order
        // of the rest is kept.
        List<RuleViolation> violations = List.of(
            new RuleViolation(RuleAction.FORBID, "acks=1 EQ 1"),
            new RuleViolation(RuleAction.LOG, "idempotent=false"),
            new RuleViolation(RuleAction.FORBID, "timestamp_type=LOG_APPEND_TIME")
        );

        ProduceResponse response = (ProduceResponse) PolicyViolationResponses.fromRequest(
            StandInGateway.request(request.formatted(1).replace('\'', '"')),
            violations
        );
        List<ProduceResponseData.PartitionProduceResponse> partitions = response.data().responses().find("orders").partitionResponses();
        assertEquals(2, partitions.size());
        for (ProduceResponseData.PartitionProduceResponse partition : partitions) {
            assertEquals(Errors.POLICY_VIOLATION.code(), partition.errorCode());
            // The two FORBID messages are joined with "; " in list order, and the LOG message is
            // left out.
            assertEquals("acks=1 EQ 1; timestamp_type=LOG_APPEND_TIME", partition.errorMessage());
        }

        // With acks=0 the request expects no response, so fromRequest returns null.
        assertNull(PolicyViolationResponses.fromRequest(StandInGateway.request(request.formatted(0).replace('\'', '"')), violations));
    }
}
