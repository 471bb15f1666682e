/*
 * Maps each provider request family to a short wire name and an endpoint path suffix; fromWireName
 * turns a configured name back into its constant.
 */
package soltenix.recorder.ai.http;

/** HTTP request families a provider can be called with. */
public enum AiHttpProtocol {
    RESPONSES("responses", "/responses"),
    CHAT_COMPLETIONS("chat", "/chat/completions"),
    ANTHROPIC_MESSAGES("anthropic", "/messages");

    private final String wireName;
    private final String pathSuffix;

    AiHttpProtocol(String wireName, String pathSuffix) {
        this.wireName = wireName;
        this.pathSuffix = pathSuffix;
    }

    public String wireName() {
        return wireName;
    }

    /** Endpoint path belonging to this protocol. */
    public String pathSuffix() {
        return pathSuffix;
    }

    /**
     * Matching is exact and case-sensitive, so "Chat" or a null value matches no constant and
     * throws IllegalArgumentException instead of returning null.
     */
    public static AiHttpProtocol fromWireName(String value) {
        for (AiHttpProtocol protocol : values()) {
            if (protocol.wireName.equals(value)) {
                return protocol;
            }
        }
        throw new IllegalArgumentException("protocol must be responses, chat or anthropic");
    }
}
