/*
 * One outgoing model request as submitted to the review authority for authorization.
 */
package soltenix.recorder.review;

import java.util.List;

/** Review identity, recipient, request number and digests of one dispatch. */
public record DispatchAttempt(String reviewId, String jobId, String flowId, String jobIntentId,
        String policyRevision, String approvedMaterialDigest, RecipientBinding recipient,
        int requestNumber, String requestBodyDigest, List<String> evidenceDigests) {
    public DispatchAttempt {
        evidenceDigests = List.copyOf(evidenceDigests);
    }
}
