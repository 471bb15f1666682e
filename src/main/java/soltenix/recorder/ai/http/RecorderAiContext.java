/*
 * Everything one Recorder AI task may use: the job context, the review identity that each dispatch
 * is bound to, the authorization, the approved evidence and material sources, the operation
 * catalog, the candidate validator and the first dispatch number. close runs the close action.
 */
package soltenix.recorder.ai.http;

import java.util.Objects;

import org.json.JSONObject;

/** The approved context of one Recorder AI task. */
public final class RecorderAiContext implements AutoCloseable {
    private final JSONObject jobContext;
    private final String jobIntentId;
    private final String reviewId;
    private final String approvedMaterialDigest;
    private final String policyRevision;
    private final DispatchAuthorization authorization;
    private final EvidenceSource evidence;
    private final ApprovedMaterialSource applicationBaseline;
    private final ApprovedMaterialSource runContext;
    private final OperationCatalogSource operations;
    private final CandidateValidator candidateValidator;
    private final int firstRequestNumber;
    private final Runnable closeAction;

    public RecorderAiContext(JSONObject jobContext, String jobIntentId, String reviewId,
            String approvedMaterialDigest, String policyRevision, DispatchAuthorization authorization,
            EvidenceSource evidence, ApprovedMaterialSource applicationBaseline, ApprovedMaterialSource runContext,
            OperationCatalogSource operations, CandidateValidator candidateValidator, int firstRequestNumber,
            Runnable closeAction) {
        this.jobContext = new JSONObject(Objects.requireNonNull(jobContext, "jobContext").toString());
        this.jobIntentId = jobIntentId;
        this.reviewId = reviewId;
        this.approvedMaterialDigest = approvedMaterialDigest;
        this.policyRevision = policyRevision;
        this.authorization = Objects.requireNonNull(authorization, "authorization");
        this.evidence = evidence;
        this.applicationBaseline = applicationBaseline;
        this.runContext = runContext;
        this.operations = operations;
        this.candidateValidator = candidateValidator;
        this.firstRequestNumber = firstRequestNumber;
        this.closeAction = closeAction == null ? () -> { } : closeAction;
    }

    /** A copy of the job context sent to the model. */
    public JSONObject jobContext() { return new JSONObject(jobContext.toString()); }
    public String jobIntentId() { return jobIntentId; }
    public String reviewId() { return reviewId; }
    public String approvedMaterialDigest() { return approvedMaterialDigest; }
    public String policyRevision() { return policyRevision; }
    public DispatchAuthorization authorization() { return authorization; }
    public EvidenceSource evidence() { return evidence; }
    public ApprovedMaterialSource applicationBaseline() { return applicationBaseline; }
    public ApprovedMaterialSource runContext() { return runContext; }
    public OperationCatalogSource operations() { return operations; }
    public CandidateValidator candidateValidator() { return candidateValidator; }
    public int firstRequestNumber() { return firstRequestNumber; }

    @Override
    public void close() {
        closeAction.run();
    }
}
