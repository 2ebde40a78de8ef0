package com.mineza.policy.kafka.rules.produce;

import java.nio.ByteBuffer;

import org.apache.kafka.common.compress.Compression;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.record.MemoryRecordsBuilder;
import org.apache.kafka.common.record.RecordBatch;
import org.apache.kafka.common.record.SimpleRecord;
import org.apache.kafka.common.utils.ByteBufferOutputStream;

/**
 * Re-encodes a {@link MemoryRecords} buffer with a different compression codec while
 * carrying over the batch attributes and the records' offset, timestamp, key, value and headers.
 *
 * <p>Used by the OVERRIDE path of {@code CompressionTypeRule}.
 */
final class RecordBatchRecompressor {

    private RecordBatchRecompressor() {}

    /**
     * Re-encodes {@code original} with {@code targetCompression}. Returns a new
     * {@link MemoryRecords} instance ready to be set on the partition data.
     *
     * @param original          the existing records buffer (compressed or not)
     * @param targetCompression the desired compression type
     * @return re-encoded MemoryRecords with the new compression codec
     */
    static MemoryRecords recompress(final MemoryRecords original, final Compression targetCompression) {
        // Initial capacity is the original size; ByteBufferOutputStream grows it when needed.
        ByteBufferOutputStream out = new ByteBufferOutputStream(ByteBuffer.allocate(original.sizeInBytes()));

        // Each source batch becomes its own output batch, appended in order to the same stream, so
        // batch boundaries and count are preserved.
        for (RecordBatch batch : original.batches()) {
            MemoryRecordsBuilder builder = new MemoryRecordsBuilder(
                out,
                batch.magic(),
                targetCompression,
                batch.timestampType(),
                batch.baseOffset(),
                RecordBatch.NO_TIMESTAMP, // logAppendTime: not set
                batch.producerId(),
                batch.producerEpoch(),
                batch.baseSequence(),
                batch.isTransactional(),
                batch.isControlBatch(),
                batch.partitionLeaderEpoch(),
                0 // writeLimit
            );

            // appendWithOffset keeps the original record offsets instead of renumbering them from
            // the base offset.
            for (org.apache.kafka.common.record.Record record : batch) {
                builder.appendWithOffset(
                    record.offset(),
                    new SimpleRecord(record.timestamp(), record.key(), record.value(), record.headers())
                );
            }

            // close() writes the batch header, including its size and CRC, into the stream; the
            // next builder appends after it.
            builder.close();
        }

        // flip switches the written buffer to reading, from zero up to the last written byte, so
        // only the encoded batches are exposed.
        return MemoryRecords.readableRecords(out.buffer().flip());
    }
}
