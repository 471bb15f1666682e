/*
 * Reads one section of the authoring guide packaged with the library as
 * authoring-guide.json beside this class.
 */
package soltenix.recorder.ai.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The fixed, host-neutral authoring reference the model may read. */
final class PackagedAuthoringGuide {
    private static final String RESOURCE = "authoring-guide.json";

    /**
     * Loads and parses the whole resource again on every call. An unknown id fails with
     * IllegalArgumentException listing every section id in sorted order.
     */
    JSONObject read(String sectionId) {
        JSONObject sections = load().getJSONObject("sections");
        JSONObject section = sections.optJSONObject(sectionId);
        if (section == null) {
            throw new IllegalArgumentException("Unknown authoring guide section; available: "
                    + String.join(", ", sections.keySet().stream().sorted().toList()));
        }
        // Returns a reparsed copy with sectionId written into it, replacing any sectionId key the
        // section already carried.
        return new JSONObject(section.toString()).put("sectionId", sectionId);
    }

    private static JSONObject load() {
        // The relative name resolves beside this class in its package. A missing or unreadable
        // resource surfaces as UncheckedIOException, so read declares no checked exception.
        try (InputStream input = PackagedAuthoringGuide.class.getResourceAsStream(RESOURCE)) {
            if (input == null) throw new IOException("Authoring guide resource is missing");
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
    }
}
