/*
 * Each test builds a policy through StandInGateway.policy from a JSON configuration and a Kafka
 * request from JSON, then runs it once and checks what the Exchange records: the interruption (an
 * error response, a bare Errors value or null), whether the request was marked changed, how long
 * the policy took, and the request's acks and record objects afterwards. The helpers at the end
 * write requests as single-quoted JSON for one topic named orders and turn the quotes into double
 * quotes before parsing. Checks of object identity with assertSame and assertNotSame tell a
 * partition that was left alone from one that was re-encoded.
 */
package com.mineza.policy.kafka.rules.produce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gateway.StandInGateway;
import gateway.StandInGateway.Exchange;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.BaseRecords;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.Records;
import org.apache.kafka.common.requests.ApiVersionsRequest;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;
import org.junit.jupiter.api.Test;

/**
 * Each job of the policy, run as the gateway runs it: configuration read from JSON, the class that
 * plugin.properties names, a real ProduceRequest and the stand-in's contexts.
 */
class KafkaProduceRulesPolicyTest {

    /**
     * A single batch with one record and a trace-id header, so it passes a REQUIRED trace-id
     * header rule and carries no producerId.
     */
    private static final String TRACED = "{'records':[{'value':'v','headers':{'trace-id':'1'}}]}";

    @Test
    void acksForbidRejectsEachPartitionAndOverrideRewritesAcks() throws Exception {
        // GTE 0 rejects every acks value of 0 or more; for example acks=1 gives 1 GTE 0, which
        // holds, so the rule fails, while acks=-1 would pass.
        String forbid = "{'acks':{'operator':'GTE','threshold':0,'action':'FORBID'}}";
        // Two partitions, 0 and 1, each with one TRACED batch, so the rejection is expected on
        // both.
        Exchange rejected = run(forbid, produce(1, TRACED, TRACED));
        List<ProduceResponseData.PartitionProduceResponse> partitions =
            ((ProduceResponse) rejected.interruption).data().responses().find("orders").partitionResponses();
        assertEquals(2, partitions.size());
        for (ProduceResponseData.PartitionProduceResponse partition : partitions) {
            assertEquals(Errors.POLICY_VIOLATION.code(), partition.errorCode());
            // The error message is built from the failing value, the operator and the threshold,
            // here "acks=1 GTE 0".
            assertEquals("acks=1 GTE 0", partition.errorMessage());
        }
        // With acks=0 PolicyViolationResponses.fromRequest gives null, so the test expects the
        // interruption to be the bare Errors.POLICY_VIOLATION rather than a ProduceResponse.
        assertEquals(Errors.POLICY_VIOLATION, run(forbid, produce(0, TRACED)).interruption, "acks=0 has no response to fill");

        // The override value -1 is itself outside the rejected range, since -1 GTE 0 does not
        // hold.
        Exchange overridden = run("{'acks':{'operator':'GTE','threshold':0,'action':'OVERRIDE','overrideValue':-1}}", produce(1, TRACED));
        assertNull(overridden.interruption);
        assertTrue(overridden.changed);
        assertEquals(-1, produceRequest(overridden).data().acks());

        // An OVERRIDE rule with no overrideValue is expected to leave acks at 1 and not mark the
        // request changed.
        Exchange withoutValue = run("{'acks':{'operator':'GTE','threshold':0,'action':'OVERRIDE'}}", produce(1, TRACED));
        assertFalse(withoutValue.changed);
        assertEquals(1, produceRequest(withoutValue).data().acks());
    }

    @Test
    void batchSizeThrottlesOnceAndForbidRejects() throws Exception {
        // Both partitions hold a batch that fails batchSize GT 10, yet the expected wait is
        // between 400 and 800 ms, one 400 ms delay rather than two added together.
        Exchange throttled = run("{'batchSize':{'operator':'GT','threshold':10,'action':'THROTTLE','throttleMs':400}}", produce(-1, TRACED, TRACED));
        assertNull(throttled.interruption);
        assertFalse(throttled.changed);
        assertTrue(throttled.waitedMs >= 400 && throttled.waitedMs < 800, "one delay for two oversized batches: " + throttled.waitedMs);

        // acks=-1 expects a response, so FORBID is answered with a ProduceResponse.
        assertTrue(run("{'batchSize':{'operator':'GT','threshold':10,'action':'FORBID'}}", produce(-1, TRACED)).interruption instanceof ProduceResponse);
    }

    @Test
    void timestampTypeIdempotenceAndCompressionRejectAFailingBatch() throws Exception {
        // Three rules that each reject a batch: the timestamp type must be CREATE_TIME, the
        // producer must be idempotent and the codec must be LZ4.
        String forbid =
            "{'timestampType':{'expected':'CREATE_TIME','action':'FORBID'},'idempotence':{'expected':true,'action':'FORBID'}," +
            "'compression':{'expected':'LZ4','action':'FORBID'}}";
        // producerId 7 makes StandInGateway build an idempotent batch, and the timestamp type
        // defaults to CREATE_TIME, so this batch meets all three rules.
        assertNull(run(forbid, produce(-1, "{'compression':'LZ4','producerId':7,'records':[{'value':'v'}]}")).interruption);

        // Each batch breaks exactly one rule: LOG_APPEND_TIME, no producerId (not idempotent), and
        // GZIP instead of LZ4.
        for (String failing : List.of(
            "{'compression':'LZ4','producerId':7,'timestampType':'LOG_APPEND_TIME','records':[{'value':'v'}]}",
            "{'compression':'LZ4','records':[{'value':'v'}]}",
            "{'compression':'GZIP','producerId':7,'records':[{'value':'v'}]}"
        )) {
            assertTrue(run(forbid, produce(-1, failing)).interruption instanceof ProduceResponse, failing);
        }
    }

    @Test
    void compressionOverrideReencodesOnlyTheFailingPartitions() throws Exception {
        String config = "{'compression':{'expected':'LZ4','action':'OVERRIDE','overrideValue':'LZ4'}}";
        // Partition 0 holds a GZIP batch of two records, which fails the LZ4 rule; partition 1 is
        // already LZ4 and passes.
        Exchange exchange = new Exchange(StandInGateway.request(json(produce(-1, "{'compression':'GZIP','records':[{'value':'a'},{'value':'b'}]}", "{'compression':'LZ4','records':[{'value':'c'}]}"))));
        // Taken before the run so that assertSame can later show partition 1 kept the very same
        // records object.
        BaseRecords lz4Before = records(exchange, "orders", 1);
        exchange.run(StandInGateway.policy(json(config)));

        assertTrue(exchange.changed);
        List<CompressionType> codecs = new ArrayList<>();
        ((Records) records(exchange, "orders", 0)).batches().forEach(b -> codecs.add(b.compressionType()));
        assertEquals(List.of(CompressionType.LZ4), codecs);
        assertSame(lz4Before, records(exchange, "orders", 1));
    }

    @Test
    void headerRulesFireInOrderAndTheFirstIsReported() throws Exception {
        String config =
            "{'headers':[{'matchType':'FORBIDDEN','namePattern':'secret-.*','action':'FORBID'}," +
            "{'matchType':'REQUIRED','namePattern':'trace-id','action':'FORBID'}]}";
        // Both records carry trace-id and none has a secret- header, so neither rule fails.
        assertNull(run(config, produce(-1, "{'records':[{'value':'a','headers':{'trace-id':'1'}},{'value':'b','headers':{'trace-id':'2'}}]}")).interruption);
        // Only the second record lacks trace-id, which is enough to fail the REQUIRED rule for the
        // whole request.
        assertEquals("header REQUIRED pattern=trace-id", message(run(config, produce(-1, "{'records':[{'value':'a','headers':{'trace-id':'1'}},{'value':'b'}]}"))));
        // Both rules fail here, yet the expected message holds only the FORBIDDEN rule's text,
        // where fromRequest would have joined two FORBID messages with "; ".
        assertEquals(
            "header FORBIDDEN pattern=secret-.*",
            message(run(config, produce(-1, "{'records':[{'value':'a','headers':{'trace-id':'1','secret-key':'x'}},{'value':'b'}]}")))
        );
    }

    @Test
    void topicsOutsideThePatternsAndOtherRequestsPassUntouched() throws Exception {
        // orders.* must match the whole name, so orders-eu is in scope and audit is not.
        String config =
            "{'topicPatterns':['orders.*'],'acks':{'operator':'EQ','threshold':1,'action':'FORBID'}," +
            "'compression':{'expected':'LZ4','action':'OVERRIDE','overrideValue':'LZ4'}}";
        String gzip = "{'index':0,'batches':[{'compression':'GZIP','records':[{'value':'v'}]}]}";
        // acks=-1 passes EQ 1, so only the compression override acts, and only on the in-scope
        // topic.
        Exchange exchange = new Exchange(
            StandInGateway.request(json("{'acks':-1,'topics':[{'name':'audit','partitions':[" + gzip + "]},{'name':'orders-eu','partitions':[" + gzip + "]}]}"))
        );
        BaseRecords audit = records(exchange, "audit", 0);
        BaseRecords orders = records(exchange, "orders-eu", 0);
        exchange.run(StandInGateway.policy(json(config)));
        assertSame(audit, records(exchange, "audit", 0));
        // The GZIP batch of orders-eu is re-encoded, so a new records object takes the old one's
        // place.
        assertNotSame(orders, records(exchange, "orders-eu", 0));

        // acks=1 would fail EQ 1, but the only topic is audit, which is out of scope, so nothing
        // is rejected.
        Exchange outside = run(config, "{'acks':1,'topics':[{'name':'audit','partitions':[" + gzip + "]}]}");
        assertNull(outside.interruption);
        assertFalse(outside.changed);

        // A request that is not a PRODUCE is expected to pass neither interrupted nor changed.
        Exchange apiVersions = new Exchange(new ApiVersionsRequest.Builder().build()).run(StandInGateway.policy(json(config)));
        assertNull(apiVersions.interruption);
        assertFalse(apiVersions.changed);
    }

    @Test
    void logOnlyLogsAndForwardsTheRequestUnchanged() throws Exception {
        // Every rule would fail on this request (acks 1 GTE 0, a batch over 10, CREATE_TIME, no
        // producerId, a trace-id header, no compression), but each action is LOG.
        String config =
            "{'acks':{'operator':'GTE','threshold':0,'action':'LOG'},'batchSize':{'operator':'GT','threshold':10,'action':'LOG'}," +
            "'timestampType':{'expected':'LOG_APPEND_TIME','action':'LOG'},'idempotence':{'expected':true,'action':'LOG'}," +
            "'headers':[{'matchType':'FORBIDDEN','namePattern':'trace-id','action':'LOG'}],'compression':{'expected':'LZ4','action':'LOG'}}";
        Exchange exchange = new Exchange(StandInGateway.request(json(produce(1, TRACED))));
        BaseRecords before = records(exchange, "orders", 0);
        exchange.run(StandInGateway.policy(json(config)));

        assertNull(exchange.interruption);
        assertFalse(exchange.changed);
        assertEquals(1, produceRequest(exchange).data().acks());
        // The records object must be the same one, so LOG did not re-encode the batch.
        assertSame(before, records(exchange, "orders", 0));
    }

    /** A request with the given acks and one topic, orders, whose partition i holds batch i. */
    private static String produce(final int acks, final String... batches) {
        // Worked example: produce(1, TRACED) gives
        // {'acks':1,'topics':[{'name':'orders','partitions':[{'index':0,'batches':[TRACED]}]}]}.
        List<String> partitions = new ArrayList<>();
        for (int i = 0; i < batches.length; i++) {
            partitions.add("{'index':" + i + ",'batches':[" + batches[i] + "]}");
        }
        return "{'acks':" + acks + ",'topics':[{'name':'orders','partitions':[" + String.join(",", partitions) + "]}]}";
    }

    private static Exchange run(final String config, final String request) throws Exception {
        return new Exchange(StandInGateway.request(json(request))).run(StandInGateway.policy(json(config)));
    }

    private static String json(final String singleQuoted) {
        // Every single quote becomes a double quote, so no JSON value written this way can hold an
        // apostrophe.
        return singleQuoted.replace('\'', '"');
    }

    private static ProduceRequest produceRequest(final Exchange exchange) {
        return (ProduceRequest) exchange.request;
    }

    private static BaseRecords records(final Exchange exchange, final String topic, final int partition) {
        // get(partition) picks a position in the list, which equals the partition index only
        // because produce numbers partitions from 0 in order.
        return produceRequest(exchange).data().topicData().find(topic).partitionData().get(partition).records();
    }

    private static String message(final Exchange exchange) {
        // Reads only partition 0 of topic orders, which is enough because every partition of a
        // rejected request carries the same message.
        return ((ProduceResponse) exchange.interruption).data().responses().find("orders").partitionResponses().get(0).errorMessage();
    }
}
