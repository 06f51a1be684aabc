package com.midadex.forge.base;

/** Represents the configuration of a pipeline.
 *
 * A pipeline consists of one or more components, linked together.
 */
public interface PipelineConfig {
  /**
   * Sets the name of a pipeline
   * @param name pipeline name
   */
  public void setName(String name);
  /**
   * Returns the name of
   * a pipeline
   * @return pipeline name
   */
  public String getName();

  /**
   * Sets the default number of threads to run at once
   * @param threadCount number of threads to run at once
   */
  public void setThreadCount(int threadCount);
  /**
   * Returns the default number of threads to run at once
   * @return number of threads to run at once
   */
  public int getThreadCount();

  /**
   * Adds a link to the pipeline
   * @param link link to add
   */
  public void add(Link link);
  /**
   * Returns the links in the pipeline
   * @return links
   */
  public Link[] getLinks();

  /**
   * Adds a component to the pipeline
   * @param component component to add
   */
  public void add(Component component);
  /**
   * Returns the components in the pipeline
   *
   * @return components
   */
  public Component[] getComponents();
}
