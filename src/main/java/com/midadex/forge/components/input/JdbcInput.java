package com.midadex.forge.components.input;

/**
 * Input component that reads records from a relational database via JDBC.
 */
public class JdbcInput extends Input implements JdbcInputConfig {

	/**
	 * Each default is applied again in the constructor so that it lands in the constant tree.
	 */
	String dbDriverClass = "com.Midadex.JDBCDriver";

	/**
   * Sets the JDBC driver class.
	 */
	public void setDbDriverClass(String value) {
		dbDriverClass = value;
		// The attribute names map to setDbDriverClassXPath, setDbUrlXPath,
		// setDbConnectionPropertiesXPath and setSqlXPath on the underlying component.
		setAttribute("DbDriverClass", value);
	}

  /**
   * @see #setDbDriverClass
   */
	public String getDbDriverClass() {
		return dbDriverClass;
	}

	String dbUrl = "jdbc:subprotocol:subname";

	/**
	 * Sets the JDBC URL.
	 */
	public void setDbUrl(String value) {
		dbUrl = value;
		setAttribute("DbUrl", value);
	}

  /**
   * @see #setDbUrl
   */
	public String getDbUrl() {
		return dbUrl;
	}

	ConnectionProperty[] dbConnectProps = new ConnectionProperty[0];

	/**
   * Sets the JDBC connection properties.
	 */
	public void setDbConnectionProperties(ConnectionProperty[] value) {
		dbConnectProps = value;
		// Each property is stored as a string child using its toString(). A null entry fails.
		setAttribute("DbConnectionProperties", value);
	}

  /**
   * @see #setDbConnectionProperties
   */
	public ConnectionProperty[] getDbConnectionProperties() {
		return dbConnectProps;
	}

	String sql = "select * from TableName";

	/**
   * Sets the SQL query the input should execute.
	 */
	public void setSql(String value) {
		sql = value;
		setAttribute("Sql", value);
	}

  /**
   * @see #setSql
   */
	public String getSql() {
		return sql;
	}

	/**
   * Creates a new <tt>JdbcInput</tt>.
	 */
	public JdbcInput() {
		this(new JdbcMultiInput());
	}

	/**
   * Creates a new <tt>JdbcInput</tt>.
   *
   * @param jmic the JDBC multiple input to use for this input
	 */
	protected JdbcInput(JdbcMultiInputConfig jmic) {
		// The setters run after super() because this class's field initializers run only once it
		// returns.
		super(jmic);
		setDbDriverClass(dbDriverClass);
		setDbUrl(dbUrl);
		setDbConnectionProperties(dbConnectProps);
		setSql(sql);
	}
}
