/*
 * The tools a model may call in one loop: the system instructions, the tool definitions, the call
 * itself, and whether a terminal result has been reached. The hooks tell the tool set that an
 * output was admitted into the transcript and that the model has answered.
 */
package soltenix.recorder.ai.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/** A tool surface driven by HttpModelLoop. */
interface ModelToolSet {
    String instructions();

    JSONArray definitions();

    Result call(String name, JSONObject arguments) throws Exception;

    boolean terminal();

    JSONObject terminalResult();

    /** Called once a tool output fits the next request and was added to the transcript. */
    default void onToolOutputAdmitted(String name, Result result) {
    }

    /** Called after each model response has been received. */
    default void onModelResponse() {
    }

    /** A tool's JSON output and any images that go with it. */
    final class Result {
        private final JSONObject output;
        private final List<EvidencePage.Image> images;

        Result(JSONObject output) {
            this(output, List.of());
        }

        Result(JSONObject output, List<EvidencePage.Image> images) {
            this.output = Objects.requireNonNull(output, "output");
            this.images = Collections.unmodifiableList(new ArrayList<>(images == null ? List.of() : images));
        }

        JSONObject output() { return output; }
        List<EvidencePage.Image> images() { return images; }
    }
}
