/*
 * Runs a tool-calling conversation with an HTTP model provider in either the Responses or the Chat
 * Completions wire format, until the tool set reports a terminal state or the model answers with
 * plain text. Each round checks the request budget, serializes the whole local transcript, and
 * sends it through exchange, which enforces the size limit, gets dispatch authorization, and reads
 * an SSE or JSON body into a list of events. The events are parsed into a Round, its tool calls
 * run in order, and each output is kept only if the next request would still fit. close may run on
 * another thread; it works only through the volatile flag and the two atomic references that the
 * loop also checks.
 */
package soltenix.recorder.ai.http;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.recorder.agent.RecorderAgentFailureException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Transcript, counters and the image-id set are plain fields changed only by run and its helpers;
 * only closed, pending and activeBody are shared with close.
 */
final class HttpModelLoop implements AutoCloseable {
    /**
     * Upper bound on one serialized UTF-8 request; the limit actually applied is the smaller of
     * this and endpoint.maxInputBytes(), so an endpoint allowing 8 MiB gets 8 MiB.
     */
    private static final int MAX_REQUEST_BYTES = 16 * 1024 * 1024;
    /**
     * Applied to raw bytes for a JSON body, but to the summed line lengths in characters for an
     * SSE body, where line terminators are not counted.
     */
    private static final int MAX_RESPONSE_BYTES = 32 * 1024 * 1024;
    /**
     * Counts only parsed SSE events; empty data blocks and the [DONE] sentinel are not counted.
     */
    private static final int MAX_SSE_EVENTS = 20_000;
    /**
     * Per-round cap on accumulated assistant text in characters, enforced by appendText separately
     * from the response size cap.
     */
    private static final int MAX_ASSISTANT_CHARS = 512 * 1024;
    /** Hard ceiling on model-provider requests for a single agent operation. */
    static final int MAX_MODEL_REQUESTS = 200;
    /** The model is told once, on the request it reaches this count, that it
     * must wrap up (a submit_candidate, or submit_result needs_input/failed). */
    static final int MODEL_REQUEST_NOTICE = 180;
    private final InferenceEndpoint endpoint;
    private final RecorderAiContext context;
    /**
     * Copied into a new list for every DispatchRequest, so the authorization record of each
     * request lists the same digests.
     */
    private final List<String> evidenceDigests;
    // Image materials already sent to the provider for a Responses operation.
    // Every provider-visible request for the tokenized operation derives from
    // one local transcript, so duplicate approved images are replayed as text.
    private final Set<String> attachedResponseImageIds = new HashSet<>();
    /**
     * Never follows redirects, so a 3xx reply reaches exchange as a non-2xx status and becomes a
     * provider error.
     */
    private final HttpClient client;
    /**
     * Holds the in-flight future only while exchange runs; it lets close cancel the request and
     * makes a second concurrent exchange fail.
     */
    private final AtomicReference<CompletableFuture<HttpResponse<InputStream>>> pending =
            new AtomicReference<>();
    /**
     * The response body being read, published so that close can close it and end a blocked read.
     */
    private final AtomicReference<InputStream> activeBody = new AtomicReference<>();
    private volatile boolean closed;
    /**
     * Number of the last dispatched request. It is raised before authorization, so a request
     * refused by authorize still uses up a number.
     */
    private int requestNumber;
    // Model requests dispatched for this operation. The one-time approach
    // notice lives here too, so it is relayed exactly once per operation no
    // matter which tool observes it.
    private int modelRequests;
    private boolean requestNoticeGiven;
    // Recovery guidance is tracked across tool calls.
    private final RepeatedRejections rejections = new RepeatedRejections();

    /**
     * Request numbering continues from the context: firstRequestNumber() of 5 stores 4 here, so
     * the first exchange dispatches number 5.
     */
    HttpModelLoop(InferenceEndpoint endpoint, RecorderAiContext context, List<String> evidenceDigests) {
        this.endpoint = endpoint;
        this.context = context;
        this.evidenceDigests = evidenceDigests;
        this.requestNumber = context.firstRequestNumber() - 1;
        this.client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NEVER)
                .proxy(privateAwareProxy(endpoint.uri()))
                .build();
    }

    /**
     * Anthropic Messages is refused outright; RESPONSES uses the Responses loop and every other
     * protocol value uses the Chat loop.
     */
    Outcome run(
            JSONObject jobContext,
            ModelToolSet tools,
            Consumer<JSONObject> progress) throws Exception {
        if (endpoint.protocol() == AiHttpProtocol.ANTHROPIC_MESSAGES) {
            throw new IllegalStateException(
                    "The Anthropic Messages API needs the built-in AI engine");
        }
        return endpoint.protocol() == AiHttpProtocol.RESPONSES
                ? runResponses(jobContext, tools, progress)
                : runChat(jobContext, tools, progress);
    }

    /**
     * The transcript starts with the job context as one user input_text item; the instructions and
     * tool definitions are not part of history but are added to every request by responsesRequest.
     */
    private Outcome runResponses(
            JSONObject jobContext,
            ModelToolSet tools,
            Consumer<JSONObject> progress) throws Exception {
        JSONArray history = new JSONArray().put(new JSONObject()
                .put("role", "user")
                .put("content", new JSONArray()
                        .put(new JSONObject()
                                .put("type", "input_text")
                                .put("text", jobContext.toString()))));
        // Keeps the most recent non-null usage, so a round that reports none does not erase an
        // earlier figure.
        JSONObject lastUsage = null;
        while (true) {
            requireOpen();
            // Counts this round before it is sent, so modelRequests already includes the current
            // request when its tool outputs are reviewed.
            requireRequestHeadroom();
            Round round = responseRound(exchange(responsesRequest(history, tools)), progress);
            tools.onModelResponse();
            if (round.usage != null) {
                lastUsage = round.usage;
            }
            if (round.responseOutput == null) {
                throw malformed("Responses stream did not include completed output");
            }
            // Every output item, including reasoning and function_call items, is replayed as-is,
            // because each request is stateless and the provider sees only this history.
            for (int i = 0; i < round.responseOutput.length(); i++) {
                history.put(round.responseOutput.get(i));
            }
            // With no tool calls, a terminal tool set or any non-blank text ends the run with that
            // text; a blank reply from a non-terminal tool set is treated as malformed.
            if (round.calls.isEmpty()) {
                if (tools.terminal()) {
                    return new Outcome(round.text, lastUsage);
                }
                if (round.text.isBlank()) {
                    throw malformed("Model completed without a candidate, tool call, or reply");
                }
                return new Outcome(round.text, lastUsage);
            }
            // Calls run in provider order; as soon as one makes the tool set terminal the run
            // returns, its output is not appended and any later calls are not run.
            for (ToolCall call : round.calls) {
                ModelToolSet.Result result = callTool(tools, call, progress);
                if (tools.terminal()) {
                    return new Outcome(round.text, lastUsage);
                }
                JSONObject output = guidedOutput(call, result);
                int previousLength = history.length();
                // Image ids are added to a copy first, so that if the output is rolled back for
                // size, those images count as not sent and can be attached in full later.
                Set<String> tentativeImageIds = new HashSet<>(attachedResponseImageIds);
                history.put(responsesToolOutput(call, output));
                appendResponsesImages(history, call, result.images(), tentativeImageIds);
                // A full trial serialization of the next request decides admission, so the limit
                // covers instructions, tool definitions and the whole history, not only this
                // output.
                if (requestFits(responsesRequest(history, tools))) {
                    attachedResponseImageIds.clear();
                    attachedResponseImageIds.addAll(tentativeImageIds);
                    tools.onToolOutputAdmitted(call.name, result);
                    continue;
                }
                // Rolls back the tool output and its image message, then puts a small error in
                // their place so the function_call still has a matching output and the model can
                // ask for less.
                truncate(history, previousLength);
                history.put(responsesToolOutput(call, oversizedToolFeedback(call)));
            }
            // Even with oversized outputs replaced, earlier history can keep the request over the
            // limit; the run then fails here before dispatch with the size breakdown.
            if (!requestFits(responsesRequest(history, tools))) {
                throw limit("Model history exceeds the transport size limit even after a smaller-page request; "
                        + "the next request was not sent; "
                        + transportDiagnostic(responsesRequest(history, tools)));
            }
        }
    }

    /**
     * Unlike the Responses loop, instructions travel as the first system message in the
     * transcript, and the chat tool list is converted only once for the whole run.
     */
    private Outcome runChat(
            JSONObject jobContext,
            ModelToolSet tools,
            Consumer<JSONObject> progress) throws Exception {
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", tools.instructions()))
                .put(new JSONObject().put("role", "user").put("content", jobContext.toString()));
        JSONArray chatTools = chatTools(tools.definitions());
        JSONObject lastUsage = null;
        while (true) {
            requireOpen();
            requireRequestHeadroom();
            Round round = chatRound(exchange(chatRequest(messages, chatTools)), progress);
            tools.onModelResponse();
            if (round.usage != null) {
                lastUsage = round.usage;
            }
            if (round.chatAssistant == null) {
                throw malformed("Chat stream did not include an assistant choice");
            }
            // The assistant message carrying the tool_calls is appended before any tool message,
            // so every tool output follows the message that declared its id.
            messages.put(round.chatAssistant);
            if (round.calls.isEmpty()) {
                if (tools.terminal()) {
                    return new Outcome(round.text, lastUsage);
                }
                if (round.text.isBlank()) {
                    throw malformed("Model completed without a candidate, tool call, or reply");
                }
                return new Outcome(round.text, lastUsage);
            }
            for (ToolCall call : round.calls) {
                ModelToolSet.Result result = callTool(tools, call, progress);
                if (tools.terminal()) {
                    return new Outcome(round.text, lastUsage);
                }
                JSONObject output = guidedOutput(call, result);
                int previousLength = messages.length();
                // Chat images are added without the duplicate check used for Responses, so the
                // same material can be sent again on later calls.
                messages.put(chatToolOutput(call, output));
                appendChatImages(messages, call, result.images());
                if (!requestFits(chatRequest(messages, chatTools))) {
                    truncate(messages, previousLength);
                    messages.put(chatToolOutput(call, oversizedToolFeedback(call)));
                    continue;
                }
                tools.onToolOutputAdmitted(call.name, result);
            }
            if (!requestFits(chatRequest(messages, chatTools))) {
                throw limit("Model history exceeds the transport size limit even after a smaller-page request; "
                        + "the next request was not sent; "
                        + transportDiagnostic(chatRequest(messages, chatTools)));
            }
        }
    }

    // Fails the operation at a fixed ceiling, before the dispatch that would
    // exceed it.
    private void requireRequestHeadroom() throws RecorderAgentFailureException {
        // With a ceiling of 200 the check passes for counts 0 through 199, so 200 requests can be
        // dispatched and the 201st attempt fails here.
        if (modelRequests >= MAX_MODEL_REQUESTS) {
            throw new RecorderAgentFailureException(
                    "AI_TOOL_LOOP_STOPPED",
                    "Recorder AI stopped after " + MAX_MODEL_REQUESTS
                            + " model requests without a submitted candidate or result; the next request was "
                            + "not sent. Try again, or ask for a smaller change.",
                    null);
        }
        // Counted before exchange, so a request that later fails at authorization or in transport
        // still uses up budget.
        modelRequests++;
    }

    // Passes each tool output through the repeated-rejection review and
    // appends the one-time approach notice near the end of the request budget.
    private JSONObject guidedOutput(ToolCall call, ModelToolSet.Result result)
            throws RecorderAgentFailureException {
        // The rejection tracker may rewrite the output; the notice is added to whatever it
        // returns.
        JSONObject output = rejections.review(call.name, call.arguments, result.output());
        // Because the count already includes the current request, the notice is attached to the
        // first tool output reviewed in the 180th or any later round, and only once.
        if (!requestNoticeGiven && modelRequests >= MODEL_REQUEST_NOTICE) {
            requestNoticeGiven = true;
            output.put("soltenixNotice", "This operation has used " + modelRequests
                    + " model requests and stops after " + MAX_MODEL_REQUESTS
                    + ". Finish now: submit_candidate with a valid candidate, or submit_result "
                    + "with needs_input or failed and the exact blocker.");
        }
        return output;
    }

    /**
     * Returns the tool's result or, for ordinary failures, a feedback object the model can act on;
     * only invalid call shape, interruption and cancellation end the run from here.
     */
    private ModelToolSet.Result callTool(
            ModelToolSet tools,
            ToolCall call,
            Consumer<JSONObject> progress) throws Exception {
        // A missing id or name, or arguments above 10 MiB, ends the whole operation instead of
        // producing tool feedback, since such a call cannot be answered with a matching output.
        if (call.id.isBlank() || call.name.isBlank() || call.arguments.length() > 10 * 1024 * 1024) {
            throw malformed("Model returned an invalid tool call");
        }
        emitTool(progress, call, "running");
        try {
            // Blank arguments become an empty object; an argument string that is not valid JSON
            // throws inside this try and so comes back to the model as a generic tool error.
            JSONObject arguments = call.arguments.isBlank() ? new JSONObject() : new JSONObject(call.arguments);
            ModelToolSet.Result result = tools.call(call.name, arguments);
            emitTool(progress, call, "completed");
            return result;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (CancellationException cancelled) {
            throw cancelled;
        } catch (Exception failure) {
            Logger.getLogger("HttpModelLoop").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(failure));
            // A failed tool returns a concise tool error instead of ending the
            // analysis. Only messages of argument and state errors are passed
            // on to the model.
            GenerationToolSet.ReadFailure readFailure = failure instanceof GenerationToolSet.ReadFailure read
                    ? read : null;
            if (readFailure == null) {
                emitTool(progress, call, "failed");
            } else {
                emitToolFailure(progress, call, readFailure.code(), readFailure.getMessage());
            }
            // Only argument and state failures forward their message, reduced by safeMessage to
            // one line of at most 500 characters; every other exception gets a fixed text.
            String safe = failure instanceof IllegalArgumentException
                    || failure instanceof IllegalStateException
                    ? safeMessage(failure.getMessage())
                    : "Recorder tool could not complete";
            JSONObject feedback = new JSONObject().put("ok", false).put("error", safe);
            if (readFailure != null) {
                feedback.put("code", readFailure.code());
            }
            return new ModelToolSet.Result(feedback);
        }
    }

    /**
     * Rebuilt from scratch for every size check and every dispatch, so the request always reflects
     * the current history.
     */
    private JSONObject responsesRequest(JSONArray history, ModelToolSet tools) {
        return new JSONObject()
                .put("model", endpoint.model())
                .put("instructions", tools.instructions())
                .put("input", history)
                .put("tools", tools.definitions())
                .put("tool_choice", "auto")
                .put("parallel_tool_calls", false)
                .put("stream", true)
                .put("store", false)
                // Stateless execution must preserve encrypted reasoning between
                // turns.
                .put("include", new JSONArray().put("reasoning.encrypted_content"))
                .put("max_output_tokens", endpoint.maxOutputTokens());
    }

    /**
     * Chat request rebuilt from the current messages; include_usage asks the stream to report
     * token usage, which chatRound picks up from any event that carries it.
     */
    private JSONObject chatRequest(JSONArray messages, JSONArray chatTools) {
        return new JSONObject()
                .put("model", endpoint.model())
                .put("messages", messages)
                .put("tools", chatTools)
                .put("tool_choice", "auto")
                .put("parallel_tool_calls", false)
                .put("stream", true)
                .put("stream_options", new JSONObject().put("include_usage", true))
                .put("max_completion_tokens", endpoint.maxOutputTokens());
    }

    /**
     * The tool output is sent as a JSON string, so its size counts once more when the request is
     * serialized.
     */
    private static JSONObject responsesToolOutput(ToolCall call, JSONObject output) {
        return new JSONObject()
                .put("type", "function_call_output")
                .put("call_id", call.id)
                .put("output", output.toString());
    }

    private static JSONObject chatToolOutput(ToolCall call, JSONObject output) {
        return new JSONObject()
                .put("role", "tool")
                .put("tool_call_id", call.id)
                .put("content", output.toString());
    }

    /**
     * Evidence-reading tools get a concrete retry hint with smaller paging; other tools get a
     * generic request for a smaller result.
     */
    private static JSONObject oversizedToolFeedback(ToolCall call) {
        boolean evidence = "read_evidence".equals(call.name)
                || "read_recorded_action".equals(call.name);
        return new JSONObject()
                .put("ok", false)
                .put("code", evidence ? "EVIDENCE_PAGE_TOO_LARGE" : "TOOL_RESULT_TOO_LARGE")
                .put("error", evidence
                        ? "This page exceeds the model transport size limit. Retry with maxBytes 512 "
                                + "and fewer materialIds, or request a narrower action section."
                        : "This tool result exceeds the model transport size limit. Request a smaller result.");
    }

    /**
     * Removes items from the end until the array is back to the given length; used to undo appends
     * after a failed size check.
     */
    private static void truncate(JSONArray values, int length) {
        while (values.length() > length) {
            values.remove(values.length() - 1);
        }
    }

    /**
     * Uses the same measure and limit as the final gate in exchange, so a request admitted here is
     * not rejected there for size.
     */
    private boolean requestFits(JSONObject request) {
        return request.toString().getBytes(StandardCharsets.UTF_8).length
                <= Math.min(MAX_REQUEST_BYTES, endpoint.maxInputBytes());
    }

    /**
     * Only Responses requests have an input array, so for Chat requests the reasoning byte total
     * stays 0.
     */
    private String transportDiagnostic(JSONObject request) {
        long wireBytes = request.toString().getBytes(StandardCharsets.UTF_8).length;
        long reasoningBytes = 0L;
        JSONArray input = request.optJSONArray("input");
        if (input != null) {
            for (int i = 0; i < input.length(); i++) {
                JSONObject item = input.optJSONObject(i);
                if (item != null && "reasoning".equals(item.optString("type"))) {
                    reasoningBytes += item.toString().getBytes(StandardCharsets.UTF_8).length;
                }
            }
        }
        return "wireBytes=" + wireBytes
                + ", wireLimitBytes=" + Math.min(MAX_REQUEST_BYTES, endpoint.maxInputBytes())
                + ", opaqueReasoningItemBytes=" + reasoningBytes;
    }

    /**
     * Sends one request and returns its events: a list of SSE event objects, or a single object
     * for a plain JSON reply.
     */
    private List<JSONObject> exchange(JSONObject requestBody) throws Exception {
        byte[] bytes = requestBody.toString().getBytes(StandardCharsets.UTF_8);
        // Final gate before any side effect: an oversized body is refused before a request number
        // is used or authorization is asked.
        if (bytes.length > Math.min(MAX_REQUEST_BYTES, endpoint.maxInputBytes())) {
            throw limit("Model request exceeds the transport size limit; the next request was not sent; "
                    + transportDiagnostic(requestBody));
        }
        requestNumber++;
        DispatchRequest dispatch = new DispatchRequest(
                context.jobIntentId(),
                context.reviewId(),
                context.approvedMaterialDigest(),
                context.policyRevision(),
                endpoint.recipient(),
                endpoint.uri(),
                endpoint.providerId(),
                endpoint.accountBinding(),
                endpoint.paymentIdentity(),
                endpoint.purpose(),
                new ArrayList<>(evidenceDigests),
                sha256(bytes),
                requestNumber);
        // Authorization sees the body digest and request number before anything is sent; if it
        // throws, nothing goes out.
        context.authorization().authorize(dispatch);
        // Checked again after authorization, so a loop closed in the meantime sends nothing.
        requireOpen();
        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint.uri())
                .timeout(endpoint.timeout())
                .header("Content-Type", "application/json")
                .header("Accept", "text/event-stream, application/json")
                .header("Idempotency-Key", idempotencyKey(
                        context.jobIntentId(), requestNumber, dispatch.requestBodyDigest()))
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes));
        String authorization = endpoint.credentials().authorizationValue();
        if (authorization != null && !authorization.isBlank()) {
            // A line break would split the header and an overlong value is refused; this
            // IOException is thrown before any request is sent.
            if (authorization.indexOf('\r') >= 0 || authorization.indexOf('\n') >= 0
                    || authorization.length() > 8192) {
                throw new IOException("Model credential is invalid");
            }
            builder.header("Authorization", authorization);
        }
        CompletableFuture<HttpResponse<InputStream>> future =
                client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
        // Only one request may be in flight; a losing future is cancelled at once so it does not
        // run unobserved.
        if (!pending.compareAndSet(null, future)) {
            future.cancel(true);
            throw new IllegalStateException("A model request is already active");
        }
        try {
            // If close ran before this future was published, it found nothing to cancel, so the
            // future is cancelled here and get below then throws CancellationException.
            if (closed) {
                future.cancel(true);
            }
            HttpResponse<InputStream> response;
            try {
                // Waits five seconds past the request timeout, so the HTTP client's own timeout
                // normally fires first and arrives as an ExecutionException.
                response = future.get(endpoint.timeout().toMillis() + 5000L, TimeUnit.MILLISECONDS);
            } catch (ExecutionException error) {
                Logger.getLogger("HttpModelLoop").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(error));
                // Execution failures are mapped by transport: a cancellation becomes AI_CANCELLED
                // and anything else becomes AI_PROVIDER_UNAVAILABLE.
                throw FailureDiagnostics.caused(
                        transport(error.getCause()), error);
            } catch (InterruptedException interrupted) {
                // Cancelled so the request does not go on holding its connection.
                future.cancel(true);
                throw interrupted;
            } catch (TimeoutException timeout) {
                future.cancel(true);
                throw new RecorderAgentFailureException("AI_PROVIDER_TIMEOUT",
                        "Model provider timed out.", timeout);
            }
            InputStream input = response.body();
            // Published so that close can close the stream and end a blocked read.
            activeBody.set(input);
            try (InputStream body = input) {
                try {
                    // At most 1 MiB of an error body is read, and only to pull out an error code.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        byte[] error = readBounded(body, 1024 * 1024);
                        throw providerError(response.statusCode(), error);
                    }
                    String contentType = response.headers().firstValue("Content-Type")
                            .orElse("").toLowerCase();
                    // Content type is compared in lower case; a body that is not SSE is read whole
                    // and parsed as one JSON event, so both round parsers see a list.
                    if (contentType.contains("text/event-stream")) {
                        return readSse(body);
                    }
                    byte[] json = readBounded(body, MAX_RESPONSE_BYTES);
                    try {
                        return List.of(new JSONObject(new String(json, StandardCharsets.UTF_8)));
                    } catch (RuntimeException invalid) {
                        Logger.getLogger("HttpModelLoop").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(invalid));
                        throw FailureDiagnostics.caused(
                                malformed("Model provider returned malformed JSON"), invalid);
                    }
                } catch (RecorderAgentFailureException known) {
                    throw known;
                } catch (IOException transportFailure) {
                    throw transport(transportFailure);
                }
            } finally {
                // Cleared only if it still holds this stream, so a stream that close has already
                // taken is left alone.
                activeBody.compareAndSet(input, null);
            }
        } finally {
            pending.compareAndSet(future, null);
        }
    }

    /**
     * Builds one event per blank-line-terminated block, joining several data lines with a newline
     * and ignoring other SSE fields such as event, id and comment lines.
     */
    private List<JSONObject> readSse(InputStream input) throws IOException {
        List<JSONObject> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            StringBuilder data = new StringBuilder();
            String line;
            int chars = 0;
            while ((line = reader.readLine()) != null) {
                // Checked on every line, so close stops a long stream between lines as well as by
                // closing the body.
                requireOpen();
                chars = Math.addExact(chars, line.length());
                if (chars > MAX_RESPONSE_BYTES) {
                    throw new IOException("Model response exceeds 32 MiB");
                }
                if (line.isEmpty()) {
                    acceptSseData(data, result);
                    data.setLength(0);
                    continue;
                }
                if (line.startsWith("data:")) {
                    if (data.length() > 0) {
                        data.append('\n');
                    }
                    // Strips all leading whitespace after data:, not just one space.
                    data.append(line.substring(5).stripLeading());
                }
            }
            // Flushes a final event that had no blank line after it.
            acceptSseData(data, result);
        }
        return result;
    }

    private static void acceptSseData(StringBuilder data, List<JSONObject> result) throws IOException {
        // The [DONE] sentinel and empty blocks are skipped without counting toward the event
        // limit.
        if (data.length() == 0 || "[DONE]".contentEquals(data)) {
            return;
        }
        // Checked before parsing, so 20,000 events are accepted and the 20,001st throws.
        if (result.size() >= MAX_SSE_EVENTS) {
            throw new IOException("Model stream contains too many events");
        }
        try {
            result.add(new JSONObject(data.toString()));
        } catch (RuntimeException invalid) {
            Logger.getLogger("HttpModelLoop").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(invalid));
            throw FailureDiagnostics.caused(
                    malformed("Model provider returned a malformed SSE event"), invalid);
        }
    }

    /**
     * Finds the finished response in a response.completed event, in a raw response object with
     * output and status, or in a lone non-streamed object, while relaying text deltas as progress.
     */
    private Round responseRound(List<JSONObject> events, Consumer<JSONObject> progress)
            throws IOException {
        JSONObject response = null;
        StringBuilder text = new StringBuilder();
        for (JSONObject event : events) {
            String type = event.optString("type");
            if ("response.output_text.delta".equals(type)) {
                appendText(text, event.optString("delta"));
                emitText(progress, event.optString("item_id", "assistant"), text.toString(), "running");
            } else if ("response.completed".equals(type)) {
                response = event.optJSONObject("response");
            } else if ("response.failed".equals(type) || "response.incomplete".equals(type)) {
                // A failed or incomplete response ends the parse at once, even if later events
                // would carry output.
                throw malformed("Model response did not complete");
            } else if (event.has("output") && event.has("status")) {
                // A raw response object may arrive as an event instead of being
                // wrapped in response.completed.
                response = event;
            }
        }
        // Covers a non-streamed reply whose only object has output but no status, which the loop
        // above does not take as a response.
        if (response == null && events.size() == 1 && events.get(0).has("output")) {
            response = events.get(0);
        }
        // A missing status counts as completed; any other explicit status is rejected.
        if (response == null
                || !"completed".equals(response.optString("status", "completed"))) {
            throw malformed("Model response did not complete");
        }
        Round round = new Round();
        // A response without an output array yields an empty one, so the caller always gets a
        // non-null array to append.
        round.responseOutput = response.optJSONArray("output");
        if (round.responseOutput == null) {
            round.responseOutput = new JSONArray();
        }
        for (int i = 0; i < round.responseOutput.length(); i++) {
            JSONObject item = round.responseOutput.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if ("function_call".equals(item.optString("type"))) {
                round.calls.add(new ToolCall(
                        item.optString("call_id", item.optString("id")),
                        item.optString("name"),
                        item.optString("arguments")));
            } else if ("message".equals(item.optString("type"))) {
                JSONArray content = item.optJSONArray("content");
                if (content != null) {
                    for (int part = 0; part < content.length(); part++) {
                        JSONObject value = content.optJSONObject(part);
                        // Message text is used only while no text has been gathered, so streamed
                        // deltas take priority and, without deltas, only the first non-empty
                        // output_text part is kept.
                        if (value != null
                                && "output_text".equals(value.optString("type"))
                                && text.length() == 0) {
                            appendText(text, value.optString("text"));
                        }
                    }
                }
            }
        }
        round.text = text.toString();
        round.usage = response.optJSONObject("usage");
        if (!round.text.isBlank()) {
            emitText(progress, "assistant", round.text, "completed");
        }
        return round;
    }

    /**
     * Reads only the first choice of each event, taking the streamed delta or, for a plain reply,
     * the full message, and assembles tool calls from fragments keyed by index.
     */
    private Round chatRound(List<JSONObject> events, Consumer<JSONObject> progress)
            throws IOException {
        Round round = new Round();
        StringBuilder text = new StringBuilder();
        Map<Integer, ChatCallBuilder> toolCalls = new LinkedHashMap<>();
        JSONObject assistant = new JSONObject().put("role", "assistant");
        for (JSONObject event : events) {
            // Any event with a usage object replaces the earlier one, so the last reported usage
            // is kept.
            if (event.optJSONObject("usage") != null) {
                round.usage = event.getJSONObject("usage");
            }
            JSONArray choices = event.optJSONArray("choices");
            if (choices == null || choices.isEmpty()) {
                continue;
            }
            JSONObject choice = choices.optJSONObject(0);
            if (choice == null) {
                continue;
            }
            JSONObject delta = choice.optJSONObject("delta");
            if (delta == null) {
                delta = choice.optJSONObject("message");
            }
            if (delta == null) {
                continue;
            }
            appendText(text, delta.optString("content", ""));
            JSONArray chunks = delta.optJSONArray("tool_calls");
            if (chunks != null) {
                for (int i = 0; i < chunks.length(); i++) {
                    JSONObject chunk = chunks.optJSONObject(i);
                    if (chunk == null) {
                        continue;
                    }
                    // When a fragment has no index, its position in this event's list is used
                    // instead.
                    int index = chunk.optInt("index", i);
                    ChatCallBuilder call = toolCalls.computeIfAbsent(index, ignored -> new ChatCallBuilder());
                    if (chunk.has("id")) {
                        // A later id replaces an earlier one, while name and argument fragments
                        // are concatenated.
                        call.id = chunk.optString("id");
                    }
                    JSONObject function = chunk.optJSONObject("function");
                    if (function != null) {
                        if (function.has("name")) {
                            call.name = call.name + function.optString("name");
                        }
                        if (function.has("arguments")) {
                            call.arguments.append(function.optString("arguments"));
                        }
                    }
                }
            }
            // Progress carries the whole text so far after each event, not only the new fragment.
            if (text.length() > 0) {
                emitText(progress, "assistant", text.toString(), "running");
            }
        }
        round.text = text.toString();
        // Content is sent as JSON null when there is no text, as with an assistant message that
        // only makes tool calls.
        assistant.put("content", round.text.isEmpty() ? JSONObject.NULL : round.text);
        // The LinkedHashMap keeps tool calls in the order their index first appeared.
        if (!toolCalls.isEmpty()) {
            JSONArray values = new JSONArray();
            for (ChatCallBuilder builder : toolCalls.values()) {
                ToolCall call = new ToolCall(builder.id, builder.name, builder.arguments.toString());
                round.calls.add(call);
                values.put(new JSONObject()
                        .put("id", call.id)
                        .put("type", "function")
                        .put("function", new JSONObject()
                                .put("name", call.name)
                                .put("arguments", call.arguments)));
            }
            assistant.put("tool_calls", values);
        }
        round.chatAssistant = assistant;
        if (!round.text.isBlank()) {
            emitText(progress, "assistant", round.text, "completed");
        }
        return round;
    }

    /**
     * Wraps each flat definition for Chat: a copy made through a string round trip loses its type
     * and is nested, so {"type":"function","name":"x"} becomes
     * {"type":"function","function":{"name":"x"}}.
     */
    private static JSONArray chatTools(JSONArray definitions) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject definition = definitions.getJSONObject(i);
            JSONObject function = new JSONObject(definition.toString());
            function.remove("type");
            result.put(new JSONObject().put("type", "function").put("function", function));
        }
        return result;
    }

    /**
     * Adds the ids to the given set, so the first appearance of a material attaches the image and
     * any repeat becomes a short text note; highImageDetail overrides each image's own detail.
     */
    private void appendResponsesImages(
            JSONArray history, ToolCall call, List<EvidencePage.Image> images,
            Set<String> attachedImageIds) {
        if (images.isEmpty()) {
            return;
        }
        JSONArray content = new JSONArray().put(new JSONObject()
                .put("type", "input_text")
                .put("text", "Approved image evidence returned by tool call " + call.id + "."));
        for (EvidencePage.Image image : images) {
            if (attachedImageIds.add(image.materialId())) {
                content.put(new JSONObject()
                        .put("type", "input_image")
                        .put("image_url", image.dataUrl())
                        .put("detail", endpoint.highImageDetail() ? "high" : image.detail()));
            } else {
                content.put(new JSONObject()
                        .put("type", "input_text")
                        .put("text", "Approved image material " + image.materialId()
                                + " was attached earlier in this conversation."));
            }
        }
        history.put(new JSONObject().put("role", "user").put("content", content));
    }

    /**
     * Images follow as a separate user message because the tool message itself carries only text.
     */
    private static void appendChatImages(
            JSONArray messages, ToolCall call, List<EvidencePage.Image> images) {
        if (images.isEmpty()) {
            return;
        }
        JSONArray content = new JSONArray().put(new JSONObject()
                .put("type", "text")
                .put("text", "Approved image evidence returned by tool call " + call.id + "."));
        for (EvidencePage.Image image : images) {
            content.put(new JSONObject()
                    .put("type", "image_url")
                    .put("image_url", new JSONObject()
                            .put("url", image.dataUrl())
                            .put("detail", image.detail())));
        }
        messages.put(new JSONObject().put("role", "user").put("content", content));
    }

    /**
     * Private hosts always connect directly; any other host uses the default selector, falling
     * back to a direct connection when there is none or it returns no proxy.
     */
    private static ProxySelector privateAwareProxy(URI endpoint) {
        ProxySelector delegate = ProxySelector.getDefault();
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
                // IPv6 literals come bracketed from URI.getHost().
                if (host.length() > 1 && host.startsWith("[") && host.endsWith("]")) {
                    host = host.substring(1, host.length() - 1);
                }
                // A configured global proxy must not receive loopback, LAN, or
                // link-local AI traffic merely because the endpoint is private.
                if (isPrivateHost(host)) {
                    return List.of(Proxy.NO_PROXY);
                }
                List<Proxy> selected = delegate == null ? null : delegate.select(uri);
                return selected == null || selected.isEmpty()
                        ? List.of(Proxy.NO_PROXY) : selected;
            }

            // Failure reports go only to the default selector, since the private-host branch never
            // used a proxy.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException error) {
                if (delegate != null) {
                    delegate.connectFailed(uri, address, error);
                }
            }
        };
    }

    private static boolean isPrivateHost(String host) {
        if (host.equals("localhost") || host.endsWith(".localhost") || host.equals("::1")) {
            return true;
        }
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            // Outside dotted quads, only IPv6 text starting with fc, fd or fe80: and containing a
            // colon counts as private, so a host name merely starting with fc does not.
            return host.startsWith("fc") && host.contains(":")
                    || host.startsWith("fd") && host.contains(":")
                    || host.startsWith("fe80:");
        }
        try {
            int first = Integer.parseInt(parts[0]);
            int second = Integer.parseInt(parts[1]);
            return first == 10
                    || first == 127
                    || first == 192 && second == 168
                    || first == 172 && second >= 16 && second <= 31
                    || first == 169 && second == 254;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    /**
     * The total is checked after each read, so a body of exactly maximum bytes is accepted and one
     * byte more throws.
     */
    private static byte[] readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(8192, maximum));
        byte[] buffer = new byte[8192];
        int total = 0;
        int count;
        while ((count = input.read(buffer)) >= 0) {
            total = Math.addExact(total, count);
            if (total > maximum) {
                throw new IOException("Model response exceeds the transport limit");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Only an error code or type that fits a short token pattern is copied into the message; the
     * rest of the body is dropped. A 429 with {"error":{"type":"rate_limit"}} gives "Model
     * provider returned HTTP 429 (rate_limit).".
     */
    private static RecorderAgentFailureException providerError(
            int status, byte[] body) {
        String code = "";
        try {
            JSONObject raw = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject error = raw.optJSONObject("error");
            if (error != null) {
                String candidate = error.optString("code", error.optString("type", ""));
                if (candidate.matches("[A-Za-z0-9_.-]{1,100}")) {
                    code = candidate;
                }
            }
        } catch (RuntimeException ignored) {
            Logger.getLogger("HttpModelLoop").log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
        }
        String message = "Model provider returned HTTP " + status
                + (code.isEmpty() ? "." : " (" + code + ").");
        return new RecorderAgentFailureException("AI_PROVIDER_ERROR", message, null);
    }

    private static RecorderAgentFailureException malformed(String message) {
        return new RecorderAgentFailureException(
                "AI_MALFORMED_OUTPUT", safeMessage(message), null);
    }

    private static RecorderAgentFailureException limit(String message) {
        return new RecorderAgentFailureException(
                "AI_LIMIT_REACHED", safeMessage(message), null);
    }

    /**
     * Cancellation maps to a stop message; every other transport cause maps to provider
     * unavailable.
     */
    private static RecorderAgentFailureException transport(Throwable cause) {
        if (cause instanceof CancellationException) {
            return new RecorderAgentFailureException("AI_CANCELLED", "AI task stopped.", cause);
        }
        return new RecorderAgentFailureException("AI_PROVIDER_UNAVAILABLE",
                "Model provider is unavailable.", cause);
    }

    /**
     * Null or blank gives a default text; CR and LF become spaces, and anything longer than 500
     * characters is cut to its first 500.
     */
    private static String safeMessage(String value) {
        String safe = value == null || value.isBlank()
                ? "Recorder AI operation failed." : value.replace('\r', ' ').replace('\n', ' ');
        return safe.length() <= 500 ? safe : safe.substring(0, 500);
    }

    private static void appendText(StringBuilder target, String delta) throws IOException {
        if (delta == null || delta.isEmpty()) {
            return;
        }
        // Checked before appending, so the total may reach exactly 512 Ki characters but not go
        // past it.
        if (target.length() + delta.length() > MAX_ASSISTANT_CHARS) {
            throw new IOException("Assistant output exceeds 512 KiB");
        }
        target.append(delta);
    }

    /**
     * Returns the digest as 64 lowercase hex characters, two per byte.
     */
    private static String sha256(byte[] value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
            StringBuilder result = new StringBuilder();
            for (byte item : digest) {
                result.append(String.format("%02x", item & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static String idempotencyKey(String intent, int requestNumber, String bodyDigest) {
        // The result is the prefix soltenix- followed by 64 hex characters.
        return "soltenix-" + sha256((intent + ":" + requestNumber + ":" + bodyDigest)
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Does nothing without a progress consumer; the same id fills both activityId and itemId so
     * updates to one message can be matched.
     */
    private static void emitText(
            Consumer<JSONObject> progress, String id, String text, String status) {
        if (progress == null) {
            return;
        }
        progress.accept(new JSONObject()
                .put("type", "progress")
                .put("stage", "analyzing")
                .put("message", "Assistant response")
                .put("activity", "agent_update")
                .put("activityKind", "message")
                .put("activityStatus", status)
                .put("activityId", id)
                .put("itemId", id)
                .put("detail", text));
    }

    /**
     * Reports a tool call's running, completed or failed state keyed by the call id.
     */
    private static void emitTool(Consumer<JSONObject> progress, ToolCall call, String status) {
        if (progress == null) {
            return;
        }
        progress.accept(new JSONObject()
                .put("type", "progress")
                .put("stage", "analyzing")
                .put("message", "Using Recorder tool")
                .put("activity", call.name)
                .put("activityKind", "tool")
                .put("activityStatus", status)
                .put("activityId", call.id)
                .put("itemId", call.id)
                .put("detail", call.name));
    }

    /**
     * Reports a read failure with its code and message joined as code: message in the detail
     * field.
     */
    private static void emitToolFailure(
            Consumer<JSONObject> progress, ToolCall call, String code, String safeGuidance) {
        if (progress == null) {
            return;
        }
        progress.accept(new JSONObject()
                .put("type", "progress")
                .put("stage", "analyzing")
                .put("message", "Recorder evidence request failed")
                .put("activity", call.name)
                .put("activityKind", "tool")
                .put("activityStatus", "failed")
                .put("activityId", call.id)
                .put("itemId", call.id)
                .put("detail", code + ": " + safeGuidance));
    }

    /**
     * Called at the start of each round, after authorization and on each SSE line, so a stop takes
     * effect at these points.
     */
    private void requireOpen() throws IOException {
        if (closed) {
            throw new IOException("Recorder AI task was stopped");
        }
    }

    /**
     * The flag is set first so every later requireOpen sees it; the pending request is then
     * cancelled and the body closed to end a blocked read.
     */
    @Override
    public void close() {
        closed = true;
        CompletableFuture<?> future = pending.getAndSet(null);
        if (future != null) {
            future.cancel(true);
        }
        InputStream body = activeBody.getAndSet(null);
        if (body != null) {
            try {
                body.close();
            } catch (IOException ignored) {
                Logger.getLogger("HttpModelLoop").log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(ignored));
            }
        }
    }

    /**
     * Usage is copied through a string round trip on the way in and on the way out, so neither the
     * loop nor callers can change the stored object.
     */
    static final class Outcome {
        private final String assistantMessage;
        private final JSONObject usage;

        Outcome(String assistantMessage, JSONObject usage) {
            this.assistantMessage = assistantMessage;
            this.usage = usage == null ? null : new JSONObject(usage.toString());
        }

        String assistantMessage() {
            return assistantMessage;
        }

        JSONObject usage() {
            return usage == null ? null : new JSONObject(usage.toString());
        }
    }

    private static final class ToolCall {
        final String id;
        final String name;
        final String arguments;

        ToolCall(String id, String name, String arguments) {
            this.id = id;
            this.name = name;
            this.arguments = arguments;
        }
    }

    /**
     * One parsed provider turn: responseOutput is filled only by the Responses parser and
     * chatAssistant only by the Chat parser.
     */
    private static final class Round {
        String text = "";
        JSONObject usage;
        final List<ToolCall> calls = new ArrayList<>();
        JSONArray responseOutput;
        JSONObject chatAssistant;
    }

    /**
     * Collects one streamed chat tool call; fields start empty so fragments can be appended even
     * before an id arrives.
     */
    private static final class ChatCallBuilder {
        String id = "";
        String name = "";
        final StringBuilder arguments = new StringBuilder();
    }
}
