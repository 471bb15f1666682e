/*
 * Runs a Recorder task by reading and checking its task JSON, opening a hosted session for it, and
 * driving a new HttpRecorderApplicationAgent against that session's endpoint, which must use the
 * Responses protocol. run and converse both go through invoke, which lets only one agent be active
 * at a time by using an atomic reference. close marks the instance stopped and closes any active
 * agent. Agent failures pass through the session's explainFailure before they leave invoke.
 */
package soltenix.recorder.ai.http;

import soltenix.recorder.agent.RecorderApplicationAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Runs Recorder tasks through the HTTP agent against an endpoint obtained from a hosted session. */
public final class HostedHttpRecorderApplicationAgent implements RecorderApplicationAgent {
    private final HostedAiHttpSessionProvider sessions;
    private final RecorderAiContextProvider contexts;
    /**
     * Holds the running agent, or null; compareAndSet from null is what limits the instance to one
     * task at a time.
     */
    private final AtomicReference<HttpRecorderApplicationAgent> active = new AtomicReference<>();
    /**
     * Volatile so that a close() from another thread is seen by invoke.
     */
    private volatile boolean closed;

    public HostedHttpRecorderApplicationAgent(HostedAiHttpSessionProvider sessions, RecorderAiContextProvider contexts) {
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.contexts = Objects.requireNonNull(contexts, "contexts");
    }

    @Override
    public JSONObject run(Path taskFile, Consumer<JSONObject> progress) throws Exception {
        return invoke(taskFile, agent -> agent.run(taskFile, progress));
    }

    @Override
    public JSONObject converse(Path taskFile, Consumer<JSONObject> progress, ConversationTools tools) throws Exception {
        return invoke(taskFile, agent -> agent.converse(taskFile, progress, tools));
    }

    private JSONObject invoke(Path taskFile, Invocation invocation) throws Exception {
        // Checked before the task file is read, so a closed instance refuses work without opening
        // a session.
        if (closed) throw new IOException("Hosted Recorder AI task was stopped");
        JSONObject task = readTask(taskFile);
        // The session closes only after the finally block below has closed the agent.
        try (HostedAiHttpSession session = sessions.open(task)) {
            InferenceEndpoint endpoint = Objects.requireNonNull(session.endpoint(), "Hosted endpoint");
            if (endpoint.protocol() != AiHttpProtocol.RESPONSES) {
                throw new IOException("Hosted AI capability must use the Responses protocol");
            }
            HttpRecorderApplicationAgent agent = new HttpRecorderApplicationAgent(endpoint, contexts);
            // When another task already holds the slot, the new agent is closed and the call
            // fails; the try-with-resources still closes the session.
            if (!active.compareAndSet(null, agent)) {
                agent.close();
                throw new IllegalStateException("A Hosted Recorder AI task is already running");
            }
            // Rechecks after registering, which covers a close() that ran between the first check
            // and the compareAndSet.
            if (closed) agent.close();
            try {
                return invocation.call(agent);
            } catch (Exception failure) {
                // The session is still open here, so explainFailure can consult it before the
                // failure, or its replacement, is thrown.
                throw session.explainFailure(failure);
            } finally {
                // Clears the slot only if it still holds this agent, leaving alone a value that
                // close() already took.
                active.compareAndSet(agent, null);
                agent.close();
            }
        }
    }

    static JSONObject readTask(Path taskFile) throws IOException {
        // Empty files and files over 2097152 bytes are rejected before parsing. JSON parse errors,
        // which are runtime exceptions, are wrapped as "Recorder task JSON is invalid". The
        // contract IOException for a wrong schemaVersion or a blank flowId is not a
        // RuntimeException, so it passes out unwrapped.
        byte[] bytes = Files.readAllBytes(taskFile.toAbsolutePath().normalize());
        if (bytes.length == 0 || bytes.length > 2 * 1024 * 1024) throw new IOException("Recorder task is unavailable or too large");
        try {
            JSONObject task = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (!"soltenix.recorder.agent-task.v1".equals(task.optString("schemaVersion")) || task.optString("flowId").isBlank()) {
                throw new IOException("Recorder task contract is invalid");
            }
            return task;
        } catch (RuntimeException invalid) {
            throw new IOException("Recorder task JSON is invalid", invalid);
        }
    }

    @Override
    public void close() {
        // The flag is set before the agent is taken, so invoke's recheck sees it even if the agent
        // is registered just after this swap.
        closed = true;
        HttpRecorderApplicationAgent agent = active.getAndSet(null);
        if (agent != null) agent.close();
    }

    @FunctionalInterface
    private interface Invocation {
        JSONObject call(HttpRecorderApplicationAgent agent) throws Exception;
    }
}
