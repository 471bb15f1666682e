/*
 * Runs HttpRecorderApplicationAgent against ScriptedProvider, or against a bare socket, to pin
 * down the loop's limits and how failures map. The cases are the request ceiling with one wrap-up
 * notice, advice and then a stop on repeated refused tool calls, provider HTTP errors, refused
 * dispatches that send nothing, plain-text replies, and interruption while waiting for a reply.
 * Expectations read the constants from HttpModelLoop and RepeatedRejections, so changing those
 * values moves the tests with them.
 */
package soltenix.recorder.ai.http;

import soltenix.example.SampleReviewAuthority;
import soltenix.recorder.agent.RecorderAgentFailureException;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The loop rules the jobs rest on, run through the agent against a scripted loopback provider. */
class HttpModelLoopTest {
    @TempDir
    Path directory;

    /**
     * Opens a fresh agent for each run with the given recipient and protocol. It runs a generate
     * task written into the temp directory, drops progress events and closes the agent when done.
     */
    private JSONObject run(Fixtures.ScriptedProvider provider, SampleReviewAuthority authority, String recipient,
            AiHttpProtocol protocol) throws Exception {
        try (HttpRecorderApplicationAgent agent = new HttpRecorderApplicationAgent(
                Fixtures.endpoint(protocol, provider.baseUri(), recipient), Fixtures.contexts(authority))) {
            return agent.run(Fixtures.taskFile(directory, null), event -> { });
        }
    }

    private RecorderAgentFailureException failure(Fixtures.ScriptedProvider provider) {
        // Runs the default Responses setup and returns the RecorderAgentFailureException it must
        // throw, so tests can check its code.
        return assertThrows(RecorderAgentFailureException.class, () -> run(provider, Fixtures.authority(),
                "stand-in-model-provider", AiHttpProtocol.RESPONSES));
    }

    @Test
    void stopsAtTheRequestCeilingAfterOneWrapUpNotice() throws Exception {
        // Every request gets the same list_operations call back, so only the ceiling can end the
        // run.
        try (Fixtures.ScriptedProvider provider = new Fixtures.ScriptedProvider(request -> Fixtures.ScriptedProvider
                .toolCall("list_operations", new JSONObject().put("target", "none")))) {
            assertEquals("AI_TOOL_LOOP_STOPPED", failure(provider).code());
            assertEquals(HttpModelLoop.MAX_MODEL_REQUESTS, provider.requests.size());
            // The request numbered MODEL_REQUEST_NOTICE (index one lower) has no notice yet. The
            // final request contains soltenixNotice exactly once, shown by its first and last
            // index being equal, so the notice is not repeated.
            assertFalse(provider.requests.get(HttpModelLoop.MODEL_REQUEST_NOTICE - 1).toString().contains("soltenixNotice"));
            String last = provider.requests.get(HttpModelLoop.MAX_MODEL_REQUESTS - 1).toString();
            assertEquals(last.indexOf("soltenixNotice"), last.lastIndexOf("soltenixNotice"));
            assertTrue(last.contains("soltenixNotice"));
        }
    }

    @Test
    void repeatedRefusedCallsGetAdviceThenStopTheTask() throws Exception {
        // Every reply asks for the schema of an operation that does not exist, so each tool call
        // is refused.
        try (Fixtures.ScriptedProvider provider = new Fixtures.ScriptedProvider(request -> Fixtures.ScriptedProvider
                .toolCall("read_operation_schema", new JSONObject().put("operationId", "no.such.operation")))) {
            assertEquals("AI_TOOL_LOOP_STOPPED", failure(provider).code());
            // The run ends after STOP_AT requests. The request at index ADVICE_EVERY, sent after
            // ADVICE_EVERY refusals, must carry the advice key.
            assertEquals(RepeatedRejections.STOP_AT, provider.requests.size());
            assertTrue(provider.requests.get(RepeatedRejections.ADVICE_EVERY).toString()
                    .contains(RepeatedRejections.ADVICE_KEY));
        }
    }

    @Test
    void providerErrorStatusBecomesAiProviderErrorWithItsCode() throws Exception {
        // A 429 reply with an error code in its JSON body; the failure message must show both the
        // status and that code.
        try (Fixtures.ScriptedProvider provider = new Fixtures.ScriptedProvider(request -> new Fixtures.ScriptedProvider
                .Reply(429, "application/json", "{\"error\":{\"code\":\"rate_limit_exceeded\"}}"))) {
            RecorderAgentFailureException failed = failure(provider);
            assertEquals("AI_PROVIDER_ERROR", failed.code());
            assertTrue(failed.getMessage().contains("HTTP 429 (rate_limit_exceeded)"), failed.getMessage());
        }
    }

    @Test
    void refusedDispatchAndAnthropicProtocolSendNothing() throws Exception {
        // The script could answer, but neither run below should reach it.
        try (Fixtures.ScriptedProvider provider = new Fixtures.ScriptedProvider(
                request -> Fixtures.ScriptedProvider.text("never"))) {
            SampleReviewAuthority authority = Fixtures.authority();
            // A recipient other than the accepted one is refused with SecurityException.
            SecurityException refused = assertThrows(SecurityException.class,
                    () -> run(provider, authority, "another-recipient", AiHttpProtocol.RESPONSES));
            assertTrue(refused.getMessage().contains("recipient"));
            // This agent refuses the Anthropic Messages protocol with IllegalStateException.
            IllegalStateException anthropic = assertThrows(IllegalStateException.class,
                    () -> run(provider, authority, "stand-in-model-provider", AiHttpProtocol.ANTHROPIC_MESSAGES));
            assertTrue(anthropic.getMessage().contains("needs the built-in AI engine"));

            // Neither refusal sent a request, and neither recorded a dispatch authorization with
            // the authority.
            assertTrue(provider.requests.isEmpty());
            assertTrue(authority.authorized().isEmpty());
        }
    }

    @Test
    void plainTextWithoutACandidateIsPublishedAsAReplyNotASuccess() throws Exception {
        // The reply is text alone, with no tool call and no candidate.
        try (Fixtures.ScriptedProvider provider = new Fixtures.ScriptedProvider(
                request -> Fixtures.ScriptedProvider.text("I need the export folder first."))) {
            JSONObject result = run(provider, Fixtures.authority(), "stand-in-model-provider", AiHttpProtocol.RESPONSES);

            // The text becomes result.summary with status responded, not completed.
            assertEquals("responded", result.getString("status"));
            assertEquals("I need the export folder first.", result.getJSONObject("result").getString("summary"));
        }
    }

    @Test
    void interruptingARunWaitingForTheProviderDropsTheRequestsConnection() throws Exception {
        // A bare socket with backlog 1 accepts the connection but never replies, so the agent
        // stays blocked waiting for a response.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            URI base = URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getLocalPort() + "/v1");
            // The run gets its own thread so the test thread can interrupt it while it waits.
            Thread loop = new Thread(() -> {
                try {
                    try (HttpRecorderApplicationAgent agent = new HttpRecorderApplicationAgent(
                            Fixtures.endpoint(AiHttpProtocol.RESPONSES, base), Fixtures.contexts(Fixtures.authority()))) {
                        agent.run(Fixtures.taskFile(directory, null), event -> { });
                    }
                } catch (Exception expected) {
                    // The interrupted run fails; only the connection is checked.
                }
            });
            loop.start();
            // accept returns once the agent has connected, so the interrupt arrives while the
            // request is outstanding.
            try (Socket accepted = server.accept()) {
                // If the connection is not dropped, this 10-second read timeout fails the test
                // before the endpoint's 20-second timeout could end the read.
                accepted.setSoTimeout(10_000);
                loop.interrupt();
                InputStream request = accepted.getInputStream();
                // Without a reply the request stays open until the client's 20 s timeout; the read
                // ends early only if the interrupted run cancels it.
                while (request.read() >= 0) {
                }
            }
            // Waits up to 10 seconds for the run thread; the run's outcome is not asserted.
            loop.join(10_000);
        }
    }
}
