/*
 * Builds the shared inputs for these tests. These are a SampleReviewAuthority over
 * stubs/sample-review, context providers paired with the template linter, task files written with
 * RecorderAiExample.task, inference endpoints, candidate envelopes, and a loopback HTTP server
 * whose replies come from a function each test supplies. Tests usually go from authority to
 * contexts or open, then drive an agent or a workspace. ScriptedProvider records each parsed
 * request body, so tests can count and inspect what the agent sent.
 */
package soltenix.recorder.ai.http;

import com.sun.net.httpserver.HttpServer;
import soltenix.example.RecorderAiExample;
import soltenix.example.SampleReviewAuthority;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared test setup: the sample review, task files, endpoints and a scripted loopback provider. */
final class Fixtures {
    /**
     * The endpoint's authorization supplier sends this as the Bearer value, and the agent tests
     * construct StandInModelProvider with the same token.
     */
    static final String TOKEN = "test-token";

    private Fixtures() {
    }

    /**
     * The given names become the authority's excluded set; with none given, the set is empty.
     */
    static SampleReviewAuthority authority(String... excluded) throws IOException {
        return new SampleReviewAuthority(Path.of("stubs", "sample-review"), Set.of(excluded));
    }

    /**
     * Each call builds a new provider that pairs the authority with a new template linter
     * validator.
     */
    static ApprovedRecorderAiContextProvider contexts(SampleReviewAuthority authority) {
        return new ApprovedRecorderAiContextProvider(authority, new TemplateLinterCandidateValidator());
    }

    /**
     * A random UUID in the file name keeps files written by repeated calls into one directory
     * apart. A null message writes a generate task, and a non-null message writes a conversation
     * task.
     */
    static Path taskFile(Path directory, String message) throws IOException {
        Path file = directory.resolve("task-" + UUID.randomUUID() + ".json");
        Files.writeString(file, RecorderAiExample.task(message, null).toString());
        return file;
    }

    /**
     * Opens a context for a generate task. A non-null previousCandidate goes into the task's
     * request, which is how a follow-up patch gets its baseline.
     */
    static RecorderAiContext open(SampleReviewAuthority authority, JSONObject previousCandidate) throws Exception {
        return contexts(authority).open(null, RecorderAiExample.task(null, previousCandidate));
    }

    /**
     * The recipient argument is what the dispatch check compares; HttpModelLoopTest passes a
     * different value to see the send refused. The 20-second duration is the timeout the interrupt
     * test in HttpModelLoopTest stays under.
     */
    static InferenceEndpoint endpoint(AiHttpProtocol protocol, URI base, String recipient) {
        return new InferenceEndpoint(protocol, base, "test-model", () -> "Bearer " + TOKEN, "stand-in", recipient,
                "sample-account", "", "recorder-application-authoring", 16 * 1024 * 1024, 1024,
                Duration.ofSeconds(20), true, false);
    }

    static InferenceEndpoint endpoint(AiHttpProtocol protocol, URI base) {
        // Uses the recipient value the dispatch check accepts in these tests.
        return endpoint(protocol, base, "stand-in-model-provider");
    }

    /** A full candidate for the sample review with one operation per given selector click. */
    static JSONObject candidate(String platform, String... clickSelectors) {
        // op-0 is always a navigate to the login URL, so even no selectors yield one operation and
        // one step. Each selector i adds op-(i+1) and step-(i+1); for example, candidate("web",
        // "#a") gives op-0 and op-1 with steps step-0 and step-1.
        JSONArray operations = new JSONArray().put(operation("op-0", "web.navigate",
                new JSONObject().put("url", "https://billing.example.test/login")));
        JSONArray steps = new JSONArray().put(new JSONObject().put("id", "step-0").put("operationRef", "op-0"));
        for (int i = 0; i < clickSelectors.length; i++) {
            operations.put(operation("op-" + (i + 1), "web.click", new JSONObject().put("selector", clickSelectors[i])));
            steps.put(new JSONObject().put("id", "step-" + (i + 1)).put("operationRef", "op-" + (i + 1)));
        }
        JSONObject app = new JSONObject().put("name", "Export monthly invoices");
        // A null platform leaves the key out rather than storing null, and lint reports the
        // absence as app-platform-missing.
        if (platform != null) app.put("platform", platform);
        // Every call returns new objects, so tests may remove or replace parts without affecting
        // other candidates.
        return new JSONObject().put("result", new JSONObject().put("summary", "Exports invoices"))
                .put("workflow", new JSONObject().put("schemaVersion", 1).put("steps", steps))
                .put("applicationFiles", new JSONObject().put("app.json", app)
                        .put("__main__.json", new JSONObject().put("operations", operations)));
    }

    static JSONObject operation(String id, String type, JSONObject parameters) {
        // One __main__.json operation entry, with its id, operationType and parameters.
        return new JSONObject().put("id", id).put("operationType", type).put("parameters", parameters);
    }

    /** Loopback provider answering each request through the test's script. */
    static final class ScriptedProvider implements AutoCloseable {
        /**
         * One canned reply, made of the HTTP status, the Content-Type header and a UTF-8 body.
         */
        record Reply(int status, String contentType, String body) {
        }

        /**
         * The list is synchronized because the handler adds to it on pool threads while the test
         * thread reads it.
         */
        final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer server;

        ScriptedProvider(Function<JSONObject, Reply> script) throws IOException {
            // Port 0 binds a free port on the loopback address, and baseUri reads that port back.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // Closing the exchange after each reply ends the response.
                try (exchange) {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8));
                    // The request is recorded before the script runs, so a reply that blocks, as
                    // in the close test, is still counted.
                    requests.add(request);
                    Reply reply = script.apply(request);
                    byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", reply.contentType());
                    exchange.sendResponseHeaders(reply.status(), body.length);
                    exchange.getResponseBody().write(body);
                } catch (RuntimeException failure) {
                    exchange.sendResponseHeaders(500, -1);
                }
            });
            // With a cached pool, a script blocked on one request does not stop other requests
            // from being handled.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        URI baseUri() {
            // Built from the bound port with /v1 appended; the context at / receives every path
            // under it.
            return URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/v1");
        }

        /** A completed Responses reply, sent as one JSON object, calling one tool. */
        static Reply toolCall(String name, JSONObject arguments) {
            // Each reply gets a fresh call_id, and the arguments travel as a JSON string, not as
            // an object. A script that returns this every time never lets the model finish.
            return new Reply(200, "application/json", new JSONObject().put("status", "completed")
                    .put("output", new JSONArray().put(new JSONObject().put("type", "function_call")
                            .put("call_id", "call-" + UUID.randomUUID()).put("name", name)
                            .put("arguments", arguments.toString()))).toString());
        }

        /** A Responses SSE stream answering with plain text. */
        static Reply text(String text) {
            // Sends two SSE data events, a text delta and then response.completed with empty
            // output, followed by the [DONE] marker. A blank line follows each one.
            return new Reply(200, "text/event-stream", "data: " + new JSONObject()
                    .put("type", "response.output_text.delta").put("delta", text) + "\n\ndata: "
                    + new JSONObject().put("type", "response.completed").put("response", new JSONObject()
                            .put("status", "completed").put("output", new JSONArray())) + "\n\ndata: [DONE]\n\n");
        }

        @Override
        public void close() {
            // A delay of zero stops the server at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
