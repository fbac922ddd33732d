/*
 * Base for items whose name and priority are fixed at construction and which sort by ascending
 * priority; subclasses supply aliases and the enabled flag.
 */
package app.priority;

import java.util.logging.Logger;

public abstract class PriorityItem implements Prioritized {
  public static final Logger LOG = Logger.getLogger(PriorityItem.class.getName());
  public final String name;
  public final int priority;

  public PriorityItem(String name, int priority) {
    this.name = name;
    this.priority = priority;
  }

  /**
   * Returns the difference of the two priorities, so priority 3 against 5 gives -2 and lower
   * priorities sort first.
   */
  @Override
  public final int compareTo(Prioritized prioritized) {
    return this.priority - prioritized.getPriority();
  }

  @Override
  public final String getName() {
    return this.name;
  }

  @Override
  public final int getPriority() {
    return this.priority;
  }
}
