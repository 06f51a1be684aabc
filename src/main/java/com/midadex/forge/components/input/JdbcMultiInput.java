/*
 * Runs one database query per record received: getEngine makes an Engine, whose getReader gives
 * each record a JdbcReader, and read() then evaluates the configured XPaths against that record to
 * get the driver, URL, properties and SQL. Each result row becomes a new document emitted
 * downstream. The four XPath fields are shared by all readers and can be replaced through their
 * setters before the engine runs.
 */
package com.midadex.forge.components.input;

import com.midadex.forge.base.Component;
import com.midadex.forge.base.Pipeline;
import com.midadex.forge.base.Record;
import com.midadex.forge.util.xml.PreferredDocumentFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Reads records from a relational database via JDBC.  For each record
 * received, it connects with the driver class, URL and connection properties
 * that its <tt>XPath</tt>s select from that record, runs the SQL query, and
 * emits a record per row, with a property per column that is not null.
 */
public class JdbcMultiInput
	extends MultiInput
	implements JdbcMultiInputConfig
{
	/**
	 * By default this selects the db-driver-class attribute of the root input element; the other
	 * defaults follow the same pattern.
	 */
	XPath dbDriverClassXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/input/@db-driver-class");

	public void setDbDriverClassXPath(XPath dbDriverClassXPath)
	{
		this.dbDriverClassXPath = dbDriverClassXPath;
	}

	public XPath getDbDriverClassXPath()
	{
		return dbDriverClassXPath;
	}

	XPath dbUrlXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/input/@db-url");

	public void setDbUrlXPath(XPath dbUrlXPath)
	{
		this.dbUrlXPath = dbUrlXPath;
	}

	public XPath getDbUrlXPath()
	{
		return dbUrlXPath;
	}

	/**
	 * Selects the connection properties, each in the form <tt>name=value</tt>.
	 */
	XPath dbConnectionPropertiesXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/input/db-connection-properties/property");

	public void setDbConnectionPropertiesXPath(XPath dbConnectionPropertiesXPath)
	{
		this.dbConnectionPropertiesXPath = dbConnectionPropertiesXPath;
	}

	public XPath getDbConnectionPropertiesXPath()
	{
		return dbConnectionPropertiesXPath;
	}

	XPath sqlXPath = PreferredDocumentFactory.getDocumentFactory().createXPath("/input/@sql");

	public void setSqlXPath(XPath sqlXPath)
	{
		this.sqlXPath = sqlXPath;
	}

	public XPath getSqlXPath()
	{
		return sqlXPath;
	}

	protected Component.Engine getEngine(Pipeline.Engine pipelineEngine)
	{
		return new Engine(pipelineEngine);
	}

	protected class Engine
		extends MultiInput.Engine
	{
		protected Engine(Pipeline.Engine pipelineEngine)
		{
			super(pipelineEngine);
		}

		protected MultiInput.Engine.Reader getReader(Record record)
		{
			return new JdbcReader(record);
		}

		protected class JdbcReader
			extends MultiInput.Engine.Reader
		{
			protected JdbcReader(Record record)
			{
				super(record);
			}

			/**
			 * valueOf gives an empty string when nothing matches, so an absent or empty attribute
			 * fails here with the XPath and the record's XML in the message.
			 */
			String select(XPath xpath)
			{
				String value = xpath.valueOf(record.getXML());
				if (value == null || "".equals(value))
					throw new RuntimeException("The XPath " + xpath.getText() + " did not select a value from the record " + record.getXML().asXML());
				return value;
			}

			protected void read()
				throws IOException
			{
				Properties properties = new Properties();
				// Each selected node's text is split at its first '=': "user=scott" gives
				// user/scott, "a=b=c" gives key "a" with value "b=c", and "flag" gives flag with
				// an empty value.
				for (Iterator i = dbConnectionPropertiesXPath.selectNodes(record.getXML()).iterator(); i.hasNext();)
				{
					String property = ((Node) i.next()).getText();
					int equals = property.indexOf('=');
					if (equals == -1)
						properties.setProperty(property, "");
					else
						properties.setProperty(property.substring(0, equals), property.substring(equals + 1));
				}

				try
				{
					// Loading the driver class lets it register with DriverManager before the
					// connection is requested.
					Class.forName(select(dbDriverClassXPath));
					Connection connection = DriverManager.getConnection(select(dbUrlXPath), properties);
					try
					{
						Statement statement = connection.createStatement();
						ResultSet rows = statement.executeQuery(select(sqlXPath));
						ResultSetMetaData columns = rows.getMetaData();
						while (rows.next())
						{
							Document document = getDocumentFactory().createDocument();
							Element root = document.addElement("record");
							// JDBC columns are numbered from 1; a null column value adds no
							// property, so that column is absent from the record, and the column
							// label, not its name, becomes the property name.
							for (int c = 1; c <= columns.getColumnCount(); c++)
							{
								String value = rows.getString(c);
								if (value != null)
									root.addElement("property").addAttribute("name", columns.getColumnLabel(c)).setText(value);
							}
							try
							{
								// Once maxRecordCount is exceeded, emit throws; the break stops
								// reading further rows but still reaches the statement close
								// below.
								emit(document);
							}
							catch (RecordCountOverflowException rcoe)
							{
								getLogger().info("MaxRecordCount (" + maxRecordCount + ") exceeded.  No more records will be read from the database.");
								break;
							}
						}
						statement.close();
					}
					finally
					{
						// The connection is closed even when the query or an emit fails.
						connection.close();
					}
				}
				catch (ClassNotFoundException cnfe)
				{
					// Checked exceptions are wrapped because read() declares only IOException.
					throw new RuntimeException(cnfe);
				}
				catch (SQLException sqle)
				{
					throw new RuntimeException(sqle);
				}
			}
		}
	}
}
