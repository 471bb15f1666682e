/*
 * Kinds of material an evidence review can approve.
 */
package soltenix.recorder.review;

/** Kinds of approved review material. */
public enum ReviewMaterialKind {
    TASK_CONTEXT,
    RECORDING_SEQUENCE,
    SCREENSHOT,
    OPERATION_CATALOG,
    APPLICATION_BASELINE,
    FAILED_RUN
}
