/*
 * The agent a Recorder host drives: generate an application candidate for a task file, or hold a
 * conversation about a flow through the tools the host hands in.
 */
package soltenix.recorder.agent;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Runs Recorder AI tasks described by a task file. */
public interface RecorderApplicationAgent extends AutoCloseable {
    JSONObject run(Path taskFile, Consumer<JSONObject> progress) throws Exception;

    JSONObject converse(Path taskFile, Consumer<JSONObject> progress, ConversationTools tools) throws Exception;

    /** Stops any running task; later calls refuse work. */
    @Override
    void close();

    /** The host's tools for a visible conversation, supplied by the caller. */
    @FunctionalInterface
    interface ConversationTools {
        JSONObject call(String name, JSONObject arguments) throws Exception;
    }
}
