/*
 * Reads evidence pages by material id and cursor. By default the byte-limited overload ignores
 * maxBytes and delegates, and readAction throws IllegalArgumentException unless an implementation
 * overrides it.
 */
package soltenix.recorder.ai.http;

import java.util.List;

@FunctionalInterface
public interface EvidenceSource {
    /** Reads one page of the given evidence materials. */
    EvidencePage read(List<String> materialIds, String cursor) throws Exception;

    default EvidencePage read(List<String> materialIds, String cursor, int maxBytes) throws Exception {
        return read(materialIds, cursor);
    }

    /** Reads one section of a recorded action; unavailable unless overridden. */
    default EvidencePage readAction(String actionRef, String section, String path,
                                    String cursor, int maxBytes) throws Exception {
        throw new IllegalArgumentException("Recorded action detail is unavailable");
    }
}
