/*
 * A holder of constants only; the private constructor keeps it from being instantiated.
 */
package build;

/**
 * Build facts reported in the client's AppConfig; a local build has no CI build number.
 */
public final class BuildInfo {

	public static final int JENKINS_BUILD_NUMBER = 0;

	private BuildInfo() {
	}
}
