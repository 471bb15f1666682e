/*
 * Tracks how often the same tool call is refused with the same result, adding advice text on every
 * third refusal and throwing a failure on the ninth so the recorder loop ends. Each tool output
 * goes through review. Outputs that are not refusals pass back unchanged. Counts live in one map
 * per instance, so a count lasts as long as its instance.
 */
package soltenix.recorder.ai.http;

import soltenix.interfaces.util.FailureDiagnostics;
import soltenix.recorder.agent.RecorderAgentFailureException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/** Counts identical refused calls, adds advice periodically and stops the loop when they keep repeating. */
final class RepeatedRejections {

  static final int ADVICE_EVERY = 3;
  static final int STOP_AT = 9;
  static final String ADVICE_KEY = "soltenixAdvice";
  private final Map<String, Integer> counts = new HashMap<>();

  JSONObject review(String tool, String arguments, JSONObject output)
      throws RecorderAgentFailureException {
    if (!refused(output)) return output;
    // The key includes the exact output, so a refusal with different error text starts a new
    // count. Example: the third and sixth refusals get advice, and the ninth throws here before
    // any advice is added.
    int count = counts.merge(key(tool, arguments, output), 1, Integer::sum);
    if (count >= STOP_AT) {
      String error = output.optString("error", "");
      throw new RecorderAgentFailureException("AI_TOOL_LOOP_STOPPED",
          "Recorder AI stopped because the model repeated the same refused " + tool
              + " call " + count + " times after advice; the next request was not sent."
              + (error.isBlank() ? "" : " Last refusal: " + error), null);
    }
    // put changes the caller's output object and returns that same object, so the advice is added
    // to it in place.
    if (count % ADVICE_EVERY != 0) return output;
    return output.put(ADVICE_KEY,
        "This exact " + tool + " call was refused " + count
            + " times with the same result. Repeating it will be refused again. "
            + advice(tool) + " The operation stops if the identical call is refused "
            + STOP_AT + " times.");
  }

  static boolean refused(JSONObject output) {
    // Because && binds tighter than ||, this is a refusal when ok is explicitly false, or when
    // accepted is present but not true and valid is not true.
    return !output.optBoolean("ok", true)
        || output.has("accepted") && !output.optBoolean("accepted", false)
            && !output.optBoolean("valid", false);
  }

  private static String advice(String tool) {
    return switch (tool) {
      case "submit_candidate", "lint_candidate" ->
          "Repair the field or linter rule the result names before checking again, "
              + "or use submit_result with status failed and the exact error.";
      case "submit_result" ->
          "Change the result so it satisfies the error above (for example a status "
              + "this request kind accepts), or submit status failed with a message "
              + "quoting the error.";
      default ->
          "Follow the guidance in the error and change the arguments or the approach, "
              + "or use submit_result with status failed and the exact error.";
    };
  }

  /** Content-addressed loop key: tool + request + exact result. */
  private static String key(String tool, String arguments, JSONObject output) {
    String canonical;
    try {
      // Reparsing makes arguments that differ only in whitespace share a key, and null or blank
      // arguments count as an empty object.
      canonical = arguments == null || arguments.isBlank()
          ? "{}" : new JSONObject(arguments).toString();
    } catch (RuntimeException invalid) {
      Logger.getLogger("RepeatedRejections").log(Level.WARNING, "Failure: {0}",
          FailureDiagnostics.describe(invalid));
      // Unparseable arguments are hashed as raw text, which is never null here because null took
      // the first branch.
      canonical = arguments;
    }
    return tool + "|" + sha256(canonical) + "|" + sha256(output.toString());
  }

  private static String sha256(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      // Masking with 0xff keeps negative bytes as two lowercase hex digits each, giving 64
      // characters.
      for (byte item : digest) result.append(String.format("%02x", item & 0xff));
      return result.toString();
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException("SHA-256 is unavailable", impossible);
    }
  }
}
