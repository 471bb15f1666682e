/*
 * Adapts TemplateLintService to CandidateValidator: each call runs the application-report lint
 * with acceptance checks on and returns the report as JSON. The two-argument form delegates with
 * no baseline application.
 */
package soltenix.recorder.ai.http;

import soltenix.workbench.core.lint.LintOptions;
import soltenix.workbench.core.lint.TemplateLintService;

import java.nio.file.Path;
import java.util.Objects;

import org.json.JSONObject;

/** Bridges the recorder loop to the template linter with acceptance checks enabled. */
public final class TemplateLinterCandidateValidator implements CandidateValidator {

  private final TemplateLintService linter;

  /** Creates a validator backed by a default template linter. */
  public TemplateLinterCandidateValidator() {
    this(new TemplateLintService());
  }

  /** Creates a validator using the given linter. */
  public TemplateLinterCandidateValidator(TemplateLintService linter) {
    this.linter = Objects.requireNonNull(linter, "linter");
  }

  @Override
  public JSONObject validate(Path applicationDirectory, String platform) {
    return validate(applicationDirectory, platform, null);
  }

  @Override
  public JSONObject validate(Path applicationDirectory, String platform,
      Path baselineApplication) {
    // A null platform becomes an empty string, while a null baseline is passed on to the options
    // builder as is.
    return linter.lintApplicationReport(applicationDirectory, LintOptions.builder()
        .platform(platform == null ? "" : platform).acceptance(true)
        .baselineApplication(baselineApplication).build()).toJson();
  }
}
