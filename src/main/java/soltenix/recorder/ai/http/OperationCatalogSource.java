/*
 * Lists operations of the approved catalog by target with a cursor, and reads one operation schema.
 */
package soltenix.recorder.ai.http;

import org.json.JSONObject;

/** The approved operation catalog as the model sees it. */
public interface OperationCatalogSource {
    JSONObject list(String target, String cursor) throws Exception;

    JSONObject schema(String operationId) throws Exception;
}
