/*
 * Tests reading approved recording evidence against the SampleReviewAuthority fixture for job-0001
 * and flow flow-invoice-export. Reads go both through the GenerationToolSet read tools and
 * directly through ApprovedRecordingEvidence. The tests check that an evidence page puts the
 * action index before the screenshot image and records one digest. They also check that action
 * details and raw events page with cursors tied to one action, and that each refused read carries
 * its own failure code.
 */
package soltenix.recorder.ai.http;

import soltenix.example.SampleReviewAuthority;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApprovedRecordingEvidenceTest {
    /**
     * Bypasses the context and tool set, binding the evidence reader straight to the sample job's
     * approved review.
     */
    private static ApprovedRecordingEvidence evidence(SampleReviewAuthority authority) {
        return new ApprovedRecordingEvidence(authority, authority.approvedJob("job-0001", "flow-invoice-export"));
    }

    @Test
    void readEvidenceGivesTheActionIndexAndScreenshotThenOneActionsDetail() throws Exception {
        try (RecorderAiContext context = Fixtures.open(Fixtures.authority(), null)) {
            List<String> digests = new ArrayList<>();
            GenerationToolSet tools = new GenerationToolSet(context, new CandidateWorkspace(context), digests, true);
            assertEquals(List.of("mat-recording", "mat-screenshot-1"), context.jobContext()
                .getJSONObject("approvedEvidence").getJSONArray("readEvidenceMaterialIds").toList());

            // An empty materialIds array selects every approved evidence material: here the
            // recording, then the screenshot.
            ModelToolSet.Result page = tools.call("read_evidence", new JSONObject().put("materialIds", new JSONArray()));
            JSONArray items = page.output().getJSONArray("items");
            JSONObject index = items.getJSONObject(0).getJSONObject("content");
            assertEquals("RECORDING_SEQUENCE", items.getJSONObject(0).getString("kind"));
            assertEquals(5, index.getInt("actionCount"));
            // Action refs are the material id, #, and a zero-based index, so the second action is
            // mat-recording#1. Its input appears only as a redaction marker.
            assertEquals("mat-recording#1", index.getJSONArray("actions").getJSONObject(1).getString("actionRef"));
            assertEquals("[redacted:password]", index.getJSONArray("actions").getJSONObject(1).getString("input"));
            assertEquals("mat-screenshot-1", page.images().get(0).materialId());
            // Reading one evidence page adds exactly one entry to the digest list the tool set was
            // built with.
            assertEquals(1, digests.size());

            ModelToolSet.Result action = tools.call("read_recorded_action", new JSONObject().put("actionRef", "mat-recording#4"));
            assertEquals("button.export", action.output().getJSONObject("target").getString("selector"));
            assertTrue(action.output().getJSONArray("omittedRawEvents").toList().contains("download"));
        }
    }

    @Test
    void rawEventsAndLargeFieldsPageWithTheirOwnCursor() throws Exception {
        ApprovedRecordingEvidence evidence = evidence(Fixtures.authority());
        List<Object> events = new ArrayList<>();
        // Keeps the first cursor of action #4 so it can later be replayed against another action.
        String first = evidence.readAction("mat-recording#4", "raw.events", "", "", 200).content().getString("nextCursor");
        String cursor = "";
        do {
            JSONObject page = evidence.readAction("mat-recording#4", "raw.events", "", cursor, 200).content();
            events.addAll(page.getJSONArray("events").toList());
            cursor = page.optString("nextCursor");
        } while (!cursor.isEmpty() && events.size() < 10);
        assertEquals(4, events.size());
        // Cursors are bound to the action that issued them: replaying action #4's cursor on #2
        // fails with a message mentioning the cursor.
        IllegalArgumentException foreign = assertThrows(IllegalArgumentException.class,
                () -> evidence.readAction("mat-recording#2", "raw.events", "", first, 200));
        assertTrue(foreign.getMessage().contains("cursor"));

        // Field mode reads one JSON Pointer path from an action and echoes its actionRef.
        JSONObject field = evidence.readAction("mat-recording#0", "field", "/target/url", "", 8192).content();
        assertEquals("https://billing.example.test/login", field.getString("value"));
        assertEquals("mat-recording#0", field.getString("actionRef"));
    }

    @Test
    void readsOutsideTheApprovedRecordingGetTheirFailureCodes() throws Exception {
        // With mat-screenshot-1 passed to the fixture, the test expects that screenshot to be
        // refused as not approved.
        try (RecorderAiContext context = Fixtures.open(Fixtures.authority("mat-screenshot-1"), null)) {
            GenerationToolSet tools = new GenerationToolSet(context, new CandidateWorkspace(context), new ArrayList<>(), true);
            JSONObject recording = new JSONObject().put("materialIds", new JSONArray().put("mat-recording"));
            // Each row pairs an expected failure code with its arguments: a catalog material, the
            // screenshot, a 512 budget too small for a page, and a cursor the reader rejects.
            // Copying recording keeps each row's extra key out of the shared object.
            for (Object[] refused : new Object[][] {
                    {"EVIDENCE_WRONG_MATERIAL_KIND", new JSONObject().put("materialIds", new JSONArray().put("mat-catalog"))},
                    {"EVIDENCE_ID_NOT_APPROVED", new JSONObject().put("materialIds", new JSONArray().put("mat-screenshot-1"))},
                    {"EVIDENCE_PAGE_BUDGET", new JSONObject(recording.toString()).put("maxBytes", 512)},
                    {"EVIDENCE_CURSOR_INVALID", new JSONObject(recording.toString()).put("cursor", "bm90LWEtY3Vyc29y")}}) {
                GenerationToolSet.ReadFailure failure = assertThrows(GenerationToolSet.ReadFailure.class,
                        () -> tools.call("read_evidence", (JSONObject) refused[1]));
                assertEquals(refused[0], failure.code());
            }
            // The ref's material kind is checked too, so a well-formed ref into catalog material
            // is refused.
            GenerationToolSet.ReadFailure wrongKind = assertThrows(GenerationToolSet.ReadFailure.class,
                    () -> tools.call("read_recorded_action", new JSONObject().put("actionRef", "mat-catalog#0")));
            assertEquals("EVIDENCE_WRONG_MATERIAL_KIND", wrongKind.code());
        }
    }
}
