/*
 * The recorder's review store, handed in by the library's caller: it resolves approved reviews,
 * serves only approved material, and authorizes each dispatch against the review.
 */
package soltenix.recorder.review;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Authority over approved review material and dispatches. */
public interface EvidenceReviewAuthority {
    /** The approved review of a job and flow; throws when none is approved. */
    ApprovedReview approvedJob(String jobId, String flowId) throws Exception;

    /** {materials:[{materialId, kind, label, mediaType, ...}]} of the included materials. */
    JSONObject approvedMaterialManifest(String reviewId, String jobIntentId) throws Exception;

    /** One page of approved material of the given kinds; empty materialIds selects every one. */
    ReviewMaterialPage readApproved(String reviewId, String jobIntentId, Set<ReviewMaterialKind> kinds,
            List<String> materialIds, String cursor) throws Exception;

    /** Returns when the dispatch may be sent; throws otherwise. */
    void authorizeDispatch(DispatchAttempt attempt) throws Exception;

    /** The number the next dispatch of this review must carry. */
    int nextDispatchNumber(String reviewId, String jobIntentId) throws Exception;
}
