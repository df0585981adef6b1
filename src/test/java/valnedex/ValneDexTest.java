/*
 * Tests valnedex.ValneDex from the outside: through its command-line main, whose standard output
 * the helper main captures, through the dec.Validation interface a host uses after loading the
 * class by name, and through the batch mode that reads an ini file and takes declarations from an
 * H2 database. Each test writes its XML into a JUnit temporary folder with file. DECL is a valid
 * declaration, and the failing cases here and in the v0 tests are made from it by string
 * replacements.
 */
package valnedex;

import static org.junit.jupiter.api.Assertions.*;

import dec.Info;
import dec.Validation;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ValneDexTest
{
  /**
   * The cif 12345674 passes the control digit, both codes have d112 0 so every option accepts
   * them, and plata 1200 + 500 equals totalPlata 1700.
   */
  public static final String DECL =
      "<declaratie an=\"2011\" luna=\"3\" cif=\"12345674\" den=\"Exemplu SRL\" adrFisc=\"Str. Mare 1, Iasi\"\n" +
      "    telFisc=\"0232000000\" faxFisc=\"\" mailFisc=\"office@exemplu.ro\" numeDeclar=\"Popescu\"\n" +
      "    prenumeDeclar=\"Ion\" functieDeclar=\"administrator\" rec=\"0\" totalPlata=\"1700\">\n" +
      "  <obligatie codOblig=\"102\" codBugetar=\"20A010100\" datorat=\"1500\" deductibil=\"300\" plata=\"1200\"/>\n" +
      "  <obligatie codOblig=\"602\" codBugetar=\"20A030100\" datorat=\"500\" deductibil=\"0\" plata=\"500\"/>\n" +
      "</declaratie>\n";

  @TempDir
  Path _dir;

  String file(String name, String text) throws Exception
  {
    Path p = _dir.resolve(name);
    Files.writeString(p, text);
    return p.toString();
  }

  /**
   * System.out is restored in finally so an exception from main cannot leave later output
   * redirected.
   */
  static String main(String... args)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try
    {
      ValneDex.main(args);
    }
    finally
    {
      System.setOut(out);
    }
    return b.toString();
  }

  @Test
  void completeValidationFromCommandLine() throws Exception
  {
    String ok = file("ok.xml", DECL);
    // A valid document is expected to leave no default error file behind.
    assertTrue(main(ok, "0", "X", "1").contains("return = 0;"));
    assertFalse(Files.exists(Path.of(ok + ".err.txt")));

    // cif, rec and the plata of row 2 are wrong; repeated twice into a named error file
    String bad = file("bad.xml", DECL.replace("12345674", "12345675").replace("rec=\"0\"", "rec=\"x\"")
        .replace("plata=\"500\"", "plata=\"400\"").replace("totalPlata=\"1700\"", "totalPlata=\"1600\""));
    String err = _dir.resolve("erori.txt").toString();
    // The replacements give three problems (cif, rec, plata 400 against 500) and none for the
    // total, since 1200 + 400 = 1600; six lines means two appended runs of three.
    String out = main(bad, err, "X", "2");
    assertTrue(out.contains("errFile = " + err) && out.contains("return = 3;"), out);
    assertEquals(6, Files.readAllLines(Path.of(err)).size());

    // -4 is a code the v0 validator never returns, so it comes from ValneDex choosing the version
    // by the period.
    assertTrue(main(file("old.xml", DECL.replace("2011", "2010")), "0", "X", "1").contains("return = -4;"));
  }

  @Test
  void periodAndVersionFromCommandLine() throws Exception
  {
    String ok = file("ok.xml", DECL);
    // The third argument may be a period an-luna or a version name; a period or version it does
    // not know gives -4.
    assertTrue(main(ok, "0", "2011-3", "1").contains("return = 0;"));
    assertTrue(main(ok, "0", "2010-12", "1").contains("return = -4;"));
    assertTrue(main(ok, "0", "J1.5.1", "1").contains("return = 0;"));
    assertTrue(main(ok, "0", "J9", "1").contains("return = -4;"));
    // A malformed third argument prints only a message, with no return line.
    assertEquals("parametru an-luna/versiune incorect", main(ok, "0", "2011", "1").trim());
    assertEquals("numar incorect de parametri", main(ok).trim());
  }

  @Test
  void hostLoadsValidatorWithOptionsAndReadsInfo() throws Exception
  {
    // Built through the no-argument constructor, as dec.Host does.
    Class<?> c = Class.forName("valnedex.ValneDex");
    Validation v = (Validation) c.getDeclaredConstructor().newInstance();
    // getVersions is static, hence invoke with null.
    assertEquals("2011-01 J1.5.1 0 0 2011-08-29", ((String[]) c.getMethod("getVersions").invoke(null))[0]);
    assertEquals("J1.5.1", v.getLastVersion());
    assertEquals(3, v.getOptions().length);

    // 412 is declared through D112: only option 2 takes it
    String d112 = file("d112.xml", DECL.replace("\"602\"", "\"412\""));
    v.useOptions(0);
    assertEquals(1, v.parseDocument(d112, ""));
    v.useOptions(1);
    assertEquals(1, v.parseDocument(d112, ""));
    v.useOptions(2);
    assertEquals(0, v.parseDocument(d112, ""));
    // The option stays on the object across calls, so it is reset before the following checks.
    v.useOptions(0);

    // The info comes from the last parse, the one run with option 2.
    Info info = v.getInfo();
    assertEquals("2011 3 3 L J1.5.1", info._an + " " + info._luna + " " + info._perioada + " " + info._tipPerioada + " " + info._version);
    assertEquals("Popescu Ion administrator", info._numeDeclar + " " + info._prenumeDeclar + " " + info._functieDeclar);
    assertEquals("12345674 Exemplu SRL 1700", info._cif + " " + info._denumire + " " + info._sumaControl);
    assertEquals("2", info.getValue("_cnt"));
    assertEquals("102;412", info.getValue("_codOblig"));
    // The nomenclature ids of 102 and 412.
    assertEquals("1;4", info.getValue("_idOblig"));
    assertEquals("1200;500", info.getValue("_plata"));

    // an error file that can't be written is a technical error, described by getFatalErrors
    assertEquals(-3, v.parseDocument(d112.replace("d112", "lipsa/d112"), ""));
    assertNotNull(v.getFatalErrors());
  }

  @Test
  void batchValidatesTheAgentsDeclarationsFromDb() throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
    // connection the batch opens from the ini URL sees these rows.
    String url = "jdbc:h2:mem:batch;DB_CLOSE_DELAY=-1";
    try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement st = con.createStatement())
    {
      st.execute("RUNSCRIPT FROM 'classpath:schema.sql'");
      st.execute("INSERT INTO contribuabili VALUES ('12345674')");
      // Three rows belong to agent 7, one of them for a file that does not exist; the row of agent
      // 8 must stay untaken.
      st.execute("INSERT INTO declaratii (fisier, an, luna, agent_id) VALUES ('a.xml', 2011, 3, 7), " +
          "('b.xml', 2011, 4, 7), ('lipsa/c.xml', 2011, 5, 7), ('x.xml', 2011, 3, 8)");
      file("a.xml", DECL);
      // 19 is a correct cif, but not in contribuabili
      file("b.xml", DECL.replace("12345674", "19"));
      // The log name is expected to have %n replaced by the agent id, giving log-7.txt.
      String ini = file("db.ini", "user=sa\npassword=\nconnection=" + url + "\nxmlPath=" + _dir +
          "\nlogFile=" + _dir.resolve("log-%n.txt") + "\n");

      main(ini, "7");

      // Batch error files end in ".err", not ".err.txt".
      assertFalse(Files.exists(_dir.resolve("a.xml.err")));
      assertEquals("cif 19 nu exista in contribuabili", Files.readString(_dir.resolve("b.xml.err")).trim());
      ResultSet rs = st.executeQuery("SELECT fisier, preluat FROM declaratii ORDER BY fisier");
      String flags = "";
      while (rs.next())
      {
        flags += rs.getString(1) + "=" + rs.getInt(2) + " ";
      }
      // getDeclaratie marks a row taken before it is validated, so even the missing file is marked
      // while agent 8's row keeps 0.
      assertEquals("a.xml=1 b.xml=1 lipsa/c.xml=1 x.xml=0 ", flags);
      String log = Files.readString(_dir.resolve("log-7.txt"));
      assertTrue(log.contains(" Inceput sesiune"), log);
      // The log names the declaration without ".xml".
      assertTrue(log.contains("eroare tehnica la declaratia lipsa/c: "), log);
      assertTrue(log.contains("#   S-au procesat 3 declaratii"), log);
    }
  }
}
