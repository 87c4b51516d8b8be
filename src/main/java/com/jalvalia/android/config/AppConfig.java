/*
 * Holds read-only build metadata (build number, build id, commit, branch, job name, package name
 * and a debug flag) that can only be filled in through the nested Builder. Because the constructor
 * is private, Builder is the only way to create an instance. Each setter writes straight into the
 * one AppConfig the builder owns, and build hands that same object back.
 */
package com.jalvalia.android.config;

public class AppConfig {
    private int jenkinsBuildNumber;
    private String buildId;
    private String gitCommit;
    private String gitBranch;
    private String jobName;
    private String packageName;

    /**
     * Stays false unless setIsDebug(true) is called; likewise, the build number stays 0 when never
     * set.
     */
    private boolean isDebug = false;

    private AppConfig() {
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public int getJenkinsBuildNumber() {
        return jenkinsBuildNumber;
    }

    public String getBuildId() {
        return buildId;
    }

    public String getGitCommit() {
        return gitCommit;
    }

    public String getGitBranch() {
        return gitBranch;
    }

    public String getJobName() {
        return jobName;
    }

    /**
     * Leaves out packageName and isDebug. With build number 7 and nothing else set, it yields " [
     * buildNumber: 7 : buildId:null: gitCommit: null: gitBranch:null :jobName: null ]".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" [ buildNumber: ");
        builder.append(jenkinsBuildNumber);
        builder.append(" : buildId:");
        builder.append(buildId);
        builder.append(": gitCommit: ");
        builder.append(gitCommit);
        builder.append(": gitBranch:");
        builder.append(gitBranch);
        builder.append(" :jobName: ");
        builder.append(jobName);
        builder.append(" ]");

        return builder.toString();
    }

    public static class Builder {

        private AppConfig config;

        public Builder() {
            config = new AppConfig();
        }

        public Builder setIsDebug(boolean isDebug) {
            config.isDebug = isDebug;
            return this;
        }

        /**
         * Stores into packageName, the value that getPackageName reads back.
         */
        public Builder setAuthorityName(String name) {
            config.packageName = name;
            return this;
        }

        public Builder setJenkinsBuildNumber(int build) {
            config.jenkinsBuildNumber = build;
            return this;
        }

        public Builder setBuildId(String buildId) {
            config.buildId = buildId;
            return this;
        }

        public Builder setGitCommit(String value) {
            config.gitCommit = value;
            return this;
        }

        public Builder setGitBranch(String value) {
            config.gitBranch = value;
            return this;
        }

        public Builder setJobName(String value) {
            config.jobName = value;
            return this;
        }

        /**
         * Returns the builder's single instance, not a copy, so setters called afterwards still
         * change a config that has already been handed out.
         */
        public AppConfig build() {
            return config;
        }
    }

}
