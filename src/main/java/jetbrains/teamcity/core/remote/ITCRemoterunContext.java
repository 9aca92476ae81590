package jetbrains.teamcity.core.remote;

/**
 * The remote run that a committer prepares its changes for.
 */
public interface ITCRemoterunContext {
}
