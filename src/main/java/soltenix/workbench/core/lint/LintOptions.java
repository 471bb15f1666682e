/*
 * Options of one application lint: the platform asked for (blank for any), whether acceptance
 * checks run, and an optional baseline application directory.
 */
package soltenix.workbench.core.lint;

import java.nio.file.Path;

/** Options for TemplateLintService. */
public final class LintOptions {
    private final String platform;
    private final boolean acceptance;
    private final Path baselineApplication;

    private LintOptions(Builder builder) {
        // Null becomes empty and surrounding whitespace is dropped, so platform() is never null. A
        // whitespace-only value means any platform, the same as blank.
        this.platform = builder.platform == null ? "" : builder.platform.trim();
        this.acceptance = builder.acceptance;
        // May stay null, in which case the lint skips the baseline comparison.
        this.baselineApplication = builder.baselineApplication;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String platform() { return platform; }
    public boolean acceptance() { return acceptance; }
    public Path baselineApplication() { return baselineApplication; }

    /** Builds LintOptions. */
    public static final class Builder {
        /**
         * Defaults: any platform, acceptance off, no baseline.
         */
        private String platform = "";
        private boolean acceptance;
        private Path baselineApplication;

        private Builder() {
        }

        public Builder platform(String value) { this.platform = value; return this; }
        public Builder acceptance(boolean value) { this.acceptance = value; return this; }
        public Builder baselineApplication(Path value) { this.baselineApplication = value; return this; }

        /**
         * Each build copies the builder's current values, so later setter calls do not change
         * options already built.
         */
        public LintOptions build() {
            return new LintOptions(this);
        }
    }
}
