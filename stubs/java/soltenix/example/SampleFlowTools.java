/*
 * STAND-IN for the caller's conversation tools (the host's flow editor and runner), which the
 * library only forwards to. It keeps one flow in memory: get_flow_context returns it, modify_flow
 * records the requested change as a new step and raises the revision, and run_flow checks the
 * flow's inputs and queues a run without executing anything.
 */
package soltenix.example;

import soltenix.recorder.agent.RecorderApplicationAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Conversation tools over one in-memory flow. */
public final class SampleFlowTools implements RecorderApplicationAgent.ConversationTools {
    private final JSONObject flow;
    private int revision = 1;
    private int runs;

    public SampleFlowTools(JSONObject flow) {
        this.flow = new JSONObject(flow.toString());
    }

    @Override
    public JSONObject call(String name, JSONObject arguments) {
        switch (name) {
            case "get_flow_context" -> {
                return new JSONObject().put("flow", new JSONObject(flow.toString())).put("revision", revision);
            }
            case "modify_flow" -> {
                String instructions = arguments.optString("instructions").trim();
                if (instructions.isEmpty()) throw new IllegalArgumentException("instructions are required");
                flow.getJSONArray("steps").put(instructions);
                revision++;
                return new JSONObject().put("ok", true).put("revision", revision).put("steps", flow.getJSONArray("steps"));
            }
            case "run_flow" -> {
                JSONObject inputs = arguments.optJSONObject("inputs", new JSONObject());
                List<String> missing = new ArrayList<>();
                List<String> known = new ArrayList<>();
                for (Object value : flow.getJSONArray("inputs")) {
                    JSONObject input = (JSONObject) value;
                    known.add(input.getString("name"));
                    if (input.optBoolean("required") && inputs.optString(input.getString("name")).isBlank()) {
                        missing.add(input.getString("name"));
                    }
                }
                if (!known.containsAll(inputs.keySet())) {
                    throw new IllegalArgumentException("run_flow takes only the inputs " + String.join(", ", known));
                }
                if (!missing.isEmpty()) {
                    throw new IllegalArgumentException("run_flow needs the inputs " + String.join(", ", missing));
                }
                runs++;
                return new JSONObject().put("ok", true).put("runId", "run-" + runs).put("status", "queued")
                        .put("revision", revision);
            }
            default -> throw new IllegalArgumentException("Unknown flow tool " + name);
        }
    }
}
