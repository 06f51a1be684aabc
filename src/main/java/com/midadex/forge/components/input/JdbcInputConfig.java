package com.midadex.forge.components.input;

/**
 * An interface used to configure a {@link JdbcInput}: the JDBC driver class,
 * the URL, the connection properties handed to the driver, and the SQL query
 * whose rows become records.
 */
public interface JdbcInputConfig extends InputConfig {
	/**
	 * A property handed to the JDBC driver when connecting, such as
	 * <tt>user</tt> or <tt>password</tt>.  Its string form is
	 * <tt>name=value</tt>.
	 */
	public static class ConnectionProperty {
		String name = "";
		String value = "";

		public ConnectionProperty() {
		}

		public ConnectionProperty(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String toString() {
			return name + "=" + value;
		}
	}

	void setDbDriverClass(String value);

	String getDbDriverClass();

	void setDbUrl(String value);

	String getDbUrl();

	void setDbConnectionProperties(ConnectionProperty[] value);

	ConnectionProperty[] getDbConnectionProperties();

	void setSql(String value);

	String getSql();
}
