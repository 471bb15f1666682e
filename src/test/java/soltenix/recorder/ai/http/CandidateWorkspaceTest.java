/*
 * Exercises CandidateWorkspace over contexts opened from the sample review. lint reports findings
 * without publishing, while submit publishes an accepted candidate into result(). A later context,
 * opened with that published candidate as previousCandidate, accepts a patch that names it by
 * candidateRef. Tests call recordingEvidenceDelivered before expecting acceptance, because a
 * submit without it comes back with recording-evidence-unread. Refusals take two forms: malformed
 * envelopes, refs, file bytes and paths throw IllegalArgumentException, while lint-level faults
 * return a report whose findings the rules helper reads back as rule names.
 */
package soltenix.recorder.ai.http;

import soltenix.example.SampleReviewAuthority;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CandidateWorkspaceTest {
    /**
     * Collects the rule of each entry in the report's findings array, in array order, so
     * assertions can compare exact ordered lists. A report without findings makes getJSONArray
     * throw.
     */
    private static List<String> rules(JSONObject output) {
        List<String> rules = new ArrayList<>();
        output.getJSONArray("findings").forEach(finding -> rules.add(((JSONObject) finding).getString("rule")));
        return rules;
    }

    @Test
    void lintReportsSubmitPublishesAndAPatchAppliesToTheReturnedCandidate() throws Exception {
        SampleReviewAuthority authority = Fixtures.authority();
        JSONObject published;
        try (RecorderAiContext context = Fixtures.open(authority, null)) {
            CandidateWorkspace workspace = new CandidateWorkspace(context);
            // Marks the recording evidence as read. The third test shows that without this call
            // submit returns only recording-evidence-unread.
            workspace.recordingEvidenceDelivered();
            // A null platform leaves app.json with no platform key, and lint flags that as
            // app-platform-missing and nothing else.
            JSONObject draft = workspace.lint(Fixtures.candidate(null, "button.export"));
            assertFalse(draft.getBoolean("accepted"));
            assertEquals(List.of("app-platform-missing"), rules(draft));

            JSONObject linted = workspace.lint(Fixtures.candidate("web", "button.export"));
            assertTrue(linted.getBoolean("accepted"));
            // An accepted lint still publishes nothing, so result() stays null until submit.
            assertNull(workspace.result());
            JSONObject submitted = workspace.submit(Fixtures.candidate("web", "button.export"));
            assertTrue(submitted.getBoolean("published"));
            published = workspace.result();
            assertEquals("completed", published.getString("status"));
            // The ref lint reported for this content equals the ref submit published for an equal
            // candidate.
            assertEquals(linted.getString("candidateRef"), published.getString("candidateRef"));
        }
        // The second context carries the published result as the task's previousCandidate. That is
        // the candidate the patch's baselineCandidateRef must name.
        try (RecorderAiContext context = Fixtures.open(authority, published)) {
            CandidateWorkspace workspace = new CandidateWorkspace(context);
            workspace.recordingEvidenceDelivered();
            // Only __main__.json changes, to a different click selector, and app.json is left out
            // of the patch.
            JSONObject main = Fixtures.candidate("web", "button#export-csv").getJSONObject("applicationFiles")
                    .getJSONObject("__main__.json");
            // The patch envelope holds a result summary, patch.applicationFiles with the changed
            // files, and the baseline ref the patch applies to.
            JSONObject patch = new JSONObject().put("result", new JSONObject().put("summary", "Use the observed button"))
                    .put("patch", new JSONObject().put("applicationFiles", new JSONObject().put("__main__.json", main)))
                    .put("baselineCandidateRef", published.getString("candidateRef"));
            assertTrue(workspace.submit(patch).getBoolean("accepted"));
            // The patched file is taken as sent: its JSON text matches the file in the patch.
            assertEquals(main.toString(), workspace.result().getJSONObject("applicationFiles")
                    .getJSONObject("__main__.json").toString());
            // Files absent from the patch are kept from the baseline, so app.json still has the
            // name Fixtures.candidate gave it.
            assertEquals("Export monthly invoices", workspace.result().getJSONObject("applicationFiles")
                    .getJSONObject("app.json").getString("name"));
        }
    }

    /**
     * recordingEvidenceDelivered is never called here, yet each envelope throws rather than
     * returning a report. These checks therefore come ahead of the evidence rule.
     */
    @Test
    void refusesBadEnvelopesRefsFileBytesAndStatuses() throws Exception {
        try (RecorderAiContext context = Fixtures.open(Fixtures.authority(), null)) {
            CandidateWorkspace workspace = new CandidateWorkspace(context);
            JSONObject noWorkflow = Fixtures.candidate("web", "#a");
            // Removing the workflow object leaves the envelope without one of its required parts.
            noWorkflow.remove("workflow");
            // The patch names a baselineCandidateRef this context never published, since it was
            // opened with no previous candidate.
            JSONObject madeUpRef = new JSONObject().put("result", new JSONObject().put("summary", "x"))
                    .put("patch", new JSONObject()).put("baselineCandidateRef", "cand-00000000000000000000000000000000");
            JSONObject badBytes = Fixtures.candidate("web", "#a");
            byte[] bytes = {1, 2, 3};
            // The content and size agree on three bytes, but the sha256 is the digest of different
            // text, so the checksum does not match.
            badBytes.getJSONObject("applicationFiles").put("data.bin", new JSONObject()
                    .put("schemaVersion", "soltenix.recorder.file-bytes.v1").put("encoding", "base64")
                    .put("content", Base64.getEncoder().encodeToString(bytes)).put("size", 3)
                    .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest("other".getBytes(StandardCharsets.UTF_8)))));
            JSONObject escape = Fixtures.candidate("web", "#a");
            // The file name has a parent-directory segment, so it would resolve outside the
            // application folder.
            escape.getJSONObject("applicationFiles").put("../outside.json", new JSONObject());
            for (JSONObject refused : List.of(noWorkflow, madeUpRef, badBytes, escape)) {
                // The envelope's JSON is the assertion message, so any case that gets accepted can
                // be identified.
                assertThrows(IllegalArgumentException.class, () -> workspace.submit(refused), refused.toString());
            }
            // submitResult refuses status completed, while the next test shows needs_input is
            // taken. A completed result cannot be reported through this call.
            assertThrows(IllegalArgumentException.class,
                    () -> workspace.submitResult(new JSONObject().put("status", "completed").put("summary", "done")));
            assertNull(workspace.result());
        }
    }

    @Test
    void anEmptyOrUngroundedApplicationIsNeverAccepted() throws Exception {
        try (RecorderAiContext context = Fixtures.open(Fixtures.authority(), null)) {
            CandidateWorkspace workspace = new CandidateWorkspace(context);
            // Before the evidence is marked read, the submit is not published and its only finding
            // is recording-evidence-unread, even though the first test accepts this candidate.
            JSONObject unread = workspace.submit(Fixtures.candidate("web", "#a"));
            assertFalse(unread.getBoolean("published"));
            assertEquals(List.of("recording-evidence-unread"), rules(unread));

            workspace.recordingEvidenceDelivered();
            // No click selectors are given; clearing steps and operations then leaves nothing to
            // run.
            JSONObject empty = Fixtures.candidate("web");
            empty.getJSONObject("workflow").put("steps", new JSONArray());
            empty.getJSONObject("applicationFiles").getJSONObject("__main__.json").put("operations", new JSONArray());
            JSONObject refused = workspace.submit(empty);
            // Both findings come back together in this order, and nothing is published.
            assertEquals(List.of("acceptance-no-executable-operations", "workflow-steps-empty"), rules(refused));
            assertNull(workspace.result());

            // A needs_input status with a question goes in through submitResult and becomes
            // result() without any candidate.
            workspace.submitResult(new JSONObject().put("status", "needs_input").put("summary", "Which month?"));
            assertEquals("needs_input", workspace.result().getString("status"));
        }
    }

    @Test
    void authoringGuideServesTheCandidateContractAndRefusesUnknownSections() {
        // The packaged guide's hosted-candidate-contract section mentions baselineCandidateRef,
        // and an unknown section name is refused.
        PackagedAuthoringGuide guide = new PackagedAuthoringGuide();
        assertTrue(guide.read("hosted-candidate-contract").toString().contains("baselineCandidateRef"));
        assertThrows(IllegalArgumentException.class, () -> guide.read("no-such-section"));
    }
}
