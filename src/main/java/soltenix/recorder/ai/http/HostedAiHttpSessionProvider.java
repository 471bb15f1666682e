/*
 * Opens one hosted session for each parsed Recorder task.
 */
package soltenix.recorder.ai.http;

import org.json.JSONObject;

/** Opens a hosted session for a parsed Recorder task. */
@FunctionalInterface
public interface HostedAiHttpSessionProvider {
    HostedAiHttpSession open(JSONObject task) throws Exception;
}
