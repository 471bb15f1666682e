/*
 * STAND-IN for the remote AI model provider, which can't be had here. A loopback HTTP server on a
 * port chosen at start answers the two wire formats HttpModelLoop sends: Responses at
 * <baseUri>/responses as an SSE stream and Chat Completions at <baseUri>/chat/completions as one
 * JSON reply. It is no model: a plain rule-based policy decides each reply from the request alone
 * (the tool definitions, the job context in the first user message, and the tool calls and outputs
 * so far). To author, it reads the approved evidence and each recorded action, lists operations and
 * reads their schemas, builds workflow steps and main-template operations from the recorded
 * actions, lints, repairs a finding that names the fix, and submits; a follow-up with a previous
 * candidate is patched from the failed-run report. In a conversation it calls get_flow_context,
 * then modify_flow or run_flow when the user's message asks for a change or a run, and answers in
 * text. Requests without the expected bearer token get HTTP 401.
 */
package soltenix.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loopback model provider with a rule-based tool-calling policy. */
public final class StandInModelProvider implements AutoCloseable {
    private static final Pattern EXPECTED_PLATFORM = Pattern.compile("(?:expected|requested platform) ([\\w.-]+)");
    private static final Pattern INPUT = Pattern.compile("(\\w+)=(\\S+)");
    private static final int MAX_LINT_ROUNDS = 3;

    private final HttpServer server;
    private final String token;

    public StandInModelProvider(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** Base URL to configure as the endpoint; the protocol's path is appended to it. */
    public URI baseUri() {
        return URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/v1");
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "application/json", error("invalid_request_error"));
                return;
            }
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "application/json", error("authentication_error"));
                return;
            }
            JSONObject request;
            try {
                request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException invalid) {
                send(exchange, 400, "application/json", error("invalid_json"));
                return;
            }
            if (path.endsWith("/responses")) {
                Transcript transcript = Transcript.fromResponses(request);
                // The reply is always an SSE stream here, even when the request does not ask for
                // streaming. The public Responses API returns one JSON response object in that
                // case. The request's model field is ignored and any name is accepted, whereas the
                // public API refuses a model it does not know.
                send(exchange, 200, "text/event-stream", responsesStream(decide(transcript), transcript));
            } else if (path.endsWith("/chat/completions")) {
                Transcript transcript = Transcript.fromChat(request);
                // The reply is always one JSON body here, even when the request sets stream to
                // true. The public Chat Completions API answers such a request with an SSE stream
                // of chunks instead.
                send(exchange, 200, "application/json", chatReply(decide(transcript), transcript).toString());
            } else {
                send(exchange, 404, "application/json", error("not_found"));
            }
        }
    }

    private static String error(String type) {
        // Error bodies carry only a type. The public API's error object also includes a message
        // describing the problem.
        return new JSONObject().put("error", new JSONObject().put("type", type)).toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String responsesStream(Reply reply, Transcript transcript) {
        StringBuilder stream = new StringBuilder();
        JSONObject item;
        if (reply.text != null) {
            // The whole text goes out in a single delta event, followed directly by
            // response.completed. A public Responses stream splits text over many deltas and also
            // sends events such as response.created and the output item added and done events.
            stream.append("data: ").append(new JSONObject().put("type", "response.output_text.delta")
                    .put("item_id", "msg-1").put("delta", reply.text)).append("\n\n");
            item = new JSONObject().put("type", "message").put("id", "msg-1").put("role", "assistant")
                    .put("status", "completed").put("content", new JSONArray()
                            .put(new JSONObject().put("type", "output_text").put("text", reply.text)));
        } else {
            // A function call is reported only inside the completed response. There are no
            // argument delta events, unlike a public Responses stream.
            item = new JSONObject().put("type", "function_call").put("id", "fc-" + transcript.nextCallId())
                    .put("call_id", transcript.nextCallId()).put("name", reply.tool)
                    .put("arguments", reply.arguments.toString()).put("status", "completed");
        }
        JSONObject response = new JSONObject().put("id", "resp-" + transcript.nextCallId()).put("status", "completed")
                .put("output", new JSONArray().put(item))
                .put("usage", new JSONObject().put("input_tokens", transcript.inputTokens)
                        .put("output_tokens", item.toString().length() / 4));
        stream.append("data: ").append(new JSONObject().put("type", "response.completed").put("response", response))
                .append("\n\ndata: [DONE]\n\n");
        return stream.toString();
    }

    private static JSONObject chatReply(Reply reply, Transcript transcript) {
        JSONObject message = new JSONObject().put("role", "assistant")
                .put("content", reply.text == null ? JSONObject.NULL : reply.text);
        if (reply.tool != null) {
            message.put("tool_calls", new JSONArray().put(new JSONObject().put("id", transcript.nextCallId())
                    .put("type", "function").put("function", new JSONObject().put("name", reply.tool)
                            .put("arguments", reply.arguments.toString()))));
        }
        // Exactly one choice is returned whatever the request's n asks for. There are no model or
        // created fields, and usage is the same characters-over-four estimate rather than a
        // tokenizer count.
        return new JSONObject().put("id", "chat-" + transcript.nextCallId()).put("object", "chat.completion")
                .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("message", message)
                        .put("finish_reason", reply.tool == null ? "stop" : "tool_calls")))
                .put("usage", new JSONObject().put("prompt_tokens", transcript.inputTokens)
                        .put("completion_tokens", message.toString().length() / 4));
    }

    static Reply decide(Transcript transcript) {
        return transcript.tools.contains("get_flow_context") ? converse(transcript) : author(transcript);
    }

    // ---- authoring ------------------------------------------------------------------------------

    private static Reply author(Transcript t) {
        JSONObject request = t.context.optJSONObject("request", new JSONObject());
        Call evidence = t.last("read_evidence");
        if (evidence == null) {
            return Reply.call("read_evidence", new JSONObject().put("materialIds", new JSONArray()));
        }
        if (!ok(evidence)) {
            return Reply.result("failed", "Approved recording evidence could not be read: " + problem(evidence));
        }
        if (evidence.output.has("nextCursor")) {
            return Reply.call("read_evidence", new JSONObject().put("materialIds", new JSONArray())
                    .put("cursor", evidence.output.getString("nextCursor")));
        }
        List<JSONObject> actions = new ArrayList<>();
        for (Call page : t.all("read_evidence")) {
            for (Object value : page.output.optJSONArray("items", new JSONArray())) {
                JSONObject item = (JSONObject) value;
                if ("RECORDING_SEQUENCE".equals(item.optString("kind"))) {
                    JSONArray index = item.optJSONObject("content", new JSONObject()).optJSONArray("actions", new JSONArray());
                    index.forEach(action -> actions.add((JSONObject) action));
                }
            }
        }
        if (actions.isEmpty()) {
            return Reply.result("needs_input", "The approved evidence holds no recorded actions. Include the recording"
                    + " in the review, or record the flow again, so the application can be built from it.");
        }
        JSONObject previous = request.optJSONObject("previousCandidate");
        return previous != null ? revise(t, previous) : build(t, actions);
    }

    private static Reply revise(Transcript t, JSONObject previous) {
        Call run = t.last("read_run_context");
        if (run == null) {
            return Reply.call("read_run_context", new JSONObject());
        }
        if (!ok(run)) {
            return Reply.result("failed", "The failed run report could not be read: " + problem(run));
        }
        Call submitted = t.last("submit_candidate");
        if (submitted != null) {
            return Reply.result("failed", "The repaired candidate was refused: " + problem(submitted));
        }
        JSONObject report = new JSONObject();
        for (Object value : run.output.optJSONArray("items", new JSONArray())) {
            report = ((JSONObject) value).optJSONObject("content", report);
        }
        JSONObject failed = report.optJSONObject("failedOperation", new JSONObject());
        JSONObject observed = report.optJSONObject("observed", new JSONObject());
        JSONObject main = new JSONObject(previous.getJSONObject("applicationFiles").getJSONObject("__main__.json").toString());
        boolean changed = false;
        for (Object value : main.optJSONArray("operations", new JSONArray())) {
            JSONObject operation = (JSONObject) value;
            JSONObject parameters = operation.optJSONObject("parameters", new JSONObject());
            JSONObject failedParameters = failed.optJSONObject("parameters", new JSONObject());
            if (!operation.optString("operationType").equals(failed.optString("operationType"))
                    || !failedParameters.similar(new JSONObject(parameters, failedParameters.keySet().toArray(String[]::new)))) {
                continue;
            }
            for (String key : failedParameters.keySet()) {
                if (observed.has(key) && !observed.get(key).equals(parameters.get(key))) {
                    parameters.put(key, observed.get(key));
                    changed = true;
                }
            }
        }
        if (!changed || previous.optString("candidateRef").isEmpty()) {
            return Reply.result("needs_input", "The failed run does not show what to change in the previous candidate: "
                    + report.optString("error", "no error reported"));
        }
        return Reply.call("submit_candidate", new JSONObject().put("candidate", new JSONObject()
                .put("result", new JSONObject().put("summary", "Updated " + failed.optString("operationType")
                        + " to the element the failed run observed: " + report.optString("error")))
                .put("patch", new JSONObject().put("applicationFiles", new JSONObject().put("__main__.json", main)))
                .put("baselineCandidateRef", previous.getString("candidateRef"))));
    }

    private static Reply build(Transcript t, List<JSONObject> actions) {
        Call listing = t.last("list_operations");
        if (listing == null || (ok(listing) && listing.output.has("nextCursor"))) {
            JSONObject arguments = new JSONObject().put("target", t.context.optString("target", "browser"));
            return Reply.call("list_operations", listing == null ? arguments
                    : arguments.put("cursor", listing.output.getString("nextCursor")));
        }
        if (!ok(listing)) {
            return Reply.result("failed", "The approved operation catalog could not be listed: " + problem(listing));
        }
        Set<String> operationIds = new HashSet<>();
        for (Call page : t.all("list_operations")) {
            page.output.optJSONArray("operations", new JSONArray())
                    .forEach(value -> operationIds.add(((JSONObject) value).optString("operationId")));
        }
        Map<String, JSONObject> details = new LinkedHashMap<>();
        Map<String, String> operationOf = new LinkedHashMap<>();
        for (JSONObject action : actions) {
            String ref = action.getString("actionRef");
            Call detail = t.find("read_recorded_action", "actionRef", ref);
            if (detail == null) {
                return Reply.call("read_recorded_action", new JSONObject().put("actionRef", ref));
            }
            if (!ok(detail)) {
                return Reply.result("failed", "Recorded action " + ref + " could not be read: " + problem(detail));
            }
            details.put(ref, detail.output);
            String operation = operationIds.stream().filter(id -> id.endsWith("." + action.optString("type")))
                    .sorted().findFirst().orElse(null);
            if (operation == null) {
                return Reply.result("needs_input", "No approved operation performs the recorded "
                        + action.optString("type") + " action " + ref + ". Which operation should replace it?");
            }
            operationOf.put(ref, operation);
        }
        Map<String, JSONObject> schemas = new LinkedHashMap<>();
        for (String operation : operationOf.values()) {
            Call schema = t.find("read_operation_schema", "operationId", operation);
            if (schema == null) {
                return Reply.call("read_operation_schema", new JSONObject().put("operationId", operation));
            }
            if (!ok(schema)) {
                return Reply.result("failed", "Operation " + operation + " could not be read: " + problem(schema));
            }
            schemas.put(operation, schema.output);
        }
        Call lint = t.last("lint_candidate");
        if (lint == null) {
            return draft(t, details, operationOf, schemas);
        }
        if (!ok(lint)) {
            return Reply.result("failed", "The candidate could not be checked: " + problem(lint));
        }
        JSONObject candidate = lint.arguments.getJSONObject("candidate");
        if (lint.output.optBoolean("accepted")) {
            Call submitted = t.last("submit_candidate");
            return submitted == null ? Reply.call("submit_candidate", new JSONObject().put("candidate", candidate))
                    : Reply.result("failed", "The linted candidate was refused on submit: " + problem(submitted));
        }
        JSONObject repaired = t.all("lint_candidate").size() < MAX_LINT_ROUNDS ? repair(t, candidate, lint.output) : null;
        return repaired == null
                ? Reply.result("failed", "The candidate could not be repaired: " + problem(lint))
                : Reply.call("lint_candidate", new JSONObject().put("candidate", repaired));
    }

    /** First draft: one step and one operation per recorded action, named from the flow. */
    private static Reply draft(Transcript t, Map<String, JSONObject> details, Map<String, String> operationOf,
            Map<String, JSONObject> schemas) {
        JSONArray operations = new JSONArray();
        JSONArray steps = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : details.entrySet()) {
            JSONObject action = entry.getValue();
            String operation = operationOf.get(entry.getKey());
            JSONObject parameters = new JSONObject();
            for (Object value : schemas.get(operation).optJSONArray("required", new JSONArray())) {
                String name = value.toString();
                Object parameter = parameter(name, action);
                if (parameter == null) {
                    return Reply.result("needs_input", "Recorded action " + entry.getKey() + " does not show the "
                            + name + " that " + operation + " needs. Please provide it.");
                }
                parameters.put(name, parameter);
            }
            String id = "op-" + (operations.length() + 1);
            operations.put(new JSONObject().put("id", id).put("operationType", operation).put("parameters", parameters));
            JSONObject target = action.optJSONObject("target", new JSONObject());
            steps.put(new JSONObject().put("id", "step-" + (steps.length() + 1)).put("operationRef", id)
                    .put("actionRef", entry.getKey())
                    .put("title", action.optString("type") + " " + target.optString("name", target.optString("selector"))));
        }
        JSONObject flow = t.context.optJSONObject("flow", new JSONObject());
        String goal = t.context.optString("goal", flow.optString("name", "Recorded flow"));
        JSONObject candidate = new JSONObject()
                .put("result", new JSONObject().put("summary", goal + ": " + steps.length() + " steps from the recording."))
                .put("workflow", new JSONObject().put("schemaVersion", 1).put("steps", steps))
                .put("applicationFiles", new JSONObject()
                        .put("app.json", new JSONObject().put("name", flow.optString("name", goal)))
                        .put("__main__.json", new JSONObject().put("operations", operations)));
        return Reply.call("lint_candidate", new JSONObject().put("candidate", candidate));
    }

    /** A recorded value for one schema parameter; a flow input stands in for typed values. */
    private static Object parameter(String name, JSONObject action) {
        JSONObject target = action.optJSONObject("target", new JSONObject());
        JSONObject input = action.optJSONObject("input");
        return switch (name) {
            case "url" -> target.optString("url", action.optJSONObject("window", new JSONObject()).optString("url", null));
            case "selector" -> target.optString("selector", null);
            case "text" -> input == null ? null : input.has("parameter") ? "${inputs." + input.getString("parameter") + "}"
                    : input.optBoolean("redacted") ? null : input.optString("value", null);
            default -> null;
        };
    }

    /** Applies the fixes the findings name; null when any error finding names none. */
    private static JSONObject repair(Transcript t, JSONObject candidate, JSONObject lint) {
        JSONObject repaired = new JSONObject(candidate.toString());
        JSONObject app = repaired.getJSONObject("applicationFiles").getJSONObject("app.json");
        for (Object value : lint.optJSONArray("findings", new JSONArray())) {
            JSONObject finding = (JSONObject) value;
            if (!"error".equals(finding.optString("severity"))) {
                continue;
            }
            Matcher platform = EXPECTED_PLATFORM.matcher(finding.optString("message"));
            switch (finding.optString("rule")) {
                case "app-platform-missing", "app-platform-mismatch" -> {
                    if (!platform.find()) return null;
                    app.put("platform", platform.group(1));
                }
                case "app-name-missing" -> app.put("name", t.context.optString("goal", "Recorded flow"));
                default -> {
                    return null;
                }
            }
        }
        return repaired.similar(candidate) ? null : repaired;
    }

    // ---- conversation ---------------------------------------------------------------------------

    private static Reply converse(Transcript t) {
        String message = t.context.optJSONObject("request", new JSONObject()).optString("userMessage");
        Call context = t.last("get_flow_context");
        if (context == null) {
            return Reply.call("get_flow_context", new JSONObject());
        }
        boolean change = Pattern.compile("(?i)\\b(change|modify|update|add|remove|rename|replace)\\b").matcher(message).find();
        boolean run = Pattern.compile("(?i)\\b(run|execute|start)\\b").matcher(message).find();
        if (change && t.last("modify_flow") == null) {
            return Reply.call("modify_flow", new JSONObject().put("instructions", message));
        }
        if (run && t.last("run_flow") == null) {
            JSONObject inputs = new JSONObject();
            Matcher pair = INPUT.matcher(message);
            while (pair.find()) inputs.put(pair.group(1), pair.group(2));
            return Reply.call("run_flow", new JSONObject().put("inputs", inputs));
        }
        JSONObject flow = context.output.optJSONObject("flow", new JSONObject());
        StringBuilder answer = new StringBuilder("The flow \"" + flow.optString("name") + "\" has "
                + flow.optJSONArray("steps", new JSONArray()).length() + " steps and takes the inputs "
                + String.join(", ", names(flow.optJSONArray("inputs", new JSONArray()))) + ".");
        Call modify = t.last("modify_flow");
        if (modify != null) {
            answer.append(ok(modify) ? " I changed it; it is now at revision " + modify.output.opt("revision") + "."
                    : " The change was not made: " + problem(modify));
        }
        Call started = t.last("run_flow");
        if (started != null) {
            answer.append(ok(started) ? " Run " + started.output.opt("runId") + " is " + started.output.opt("status") + "."
                    : " The run was not started: " + problem(started));
        }
        return Reply.text(answer.toString());
    }

    private static List<String> names(JSONArray inputs) {
        List<String> names = new ArrayList<>();
        inputs.forEach(value -> names.add(((JSONObject) value).optString("name")));
        return names;
    }

    // ---- transcript -----------------------------------------------------------------------------

    private static boolean ok(Call call) {
        return call.output.optBoolean("ok", true);
    }

    private static String problem(Call call) {
        if (call.output.has("error")) {
            return (call.output.optString("code", "") + " " + call.output.optString("error")).trim();
        }
        List<String> rules = new ArrayList<>();
        call.output.optJSONArray("findings", new JSONArray())
                .forEach(value -> rules.add(((JSONObject) value).optString("rule") + " at "
                        + ((JSONObject) value).optString("field")));
        return rules.isEmpty() ? call.output.toString() : String.join(", ", rules);
    }

    record Reply(String tool, JSONObject arguments, String text) {
        static Reply call(String tool, JSONObject arguments) {
            return new Reply(tool, arguments, null);
        }

        static Reply text(String text) {
            return new Reply(null, null, text);
        }

        static Reply result(String status, String summary) {
            return call("submit_result", new JSONObject().put("result",
                    new JSONObject().put("status", status).put("summary", summary)));
        }
    }

    record Call(String id, String name, JSONObject arguments, JSONObject output) {
    }

    /** The job context, the offered tools and each answered tool call, read from one request. */
    static final class Transcript {
        JSONObject context = new JSONObject();
        final Set<String> tools = new HashSet<>();
        final List<Call> calls = new ArrayList<>();
        private final Map<String, JSONObject> outputs = new LinkedHashMap<>();
        private final List<Call> pending = new ArrayList<>();
        int inputTokens;

        static Transcript fromResponses(JSONObject request) {
            Transcript t = new Transcript(request);
            request.optJSONArray("tools", new JSONArray()).forEach(tool -> t.tools.add(((JSONObject) tool).optString("name")));
            for (Object value : request.optJSONArray("input", new JSONArray())) {
                JSONObject item = (JSONObject) value;
                switch (item.optString("type", "message")) {
                    case "function_call" -> t.pending.add(new Call(item.optString("call_id"), item.optString("name"),
                            arguments(item.optString("arguments")), null));
                    case "function_call_output" -> t.outputs.put(item.optString("call_id"), output(item.optString("output")));
                    default -> t.userText(item.opt("content"));
                }
            }
            return t.settle();
        }

        static Transcript fromChat(JSONObject request) {
            Transcript t = new Transcript(request);
            request.optJSONArray("tools", new JSONArray()).forEach(tool -> t.tools.add(
                    ((JSONObject) tool).optJSONObject("function", new JSONObject()).optString("name")));
            for (Object value : request.optJSONArray("messages", new JSONArray())) {
                JSONObject message = (JSONObject) value;
                switch (message.optString("role")) {
                    case "assistant" -> message.optJSONArray("tool_calls", new JSONArray()).forEach(call -> {
                        JSONObject function = ((JSONObject) call).optJSONObject("function", new JSONObject());
                        t.pending.add(new Call(((JSONObject) call).optString("id"), function.optString("name"),
                                arguments(function.optString("arguments")), null));
                    });
                    case "tool" -> t.outputs.put(message.optString("tool_call_id"), output(message.optString("content")));
                    case "user" -> t.userText(message.opt("content"));
                    default -> { }
                }
            }
            return t.settle();
        }

        private Transcript(JSONObject request) {
            // The prompt token count comes from the length of the whole request JSON divided by
            // four, so it does not match what a provider's tokenizer would report for the same
            // messages.
            inputTokens = request.toString().length() / 4;
        }

        /** The first user text is the job context; later user messages carry only images. */
        private void userText(Object content) {
            String text = content instanceof String value ? value : content instanceof JSONArray parts
                    && !parts.isEmpty() ? parts.optJSONObject(0, new JSONObject()).optString("text") : "";
            if (context.isEmpty() && text.startsWith("{")) {
                context = new JSONObject(text);
            }
        }

        private Transcript settle() {
            for (Call call : pending) {
                if (outputs.containsKey(call.id())) {
                    calls.add(new Call(call.id(), call.name(), call.arguments(), outputs.get(call.id())));
                }
            }
            return this;
        }

        String nextCallId() {
            return "call-" + (pending.size() + 1);
        }

        List<Call> all(String name) {
            return calls.stream().filter(call -> call.name().equals(name)).toList();
        }

        Call last(String name) {
            List<Call> matching = all(name);
            return matching.isEmpty() ? null : matching.get(matching.size() - 1);
        }

        Call find(String name, String key, String value) {
            return all(name).stream().filter(call -> value.equals(call.arguments().optString(key))).reduce((a, b) -> b).orElse(null);
        }

        private static JSONObject arguments(String text) {
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        }

        private static JSONObject output(String text) {
            try {
                return new JSONObject(text);
            } catch (RuntimeException notJson) {
                return new JSONObject().put("ok", false).put("error", text);
            }
        }
    }
}
