/*
 * Example: does the caller's part and no more. It starts the stand-in model provider, opens the
 * sample review through the stand-in review authority, creates the library's classes as a recorder
 * application would, writes a task file (or takes one), runs it and prints the progress events and
 * the result.
 *
 *   run                   generate an application candidate from the sample review
 *   revise                generate, then send a follow-up that patches it from the failed-run report
 *   converse "<message>"  talk about the sample flow with the caller's conversation tools
 *   --protocol responses|chat|anthropic   wire format (default responses)
 *   --byok                use the caller's own endpoint instead of a hosted session (always so
 *                         for a protocol other than responses, which hosted sessions refuse)
 *   --task FILE           run this task file instead of writing one
 *   --without-recording   leave the recording out of the approved review
 */
package soltenix.example;

import soltenix.recorder.agent.RecorderAgentFailureException;
import soltenix.recorder.agent.RecorderApplicationAgent;
import soltenix.recorder.ai.http.AiHttpProtocol;
import soltenix.recorder.ai.http.ApprovedRecorderAiContextProvider;
import soltenix.recorder.ai.http.HostedAiHttpSession;
import soltenix.recorder.ai.http.HostedHttpRecorderApplicationAgent;
import soltenix.recorder.ai.http.HttpRecorderApplicationAgent;
import soltenix.recorder.ai.http.InferenceEndpoint;
import soltenix.recorder.ai.http.RecorderAiContextProvider;
import soltenix.recorder.ai.http.TemplateLinterCandidateValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Starts one Recorder AI job against the stand-ins. */
public final class RecorderAiExample {
    private static final Path SAMPLE_REVIEW = Path.of("stubs", "sample-review");

    private RecorderAiExample() {
    }

    public static void main(String[] args) throws Exception {
        List<String> words = new ArrayList<>(List.of(args));
        String protocolName = option(words, "--protocol", "responses");
        String taskOption = option(words, "--task", null);
        boolean byok = words.remove("--byok");
        boolean withoutRecording = words.remove("--without-recording");
        String mode = words.isEmpty() ? "run" : words.get(0);
        if (!Set.of("run", "revise", "converse").contains(mode) || ("converse".equals(mode) && words.size() < 2)) {
            System.err.println("usage: run | revise | converse \"<message>\" [--protocol responses|chat|anthropic]"
                    + " [--byok] [--task FILE] [--without-recording]");
            System.exit(2);
        }
        AiHttpProtocol protocol = AiHttpProtocol.fromWireName(protocolName);
        SampleReviewAuthority authority = new SampleReviewAuthority(SAMPLE_REVIEW,
                withoutRecording ? Set.of("mat-recording") : Set.of());
        String token = "sample-" + UUID.randomUUID();
        try (StandInModelProvider provider = new StandInModelProvider(token)) {
            InferenceEndpoint endpoint = new InferenceEndpoint(protocol, provider.baseUri(), "stand-in-model",
                    () -> "Bearer " + token, "stand-in", "stand-in-model-provider", "sample-account", "",
                    "recorder-application-authoring", 4 * 1024 * 1024, 4096, Duration.ofSeconds(60), true, false);
            RecorderAiContextProvider contexts = new ApprovedRecorderAiContextProvider(
                    authority, new TemplateLinterCandidateValidator());
            boolean hosted = !byok && protocol == AiHttpProtocol.RESPONSES;
            System.out.println((hosted ? "hosted session" : "BYOK endpoint") + " " + endpoint.uri());
            try (RecorderApplicationAgent agent = hosted
                    ? new HostedHttpRecorderApplicationAgent(task -> session(endpoint), contexts)
                    : new HttpRecorderApplicationAgent(endpoint, contexts)) {
                String message = "converse".equals(mode) ? words.get(1) : null;
                Path task = taskOption != null ? Path.of(taskOption) : writeTask(message, null);
                JSONObject result = "converse".equals(mode)
                        ? agent.converse(task, RecorderAiExample::print, new SampleFlowTools(authority.sampleFlow()))
                        : agent.run(task, RecorderAiExample::print);
                System.out.println("result " + result.toString(2));
                if ("revise".equals(mode)) {
                    result = agent.run(writeTask(null, result), RecorderAiExample::print);
                    System.out.println("follow-up result " + result.toString(2));
                }
            } catch (RecorderAgentFailureException failure) {
                System.out.println("failed " + failure.code() + ": " + failure.getMessage());
                System.exit(1);
            } catch (Exception failure) {
                System.out.println("failed: " + failure.getMessage());
                System.exit(1);
            }
        }
    }

    private static String option(List<String> words, String name, String fallback) {
        int index = words.indexOf(name);
        if (index < 0 || index + 1 >= words.size()) return fallback;
        words.remove(index);
        return words.remove(index);
    }

    /** The hosted session a caller's session provider opens, here on the given endpoint. */
    public static HostedAiHttpSession session(InferenceEndpoint endpoint) {
        return new HostedAiHttpSession() {
            @Override
            public InferenceEndpoint endpoint() {
                return endpoint;
            }

            @Override
            public void close() {
            }
        };
    }

    /** The task a recorder application hands over for the sample review: generate, or converse with a message. */
    public static JSONObject task(String message, JSONObject previousCandidate) {
        JSONObject request = new JSONObject().put("schemaVersion", "soltenix.recorder.ai-request.v1")
                .put("kind", message == null ? "generate" : "conversation")
                .put("operationId", "op-" + UUID.randomUUID());
        if (message != null) request.put("userMessage", message);
        if (previousCandidate != null) request.put("previousCandidate", previousCandidate);
        return new JSONObject().put("schemaVersion", "soltenix.recorder.agent-task.v1")
                .put("jobId", "job-0001").put("flowId", "flow-invoice-export").put("request", request);
    }

    private static Path writeTask(String message, JSONObject previousCandidate) throws Exception {
        Path file = Files.createTempFile("recorder-task-", ".json");
        file.toFile().deleteOnExit();
        Files.writeString(file, task(message, previousCandidate).toString());
        return file;
    }

    private static void print(JSONObject event) {
        String detail = event.optString("detail");
        System.out.println("progress " + event.optString("activity") + " " + event.optString("activityStatus")
                + (detail.equals(event.optString("activity")) ? "" : ": " + detail));
    }
}
