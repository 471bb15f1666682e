/*
 * A single-method source that reads one evidence page for a cursor.
 */
package soltenix.recorder.ai.http;

@FunctionalInterface
public interface ApprovedMaterialSource {
    EvidencePage read(String cursor) throws Exception;
}
