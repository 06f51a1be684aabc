package com.midadex.forge.components.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midadex.forge.ForgeRun;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reads rows of an embedded database through Forge. */
public class JdbcInputIT {
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the setup connection is no
   * longer used.
   */
  static final String URL = "jdbc:h2:mem:fruit;DB_CLOSE_DELAY=-1";

  @TempDir File dir;

  @BeforeAll
  static void createTable() throws Exception {
    Connection connection = DriverManager.getConnection(URL, "sa", "secret");
    connection.createStatement().execute(
        "create table fruit(id int primary key, name varchar(20), colour varchar(20));" +
        "insert into fruit values (1, 'Apple', 'red'), (2, 'Plum', null), (3, 'Pear', 'green'), (4, 'Fig', 'purple')");
  }

  String pipeline(String driver, String sql, String password) {
    return "<pipeline>\n" +
        "  <JdbcInput name='Db' dbDriverClass='" + driver + "' dbUrl='" + URL + "' sql='" + sql + "'>\n" +
        "    <dbConnectionProperties>\n" +
        "      <p><name>user</name><value>sa</value></p>\n" +
        "      <p><name>password</name><value>" + password + "</value></p>\n" +
        "    </dbConnectionProperties>\n" +
        "  </JdbcInput>\n" +
        "  <Receiver name='Receiver'/>\n" +
        "  <link><from component='Db' port='Out'/><to component='Receiver' port='In'/></link>\n" +
        "</pipeline>";
  }

  @Test
  public void aRecordPerRowWithAPropertyPerColumnThatIsNotNull() throws Exception {
    // Unquoted H2 names come back upper-cased and the alias replaces colour. The less-than sign is
    // escaped inside the attribute, so ids 1-3 give three rows.
    ForgeRun run = ForgeRun.run(dir, pipeline("org.h2.Driver",
        "select id, name, colour as shade from fruit where id &lt; 4", "secret"));
    assertEquals(3, run.receivedCount(), run.output);
    assertTrue(run.output.contains("<property name=\"ID\">1</property>\n" +
                                   "  <property name=\"NAME\">Apple</property>\n" +
                                   "  <property name=\"SHADE\">red</property>"), run.output);
    // Plum's colour is null, so its record ends right after NAME.
    assertTrue(run.output.contains("<property name=\"ID\">2</property>\n" +
                                   "  <property name=\"NAME\">Plum</property>\n</record>"), run.output);
  }

  @Test
  public void theDriversErrorStopsTheRun() throws Exception {
    // For an unknown driver class, the root message is just the class name.
    assertEquals("org.nope.Driver", ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> ForgeRun.run(new File(dir, "driver"), pipeline("org.nope.Driver", "select * from fruit", "secret")))));
    String sql = ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> ForgeRun.run(new File(dir, "sql"), pipeline("org.h2.Driver", "select * from fruits", "secret"))));
    assertTrue(sql.startsWith("Table \"FRUITS\" not found"), sql);
    String login = ForgeRun.rootMessage(assertThrows(RuntimeException.class,
        () -> ForgeRun.run(new File(dir, "login"), pipeline("org.h2.Driver", "select * from fruit", "wrong"))));
    assertTrue(login.startsWith("Wrong user name or password"), login);
  }
}
