/*
 * Validates a candidate application directory for a platform; the three-argument form takes a
 * baseline application, but by default ignores it and delegates.
 */
package soltenix.recorder.ai.http;

import java.nio.file.Path;

import org.json.JSONObject;

@FunctionalInterface
public interface CandidateValidator {
    JSONObject validate(Path applicationDirectory, String platform) throws Exception;

    default JSONObject validate(Path applicationDirectory, String platform, Path baselineApplication) throws Exception {
        return validate(applicationDirectory, platform);
    }
}
