/*
 * A configured model provider endpoint: protocol, base URL, model, credentials, recipient binding
 * and transport limits. uri() is the base URL plus the protocol's path suffix.
 */
package soltenix.recorder.ai.http;

import java.net.URI;
import java.time.Duration;
import java.util.Objects;

/** Where and how model requests are sent. */
public final class InferenceEndpoint {
    private final AiHttpProtocol protocol;
    /**
     * Full request URI, fixed at construction: the base URL without its trailing slashes, followed
     * by the protocol's path suffix.
     */
    private final URI uri;
    private final String model;
    /**
     * Never null after construction. A missing supplier is replaced by one that returns null, and
     * null means no Authorization header.
     */
    private final Credentials credentials;
    private final String providerId;
    private final String recipient;
    private final String accountBinding;
    private final String paymentIdentity;
    private final String purpose;
    private final int maxInputBytes;
    private final int maxOutputTokens;
    private final Duration timeout;
    private final boolean imagesSupported;
    private final boolean highImageDetail;

    public InferenceEndpoint(AiHttpProtocol protocol, URI baseUri, String model, Credentials credentials,
            String providerId, String recipient, String accountBinding, String paymentIdentity, String purpose,
            int maxInputBytes, int maxOutputTokens, Duration timeout, boolean imagesSupported,
            boolean highImageDetail) {
        this.protocol = Objects.requireNonNull(protocol, "protocol");
        String base = Objects.requireNonNull(baseUri, "baseUri").toString();
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            throw new IllegalArgumentException("Endpoint URL must be http or https");
        }
        this.uri = URI.create(base.replaceAll("/+$", "") + protocol.pathSuffix());
        this.model = requireText(model, "model", 200);
        this.credentials = credentials == null ? () -> null : credentials;
        this.providerId = requireText(providerId, "providerId", 300);
        this.recipient = requireText(recipient, "recipient", 300);
        // Unlike the required fields, account binding and payment identity may be null or blank.
        // Null becomes the empty string, and neither value is trimmed or length-checked.
        this.accountBinding = accountBinding == null ? "" : accountBinding;
        this.paymentIdentity = paymentIdentity == null ? "" : paymentIdentity;
        this.purpose = requireText(purpose, "purpose", 300);
        // Zero counts as invalid, so each limit must be at least 1.
        if (maxInputBytes <= 0 || maxOutputTokens <= 0) {
            throw new IllegalArgumentException("Endpoint limits must be positive");
        }
        this.maxInputBytes = maxInputBytes;
        this.maxOutputTokens = maxOutputTokens;
        this.timeout = Objects.requireNonNull(timeout, "timeout");
        this.imagesSupported = imagesSupported;
        this.highImageDetail = highImageDetail;
    }

    /** Trims value and requires 1 to max characters; otherwise "name is invalid". */
    public static String requireText(String value, String name, int max) {
        // Trimming happens before the length test, and the trimmed text is what gets stored: "  m1
        // " passes with length 2 and is kept as "m1". Null and whitespace-only values both fail.
        // The message names the field but not the rejected value.
        String result = value == null ? "" : value.trim();
        if (result.isEmpty() || result.length() > max) {
            throw new IllegalArgumentException(name + " is invalid");
        }
        return result;
    }

    public AiHttpProtocol protocol() { return protocol; }
    public URI uri() { return uri; }
    public String model() { return model; }
    public Credentials credentials() { return credentials; }
    public String providerId() { return providerId; }
    public String recipient() { return recipient; }
    public String accountBinding() { return accountBinding; }
    public String paymentIdentity() { return paymentIdentity; }
    public String purpose() { return purpose; }
    public int maxInputBytes() { return maxInputBytes; }
    public int maxOutputTokens() { return maxOutputTokens; }
    public Duration timeout() { return timeout; }
    public boolean imagesSupported() { return imagesSupported; }
    public boolean highImageDetail() { return highImageDetail; }

    /** Supplies the Authorization header value, or null for none. */
    @FunctionalInterface
    public interface Credentials {
        String authorizationValue();
    }
}
