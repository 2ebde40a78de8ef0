package com.mineza.policy.kafka.rules.shared.policy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.kafka.common.Uuid;

/**
 * Topic patterns compiled once; a topic is in scope when its whole name matches one of them.
 */
public class TopicScopeFilter {

    private final List<Pattern> patterns;

    /**
     * A null list gives no patterns. Then matches is always false, so "every topic" can come only
     * from isEmpty.
     */
    public TopicScopeFilter(final List<String> topicPatterns) {
        this.patterns =
            topicPatterns == null
                ? List.of()
                : topicPatterns
                      .stream()
                      .map(p -> {
                          try {
                              return Pattern.compile(p);
                          } catch (PatternSyntaxException e) {
                              // Fails at construction and names the bad pattern; the cause keeps
                              // the regex error.
                              throw new IllegalArgumentException("Invalid regex in topic pattern: '" + p + "'", e);
                          }
                      })
                      .toList();
    }

    public boolean isEmpty() {
        return patterns.isEmpty();
    }

    /**
     * Returns {@code true} when the topic name fully matches a pattern. A request that carries the
     * topic by id only has its name looked up in the connection's topic identity registry.
     */
    public boolean matches(final Uuid topicId, final String topicName, final KafkaExecutionContext ctx) {
        // The registry is asked only when the name is null or empty. An id the registry does not
        // know gives null, which never matches.
        String name =
            topicName != null && !topicName.isEmpty()
                ? topicName
                : ctx.connectionContext().topicIdentityRegistry().findById(topicId).map(TopicIdentity::name).orElse(null);
        // matches() needs the whole name: "orders" does not match "orders-eu".
        return name != null && patterns.stream().anyMatch(p -> p.matcher(name).matches());
    }
}
