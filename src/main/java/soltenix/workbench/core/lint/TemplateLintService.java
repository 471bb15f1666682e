/*
 * Lints a Recorder application directory: app.json (name, platform), __main__.json (the main
 * template and its operations), the host's result.json, and, against a baseline application, the
 * files the baseline holds. Malformed JSON is a named finding, never an exception. With acceptance
 * on, an application without executable operations is rejected.
 */
package soltenix.workbench.core.lint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks application templates and reports named findings. */
public final class TemplateLintService {

    /**
     * All three files are read up front. Each missing or malformed one adds its own finding and
     * comes back null, and the checks below skip any file that did not parse. Content problems
     * therefore become findings in the returned report rather than exceptions.
     */
    public LintReport lintApplicationReport(Path applicationDirectory, LintOptions options) {
        LintReport report = new LintReport();
        JSONObject app = readObject(applicationDirectory, "app.json", report);
        JSONObject main = readObject(applicationDirectory, "__main__.json", report);
        JSONObject result = readObject(applicationDirectory, "result.json", report);
        if (app != null) {
            if (app.optString("name").isBlank()) {
                report.error("app-name-missing", "app.json", "/name", "app.json needs a non-blank name");
            }
            // The comparison is exact and case-sensitive against the already trimmed requested
            // platform. App platform android with requested web gives app-platform-mismatch. An
            // empty app platform with requested web gives the missing finding, ending in ";
            // expected web".
            String platform = app.optString("platform").trim();
            if (platform.isEmpty()) {
                report.error("app-platform-missing", "app.json", "/platform", "app.json needs a platform"
                        + (options.platform().isEmpty() ? "" : "; expected " + options.platform()));
            } else if (!options.platform().isEmpty() && !options.platform().equals(platform)) {
                report.error("app-platform-mismatch", "app.json", "/platform",
                        "platform " + platform + " does not match the requested platform " + options.platform());
            }
        }
        if (main != null) {
            lintOperations(main, options, report);
        }
        if (result != null && result.optString("summary").isBlank()) {
            report.error("result-summary-missing", "result.json", "/summary", "result.json needs a non-blank summary");
        }
        // Every regular file anywhere under the baseline, named by its slash-separated relative
        // path, must exist in the candidate. Only presence is checked, not content. An unreadable
        // baseline yields no findings, because files then returns an empty list.
        if (options.baselineApplication() != null) {
            for (String file : files(options.baselineApplication())) {
                if (!Files.exists(applicationDirectory.resolve(file))) {
                    report.error("baseline-file-dropped", file, "",
                            "the baseline application holds " + file + "; keep it in the candidate");
                }
            }
        }
        return report;
    }

    private static void lintOperations(JSONObject main, LintOptions options, LintReport report) {
        Object value = main.opt("operations");
        // A missing or non-array operations value ends the check with one finding, so the
        // acceptance rule below never runs in that case.
        if (!(value instanceof JSONArray operations)) {
            report.error("main-operations-missing", "__main__.json", "/operations",
                    "__main__.json needs an operations array");
            return;
        }
        int executable = 0;
        JSONObject previous = null;
        for (int index = 0; index < operations.length(); index++) {
            String field = "/operations/" + index;
            JSONObject operation = operations.optJSONObject(index);
            // Non-object entries are skipped before previous is updated. For [A, 5, A], the third
            // entry is compared with the first and gets duplicate advice.
            if (operation == null) {
                report.error("operation-invalid", "__main__.json", field, "each operation must be an object");
                continue;
            }
            if (operation.optString("operationType").isBlank()) {
                report.error("operation-type-missing", "__main__.json", field + "/operationType",
                        "each operation needs an operationType from the operation catalog");
            } else {
                // Only a non-blank operationType counts. An operation without one is still checked
                // for parameters and duplication.
                executable++;
            }
            // A present parameters key holding anything but an object, JSON null included, is an
            // error. An absent key is allowed.
            if (operation.has("parameters") && operation.optJSONObject("parameters") == null) {
                report.error("operation-parameters-invalid", "__main__.json", field + "/parameters",
                        "operation parameters must be an object");
            }
            // similar compares content deeply regardless of key order. The result is advice, which
            // affects neither accepted nor valid.
            if (previous != null && previous.similar(operation)) {
                report.advise("web-duplicate-operation", "__main__.json", field,
                        "this operation repeats the one before it; keep it only if the step is needed twice");
            }
            previous = operation;
        }
        if (options.acceptance() && executable == 0) {
            // The rule name starts with acceptance-, so this finding alone leaves the report valid
            // but not accepted.
            report.error("acceptance-no-executable-operations", "__main__.json", "/operations",
                    "the main template has no executable operations; build them from the recorded actions");
        }
    }

    private static JSONObject readObject(Path directory, String file, LintReport report) {
        Path path = directory.resolve(file);
        // A directory with the file's name counts as missing.
        if (!Files.isRegularFile(path)) {
            report.error("file-missing", file, "", file + " is missing from the application");
            return null;
        }
        try {
            return new JSONObject(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException invalid) {
            report.error("json-invalid", file, "", file + " is not a valid JSON object");
            return null;
        }
    }

    private static List<String> files(Path directory) {
        List<String> result = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.filter(Files::isRegularFile)
                    .forEach(path -> result.add(directory.relativize(path).toString().replace('\\', '/')));
        } catch (IOException unreadable) {
            // A partial listing is discarded on failure, so the caller sees either every file or
            // none.
            result.clear();
        }
        return result;
    }
}
