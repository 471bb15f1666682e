/*
 * Drives both agent kinds end to end against StandInModelProvider and ScriptedProvider. A hosted
 * Responses session and a BYOK Chat Completions endpoint must each end in an accepted candidate,
 * and a conversation must call the caller's tools and return the reply. Closing an agent mid-run
 * must cancel the run and refuse later runs. The dispatch attempts recorded by the authority are
 * read back to check request numbering and the evidence digests.
 */
package soltenix.recorder.ai.http;

import soltenix.example.RecorderAiExample;
import soltenix.example.SampleFlowTools;
import soltenix.example.SampleReviewAuthority;
import soltenix.example.StandInModelProvider;
import soltenix.recorder.agent.RecorderAgentFailureException;
import soltenix.recorder.agent.RecorderApplicationAgent;
import soltenix.recorder.review.DispatchAttempt;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpRecorderApplicationAgentTest {
    @TempDir
    Path directory;

    @Test
    void hostedResponsesAndByokChatBothEndInAnAcceptedCandidate() throws Exception {
        // A new authority and provider for each protocol keep the dispatch records of the two runs
        // apart.
        for (AiHttpProtocol protocol : List.of(AiHttpProtocol.RESPONSES, AiHttpProtocol.CHAT_COMPLETIONS)) {
            SampleReviewAuthority authority = Fixtures.authority();
            try (StandInModelProvider provider = new StandInModelProvider(Fixtures.TOKEN)) {
                InferenceEndpoint endpoint = Fixtures.endpoint(protocol, provider.baseUri());
                // The Responses run goes through the hosted agent, opening a session on the same
                // endpoint for each task. Chat Completions uses the endpoint directly.
                RecorderApplicationAgent agent = protocol == AiHttpProtocol.RESPONSES
                        ? new HostedHttpRecorderApplicationAgent(task -> RecorderAiExample.session(endpoint), Fixtures.contexts(authority))
                        : new HttpRecorderApplicationAgent(endpoint, Fixtures.contexts(authority));
                List<JSONObject> progress = new ArrayList<>();
                JSONObject result = agent.run(Fixtures.taskFile(directory, null), progress::add);

                assertEquals("completed", result.getString("status"), protocol + ": " + result);
                assertTrue(result.getString("candidateRef").startsWith("cand-"));
                // The second operation's text parameter must be the input reference
                // ${inputs.password}, not a literal value.
                assertEquals("${inputs.password}", result.getJSONObject("applicationFiles").getJSONObject("__main__.json")
                        .getJSONArray("operations").getJSONObject(1).getJSONObject("parameters").getString("text"));
                // Progress must include at least one event whose activity is submit_candidate.
                assertTrue(progress.stream().anyMatch(event -> "submit_candidate".equals(event.optString("activity"))));
                List<DispatchAttempt> attempts = authority.authorized();
                // Authorized attempts are numbered 1, 2, 3 and so on in list order, with no gaps.
                for (int i = 0; i < attempts.size(); i++) {
                    assertEquals(i + 1, attempts.get(i).requestNumber());
                }
                // The last attempt must carry at least one evidence digest; get also fails if no
                // attempt was recorded.
                assertFalse(attempts.get(attempts.size() - 1).evidenceDigests().isEmpty());
            }
        }
    }

    @Test
    void conversationCallsTheCallersToolsAndReturnsTheReply() throws Exception {
        SampleReviewAuthority authority = Fixtures.authority();
        // The flow tools wrap the authority's sample flow and answer the conversation's tool
        // calls.
        SampleFlowTools flow = new SampleFlowTools(authority.sampleFlow());
        List<String> called = new ArrayList<>();
        try (StandInModelProvider provider = new StandInModelProvider(Fixtures.TOKEN);
             HttpRecorderApplicationAgent agent = new HttpRecorderApplicationAgent(
                     Fixtures.endpoint(AiHttpProtocol.CHAT_COMPLETIONS, provider.baseUri()), Fixtures.contexts(authority))) {
            // The message supplies month and password values, and the reply is expected to name a
            // queued run.
            JSONObject result = agent.converse(Fixtures.taskFile(directory, "Run it with month=2026-12 password=x"),
                    event -> { }, (name, arguments) -> {
                        // Records each tool name in call order before passing the call to the flow
                        // tools.
                        called.add(name);
                        return flow.call(name, arguments);
                    });

            // The agent must call exactly get_flow_context and then run_flow.
            assertEquals(List.of("get_flow_context", "run_flow"), called);
            assertEquals("responded", result.getString("status"));
            assertTrue(result.getString("assistantMessage").contains("Run run-1 is queued"), result.toString());
            // The conversation result must also include a usage entry.
            assertTrue(result.has("usage"));
        }
    }

    @Test
    void closeDuringARunEndsItWithAiCancelledAndRefusesLaterWork() throws Exception {
        // Each provider reply is held until this latch is released, so the run is still waiting on
        // the provider when close is called.
        CountDownLatch release = new CountDownLatch(1);
        try (Fixtures.ScriptedProvider provider = new Fixtures.ScriptedProvider(request -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            return Fixtures.ScriptedProvider.text("late");
        })) {
            HttpRecorderApplicationAgent agent = new HttpRecorderApplicationAgent(
                    Fixtures.endpoint(AiHttpProtocol.RESPONSES, provider.baseUri()), Fixtures.contexts(Fixtures.authority()));
            Path task = Fixtures.taskFile(directory, null);
            // Runs on the common pool with checked exceptions wrapped. The failure therefore
            // arrives as ExecutionException wrapping RuntimeException wrapping
            // RecorderAgentFailureException.
            CompletableFuture<JSONObject> running = CompletableFuture.supplyAsync(() -> {
                try {
                    return agent.run(task, event -> { });
                } catch (Exception failure) {
                    throw new RuntimeException(failure);
                }
            });
            while (provider.requests.isEmpty()) Thread.sleep(10);
            // Closes once the first request has reached the provider, which puts the close
            // mid-run.
            agent.close();

            ExecutionException stopped = assertThrows(ExecutionException.class, () -> running.get(10, TimeUnit.SECONDS));
            // Two getCause calls unwrap the ExecutionException and the RuntimeException added by
            // the supplier.
            assertEquals("AI_CANCELLED", assertInstanceOf(RecorderAgentFailureException.class,
                    stopped.getCause().getCause()).code());
            // The closed agent refuses a further run with IOException.
            assertThrows(IOException.class, () -> agent.run(task, event -> { }));
            // Releases the blocked handler thread so the server can stop.
            release.countDown();
        }
    }
}
