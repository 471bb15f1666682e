/*
 * The host side of candidate authoring for one task. A full candidate or a patch against an exact
 * previous candidate is resolved, written with the host's result.json into a temporary application
 * directory, and validated by the context's CandidateValidator with the task's platform and the
 * approved baseline application. lint only reports; submit publishes an accepted candidate as the
 * task result; submitResult publishes a non-completed result. Accepted candidates get a
 * content-addressed candidateRef that later patches name.
 */
package soltenix.recorder.ai.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lints, submits and publishes candidates of one Recorder AI task. */
final class CandidateWorkspace {
    /**
     * Marks an applicationFiles value whose base64 content write decodes to exact bytes instead of
     * writing it as JSON.
     */
    static final String FILE_BYTES_SCHEMA = "soltenix.recorder.file-bytes.v1";
    /**
     * completed is left out on purpose: only submit sets that status, after validation.
     */
    private static final Set<String> RESULT_STATUSES = Set.of("needs_input", "responded", "retry", "failed");

    private final RecorderAiContext context;
    /** Accepted candidates by candidateRef: the follow-up request's previous one and this task's own. */
    private final Map<String, JSONObject> accepted = new LinkedHashMap<>();
    /**
     * Set through recordingEvidenceDelivered; while a recording is approved and this is false,
     * check refuses acceptance, so the read must come before submit.
     */
    private boolean recordingEvidenceDelivered;
    /**
     * Null until a publication; each later submit or submitResult replaces it.
     */
    private JSONObject result;

    /**
     * Seeds accepted with the request's previousCandidate when it has workflow and
     * applicationFiles objects, so the first patch can name its ref.
     */
    CandidateWorkspace(RecorderAiContext context) {
        this.context = context;
        JSONObject previous = context.jobContext().optJSONObject("request", new JSONObject())
                .optJSONObject("previousCandidate");
        if (previous != null && previous.optJSONObject("workflow") != null
                && previous.optJSONObject("applicationFiles") != null) {
            accepted.put(candidateRef(previous), previous);
        }
    }

    /**
     * Runs the same resolve and check as submit without publishing; an accepted lint still records
     * its candidateRef, so a patch may build on it.
     */
    JSONObject lint(JSONObject candidate) throws Exception {
        return check(resolve(candidate));
    }

    /**
     * published mirrors accepted; a rejected submit leaves any earlier result in place.
     */
    JSONObject submit(JSONObject candidate) throws Exception {
        JSONObject resolved = resolve(candidate);
        JSONObject output = check(resolved);
        output.put("published", output.getBoolean("accepted"));
        if (output.getBoolean("accepted")) {
            result = new JSONObject().put("status", "completed").put("candidateRef", output.getString("candidateRef"))
                    .put("result", resolved.getJSONObject("result")).put("workflow", resolved.getJSONObject("workflow"))
                    .put("applicationFiles", resolved.getJSONObject("applicationFiles"))
                    .put("validation", output.getJSONObject("validation"));
        }
        return output;
    }

    JSONObject submitResult(JSONObject value) {
        String status = value.optString("status");
        if (!RESULT_STATUSES.contains(status)) {
            throw new IllegalArgumentException("result.status must be needs_input, responded, retry or failed;"
                    + " a completed result is published only by submit_candidate");
        }
        String summary = value.optString("summary").trim();
        // The trimmed summary must hold 1 to 16000 characters.
        if (summary.isEmpty() || summary.length() > 16_000) {
            throw new IllegalArgumentException("result.summary must be 1 to 16000 characters");
        }
        // The value is copied through its JSON text, so later changes by the caller do not reach
        // the stored result.
        result = new JSONObject().put("status", status).put("result", new JSONObject(value.toString()));
        return new JSONObject().put("ok", true).put("published", true).put("status", status);
    }

    JSONObject result() {
        // Returns a copy so callers cannot alter the stored result.
        return result == null ? null : new JSONObject(result.toString());
    }

    void recordingEvidenceDelivered() {
        recordingEvidenceDelivered = true;
    }

    /** Turns a full candidate or a patch into a full candidate, refusing a bad envelope. */
    private JSONObject resolve(JSONObject candidate) {
        JSONObject summaryHolder = candidate.optJSONObject("result");
        if (summaryHolder == null || summaryHolder.optString("summary").isBlank()) {
            throw new IllegalArgumentException("candidate.result must be an object with a non-blank summary");
        }
        JSONObject full;
        // Either key selects the patch form, which must then hold exactly result, patch and
        // baselineCandidateRef.
        if (candidate.has("patch") || candidate.has("baselineCandidateRef")) {
            requireKeys(candidate, Set.of("result", "patch", "baselineCandidateRef"));
            JSONObject baseline = accepted.get(candidate.optString("baselineCandidateRef"));
            if (baseline == null) {
                throw new IllegalArgumentException("baselineCandidateRef must name the exact previous candidateRef;"
                        + " no candidate with that ref exists in this request");
            }
            JSONObject patch = candidate.optJSONObject("patch");
            if (patch == null || !Set.of("workflow", "applicationFiles").containsAll(patch.keySet())) {
                throw new IllegalArgumentException("candidate.patch may hold only workflow and applicationFiles");
            }
            // Patches a copy of the baseline's files: a null value removes a file, any other value
            // adds or replaces it. For example, baseline app.json, __main__.json and a.py with
            // patch {"a.py": null, "b.py": "..."} leaves app.json, __main__.json and b.py; a
            // missing workflow keeps the baseline's.
            JSONObject files = new JSONObject(baseline.getJSONObject("applicationFiles").toString());
            JSONObject changed = patch.optJSONObject("applicationFiles", new JSONObject());
            for (String name : changed.keySet()) {
                if (changed.isNull(name)) files.remove(name);
                else files.put(name, changed.get(name));
            }
            full = new JSONObject().put("result", summaryHolder)
                    .put("workflow", patch.optJSONObject("workflow", baseline.getJSONObject("workflow")))
                    .put("applicationFiles", files);
        } else {
            requireKeys(candidate, Set.of("result", "workflow", "applicationFiles"));
            full = new JSONObject(candidate.toString());
        }
        // Both forms must pass the same shape checks after resolution.
        JSONObject workflow = full.optJSONObject("workflow");
        if (workflow == null || workflow.optInt("schemaVersion") != 1 || workflow.optJSONArray("steps") == null) {
            throw new IllegalArgumentException("candidate.workflow must be {schemaVersion:1, steps:[...]}");
        }
        JSONObject files = full.optJSONObject("applicationFiles");
        if (files == null || files.optJSONObject("app.json") == null || files.optJSONObject("__main__.json") == null) {
            throw new IllegalArgumentException("candidate.applicationFiles needs 'app.json' and '__main__.json' objects");
        }
        // Refuses result.json, blank or overlong names, absolute paths, backslashes, colons and
        // any ".." segment; "flows/x.json" is allowed and "flows/../x" is not.
        for (String name : files.keySet()) {
            if (name.equals("result.json") || name.isBlank() || name.length() > 200 || name.startsWith("/")
                    || name.contains("\\") || name.contains(":") || Set.of(name.split("/")).contains("..")) {
                throw new IllegalArgumentException("applicationFiles name " + name
                        + " is not allowed; use relative paths, and the host writes result.json");
            }
        }
        return full;
    }

    private static void requireKeys(JSONObject candidate, Set<String> keys) {
        // The key set must match exactly; the message lists the keys sorted.
        if (!candidate.keySet().equals(keys)) {
            throw new IllegalArgumentException("candidate must hold exactly " + String.join(", ", keys.stream().sorted().toList())
                    + "; read_authoring_guide hosted-candidate-contract");
        }
    }

    /** Writes and validates a resolved candidate; the output says accepted with the findings. */
    private JSONObject check(JSONObject candidate) throws Exception {
        // Each check uses fresh temporary directories, and the finally block deletes both even
        // when writing or validation throws.
        Path directory = Files.createTempDirectory("soltenix-candidate-");
        Path baseline = null;
        try {
            JSONObject files = candidate.getJSONObject("applicationFiles");
            for (String name : files.keySet()) {
                write(directory.resolve(name), files.get(name), name);
            }
            // The host writes result.json from the candidate's result with two-space indentation.
            Files.writeString(directory.resolve("result.json"), candidate.getJSONObject("result").toString(2));
            baseline = baselineApplication();
            JSONObject jobContext = context.jobContext();
            JSONObject report = context.candidateValidator().validate(directory, jobContext.optString("platform"), baseline);
            JSONArray workspaceFindings = new JSONArray();
            if (candidate.getJSONObject("workflow").getJSONArray("steps").isEmpty()) {
                workspaceFindings.put(finding("workflow-steps-empty", "/workflow/steps",
                        "an empty placeholder is never completed; build steps from the recorded actions"));
            }
            if (recordingApproved(jobContext) && !recordingEvidenceDelivered) {
                workspaceFindings.put(finding("recording-evidence-unread", "/workflow",
                        "read the approved recording with read_evidence before the candidate can be accepted"));
            }
            // Acceptance needs the validator's acceptance and no workspace findings; valid comes
            // from the report alone.
            boolean ok = report.optBoolean("accepted", false) && workspaceFindings.isEmpty();
            JSONObject output = new JSONObject().put("accepted", ok).put("valid", report.optBoolean("valid", false))
                    .put("findings", new JSONArray(report.optJSONArray("findings", new JSONArray()).toList()))
                    .put("webWorkflowAdvice", report.optJSONArray("webWorkflowAdvice", new JSONArray()))
                    .put("validation", report);
            workspaceFindings.forEach(output.getJSONArray("findings")::put);
            // The ref is computed from the resolved candidate, and a copy is stored so later
            // patches start from this exact content.
            if (ok) {
                String ref = candidateRef(candidate);
                accepted.put(ref, new JSONObject(candidate.toString()));
                output.put("candidateRef", ref);
            }
            return output;
        } finally {
            delete(directory);
            if (baseline != null) delete(baseline);
        }
    }

    private static JSONObject finding(String rule, String field, String message) {
        return new JSONObject().put("rule", rule).put("severity", "error").put("field", field).put("message", message);
    }

    /**
     * True when any approved material has kind RECORDING_SEQUENCE.
     */
    private static boolean recordingApproved(JSONObject jobContext) {
        JSONObject evidence = jobContext.optJSONObject("approvedEvidence", new JSONObject());
        for (Object value : evidence.optJSONArray("materials", new JSONArray())) {
            if (value instanceof JSONObject material && "RECORDING_SEQUENCE".equals(material.optString("kind"))) {
                return true;
            }
        }
        return false;
    }

    /** Writes a JSON value as JSON, a string as UTF-8 text, and a file-bytes value byte-exact. */
    private static void write(Path path, Object value, String name) throws Exception {
        // Parent directories are created so nested names such as flows/x.json can be written.
        Files.createDirectories(path.getParent());
        if (value instanceof JSONObject object && FILE_BYTES_SCHEMA.equals(object.optString("schemaVersion"))) {
            byte[] bytes;
            try {
                bytes = "base64".equals(object.optString("encoding"))
                        ? Base64.getDecoder().decode(object.optString("content")) : null;
            } catch (IllegalArgumentException invalid) {
                bytes = null;
            }
            // The decoded bytes must match size and the hex SHA-256, compared case-insensitively;
            // a missing size defaults to -1 and never matches.
            if (bytes == null || bytes.length != object.optLong("size", -1)
                    || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
                            .equalsIgnoreCase(object.optString("sha256"))) {
                throw new IllegalArgumentException("applicationFiles " + name
                        + " file-bytes value must be base64 content matching its size and sha256");
            }
            Files.write(path, bytes);
        } else if (value instanceof String text) {
            Files.writeString(path, text, StandardCharsets.UTF_8);
        } else {
            // Arrays and objects are written with two-space indentation; numbers, booleans and
            // other scalars are written as their text.
            Files.writeString(path, value instanceof JSONArray array ? array.toString(2)
                    : value instanceof JSONObject object ? object.toString(2) : String.valueOf(value), StandardCharsets.UTF_8);
        }
    }

    /** The approved baseline application, read through the context, in a directory; null without one. */
    private Path baselineApplication() throws Exception {
        // Reads up to 100 pages and writes each item's content.applicationFiles into one directory
        // created on first use, so null means no item held files; a later item overwrites a name
        // written earlier.
        ApprovedMaterialSource source = context.applicationBaseline();
        if (source == null) return null;
        Path directory = null;
        String cursor = "";
        for (int pages = 0; pages < 100; pages++) {
            JSONObject content = source.read(cursor).content();
            for (Object value : content.optJSONArray("items", new JSONArray())) {
                JSONObject files = value instanceof JSONObject item
                        ? item.optJSONObject("content", new JSONObject()).optJSONObject("applicationFiles") : null;
                if (files == null) continue;
                if (directory == null) directory = Files.createTempDirectory("soltenix-baseline-");
                for (String name : files.keySet()) {
                    write(directory.resolve(name).normalize(), files.get(name), name);
                }
            }
            cursor = content.optString("nextCursor");
            if (cursor.isEmpty()) break;
        }
        return directory;
    }

    /** Content address of workflow and application files. */
    private static String candidateRef(JSONObject candidate) {
        // "cand-" plus 32 hex characters of SHA-256 over the canonical workflow and files; the
        // result summary is left out, so the same workflow and files always give the same ref.
        try {
            String canonical = canonical(candidate.get("workflow")) + "\n" + canonical(candidate.get("applicationFiles"));
            return "cand-" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** JSON text with object keys sorted, so equal content gives equal refs. */
    private static String canonical(Object value) {
        // Object keys are sorted at every level and arrays keep their order; for example
        // {"b":1,"a":[2]} becomes {"a":[2],"b":1}.
        if (value instanceof JSONObject object) {
            StringBuilder text = new StringBuilder("{");
            object.keySet().stream().sorted().forEach(key -> text.append(text.length() > 1 ? "," : "")
                    .append(JSONObject.quote(key)).append(':').append(canonical(object.get(key))));
            return text.append('}').toString();
        }
        if (value instanceof JSONArray array) {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) text.append(i > 0 ? "," : "").append(canonical(array.get(i)));
            return text.append(']').toString();
        }
        return JSONObject.valueToString(value);
    }

    private static void delete(Path directory) throws IOException {
        // Reverse order visits children before their parents, so each directory is empty when it
        // is deleted.
        try (Stream<Path> paths = Files.walk(directory)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }
}
