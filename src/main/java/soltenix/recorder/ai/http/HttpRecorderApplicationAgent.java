/*
 * Runs Recorder AI tasks against one HTTP inference endpoint (Responses or Chat Completions), the
 * entry for a caller with its own endpoint and the engine behind the hosted agent. Each task opens
 * its approved context, drives an HttpModelLoop over the generation or conversation tools, and
 * always closes the context. close stops the running loop from another thread, and the task then
 * fails with AI_CANCELLED; later calls refuse work.
 */
package soltenix.recorder.ai.http;

import soltenix.recorder.agent.RecorderAgentFailureException;
import soltenix.recorder.agent.RecorderApplicationAgent;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Recorder AI agent over an HTTP model provider. */
public final class HttpRecorderApplicationAgent implements RecorderApplicationAgent {
    private final InferenceEndpoint endpoint;
    private final RecorderAiContextProvider contexts;
    private final AtomicReference<HttpModelLoop> active = new AtomicReference<>();
    private volatile boolean closed;

    public HttpRecorderApplicationAgent(InferenceEndpoint endpoint, RecorderAiContextProvider contexts) {
        this.endpoint = Objects.requireNonNull(endpoint, "endpoint");
        this.contexts = Objects.requireNonNull(contexts, "contexts");
    }

    @Override
    public JSONObject run(Path taskFile, Consumer<JSONObject> progress) throws Exception {
        return invoke(taskFile, (loop, context, evidenceDigests) -> {
            CandidateWorkspace candidates = new CandidateWorkspace(context);
            GenerationToolSet tools = new GenerationToolSet(context, candidates, evidenceDigests,
                    endpoint.imagesSupported());
            HttpModelLoop.Outcome outcome = loop.run(context.jobContext(), tools, progress);
            if (candidates.result() == null) {
                // A plain answer without a candidate or result is published as a reply, never as
                // a completed candidate.
                candidates.submitResult(new JSONObject().put("status", "responded")
                        .put("summary", outcome.assistantMessage()));
            }
            return candidates.result();
        });
    }

    @Override
    public JSONObject converse(Path taskFile, Consumer<JSONObject> progress, ConversationTools tools) throws Exception {
        Objects.requireNonNull(tools, "tools");
        return invoke(taskFile, (loop, context, evidenceDigests) -> {
            HttpModelLoop.Outcome outcome = loop.run(context.jobContext(), new ConversationToolSet(tools), progress);
            JSONObject result = new JSONObject().put("status", "responded")
                    .put("assistantMessage", outcome.assistantMessage());
            if (outcome.usage() != null) result.put("usage", outcome.usage());
            return result;
        });
    }

    private JSONObject invoke(Path taskFile, Task task) throws Exception {
        if (closed) throw new IOException("Recorder AI task was stopped");
        JSONObject parsed = HostedHttpRecorderApplicationAgent.readTask(taskFile);
        try (RecorderAiContext context = contexts.open(taskFile, parsed)) {
            List<String> evidenceDigests = new ArrayList<>();
            HttpModelLoop loop = new HttpModelLoop(endpoint, context, evidenceDigests);
            if (!active.compareAndSet(null, loop)) {
                throw new IllegalStateException("A Recorder AI task is already running");
            }
            try {
                if (closed) loop.close();
                return task.run(loop, context, evidenceDigests);
            } catch (Exception failure) {
                if (closed && !(failure instanceof RecorderAgentFailureException known && "AI_CANCELLED".equals(known.code()))) {
                    throw new RecorderAgentFailureException("AI_CANCELLED", "AI task stopped.", failure);
                }
                throw failure;
            } finally {
                active.compareAndSet(loop, null);
                loop.close();
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        HttpModelLoop loop = active.getAndSet(null);
        if (loop != null) loop.close();
    }

    @FunctionalInterface
    private interface Task {
        JSONObject run(HttpModelLoop loop, RecorderAiContext context, List<String> evidenceDigests) throws Exception;
    }
}
