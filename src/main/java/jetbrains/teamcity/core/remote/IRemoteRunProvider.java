package jetbrains.teamcity.core.remote;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * Gives the remote-run core the subscriber and the change sets of one version control system.
 */
public interface IRemoteRunProvider {

  /**
   * Whether this provider serves the version control plug-in that is installed.
   */
  boolean isActive();

  ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset);

  Subscriber getSubscriber();

  void dispose();
}
