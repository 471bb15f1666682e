/*
 * An immutable value that carries the review, policy and material identity of one outgoing
 * provider request. It also holds the recipient binding (recipient, endpoint, provider, account,
 * payment identity, purpose), digests of the body and of each evidence item, and a sequence
 * number. ApprovedRecorderAiContextProvider's dispatch lambda unpacks it into a DispatchAttempt,
 * taking review, job and flow ids from the approved review rather than from reviewId here.
 */
package soltenix.recorder.ai.http;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Recipient binding and request identity submitted for dispatch authorization. */
public final class DispatchRequest {
    private final String jobIntentId;
    private final String reviewId;
    private final String approvedMaterialDigest;
    private final String policyRevision;
    private final String recipient;
    private final URI endpoint;
    private final String providerId;
    private final String accountBinding;
    private final String paymentIdentity;
    private final String purpose;
    private final List<String> evidenceDigests;
    private final String requestBodyDigest;
    /**
     * Sequence number of this dispatch; the context's starting value comes from
     * authority.nextDispatchNumber when it opens.
     */
    private final int requestNumber;

    /**
     * Package-private, so only this package builds requests. evidenceDigests is copied into an
     * unmodifiable list, so later changes to the caller's list do not show, and a null list throws
     * NullPointerException during the copy; the other fields are stored as given.
     */
    DispatchRequest(String jobIntentId, String reviewId, String approvedMaterialDigest,
            String policyRevision, String recipient, URI endpoint, String providerId,
            String accountBinding, String paymentIdentity, String purpose,
            List<String> evidenceDigests, String requestBodyDigest, int requestNumber) {
        this.jobIntentId = jobIntentId;
        this.reviewId = reviewId;
        this.approvedMaterialDigest = approvedMaterialDigest;
        this.policyRevision = policyRevision;
        this.recipient = recipient;
        this.endpoint = endpoint;
        this.providerId = providerId;
        this.accountBinding = accountBinding;
        this.paymentIdentity = paymentIdentity;
        this.purpose = purpose;
        this.evidenceDigests = Collections.unmodifiableList(new ArrayList<>(evidenceDigests));
        this.requestBodyDigest = requestBodyDigest;
        this.requestNumber = requestNumber;
    }

    public String jobIntentId() { return jobIntentId; }
    public String reviewId() { return reviewId; }
    public String approvedMaterialDigest() { return approvedMaterialDigest; }
    public String policyRevision() { return policyRevision; }
    public String recipient() { return recipient; }
    public URI endpoint() { return endpoint; }
    public String providerId() { return providerId; }
    public String accountBinding() { return accountBinding; }
    public String paymentIdentity() { return paymentIdentity; }
    public String purpose() { return purpose; }
    public List<String> evidenceDigests() { return evidenceDigests; }
    public String requestBodyDigest() { return requestBodyDigest; }
    public int requestNumber() { return requestNumber; }
}
