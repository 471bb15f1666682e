/*
 * Builds a Recorder AI context for one task by resolving its jobId and flowId to an approved
 * review, then deriving what the model may see from that review's approved materials. open
 * assembles the job context from the single task-context snapshot, an optional validated request
 * and the material manifest. It then wires lambdas that read baseline and failed-run pages,
 * forward dispatch attempts bound to the review, and serve the operation catalog. Each material
 * read in this class goes through authority.readApproved with the review's id and job intent id.
 */
package soltenix.recorder.ai.http;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.recorder.review.ApprovedReview;
import soltenix.recorder.review.DispatchAttempt;
import soltenix.recorder.review.EvidenceReviewAuthority;
import soltenix.recorder.review.RecipientBinding;
import soltenix.recorder.review.ReviewMaterialKind;
import soltenix.recorder.review.ReviewMaterialPage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Opens Recorder AI contexts bound to one approved review and its dispatch authorization. */
public final class ApprovedRecorderAiContextProvider implements RecorderAiContextProvider {
    /**
     * Upper bound on the catalog pages that operations() fetches; the loop throws once a 101st
     * page would be requested, so a cursor chain that never ends cannot loop forever.
     */
    private static final int MAX_CATALOG_PAGES = 100;

    private final EvidenceReviewAuthority authority;
    private final CandidateValidator candidateValidator;

    public ApprovedRecorderAiContextProvider(EvidenceReviewAuthority authority, CandidateValidator candidateValidator) {
        this.authority = Objects.requireNonNull(authority, "authority");
        this.candidateValidator = Objects.requireNonNull(candidateValidator, "candidateValidator");
    }

    @Override
    public RecorderAiContext open(Path ignoredTaskFile, JSONObject task) throws Exception {
        Objects.requireNonNull(task, "task");
        String jobId = required(task, "jobId");
        String flowId = required(task, "flowId");
        ApprovedReview review = authority.approvedJob(jobId, flowId);
        JSONObject jobContext = taskContext(review);
        JSONObject requestDetails = approvedTaskRequest(task);
        if (requestDetails != null) {
            jobContext.put("request", requestDetails);
        }
        JSONObject manifest = authority.approvedMaterialManifest(review.reviewId(), review.jobIntentId());
        JSONArray readableEvidenceIds = new JSONArray();
        // getJSONArray throws if the manifest has no materials array, and
        // ReviewMaterialKind.valueOf throws for a kind name the enum lacks, so one unknown kind
        // fails the whole open.
        for (Object value : manifest.getJSONArray("materials")) {
            JSONObject material = (JSONObject) value;
            // Only materials of a kind that ApprovedRecordingEvidence supports are listed as
            // readable; the full manifest still goes into the context unchanged apart from this
            // added list.
            if (ApprovedRecordingEvidence.supportsKind(ReviewMaterialKind.valueOf(material.getString("kind")))) {
                readableEvidenceIds.put(material.getString("materialId"));
            }
        }
        manifest.put("readEvidenceMaterialIds", readableEvidenceIds);
        jobContext.put("approvedEvidence", manifest);
        // Review id, job id and flow id come from the approved review, while job intent, policy
        // revision, material digest, recipient binding, request number and digests come from the
        // outgoing request; the authority accepts or rejects the combination.
        DispatchAuthorization dispatch = request -> authority.authorizeDispatch(new DispatchAttempt(
                review.reviewId(), review.jobId(), review.flowId(), request.jobIntentId(),
                request.policyRevision(), request.approvedMaterialDigest(),
                new RecipientBinding(request.recipient(), request.endpoint(), request.providerId(),
                        request.accountBinding(), request.paymentIdentity(), request.purpose()),
                request.requestNumber(), request.requestBodyDigest(), request.evidenceDigests()));
        EvidenceSource evidence = new ApprovedRecordingEvidence(authority, review);
        // The baseline and failed-run sources each read only their own material kind with no id
        // filter, and pass the caller's cursor straight through to readApproved.
        ApprovedMaterialSource baseline = cursor -> page(review, EnumSet.of(ReviewMaterialKind.APPLICATION_BASELINE), List.of(), cursor);
        ApprovedMaterialSource failedRun = cursor -> page(review, EnumSet.of(ReviewMaterialKind.FAILED_RUN), List.of(), cursor);
        OperationCatalogSource operations = new ApprovedOperationCatalog(review);
        // The starting dispatch number is fetched from the authority when the context opens, and
        // the last argument is an empty action.
        return new RecorderAiContext(jobContext, review.jobIntentId(), review.reviewId(), review.materialDigest(),
                review.policyRevision(), dispatch, evidence, baseline, failedRun, operations, candidateValidator,
                authority.nextDispatchNumber(review.reviewId(), review.jobIntentId()), () -> {});
    }

    /** Accepts only an optional request object with a fixed set of fields. */
    private static JSONObject approvedTaskRequest(JSONObject task) throws IOException {
        // Returns null when the task has no request object, and open then adds nothing. Otherwise
        // the result is rebuilt, not copied: operationId is renamed generationRequestId, and
        // userMessage is kept only for conversation requests, so a generate request drops any
        // message.
        JSONObject request = task.optJSONObject("request");
        if (request == null) {
            return null;
        }
        Set<String> allowed = Set.of(
                "schemaVersion", "kind", "operationId", "userMessage", "previousCandidate");
        // Unknown keys reject the whole request instead of being ignored.
        for (String key : request.keySet()) {
            if (!allowed.contains(key)) {
                throw new IOException("Recorder AI request contains an unsupported field");
            }
        }
        if (!"soltenix.recorder.ai-request.v1".equals(request.optString("schemaVersion"))) {
            throw new IOException("Recorder AI request schema is invalid");
        }
        String kind = request.optString("kind", "");
        if (!"generate".equals(kind) && !"conversation".equals(kind)) {
            throw new IOException("Recorder AI request kind is invalid");
        }
        String operationId = request.optString("operationId", "").trim();
        // String.matches anchors the whole string: it needs "op-" followed by exactly 36
        // characters drawn from lowercase hex digits and hyphens, such as a lowercase UUID.
        // Uppercase hex or a 35-character tail fails.
        if (!operationId.matches("op-[0-9a-f-]{36}")) {
            throw new IOException("Recorder AI operation identity is invalid");
        }
        JSONObject result = new JSONObject()
                .put("schemaVersion", "soltenix.recorder.ai-request.v1")
                .put("kind", kind)
                .put("generationRequestId", operationId);
        if ("conversation".equals(kind)) {
            String message = request.optString("userMessage", "").trim();
            // After trimming, the message must have 1 to 16,000 characters and no carriage return;
            // line feeds alone pass, and a 16,001-character message fails.
            if (message.isEmpty() || message.length() > 16_000 || message.indexOf('\r') >= 0) {
                throw new IOException("Recorder AI conversation message is invalid");
            }
            result.put("userMessage", message);
        }
        JSONObject previous = request.optJSONObject("previousCandidate");
        if (previous != null) {
            // Size is counted in characters of the serialized JSON, with a limit of 393,216 (384 ×
            // 1024); the candidate is then reparsed from that string into a separate object.
            String encoded = previous.toString();
            if (encoded.length() > 384 * 1024) {
                throw new IOException("Previous candidate is too large for a follow-up request");
            }
            result.put("previousCandidate", new JSONObject(encoded));
        }
        return result;
    }

    private JSONObject taskContext(ApprovedReview review) throws Exception {
        // Reads the TASK_CONTEXT kind from an empty cursor and requires one complete page holding
        // exactly one item; zero items, two items or a non-empty nextCursor all throw.
        ReviewMaterialPage page = authority.readApproved(review.reviewId(), review.jobIntentId(),
                EnumSet.of(ReviewMaterialKind.TASK_CONTEXT), List.of(), "");
        if (page.items().size() != 1 || !page.nextCursor().isEmpty()) {
            throw new IOException("Approved review must contain exactly one task-context snapshot");
        }
        ReviewMaterialPage.Item item = page.items().get(0);
        if (!"application/json".equals(item.mediaType())) {
            throw new IOException("Approved task-context snapshot must be JSON");
        }
        try {
            return new JSONObject(new String(item.content(), StandardCharsets.UTF_8));
        } catch (RuntimeException invalid) {
            throw new IOException("Approved task-context snapshot is invalid", invalid);
        }
    }

    /**
     * Image items become base64 data URLs in the images list and appear in items only as a marker
     * with imageAttached true. Text and JSON items are embedded through decode. nextCursor is
     * added only when the authority reports more pages, and the page digest passes through
     * unchanged.
     */
    private EvidencePage page(ApprovedReview review, Set<ReviewMaterialKind> kinds, List<String> materialIds, String cursor) throws Exception {
        ReviewMaterialPage approved = authority.readApproved(review.reviewId(), review.jobIntentId(),
                kinds, materialIds == null ? List.of() : materialIds, cursor);
        JSONArray items = new JSONArray();
        List<EvidencePage.Image> images = new ArrayList<>();
        for (ReviewMaterialPage.Item item : approved.items()) {
            if (item.mediaType().startsWith("image/")) {
                String dataUrl = "data:" + item.mediaType() + ";base64,"
                        + Base64.getEncoder().encodeToString(item.content());
                // EvidencePage.Image accepts only PNG, JPEG or WebP data URLs, so another image/
                // media type such as GIF makes this constructor throw IllegalArgumentException.
                images.add(new EvidencePage.Image(item.materialId(), dataUrl, "auto"));
                items.put(new JSONObject().put("materialId", item.materialId()).put("kind", item.kind().name())
                        .put("label", item.label()).put("imageAttached", true));
                continue;
            }
            Object content = decode(item);
            items.put(new JSONObject().put("materialId", item.materialId()).put("kind", item.kind().name())
                    .put("label", item.label()).put("content", content));
        }
        JSONObject content = new JSONObject().put("items", items);
        if (!approved.nextCursor().isEmpty()) {
            content.put("nextCursor", approved.nextCursor());
        }
        return new EvidencePage(content, approved.pageDigest(), images);
    }

    /**
     * text/plain returns the decoded string, application/json must parse to an object or array,
     * and any other media type throws. The comparison is exact, so a media type with parameters,
     * such as a charset, is rejected.
     */
    private static Object decode(ReviewMaterialPage.Item item) throws IOException {
        String text = new String(item.content(), StandardCharsets.UTF_8);
        if ("text/plain".equals(item.mediaType())) {
            return text;
        }
        if (!"application/json".equals(item.mediaType())) {
            throw new IOException("Unsupported approved material type");
        }
        try {
            Object parsed = new JSONTokener(text).nextValue();
            // A bare JSON scalar such as 42 or "x" is rejected; this IOException is not a
            // RuntimeException, so it passes the catch below unchanged.
            if (!(parsed instanceof JSONObject) && !(parsed instanceof JSONArray)) {
                throw new IOException("Approved JSON material must be an object or array");
            }
            return parsed;
        } catch (RuntimeException invalid) {
            throw new IOException("Approved JSON material is invalid", invalid);
        }
    }

    private static String required(JSONObject object, String name) throws IOException {
        // Trims the field and accepts 1 to 300 characters; a missing, blank or overlong value
        // gives the same error for both ids.
        String value = object.optString(name, "").trim();
        if (value.isEmpty() || value.length() > 300) {
            throw new IOException("Recorder task identity is invalid");
        }
        return value;
    }

    /** Lists and describes operations from the approved operation catalog snapshots. */
    private final class ApprovedOperationCatalog implements OperationCatalogSource {
        private final ApprovedReview review;

        ApprovedOperationCatalog(ApprovedReview review) {
            this.review = review;
        }

        @Override
        public JSONObject list(String target, String cursor) throws Exception {
            JSONArray all = operations();
            JSONArray selected = new JSONArray();
            String wanted = target == null ? "" : target.trim();
            for (Object value : all) {
                JSONObject operation = (JSONObject) value;
                if (!wanted.isEmpty() && !wanted.equals(operation.optString("target"))) {
                    continue;
                }
                selected.put(summary(operation));
            }
            int offset = decodeCatalogCursor(cursor);
            int end = Math.min(selected.length(), offset + 100);
            JSONArray page = new JSONArray();
            for (int index = offset; index < end; index++) {
                page.put(selected.get(index));
            }
            JSONObject result = new JSONObject().put("operations", page);
            if (end < selected.length()) {
                result.put("nextCursor", encodeCatalogCursor(end));
            }
            return result;
        }

        @Override
        public JSONObject schema(String operationId) throws Exception {
            String wanted = operationId == null ? "" : operationId.trim();
            for (Object value : operations()) {
                JSONObject operation = (JSONObject) value;
                if (wanted.equals(operation.optString("operationId"))) {
                    JSONObject schema = operation.optJSONObject("schema");
                    if (schema == null) {
                        throw new IOException("Approved operation schema is missing");
                    }
                    return new JSONObject(schema.toString());
                }
            }
            throw new IllegalArgumentException("Unknown OperationType ID in the approved catalog. Use list_operations"
                    + " and pass an exact returned operationId; the AI generation request ID is not an OperationType ID.");
        }

        /**
         * Follows cursors from an empty start until the authority returns an empty nextCursor,
         * joining the operations arrays of every snapshot item across pages. Each entry must be a
         * JSON object and is copied by reparsing; a non-object snapshot or a missing operations
         * array fails the whole read.
         */
        private JSONArray operations() throws Exception {
            JSONArray result = new JSONArray();
            String cursor = "";
            int pages = 0;
            do {
                if (++pages > MAX_CATALOG_PAGES) {
                    throw new IOException("Approved operation catalog exceeds its page limit");
                }
                ReviewMaterialPage page = authority.readApproved(review.reviewId(), review.jobIntentId(),
                        EnumSet.of(ReviewMaterialKind.OPERATION_CATALOG), List.of(), cursor);
                for (ReviewMaterialPage.Item item : page.items()) {
                    Object decoded = decode(item);
                    if (!(decoded instanceof JSONObject)) {
                        throw new IOException("Operation catalog snapshot must be an object");
                    }
                    JSONArray operations = ((JSONObject) decoded).optJSONArray("operations");
                    if (operations == null) {
                        throw new IOException("Operation catalog snapshot has no operations");
                    }
                    for (Object operation : operations) {
                        if (!(operation instanceof JSONObject)) {
                            throw new IOException("Operation catalog entry is invalid");
                        }
                        result.put(new JSONObject(operation.toString()));
                    }
                }
                cursor = page.nextCursor();
            } while (!cursor.isEmpty());
            return result;
        }

        /**
         * Copies only those of the five listing keys that are present, so absent keys are left out
         * rather than set to null, and schemas stay out of list results.
         */
        private JSONObject summary(JSONObject value) {
            JSONObject result = new JSONObject();
            for (String key : List.of("operationId", "name", "description", "target", "category")) {
                if (value.has(key)) {
                    result.put(key, value.get(key));
                }
            }
            return result;
        }

        /**
         * The plain cursor text is reviewId, a colon and the offset, in URL-safe Base64 without
         * padding; for an offset of 100 the decoded form ends in ":100".
         */
        private String encodeCatalogCursor(int offset) {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    (review.reviewId() + ":" + offset).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * A null or blank cursor means offset 0. Otherwise the decoded text must start with this
         * review's id and a colon and end in a non-negative int, so a cursor made for another
         * review is rejected. Bad Base64, a wrong prefix or a non-number all log a warning and
         * become the same IOException.
         */
        private int decodeCatalogCursor(String cursor) throws IOException {
            if (cursor == null || cursor.isBlank()) {
                return 0;
            }
            try {
                String value = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
                String prefix = review.reviewId() + ":";
                if (!value.startsWith(prefix)) {
                    throw new IllegalArgumentException();
                }
                int offset = Integer.parseInt(value.substring(prefix.length()));
                if (offset < 0) {
                    throw new IllegalArgumentException();
                }
                return offset;
            } catch (RuntimeException invalid) {
                Logger.getLogger("ApprovedRecorderAiContextProvider").log(Level.WARNING, "Failure: {0}",
                        FailureDiagnostics.describe(invalid));
                throw FailureDiagnostics.caused(
                        new IOException("Operation catalog cursor is invalid"), invalid);
            }
        }
    }
}
