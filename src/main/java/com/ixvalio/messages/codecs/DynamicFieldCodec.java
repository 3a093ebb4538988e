package com.ixvalio.messages.codecs;

/**
 * Codec of the custom (dynamic) fields a deployment adds to the messages. The server registers
 * it in STMessageFactory when it is configured.
 */
public interface DynamicFieldCodec {
}
