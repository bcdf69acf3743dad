/*
 * Contract for queuing typed, prioritized analytics messages with an optional payload and flushing
 * pending ones.
 */
package com.garnelix.vc.analytics.api;

import java.util.Map;

public interface Analytics {

    void sendMessage(MessagePriority messagePriority, String type, Map<String, Object> payload);

    void sendMessage(MessagePriority messagePriority, String type);

    boolean flush();
}
