package com.mineza.policy.kafka.rules.shared.enforcement;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.concurrent.TimeUnit;

/**
 * Delays a request without changing it.
 */
public final class ThrottleActions {

    private ThrottleActions() {}

    /** Returns a Completable that completes after {@code throttleMs} milliseconds. */
    public static Completable apply(final KafkaExecutionContext ctx, final int throttleMs) {
        // Completable.timer runs on RxJava's computation scheduler, so completion comes on another
        // thread after the delay.
        return Completable.timer(throttleMs, TimeUnit.MILLISECONDS);
    }
}
