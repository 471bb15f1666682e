/*
 * Authorizes one DispatchRequest, reporting any refusal only by throwing.
 */
package soltenix.recorder.ai.http;

@FunctionalInterface
public interface DispatchAuthorization {
    void authorize(DispatchRequest request) throws Exception;
}
