/*
 * STAND-IN for the recorder's review store (the EvidenceReviewAuthority the host hands in). It reads
 * one sample review folder (review.json and the material files it names), serves only the
 * materials the review includes, pages them by cursor, computes digests, authorizes a dispatch only
 * when it matches the approved review, its recipient, the next dispatch number and digests it
 * issued, and counts dispatch numbers. Materials named in `excluded` are left out of the review.
 */
package soltenix.example;

import soltenix.recorder.review.ApprovedReview;
import soltenix.recorder.review.DispatchAttempt;
import soltenix.recorder.review.EvidenceReviewAuthority;
import soltenix.recorder.review.ReviewMaterialKind;
import soltenix.recorder.review.ReviewMaterialPage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Review authority over a sample review folder. */
public final class SampleReviewAuthority implements EvidenceReviewAuthority {
    private static final int PAGE_SIZE = 2;

    private final JSONObject review;
    private final ApprovedReview approved;
    private final Map<String, JSONObject> materials = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new LinkedHashMap<>();
    private final Set<String> issuedDigests = new HashSet<>();
    private final List<DispatchAttempt> authorized = new ArrayList<>();
    private int nextDispatch = 1;

    public SampleReviewAuthority(Path folder, Set<String> excluded) throws IOException {
        review = new JSONObject(Files.readString(folder.resolve("review.json")));
        StringBuilder all = new StringBuilder();
        for (Object value : review.getJSONArray("materials")) {
            JSONObject material = (JSONObject) value;
            String id = material.getString("materialId");
            if (excluded.contains(id)) continue;
            byte[] bytes = Files.readAllBytes(folder.resolve(material.getString("file")));
            String sha256 = sha256(bytes);
            materials.put(id, new JSONObject().put("materialId", id).put("kind", material.getString("kind"))
                    .put("label", material.getString("label")).put("mediaType", material.getString("mediaType"))
                    .put("size", bytes.length).put("sha256", sha256));
            contents.put(id, bytes);
            all.append(id).append(':').append(sha256).append('\n');
        }
        approved = new ApprovedReview(review.getString("reviewId"), review.getString("jobId"),
                review.getString("flowId"), review.getString("jobIntentId"),
                "sha256:" + sha256(all.toString().getBytes(StandardCharsets.UTF_8)), review.getString("policyRevision"));
    }

    @Override
    public synchronized ApprovedReview approvedJob(String jobId, String flowId) {
        if (!approved.jobId().equals(jobId) || !approved.flowId().equals(flowId)) {
            throw new SecurityException("No approved review for this job and flow");
        }
        return approved;
    }

    @Override
    public synchronized JSONObject approvedMaterialManifest(String reviewId, String jobIntentId) {
        requireReview(reviewId, jobIntentId);
        return new JSONObject().put("reviewId", reviewId).put("materials", new JSONArray(materials.values()));
    }

    @Override
    public synchronized ReviewMaterialPage readApproved(String reviewId, String jobIntentId,
            Set<ReviewMaterialKind> kinds, List<String> materialIds, String cursor) {
        requireReview(reviewId, jobIntentId);
        for (String id : materialIds) {
            if (!materials.containsKey(id)) throw new SecurityException("Material is not approved in this review");
        }
        List<String> selected = new ArrayList<>();
        for (JSONObject material : materials.values()) {
            String id = material.getString("materialId");
            if (kinds.contains(ReviewMaterialKind.valueOf(material.getString("kind")))
                    && (materialIds.isEmpty() || materialIds.contains(id))) {
                selected.add(id);
            }
        }
        String key = sha256((kinds + "|" + selected).getBytes(StandardCharsets.UTF_8)).substring(0, 12);
        int offset = 0;
        if (cursor != null && !cursor.isEmpty()) {
            String plain = "";
            try {
                plain = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException invalid) {
                plain = "";
            }
            if (!plain.matches(key + ":[0-9]{1,6}")) {
                throw new IllegalArgumentException("Review material cursor is invalid for this selection");
            }
            offset = Integer.parseInt(plain.substring(key.length() + 1));
        }
        List<ReviewMaterialPage.Item> items = new ArrayList<>();
        StringBuilder digest = new StringBuilder(key).append(offset);
        int end = Math.min(selected.size(), offset + PAGE_SIZE);
        for (String id : selected.subList(Math.min(offset, end), end)) {
            JSONObject material = materials.get(id);
            items.add(new ReviewMaterialPage.Item(id, ReviewMaterialKind.valueOf(material.getString("kind")),
                    material.getString("label"), material.getString("mediaType"), contents.get(id).clone()));
            digest.append('|').append(material.getString("sha256"));
        }
        String next = end < selected.size()
                ? Base64.getUrlEncoder().withoutPadding().encodeToString((key + ":" + end).getBytes(StandardCharsets.UTF_8))
                : "";
        String pageDigest = "sha256:" + sha256(digest.toString().getBytes(StandardCharsets.UTF_8));
        issuedDigests.add(pageDigest);
        return new ReviewMaterialPage(items, next, pageDigest);
    }

    @Override
    public synchronized void authorizeDispatch(DispatchAttempt attempt) {
        JSONObject recipient = review.getJSONObject("recipient");
        List<String> mismatches = new ArrayList<>();
        if (!approved.reviewId().equals(attempt.reviewId()) || !approved.jobId().equals(attempt.jobId())
                || !approved.flowId().equals(attempt.flowId()) || !approved.jobIntentId().equals(attempt.jobIntentId())) {
            mismatches.add("review identity");
        }
        if (!approved.policyRevision().equals(attempt.policyRevision())
                || !approved.materialDigest().equals(attempt.approvedMaterialDigest())) {
            mismatches.add("policy or material digest");
        }
        if (!recipient.getString("recipient").equals(attempt.recipient().recipient())
                || !recipient.getString("providerId").equals(attempt.recipient().providerId())
                || !recipient.getString("accountBinding").equals(attempt.recipient().accountBinding())
                || !recipient.getString("purpose").equals(attempt.recipient().purpose())) {
            mismatches.add("recipient binding");
        }
        if (attempt.requestNumber() != nextDispatch) mismatches.add("dispatch number");
        if (!issuedDigests.containsAll(attempt.evidenceDigests())) mismatches.add("evidence digests");
        if (!mismatches.isEmpty()) {
            throw new SecurityException("Dispatch is not authorized: " + String.join(", ", mismatches) + " do not match the approved review");
        }
        nextDispatch++;
        authorized.add(attempt);
    }

    @Override
    public synchronized int nextDispatchNumber(String reviewId, String jobIntentId) {
        requireReview(reviewId, jobIntentId);
        return nextDispatch;
    }

    /** The dispatches authorized so far. */
    public synchronized List<DispatchAttempt> authorized() {
        return List.copyOf(authorized);
    }

    /** The flow of the sample task context, for the caller's conversation tools. */
    public JSONObject sampleFlow() {
        return new JSONObject(new String(contents.get("mat-task-context"), StandardCharsets.UTF_8)).getJSONObject("flow");
    }

    private void requireReview(String reviewId, String jobIntentId) {
        if (!approved.reviewId().equals(reviewId) || !approved.jobIntentId().equals(jobIntentId)) {
            throw new SecurityException("Review is not approved for this job intent");
        }
    }

    private static String sha256(byte[] value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
