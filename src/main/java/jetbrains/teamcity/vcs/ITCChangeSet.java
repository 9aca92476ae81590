package jetbrains.teamcity.vcs;

import java.util.Date;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;

/**
 * A change set of a version control system, as the remote-run core shows it.
 */
public interface ITCChangeSet {

  Date getDate();

  ActiveChangeSetManager getManager();

  ActiveChangeSet getChangeSet();
}
