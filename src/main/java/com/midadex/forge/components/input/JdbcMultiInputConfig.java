package com.midadex.forge.components.input;

import org.dom4j.XPath;

/**
 * An interface used to configure FORGE components that can read records from a
 * relational database.
 */
public interface JdbcMultiInputConfig extends MultiInputConfig {
	/**
	 * Sets the JDBC driver class <tt>XPath</tt>.
	 */
	void setDbDriverClassXPath(XPath dbDriverClassXPath);

	/**
	 * Gets the JDBC driver class <tt>XPath</tt>.
	 */
	XPath getDbDriverClassXPath();

	/**
	 * Sets the JDBC URL <tt>XPath</tt>.
	 */
	void setDbUrlXPath(XPath dbUrlXPath);

	/**
	 * Gets the JDBC URL <tt>XPath</tt>.
	 */
	XPath getDbUrlXPath();

	/**
	 * Sets the JDBC connection properties <tt>XPath</tt>.
	 */
	void setDbConnectionPropertiesXPath(XPath dbConnectionPropertiesXPath);

	/**
	 * Gets the JDBC connection properties <tt>XPath</tt>.
	 */
	XPath getDbConnectionPropertiesXPath();

	/**
	 * Sets the SQL query <tt>XPath</tt>.
	 */
	void setSqlXPath(XPath sqlXPath);

	/**
	 * Gets the SQL query <tt>XPath</tt>.
	 */
	XPath getSqlXPath();
	
	
}
