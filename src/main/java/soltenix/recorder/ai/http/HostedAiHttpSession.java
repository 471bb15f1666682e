/*
 * Defines a hosted AI session, which can be closed, that gives one task its inference endpoint.
 */
package soltenix.recorder.ai.http;

/** A hosted AI session that supplies the inference endpoint for one task. */
public interface HostedAiHttpSession extends AutoCloseable {
    InferenceEndpoint endpoint();

    /** Lets the session replace a failure before it is rethrown; returns it unchanged by default. */
    default Exception explainFailure(Exception failure) { return failure; }
}
