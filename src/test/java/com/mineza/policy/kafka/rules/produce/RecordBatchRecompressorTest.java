/*
 * Recompression to LZ4 is checked on two batches that start with different codecs, GZIP and NONE:
 * the batch count must stay the same, each batch must come out LZ4, and each record must keep its
 * offset, timestamp, key, value and headers in order.
 */
package com.mineza.policy.kafka.rules.produce;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import gateway.StandInGateway;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.record.CompressionType;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.Record;
import org.apache.kafka.common.record.RecordBatch;
import org.junit.jupiter.api.Test;

class RecordBatchRecompressorTest {

    @Test
    void keepsBatchesAndRecordsAcrossTheNewCodec() throws Exception {
        // StandInGateway.records numbers offsets on across batches, so the records here get
        // offsets 0 and 1 in the first batch and 2 in the second.
        MemoryRecords original = StandInGateway.records(
            new ObjectMapper().readTree(
                """
                [{"compression": "GZIP", "records": [{"key": "k1", "value": "v1", "headers": {"trace-id": "t1"}}, {"value": "v2"}]},
                 {"compression": "NONE", "records": [{"key": "k3", "value": "v3", "headers": {"a": "1", "b": "2"}}]}]
                """
            )
        );

        MemoryRecords recompressed = RecordBatchRecompressor.recompress(original, Compression.lz4().build());

        List<RecordBatch> before = new ArrayList<>();
        original.batches().forEach(before::add);
        List<RecordBatch> after = new ArrayList<>();
        recompressed.batches().forEach(after::add);
        assertEquals(2, after.size());
        for (int b = 0; b < before.size(); b++) {
            assertEquals(CompressionType.LZ4, after.get(b).compressionType());
            List<Record> expected = new ArrayList<>();
            before.get(b).forEach(expected::add);
            List<Record> actual = new ArrayList<>();
            after.get(b).forEach(actual::add);
            assertEquals(expected.size(), actual.size());
            for (int r = 0; r < expected.size(); r++) {
                // The offsets must carry over, so the second batch must still start at offset 2
                // rather than at 0.
                assertEquals(expected.get(r).offset(), actual.get(r).offset());
                assertEquals(expected.get(r).timestamp(), actual.get(r).timestamp());
                // The second record has no key, so both sides must hold null; for keys that are
                // present, ByteBuffer.equals compares the remaining bytes.
                assertEquals(expected.get(r).key(), actual.get(r).key());
                assertEquals(expected.get(r).value(), actual.get(r).value());
                assertArrayEquals(expected.get(r).headers(), actual.get(r).headers());
            }
        }
    }
}
