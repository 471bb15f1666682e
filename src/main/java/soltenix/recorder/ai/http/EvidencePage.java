/*
 * An immutable evidence page handed to the model: JSON content, the digest of the approved
 * material behind it, and images as bounded data URLs. Content is deep-copied by reserializing,
 * both on the way in and on each content() call, so neither the caller nor a reader can change the
 * stored object. The image list is copied into an unmodifiable list, and a null list becomes
 * empty.
 */
package soltenix.recorder.ai.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/** One evidence page: JSON content, its digest and attached images. */
public final class EvidencePage {

    public static final class Image {
        private final String materialId;
        private final String dataUrl;
        private final String detail;

        /**
         * materialId goes through InferenceEndpoint.requireText with a 300-character bound. A null
         * detail becomes auto; other values are trimmed and must be exactly auto, low or high, so
         * "High" fails.
         */
        public Image(String materialId, String dataUrl, String detail) {
            this.materialId = InferenceEndpoint.requireText(materialId, "materialId", 300);
            this.dataUrl = requireDataUrl(dataUrl);
            String normalized = detail == null ? "auto" : detail.trim();
            if (!List.of("auto", "low", "high").contains(normalized)) {
                throw new IllegalArgumentException("Image detail must be auto, low, or high");
            }
            this.detail = normalized;
        }

        public String materialId() { return materialId; }
        public String dataUrl() { return dataUrl; }
        public String detail() { return detail; }

        private static String requireDataUrl(String value) {
            String normalized = value == null ? "" : value.trim();
            // The limit counts characters of the whole trimmed URL, 12,582,912 (12 × 1024 × 1024).
            // The prefix must name PNG, JPEG or WebP with base64 encoding, so GIF and other image
            // types are rejected.
            if (normalized.length() > 12 * 1024 * 1024
                    || (!normalized.startsWith("data:image/png;base64,")
                    && !normalized.startsWith("data:image/jpeg;base64,")
                    && !normalized.startsWith("data:image/webp;base64,"))) {
                throw new IllegalArgumentException("Evidence image must be a bounded PNG, JPEG, or WebP data URL");
            }
            return normalized;
        }
    }

    private final JSONObject content;
    private final String materialDigest;
    private final List<Image> images;

    public EvidencePage(JSONObject content, String materialDigest, List<Image> images) {
        this.content = new JSONObject(Objects.requireNonNull(content, "content").toString());
        this.materialDigest = requireDigest(materialDigest);
        this.images = Collections.unmodifiableList(new ArrayList<>(images == null ? List.of() : images));
    }

    public JSONObject content() { return new JSONObject(content.toString()); }
    public String materialDigest() { return materialDigest; }
    public List<Image> images() { return images; }

    private static String requireDigest(String value) {
        String digest = value == null ? "" : value.trim();
        // After trimming, the digest must be 16 to 200 characters of letters, digits or any of _ :
        // + / = -, a set that covers hex and Base64 text; a null or blank digest fails.
        if (!digest.matches("[A-Za-z0-9_:+/=-]{16,200}")) {
            throw new IllegalArgumentException("Evidence material digest is invalid");
        }
        return digest;
    }
}
