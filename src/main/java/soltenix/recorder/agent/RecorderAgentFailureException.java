/*
 * A Recorder agent failure with a machine-readable code; an IOException so that methods declaring
 * only IOException may throw it.
 */
package soltenix.recorder.agent;

import java.io.IOException;

/** Agent failure carrying a stable code such as AI_CANCELLED or AI_PROVIDER_ERROR. */
public class RecorderAgentFailureException extends IOException {
    private final String code;

    public RecorderAgentFailureException(String code, String message, Throwable cause) {
        super(message);
        this.code = code;
        if (cause != null) initCause(cause);
    }

    public String code() {
        return code;
    }
}
