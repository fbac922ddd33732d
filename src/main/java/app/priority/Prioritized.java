/*
 * Contract for named, aliased items with an enabled flag and a priority, comparable to one
 * another.
 */
package app.priority;

public interface Prioritized extends Comparable<Prioritized> {

  String getName();

  int getPriority();

  String[] getAliases();

  boolean isEnabled();
}
