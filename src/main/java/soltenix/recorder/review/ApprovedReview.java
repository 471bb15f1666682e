/*
 * Identity of one approved evidence review bound to a job and flow.
 */
package soltenix.recorder.review;

/** An approved review: the only source of what a model may be shown for a job. */
public record ApprovedReview(String reviewId, String jobId, String flowId, String jobIntentId,
        String materialDigest, String policyRevision) {
}
