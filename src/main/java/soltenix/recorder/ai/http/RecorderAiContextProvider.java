/*
 * Opens the Recorder AI context of one parsed task.
 */
package soltenix.recorder.ai.http;

import java.nio.file.Path;

import org.json.JSONObject;

/** Opens a Recorder AI context for a task. */
@FunctionalInterface
public interface RecorderAiContextProvider {
    RecorderAiContext open(Path taskFile, JSONObject task) throws Exception;
}
