/*
 * Findings of one application lint. valid means no error finding outside the acceptance rules;
 * accepted means no error finding at all. Advice never blocks acceptance.
 */
package soltenix.workbench.core.lint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The result of TemplateLintService.lintApplicationReport. */
public final class LintReport {
    private final List<JSONObject> findings = new ArrayList<>();
    private final List<JSONObject> advice = new ArrayList<>();

    LintReport() {
    }

    void error(String rule, String file, String field, String message) {
        findings.add(new JSONObject().put("rule", rule).put("severity", "error").put("file", file)
                .put("field", field).put("message", message));
    }

    void advise(String rule, String file, String field, String message) {
        advice.add(new JSONObject().put("rule", rule).put("file", file).put("field", field).put("message", message));
    }

    public JSONObject toJson() {
        return new JSONObject()
                .put("schemaVersion", "soltenix.workbench.lint-report.v1")
                .put("accepted", findings.isEmpty())
                .put("valid", findings.stream().allMatch(f -> f.getString("rule").startsWith("acceptance-")))
                .put("findings", new JSONArray(findings))
                .put("webWorkflowAdvice", new JSONArray(advice));
    }
}
