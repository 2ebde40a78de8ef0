/*
 * Enforces configured rules on Kafka produce requests that pass through the gateway.
 * onMessageRequest lets every non-PRODUCE request through, gathers the record batches of in-scope
 * topics and skips the policy when there are none. validate then runs six checks that add
 * violations to one shared ValidationResult, each returning the first match for its rule. A
 * forbidding violation interrupts the request with an error response. Otherwise
 * applyNonBlockingActions logs, rewrites acks, recompresses partitions or builds throttle delays,
 * and it notifies the request once if it was changed in place.
 */
package com.mineza.policy.kafka.rules.produce;

import com.mineza.policy.kafka.rules.produce.configuration.AcksRule;
import com.mineza.policy.kafka.rules.produce.configuration.CompressionTypeRule;
import com.mineza.policy.kafka.rules.produce.configuration.HeaderRule;
import com.mineza.policy.kafka.rules.produce.configuration.KafkaProduceRulesPolicyConfiguration;
import com.mineza.policy.kafka.rules.produce.configuration.TimestampTypeRule;
import com.mineza.policy.kafka.rules.produce.configuration.TimestampTypeValue;
import com.mineza.policy.kafka.rules.shared.enforcement.PolicyViolationResponses;
import com.mineza.policy.kafka.rules.shared.enforcement.ThrottleActions;
import com.mineza.policy.kafka.rules.shared.policy.AbstractKafkaRulesPolicy;
import com.mineza.policy.kafka.rules.shared.rule.BooleanRule;
import com.mineza.policy.kafka.rules.shared.rule.NumberRule;
import com.mineza.policy.kafka.rules.shared.validation.RuleAction;
import com.mineza.policy.kafka.rules.shared.validation.RuleViolation;
import com.mineza.policy.kafka.rules.shared.validation.ValidationResult;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.Records;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.ProduceRequest;

/**
 * Validates ProduceRequest fields against configurable rules.
 *
 * Rule types: acks, batch_size, timestamp_type, idempotence, headers, compression.
 */
@Slf4j
public class KafkaProduceRulesPolicy extends AbstractKafkaRulesPolicy implements KafkaPolicy {

    /**
     * Never null after construction, because the constructor falls back to an empty configuration,
     * so the getters below can be called without a guard.
     */
    private final KafkaProduceRulesPolicyConfiguration configuration;
    /**
     * Built once per policy instance and kept in configured order, which is the order
     * validateHeaders checks the rules in.
     */
    private final List<CompiledHeaderRule> compiledHeaderRules;

    public KafkaProduceRulesPolicy(final KafkaProduceRulesPolicyConfiguration configuration) {
        // The parent gets null topic patterns when no configuration is given.
        super(configuration != null ? configuration.getTopicPatterns() : null);
        this.configuration = configuration != null ? configuration : new KafkaProduceRulesPolicyConfiguration();
        List<HeaderRule> headerRules = this.configuration.getHeaders();
        // Null rules and rules without a name pattern are dropped. For example, a list of [null,
        // rule with pattern "x-.*"] compiles to a single entry.
        this.compiledHeaderRules =
            headerRules != null
                ? headerRules
                      .stream()
                      .filter(r -> r != null && r.getNamePattern() != null)
                      .map(r -> {
                          // A bad regex fails construction of the policy instead of failing later
                          // on each message.
                          try {
                              return new CompiledHeaderRule(r, Pattern.compile(r.getNamePattern()));
                          } catch (PatternSyntaxException e) {
                              throw new IllegalArgumentException("Invalid regex in header rule: '" + r.getNamePattern() + "'", e);
                          }
                      })
                      .toList()
                : List.of();
    }

    @Override
    public String id() {
        // Identifier this policy reports through KafkaPolicy.
        return "kafka-produce-rules";
    }

    @Override
    public Completable onMessageRequest(final KafkaMessageExecutionContext ctx) {
        // Deferred so the checks run for each subscription, reading the request current at that
        // time.
        return Completable.defer(() -> {
            // Every other Kafka API key passes through unchanged.
            if (ctx.executionContext().request().delegate().apiKey() != ApiKeys.PRODUCE) {
                return Completable.complete();
            }

            // The cast holds because the API key was checked to be PRODUCE just above.
            ProduceRequest request = (ProduceRequest) ctx.executionContext().request().delegate();
            // Only batches from topics accepted by the topic filter are validated, so records of
            // other topics in the same request are never inspected.
            List<RecordBatch> batches = batchesFromMatchingTopics(request, ctx.executionContext());

            // No record batches from matching topics — skip policy entirely.
            if (batches.isEmpty()) {
                log.debug("No topic matched topic patterns — skipping policy");
                return Completable.complete();
            }

            // Every rule is evaluated before any action runs, so a forbidding rule found late
            // still prevents earlier overrides from being applied.
            ValidatedProduce validated = validate(request, batches);
            // One forbidding violation blocks the whole request, and any OVERRIDE, LOG or THROTTLE
            // matches are then not applied.
            if (validated.result().hasForbid()) {
                // Builds an error response shaped after the request from all collected violations.
                AbstractResponse errorResponse = PolicyViolationResponses.fromRequest(request, validated.result().violations());

                // When no specific response could be built, the generic POLICY_VIOLATION error is
                // used instead.
                return errorResponse != null
                    ? ctx.executionContext().interruptWith(errorResponse)
                    : ctx.executionContext().interruptWith(Errors.POLICY_VIOLATION);
            }

            // Reached only when nothing forbids the request.
            return applyNonBlockingActions(validated, request, ctx.executionContext());
        });
    }

    // -------------------------------------------------------------------------
    // Two-phase: validate collects all rule results, actions fire after
    // -------------------------------------------------------------------------

    private record MatchedAcks(AcksRule rule, int actual) {}

    /**
     * Each Matched record pairs a rule with the value that broke it, taken from the first
     * violating batch. A null match means the rule is unconfigured or passed.
     */
    private record MatchedBatchSize(NumberRule<Integer> rule, int actualValue) {}

    private record MatchedTimestampType(TimestampTypeRule rule, TimestampTypeValue actual) {}

    private record MatchedIdempotence(BooleanRule rule, boolean actual) {}

    private record MatchedHeader(HeaderRule rule) {}

    private record MatchedCompression(CompressionTypeRule rule, CompressionType actual) {}

    /**
     * Carries the shared result plus one nullable match per rule type from the validation phase
     * into the action phase.
     */
    private record ValidatedProduce(
        ValidationResult result,
        MatchedAcks acks,
        MatchedBatchSize batchSize,
        MatchedTimestampType timestampType,
        MatchedIdempotence idempotence,
        MatchedHeader header,
        MatchedCompression compression
    ) {}

    /**
     * Compiled representation of a {@link HeaderRule} with its regex already compiled.
     */
    private record CompiledHeaderRule(HeaderRule rule, Pattern pattern) {}

    /**
     * The call order below fixes the order in which violations appear in the result.
     */
    private ValidatedProduce validate(final ProduceRequest request, final List<RecordBatch> batches) {
        ValidationResult result = new ValidationResult();

        // acks is a request-wide field, while the other checks look at each batch.
        MatchedAcks acks = validateAcks(request, result);
        MatchedBatchSize batchSize = validateBatchSize(batches, result);
        MatchedTimestampType timestampType = validateTimestampType(batches, result);
        MatchedIdempotence idempotence = validateIdempotence(batches, result);
        MatchedHeader header = validateHeaders(batches, result);
        MatchedCompression compression = validateCompression(batches, result);

        return new ValidatedProduce(result, acks, batchSize, timestampType, idempotence, header, compression);
    }

    /**
     * Returns null both when no acks rule is configured and when the request satisfies it.
     */
    private MatchedAcks validateAcks(final ProduceRequest request, final ValidationResult result) {
        AcksRule rule = configuration.getAcks();
        if (rule == null) return null;

        // Producer acks value as sent by the client: 0, 1, or -1 for all.
        int actual = request.data().acks();
        if (rule.isValid(actual)) return null;

        // For example, a request with acks=0 that the rule rejects is recorded as "acks=0
        // <operator> <threshold>".
        result.add(new RuleViolation(rule.getAction(), "acks=" + actual + " " + rule.getOperator() + " " + rule.getThreshold()));
        return new MatchedAcks(rule, actual);
    }

    // Every violating batch is recorded; the first one drives the action.
    private MatchedBatchSize validateBatchSize(final List<RecordBatch> batches, final ValidationResult result) {
        // Suppose batches arrive sized 2000, 500 and 3000 bytes and the rule rejects 2000 and
        // 3000. Then two violations are recorded and the match carries 2000.
        NumberRule<Integer> rule = configuration.getBatchSize();
        if (rule == null) return null;

        MatchedBatchSize first = null;
        for (RecordBatch batch : batches) {
            // Size of the whole encoded batch in bytes, as sent, which is compressed when a codec
            // is used.
            int actual = batch.sizeInBytes();
            if (!rule.isValid(actual)) {
                result.add(new RuleViolation(rule.getAction(), "batch_size=" + actual + " " + rule.getOperator() + " " + rule.getThreshold()));
                if (first == null) {
                    first = new MatchedBatchSize(rule, actual);
                }
            }
        }
        return first;
    }

    private MatchedTimestampType validateTimestampType(final List<RecordBatch> batches, final ValidationResult result) {
        TimestampTypeRule rule = configuration.getTimestampType();
        // A rule without an expected value is treated as disabled.
        if (rule == null || rule.getExpected() == null) return null;

        MatchedTimestampType first = null;
        for (RecordBatch batch : batches) {
            // Batches whose timestamp type cannot be mapped yield null and are neither accepted
            // nor reported.
            TimestampTypeValue actual = TimestampTypeValue.fromTimestampType(batch.timestampType());
            if (actual != null) {
                if (!rule.isValid(actual)) {
                    result.add(new RuleViolation(rule.getAction(), "timestamp_type=" + actual));
                    if (first == null) {
                        first = new MatchedTimestampType(rule, actual);
                    }
                }
            }
        }
        return first;
    }

    private MatchedIdempotence validateIdempotence(final List<RecordBatch> batches, final ValidationResult result) {
        BooleanRule rule = configuration.getIdempotence();
        if (rule == null) return null;

        MatchedIdempotence first = null;
        for (RecordBatch batch : batches) {
            // A request holding only pre-v2 batches can never violate this rule.
            if (batch.magic() < RecordBatch.MAGIC_VALUE_V2) continue; // idempotence only exists in v2+
            // The batch's producer id decides idempotence; see isIdempotent.
            boolean actualIdempotent = isIdempotent(batch);
            if (!rule.isValid(actualIdempotent)) {
                result.add(new RuleViolation(rule.getAction(), "idempotent=" + actualIdempotent));
                if (first == null) {
                    first = new MatchedIdempotence(rule, actualIdempotent);
                }
            }
        }
        return first;
    }

    private MatchedHeader validateHeaders(final List<RecordBatch> batches, final ValidationResult result) {
        // With no usable header rules, records are never iterated, which avoids decompressing
        // batches.
        if (compiledHeaderRules.isEmpty()) return null;

        // Only the first rule that fires is reported and acted on, because the loop returns there;
        // later rules are not evaluated.
        for (CompiledHeaderRule compiled : compiledHeaderRules) {
            HeaderRule rule = compiled.rule();
            Pattern pattern = compiled.pattern();
            // A rule without a match type is skipped rather than failing.
            if (rule.getMatchType() == null) continue;

            boolean fired =
                switch (rule.getMatchType()) {
                    case FORBIDDEN ->
                        // Fire if ANY record in ANY batch has a header key matching the pattern.
                        batches
                            .stream()
                            .anyMatch(batch -> {
                                // Iterating a compressed batch decompresses its records, which
                                // makes header rules the costliest check here.
                                for (Iterator<org.apache.kafka.common.record.Record> it = batch.iterator(); it.hasNext(); ) {
                                    for (Header header : it.next().headers()) {
                                        // matches() requires the whole key to match. Pattern
                                        // "x-.*" matches key "x-trace" but not "my-x-trace".
                                        if (pattern.matcher(header.key()).matches()) return true;
                                    }
                                }
                                return false;
                            });
                    case REQUIRED ->
                        // Fire if ANY record in ANY batch is missing at least one header matching the pattern.
                        batches
                            .stream()
                            .anyMatch(batch -> {
                                for (Iterator<org.apache.kafka.common.record.Record> it = batch.iterator(); it.hasNext(); ) {
                                    // Reset for each record, so a record with no headers at all
                                    // always fires a REQUIRED rule.
                                    boolean found = false;
                                    for (Header header : it.next().headers()) {
                                        if (pattern.matcher(header.key()).matches()) {
                                            found = true;
                                            break;
                                        }
                                    }
                                    // Stops at the first record lacking a matching header.
                                    if (!found) return true;
                                }
                                return false;
                            });
                };

            if (fired) {
                // The violation text names the match type and the raw pattern, not the header that
                // triggered it.
                result.add(new RuleViolation(rule.getAction(), "header " + rule.getMatchType() + " pattern=" + rule.getNamePattern()));
                // Returning here ends header validation after the first firing rule.
                return new MatchedHeader(rule);
            }
        }
        return null;
    }

    private MatchedCompression validateCompression(final List<RecordBatch> batches, final ValidationResult result) {
        CompressionTypeRule rule = configuration.getCompression();
        if (rule == null || rule.getExpected() == null) return null;

        MatchedCompression first = null;
        for (RecordBatch batch : batches) {
            // Compared against the rule's expected codec, which decides whether the batch violates
            // the rule.
            CompressionType actual = batch.compressionType();
            if (!rule.isValid(actual)) {
                // name is Kafka's lowercase codec name, for example "gzip" or "none".
                result.add(new RuleViolation(rule.getAction(), "compression_type=" + actual.name));
                if (first == null) {
                    first = new MatchedCompression(rule, actual);
                }
            }
        }
        return first;
    }

    // -------------------------------------------------------------------------
    // Apply all non-blocking actions (after validation)
    // -------------------------------------------------------------------------

    private Completable applyNonBlockingActions(
        final ValidatedProduce validated,
        final ProduceRequest request,
        final KafkaExecutionContext ctx
    ) {
        // Tracks in-place changes so the request is notified once, even when both acks and
        // compression are rewritten.
        boolean requestMutated = false;
        // Collects delays that are returned instead of applied, so the message resumes only after
        // they complete.
        List<Completable> throttleActions = new ArrayList<>();

        // OVERRIDE rewrites the acks field of the request; LOG only logs.
        if (validated.acks() != null) {
            AcksRule acksRule = validated.acks().rule();
            // Only OVERRIDE and LOG have an effect here; other actions fall through with no
            // effect.
            switch (acksRule.getAction()) {
                case OVERRIDE -> {
                    // An OVERRIDE with no value leaves acks as sent and only warns.
                    if (acksRule.getOverrideValue() == null) {
                        log.warn(
                            "OVERRIDE acks configured without overrideValue — skipping override correlationId={}",
                            ctx.correlationId()
                        );
                    } else {
                        log.debug(
                            "OVERRIDE acks={} -> {} correlationId={}",
                            validated.acks().actual(),
                            acksRule.getOverrideValue(),
                            ctx.correlationId()
                        );
                        // Writes straight into the request data that will be forwarded.
                        request.data().setAcks(acksRule.getOverrideValue());
                        requestMutated = true;
                    }
                }
                // Logs the observed acks value together with the rule's operator and threshold.
                case LOG -> log.info(
                    "acks={} {} {} correlationId={}",
                    validated.acks().actual(),
                    acksRule.getOperator(),
                    acksRule.getThreshold(),
                    ctx.correlationId()
                );
            }
        }

        // THROTTLE: does NOT set requestMutated — it delays via Completable, not buffer mutation.
        // Multiple oversized messages → Completable.concat() accumulates at most 1 throttle action
        // (batchRule is a scalar, not per-record; the first match fires).
        if (validated.batchSize() != null) {
            NumberRule<Integer> rule = validated.batchSize().rule();
            // Only LOG and THROTTLE act on batch size here.
            switch (rule.getAction()) {
                case LOG -> log.info(
                    "LOG batch_size={} {} {} correlationId={}",
                    validated.batchSize().actualValue(),
                    rule.getOperator(),
                    rule.getThreshold(),
                    ctx.correlationId()
                );
                // At most one throttle is added, since validateBatchSize keeps only the first
                // violating batch.
                case THROTTLE -> throttleActions.add(applyThrottleAction(validated.batchSize(), ctx));
            }
        }

        // LOG: only log when the action is LOG.
        if (validated.timestampType() != null && validated.timestampType().rule().getAction() == RuleAction.LOG) {
            // Logs the timestamp type of the first violating batch only, not every offending
            // batch.
            log.info(
                "timestamp_type={} expected={} correlationId={}",
                validated.timestampType().actual(),
                validated.timestampType().rule().getExpected(),
                ctx.correlationId()
            );
        }

        // LOG: only log when the action is LOG.
        if (validated.idempotence() != null && validated.idempotence().rule().getAction() == RuleAction.LOG) {
            // Logs the first violating batch's idempotence next to the expected value.
            log.info(
                "idempotent={} expected={} correlationId={}",
                validated.idempotence().actual(),
                validated.idempotence().rule().getExpected(),
                ctx.correlationId()
            );
        }

        // LOG: only log when the action is LOG.
        if (validated.header() != null && validated.header().rule().getAction() == RuleAction.LOG) {
            // Logs the first header rule that fired.
            HeaderRule headerRule = validated.header().rule();
            log.info("header {} pattern={} correlationId={}", headerRule.getMatchType(), headerRule.getNamePattern(), ctx.correlationId());
        }

        // The codec in this match is the first violating batch's; recompressBatches works from the
        // rule's expected and override codecs, not from this value.
        if (validated.compression() != null) {
            CompressionTypeRule compressionRule = validated.compression().rule();
            switch (compressionRule.getAction()) {
                case OVERRIDE -> {
                    // An OVERRIDE with no target codec leaves the record bytes untouched and only
                    // warns.
                    if (compressionRule.getOverrideValue() == null) {
                        log.warn(
                            "OVERRIDE compression configured without overrideValue — skipping correlationId={}",
                            ctx.correlationId()
                        );
                    } else {
                        // Only partitions containing at least one batch without the expected
                        // codec are re-encoded, using overrideValue. Other partitions keep their bytes.
                        recompressBatches(request, compressionRule, ctx);
                        // Marks the request changed because partition records were replaced.
                        requestMutated = true;
                    }
                }
                // Logs the first violating batch's codec next to the expected codec.
                case LOG -> log.info(
                    "compression_type={} expected={} correlationId={}",
                    validated.compression().actual(),
                    compressionRule.getExpected(),
                    ctx.correlationId()
                );
            }
        }

        if (requestMutated) {
            // Signals the context that the request was modified in place; nothing is signalled
            // when only logging or throttling happened.
            ctx.request().notifyChange();
        }

        // concat runs the delays one after another; with no throttle the message continues at
        // once.
        return throttleActions.isEmpty() ? Completable.complete() : Completable.concat(throttleActions);
    }

    private Completable applyThrottleAction(final MatchedBatchSize matched, final KafkaExecutionContext ctx) {
        // Falls back to 1000 ms when the rule gives none. For example, null becomes 1000 and 250
        // stays 250.
        int throttleMs = matched.rule().getThrottleMs() != null ? matched.rule().getThrottleMs() : 1000;
        log.warn(
            "THROTTLE batch_size={} {} {} throttleMs={} correlationId={}",
            matched.actualValue(),
            matched.rule().getOperator(),
            matched.rule().getThreshold(),
            throttleMs,
            ctx.correlationId()
        );
        // The returned Completable carries the delay; nothing waits until it is subscribed.
        return ThrottleActions.apply(ctx, throttleMs);
    }

    // -------------------------------------------------------------------------
    // Topic filter + buffer mutation helpers
    // -------------------------------------------------------------------------

    /**
     * Walk all topic-partition data in the request. If topicPatterns is configured,
     * skip topics that do not match. Return all RecordBatches from matching topics,
     * flattened across partitions, or an empty list if no topic matches.
     */
    private List<RecordBatch> batchesFromMatchingTopics(final ProduceRequest request, final KafkaExecutionContext ctx) {
        // Filled across all partitions of matching topics, so a batch loses the identity of its
        // partition.
        List<RecordBatch> batches = new ArrayList<>();
        ProduceRequestData.TopicProduceDataCollection topicData = request.data().topicData();
        // Null topic data gives an empty list, which makes onMessageRequest skip the policy.
        if (topicData == null) return batches;

        for (ProduceRequestData.TopicProduceData topic : topicData) {
            // topic-level filter
            if (!topicScopeFilter.isEmpty()) {
                // Matching is done on the topic name; the zero UUID is passed as the id.
                if (!topicScopeFilter.matches(Uuid.ZERO_UUID, topic.name(), ctx)) {
                    continue; // skip: this topic scope does not match the configuration
                }
            }

            for (ProduceRequestData.PartitionProduceData partition : topic.partitionData()) {
                // Partitions whose records are null or not a Records type contribute nothing.
                if (partition.records() instanceof Records records) {
                    records.batches().forEach(batches::add);
                }
            }
        }
        return batches;
    }

    /**
     * The topic filter is applied again so the same topics that were validated are the ones
     * rewritten.
     */
    private void recompressBatches(final ProduceRequest request, final CompressionTypeRule rule, final KafkaExecutionContext ctx) {
        CompressionType expected = rule.getExpected();
        CompressionType overrideValue = rule.getOverrideValue();
        // Built once and reused for every partition that gets rewritten.
        Compression targetCompression = Compression.of(overrideValue).build();

        // topicData is not null-checked here because this path is only reached after batches were
        // found, which requires topic data.
        for (ProduceRequestData.TopicProduceData topic : request.data().topicData()) {
            if (!topicScopeFilter.isEmpty()) {
                if (!topicScopeFilter.matches(Uuid.ZERO_UUID, topic.name(), ctx)) {
                    continue;
                }
            }
            for (ProduceRequestData.PartitionProduceData partition : topic.partitionData()) {
                // Only MemoryRecords buffers can be re-encoded; other record types are left as
                // they are.
                if (!(partition.records() instanceof MemoryRecords memoryRecords)) {
                    continue;
                }
                // A partition is recompressed whole once any of its batches uses another codec
                // than the expected one. Batches with the expected codec in that same partition
                // are re-encoded too.
                if (StreamSupport.stream(memoryRecords.batches().spliterator(), false).allMatch(b -> b.compressionType() == expected)) {
                    // For example, with expected gzip, a partition holding [gzip, none] batches is
                    // rewritten entirely with the override codec, while one holding [gzip, gzip]
                    // keeps its bytes.
                    continue;
                }
                log.debug("OVERRIDE compression {} -> {} correlationId={}", expected, overrideValue, ctx.correlationId());
                // Replaces the partition's records with a newly encoded buffer that keeps offsets,
                // timestamps, keys, values and headers.
                partition.setRecords(RecordBatchRecompressor.recompress(memoryRecords, targetCompression));
            }
        }
    }

    private static boolean isIdempotent(final RecordBatch batch) {
        // A batch counts as idempotent whenever a producer id is assigned, which includes
        // transactional producers; a batch marked with no producer id does not count as
        // idempotent.
        return batch.producerId() != RecordBatch.NO_PRODUCER_ID;
    }
}
