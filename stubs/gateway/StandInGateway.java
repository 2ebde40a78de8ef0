/*
 * Stand-in for the Kafka gateway that hosts this policy; the gateway itself is not rebuilt here.
 * It does the gateway's part and no more: it constructs the class that plugin.properties names
 * with the configuration that Jackson reads from JSON, builds a real Kafka ProduceRequest, hands it
 * to onMessageRequest through contexts that answer just the members the policy calls, and tells
 * what the gateway would then do.
 *
 * Run: mvn -q test-compile exec:java -Dexec.args="CONFIG.json REQUEST.json"
 */
package gateway;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaRequest;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.MemoryRecordsBuilder;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.Records;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;
import org.apache.kafka.common.utils.ByteBufferOutputStream;

public final class StandInGateway {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private StandInGateway() {}

    public static void main(final String[] args) throws Exception {
        KafkaPolicy policy;
        try {
            policy = policy(Files.readString(Path.of(args[0])));
        } catch (IllegalArgumentException e) {
            System.err.println("The policy refused its configuration: " + e.getMessage());
            System.exit(1);
            return;
        }
        ProduceRequest request = request(Files.readString(Path.of(args[1])));
        Exchange exchange = new Exchange(request).run(policy);

        if (exchange.interruption instanceof ProduceResponse response) {
            System.out.println("rejected");
            response.data().responses().forEach(topic -> topic.partitionResponses().forEach(p ->
                System.out.println("  " + topic.name() + "-" + p.index() + ": " + Errors.forCode(p.errorCode()) + " " + p.errorMessage())
            ));
        } else if (exchange.interruption != null) {
            System.out.println("rejected: " + exchange.interruption);
        } else if (!exchange.changed) {
            System.out.println("forwarded");
        } else {
            System.out.println("forwarded, changed: acks=" + request.data().acks());
            for (ProduceRequestData.TopicProduceData topic : request.data().topicData()) {
                for (ProduceRequestData.PartitionProduceData partition : topic.partitionData()) {
                    StringBuilder line = new StringBuilder("  " + topic.name() + "-" + partition.index() + ":");
                    for (RecordBatch batch : ((Records) partition.records()).batches()) {
                        line.append(" [").append(batch.compressionType().name).append(", ").append(batch.countOrNull()).append(" records]");
                    }
                    System.out.println(line);
                }
            }
        }
        System.out.println("answered after " + exchange.waitedMs + " ms");
    }

    /** Constructs the class that plugin.properties names, with the configuration read from JSON. */
    public static KafkaPolicy policy(final String configurationJson) throws Exception {
        Properties plugin = new Properties();
        try (InputStream in = StandInGateway.class.getResourceAsStream("/plugin.properties")) {
            plugin.load(in);
        }
        Constructor<?> constructor = Class.forName(plugin.getProperty("class")).getConstructors()[0];
        Object configuration = MAPPER.readValue(configurationJson, constructor.getParameterTypes()[0]);
        try {
            return (KafkaPolicy) constructor.newInstance(configuration);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Builds a ProduceRequest from {"acks", "topics": [{"name", "partitions": [{"index", "batches":
     * [{"compression", "timestampType", "producerId", "records": [{"key", "value", "headers"}]}]}]}]}.
     * A batch without producerId comes from a producer that is not idempotent. Kafka's own builder
     * checks the request as a broker would: one batch per partition.
     */
    public static ProduceRequest request(final String requestJson) throws Exception {
        JsonNode json = MAPPER.readTree(requestJson);
        ProduceRequestData.TopicProduceDataCollection topics = new ProduceRequestData.TopicProduceDataCollection();
        for (JsonNode topic : json.path("topics")) {
            ProduceRequestData.TopicProduceData topicData = new ProduceRequestData.TopicProduceData().setName(topic.path("name").asText());
            for (JsonNode partition : topic.path("partitions")) {
                topicData.partitionData().add(
                    new ProduceRequestData.PartitionProduceData().setIndex(partition.path("index").asInt()).setRecords(records(partition.path("batches")))
                );
            }
            topics.add(topicData);
        }
        ProduceRequestData data = new ProduceRequestData().setAcks((short) json.path("acks").asInt(-1)).setTimeoutMs(30000).setTopicData(topics);
        return ProduceRequest.forCurrentMagic(data).build();
    }

    /** Encodes one partition's batches, one after another, with offsets counting on from 0. */
    public static MemoryRecords records(final JsonNode batches) {
        ByteBufferOutputStream out = new ByteBufferOutputStream(1024);
        long offset = 0;
        for (JsonNode batch : batches) {
            long producerId = batch.path("producerId").asLong(RecordBatch.NO_PRODUCER_ID);
            boolean idempotent = producerId != RecordBatch.NO_PRODUCER_ID;
            MemoryRecordsBuilder builder = new MemoryRecordsBuilder(
                out,
                RecordBatch.CURRENT_MAGIC_VALUE,
                Compression.of(CompressionType.valueOf(batch.path("compression").asText("NONE"))).build(),
                TimestampType.valueOf(batch.path("timestampType").asText("CREATE_TIME")),
                offset,
                System.currentTimeMillis(),
                producerId,
                idempotent ? 0 : RecordBatch.NO_PRODUCER_EPOCH,
                idempotent ? 0 : RecordBatch.NO_SEQUENCE,
                false,
                false,
                RecordBatch.NO_PARTITION_LEADER_EPOCH,
                0
            );
            for (JsonNode record : batch.path("records")) {
                List<Header> headers = new ArrayList<>();
                record.path("headers").fields().forEachRemaining(h -> headers.add(new RecordHeader(h.getKey(), bytes(h.getValue()))));
                builder.append(System.currentTimeMillis(), bytes(record.path("key")), bytes(record.path("value")), headers.toArray(Header[]::new));
                offset++;
            }
            builder.close();
        }
        return MemoryRecords.readableRecords(out.buffer().flip());
    }

    private static byte[] bytes(final JsonNode text) {
        return text.isMissingNode() || text.isNull() ? null : text.asText().getBytes(StandardCharsets.UTF_8);
    }

    /** One request handed to the policy, and what the gateway saw the policy do with it. */
    public static final class Exchange {

        public final AbstractRequest request;
        private final Map<Object, TopicIdentity> topicIdentities = new HashMap<>();
        /** The Errors or the AbstractResponse that the policy interrupted with, or null. */
        public Object interruption;
        public boolean changed;
        public long waitedMs;

        public Exchange(final AbstractRequest request) {
            this.request = request;
        }

        public Exchange run(final KafkaPolicy policy) {
            // This registry answers only put, findById and findByName, from one map that starts
            // empty and holds each identity under both its id and its name; unless the policy
            // calls put, a topic sent by id alone finds no name, and any other registry member
            // throws UnsupportedOperationException.
            TopicIdentityRegistry registry = proxy(TopicIdentityRegistry.class, (p, m, a) ->
                switch (m.getName()) {
                    case "put" -> {
                        TopicIdentity identity = (TopicIdentity) a[0];
                        topicIdentities.put(identity.id(), identity);
                        topicIdentities.put(identity.name(), identity);
                        yield null;
                    }
                    case "findById", "findByName" -> Optional.ofNullable(topicIdentities.get(a[0]));
                    default -> throw new UnsupportedOperationException(m.getName());
                }
            );
            KafkaConnectionContext connection = proxy(KafkaConnectionContext.class, (p, m, a) -> answer(m.getName(), "topicIdentityRegistry", registry));
            KafkaRequest kafkaRequest = proxy(KafkaRequest.class, (p, m, a) ->
                switch (m.getName()) {
                    case "delegate" -> request;
                    case "notifyChange" -> {
                        changed = true;
                        yield null;
                    }
                    default -> throw new UnsupportedOperationException(m.getName());
                }
            );
            KafkaExecutionContext ctx = proxy(KafkaExecutionContext.class, (p, m, a) ->
                switch (m.getName()) {
                    case "request" -> kafkaRequest;
                    case "connectionContext" -> connection;
                    case "correlationId" -> 1;
                    case "interruptWith" -> {
                        interruption = a[0];
                        yield Completable.complete();
                    }
                    // Like the other proxies here, this context throws
                    // UnsupportedOperationException for any member not listed, so a policy that
                    // calls more of the execution context fails in these tests with that member's
                    // name.
                    default -> throw new UnsupportedOperationException(m.getName());
                }
            );
            KafkaMessageExecutionContext messageCtx = proxy(KafkaMessageExecutionContext.class, (p, m, a) -> answer(m.getName(), "executionContext", ctx));

            long start = System.nanoTime();
            policy.onMessageRequest(messageCtx).blockingAwait();
            waitedMs = (System.nanoTime() - start) / 1_000_000;
            return this;
        }

        private static Object answer(final String called, final String answered, final Object value) {
            if (!called.equals(answered)) {
                throw new UnsupportedOperationException(called);
            }
            return value;
        }

        private static <T> T proxy(final Class<T> type, final InvocationHandler handler) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
        }
    }
}
