/*
 * Unit tests of the v0 validator called directly with DUKParameters_v0; no connection is ever set,
 * so the contribuabili check never runs. validate writes DECL with pairwise replacements to d.xml
 * and deletes the previous error file, since write appends, and errors reads that file.
 */
package valnedex.v0;

import static org.junit.jupiter.api.Assertions.*;

import valnedex.DUKInfo;
import valnedex.parameters.DUKParameters_v0;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValneDexTest
{
  @TempDir
  Path _dir;
  DUKInfo _info = new DUKInfo();

  /** Validates DECL with the replacements given in pairs. */
  int validate(String... replace) throws Exception
  {
    String text = valnedex.ValneDexTest.DECL;
    for (int i = 0; i < replace.length; i += 2)
    {
      text = text.replace(replace[i], replace[i + 1]);
    }
    Path p = _dir.resolve("d.xml");
    Files.writeString(p, text);
    Files.deleteIfExists(_dir.resolve("d.xml.err.txt"));
    return new ValneDex().parseDocument(p.toString(), "", _info, new DUKParameters_v0());
  }

  String errors() throws Exception
  {
    return Files.readString(_dir.resolve("d.xml.err.txt"));
  }

  @Test
  void cifControlDigit() throws Exception
  {
    assertEquals(0, validate());
    // 19: one digit padded to 000000001, 1 x 2 x 10 mod 11 = 9
    assertEquals(0, validate("12345674", "19"));
    // In turn: a wrong control digit, too few digits, eleven digits and a letter; each gives
    // exactly one problem.
    for (String cif : new String[] {"12345675", "1", "12345678901", "1234567A"})
    {
      assertEquals(1, validate("12345674", cif), cif);
      assertTrue(errors().startsWith("cif incorect"), cif);
    }
  }

  @Test
  void plataAndTotalPlata() throws Exception
  {
    // deductibil above datorat: plata is 0
    assertEquals(0, validate("deductibil=\"300\" plata=\"1200\"", "deductibil=\"1600\" plata=\"0\"", "1700", "500"));
    // totalPlata becomes 1800 = 1300 + 500, so only the row's plata is a problem.
    assertEquals(1, validate("plata=\"1200\"", "plata=\"1300\"", "1700", "1800"));
    assertTrue(errors().contains("plata 1300 difera de datorat - deductibil = 1200"));
    assertEquals(1, validate("1700", "1600"));
    assertTrue(errors().contains("totalPlata 1600 difera de suma platilor 1700"));
    // -5 makes suma return -1, which skips the plata comparison, so the row yields one problem
    // only.
    assertEquals(1, validate("datorat=\"500\"", "datorat=\"-5\""));
    assertTrue(errors().contains("datorat trebuie sa fie numar intreg >= 0: -5"));
  }

  @Test
  void unknownCode() throws Exception
  {
    assertEquals(1, validate("\"602\"", "\"999\""));
    assertTrue(errors().contains("cod obligatie necunoscut: 999"));
    assertEquals("102;999", _info._codOblig);
    // The unknown code leaves an empty id slot after the separator.
    assertEquals("1;", _info._idOblig);
  }

  @Test
  void unreadableDocumentAndWrongPeriod() throws Exception
  {
    assertEquals(-1, new ValneDex().parseDocument(_dir.resolve("lipsa.xml").toString(), "", _info, new DUKParameters_v0()));
    // Without the closing tag the XML is malformed and parsing fails.
    assertEquals(-1, validate("</declaratie>", ""));
    // Both tags are renamed, so the XML stays well formed and only the root name is wrong.
    assertEquals(-1, validate("declaratie", "decl"));
    assertTrue(errors().contains("nu declaratie"));
    // A missing an reads as "", which fails parseInt.
    assertEquals(-2, validate("an=\"2011\"", ""));
    assertEquals(-2, validate("luna=\"3\"", "luna=\"3a\""));
    assertTrue(errors().startsWith("an sau luna lipsa sau incorecte"));
  }
}
