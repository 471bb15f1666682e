/*
 * Writes application folders into a temp directory and checks the reports
 * TemplateLinterCandidateValidator returns for them. A well-formed sample application must be
 * accepted and valid, and each faulty one must name its rule in findings. With the three-argument
 * validate and a baseline folder, a file the baseline has but the candidate lacks becomes a
 * finding. A repeated operation is still accepted but is reported under webWorkflowAdvice.
 */
package soltenix.recorder.ai.http;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TemplateLinterCandidateValidatorTest {
    @TempDir
    Path directory;

    /**
     * Each folder gets app.json, __main__.json and a result.json summary. main is an Object so
     * that a malformed JSON string can be written as it is.
     */
    private Path application(String name, JSONObject app, Object main) throws Exception {
        Path folder = Files.createDirectories(directory.resolve(name));
        Files.writeString(folder.resolve("app.json"), app.toString());
        Files.writeString(folder.resolve("__main__.json"), main.toString());
        Files.writeString(folder.resolve("result.json"), new JSONObject().put("summary", "Exports invoices").toString());
        return folder;
    }

    private static JSONObject main(JSONObject... operations) {
        // Wraps the given operations in an operations array, which is empty when none are given.
        return new JSONObject().put("operations", new JSONArray(List.of(operations)));
    }

    private static List<Object> rules(JSONObject report, String kind) {
        // toList turns each finding into a Map, from which the rule is read, keeping report order.
        return report.getJSONArray(kind).toList().stream().<Object>map(finding -> ((Map<?, ?>) finding).get("rule")).toList();
    }

    @Test
    void acceptsAnApplicationBuiltFromTheSampleRecording() throws Exception {
        JSONObject candidate = Fixtures.candidate("web", "#sign-in", "button.export").getJSONObject("applicationFiles");
        // The two-argument validate is given web as the expected platform.
        JSONObject report = new TemplateLinterCandidateValidator().validate(
                application("good", candidate.getJSONObject("app.json"), candidate.getJSONObject("__main__.json")), "web");

        assertTrue(report.getBoolean("accepted"), report.toString());
        assertTrue(report.getBoolean("valid"));
    }

    @Test
    void namesTheRuleOfEachFault() throws Exception {
        JSONObject web = new JSONObject().put("name", "Export").put("platform", "web");
        JSONObject click = Fixtures.operation("op-1", "web.click", new JSONObject().put("selector", "#a"));
        TemplateLinterCandidateValidator validator = new TemplateLinterCandidateValidator();
        // The baseline has an extra helper.json that none of the case folders has.
        Path baseline = application("baseline", web, main(click));
        Files.writeString(baseline.resolve("helper.json"), "{}");
        // Each row pairs a faulty folder with a rule its findings must include; other findings may
        // appear as well. Each folder name is distinct, so the folders do not collide.
        Object[][] cases = {
                {application("empty", web, main()), "acceptance-no-executable-operations"},
                {application("desktop", new JSONObject().put("name", "Export").put("platform", "desktop"), main(click)),
                        "app-platform-mismatch"},
                {application("broken", web, "{\"operations\": ["), "json-invalid"},
                {application("untyped", web, main(new JSONObject().put("id", "op-1").put("parameters", "x"))),
                        "operation-type-missing"},
                {application("nameless", new JSONObject().put("platform", "web"), main(click)), "app-name-missing"}};
        for (Object[] fault : cases) {
            // These rows pass no baseline folder.
            JSONObject report = validator.validate((Path) fault[0], "web", null);
            assertFalse(report.getBoolean("accepted"), fault[1].toString());
            assertTrue(rules(report, "findings").contains(fault[1]), report.toString());
        }
        JSONObject dropped = validator.validate(application("dropped", web, main(click)), "web", baseline);
        // This folder differs from the baseline only in lacking helper.json, and that is its
        // single finding.
        assertEquals(List.of("baseline-file-dropped"), rules(dropped, "findings"));
        JSONObject repeated = validator.validate(application("repeated", web, main(click, click)), "web", null);
        // Two identical clicks are still accepted; the repeat shows up as advice.
        assertTrue(repeated.getBoolean("accepted"));
        assertEquals(List.of("web-duplicate-operation"), rules(repeated, "webWorkflowAdvice"));
    }
}
