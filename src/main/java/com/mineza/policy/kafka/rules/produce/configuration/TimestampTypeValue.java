package com.mineza.policy.kafka.rules.produce.configuration;

import org.apache.kafka.common.record.TimestampType;

/**
 * Policy-owned values for {@code message.timestamp.type}, each mapped to Kafka's {@link TimestampType}.
 */
public enum TimestampTypeValue {
    CREATE_TIME(TimestampType.CREATE_TIME),
    LOG_APPEND_TIME(TimestampType.LOG_APPEND_TIME);

    private final TimestampType timestampType;

    TimestampTypeValue(TimestampType timestampType) {
        this.timestampType = timestampType;
    }

    public TimestampType timestampType() {
        return timestampType;
    }

    /** Finds the value whose Kafka timestamp type has the same id, or {@code null} if none. */
    public static TimestampTypeValue fromTimestampType(TimestampType timestampType) {
        // Null in gives null out, the same result as an unmapped type.
        if (timestampType == null) {
            return null;
        }
        for (TimestampTypeValue v : values()) {
            // Matched by numeric id, so any Kafka constant with another id, such as
            // NO_TIMESTAMP_TYPE, yields null.
            if (v.timestampType.id == timestampType.id) {
                return v;
            }
        }
        return null;
    }
}
