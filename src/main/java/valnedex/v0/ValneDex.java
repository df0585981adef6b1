/*
 * Validates one declaratie XML file and copies its header and obligation rows into a DUKInfo.
 * parseDocument reads the file with DOM and checks the root element and the period. Unless
 * errorLevel stops it there, it then checks cif, rec, the required attributes, each obligation
 * against the DUKParameters nomenclature, the sums and, when allowed, whether the cif is in the
 * contribuabili table. Problems gather in a list that write appends to the error file, and the
 * result is their count or a negative code. setDbConnection, the two db switches and setOption set
 * state that later parseDocument calls read, and _fatalErrors keeps the message behind the last
 * -3.
 */
package valnedex.v0;

import valnedex.DUKInfo;
import valnedex.DUKParameters;
import valnedex.DUKValidation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validator of the declaration, version J1.5.1. Problems are appended to the error file, one a
 * line; nothing is written for a valid document.
 */
public class ValneDex implements DUKValidation
{
  /**
   * Stays null unless setDbConnection stores one; while null the contribuabili check is skipped.
   */
  Connection _con = null;
  boolean _dbOperation = true;
  String _fatalErrors = null;
  /**
   * Only compared with 2: any other value rejects obligations marked as declared through D112.
   */
  long _option = 0;

  public ValneDex()
  {
  }

  /**
   * The first non-null connection sticks, as in the dispatcher.
   */
  public /* inherited */ int setDbConnection(Connection con)
  {
    // An existing connection is kept and the new one ignored, giving 1.
    if (_con != null)
    {
      return 1;
    }
    _con = con;
    // Storing null gives -1 and leaves the field null, so a later call can still set a connection.
    return (con == null)? -1 : 0;
  }

  public /* inherited */ void enableDbOperation()
  {
    _dbOperation = true;
  }

  public /* inherited */ void disableDbOperation()
  {
    _dbOperation = false;
  }

  public /* inherited */ String getFatalErrors()
  {
    return _fatalErrors;
  }

  public /* inherited */ void setOption(long options)
  {
    _option = options;
  }

  public /* inherited */ int parseDocument(String xmlFile, String errFile, DUKInfo dukInfo,
      DUKParameters parameters)
  {
    // errorLevel 0 runs the full validation.
    return parseDocument(xmlFile, errFile, dukInfo, parameters, 0);
  }

  /**
   * Returns 0 for a valid document, the number of problems written, -1 for a file that can't be
   * read or is not a declaratie, -2 for a missing or wrong period, -3 for a technical error.
   * errorLevel 1 stops after the period is read.
   */
  public /* inherited */ int parseDocument(String xmlFile, String errFile, DUKInfo dukInfo,
      DUKParameters parameters, int errorLevel)
  {
    // Cleared on every call, so after a result other than -3 it is null again.
    _fatalErrors = null;
    if ((errFile == null) || errFile.equals(""))
    {
      // An empty or null name falls back to the XML path plus ".err.txt", e.g. d.xml gives
      // d.xml.err.txt.
      errFile = xmlFile + ".err.txt";
    }
    ArrayList<String> err = new ArrayList<String>();
    // fiecare parsare porneşte de la zero
    dukInfo._an = dukInfo._luna = dukInfo._cif = dukInfo._den = dukInfo._adrFisc = null;
    dukInfo._telFisc = dukInfo._faxFisc = dukInfo._mailFisc = dukInfo._numeDeclar = null;
    dukInfo._prenumeDeclar = dukInfo._functieDeclar = dukInfo._rec = dukInfo._totalPlata = null;
    dukInfo._codOblig = dukInfo._idOblig = dukInfo._numeOblig = dukInfo._codBugetar = null;
    dukInfo._datorat = dukInfo._deductibil = dukInfo._plata = null;
    // The fields stay null when parsing stops early; after a full validation the obligation fields
    // are at least "".
    dukInfo._cnt = 0;
    Element root;
    try
    {
      // A missing file, an I/O failure and malformed XML all land in the catch and give -1.
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile)).getDocumentElement();
    }
    catch (Exception e)
    {
      err.add("fisierul nu poate fi citit sau nu este xml corect: " + e.getMessage());
      return write(errFile, err, -1);
    }
    if (!root.getTagName().equals("declaratie"))
    {
      err.add("elementul radacina este " + root.getTagName() + ", nu declaratie");
      return write(errFile, err, -1);
    }
    // antetul
    dukInfo._an = root.getAttribute("an");
    dukInfo._luna = root.getAttribute("luna");
    dukInfo._cif = root.getAttribute("cif");
    dukInfo._den = root.getAttribute("den");
    dukInfo._adrFisc = root.getAttribute("adrFisc");
    dukInfo._telFisc = root.getAttribute("telFisc");
    dukInfo._faxFisc = root.getAttribute("faxFisc");
    dukInfo._mailFisc = root.getAttribute("mailFisc");
    dukInfo._numeDeclar = root.getAttribute("numeDeclar");
    dukInfo._prenumeDeclar = root.getAttribute("prenumeDeclar");
    dukInfo._functieDeclar = root.getAttribute("functieDeclar");
    dukInfo._rec = root.getAttribute("rec");
    // getAttribute gives "" for an absent attribute, so none of these fields is null from here on.
    dukInfo._totalPlata = root.getAttribute("totalPlata");
    try
    {
      // Only parseability is checked: "" or "3a" throws and gives -2, while the header fields stay
      // filled.
      Integer.parseInt(dukInfo._an);
      Integer.parseInt(dukInfo._luna);
    }
    catch (NumberFormatException e)
    {
      err.add("an sau luna lipsa sau incorecte: an=" + dukInfo._an + ", luna=" + dukInfo._luna);
      return write(errFile, err, -2);
    }
    // Returns 0 without writing anything; _cnt stays 0 and the obligation fields stay null.
    if (errorLevel >= 1)
    {
      return 0;
    }
    // validare completă
    if (!cifCorect(dukInfo._cif))
    {
      err.add("cif incorect: " + dukInfo._cif);
    }
    // trim makes a value of only spaces count as missing.
    for (String a : new String[] {"den", "numeDeclar", "prenumeDeclar", "functieDeclar"})
    {
      if (root.getAttribute(a).trim().isEmpty())
      {
        err.add("atributul " + a + " lipseste");
      }
    }
    // rec is compared as text, so "00" or " 0" is a problem too.
    if (!dukInfo._rec.equals("0") && !dukInfo._rec.equals("1"))
    {
      err.add("rec trebuie sa fie 0 sau 1: " + dukInfo._rec);
    }
    // Matches obligatie elements at any depth, in document order.
    NodeList l = root.getElementsByTagName("obligatie");
    dukInfo._cnt = l.getLength();
    if (dukInfo._cnt == 0)
    {
      err.add("declaratia nu contine nicio obligatie");
    }
    // Starting from "" lets each row append with a separator, so zero rows leave "" and _cnt 0.
    dukInfo._codOblig = dukInfo._idOblig = dukInfo._numeOblig = dukInfo._codBugetar = "";
    dukInfo._datorat = dukInfo._deductibil = dukInfo._plata = "";
    long sumaPlata = 0;
    for (int i = 0; i < l.getLength(); i++)
    {
      Element o = (Element) l.item(i);
      // The first row gets no separator, so two rows give "102;602"; r numbers rows from 1.
      String sep = (i == 0)? "" : ";", r = "obligatia " + (i + 1) + ": ";
      String cod = o.getAttribute("codOblig"), codBugetar = o.getAttribute("codBugetar");
      String[] nom = parameters.getObligatie(cod);
      dukInfo._codOblig += sep + cod;
      // An unknown code keeps its slot empty, so the ids stay aligned with the codes: codes 102
      // and 999 give "1;".
      dukInfo._idOblig += sep + ((nom == null)? "" : nom[1]);
      dukInfo._numeOblig += sep + ((nom == null)? "" : nom[3]);
      dukInfo._codBugetar += sep + codBugetar;
      dukInfo._datorat += sep + o.getAttribute("datorat");
      dukInfo._deductibil += sep + o.getAttribute("deductibil");
      dukInfo._plata += sep + o.getAttribute("plata");
      // An unknown code is one problem; a known one with d112 equal to "1" is a problem unless
      // _option is exactly 2.
      if (nom == null)
      {
        err.add(r + "cod obligatie necunoscut: " + cod);
      }
      else if (nom[2].equals("1") && (_option != 2))
      {
        // obligaţiile din D112 se declară aici doar când D112 nu se depune la ANAF
        err.add(r + "obligatia " + cod + " se declara prin D112, doar optiunea 2 o permite");
      }
      // Must be a non-empty run of digits and capital letters, e.g. 20A010100.
      if (!codBugetar.matches("[0-9A-Z]+"))
      {
        err.add(r + "cod bugetar incorect: " + codBugetar);
      }
      // A bad value adds its own problem and comes back as -1, which skips the plata comparison
      // below.
      long datorat = suma(o.getAttribute("datorat"), r + "datorat", err);
      long deductibil = suma(o.getAttribute("deductibil"), r + "deductibil", err);
      long plata = suma(o.getAttribute("plata"), r + "plata", err);
      // plata must equal datorat minus deductibil, floored at 0: 1500 - 300 gives 1200, and
      // deductibil 1600 against datorat 1500 gives 0.
      if ((datorat >= 0) && (deductibil >= 0) && (plata >= 0) && (plata != Math.max(datorat - deductibil, 0)))
      {
        err.add(r + "plata " + plata + " difera de datorat - deductibil = " + Math.max(datorat - deductibil, 0));
      }
      // A plata of -1 from a bad value is left out of the total.
      if (plata > 0)
      {
        sumaPlata += plata;
      }
    }
    long total = suma(dukInfo._totalPlata, "totalPlata", err);
    // Compared only when totalPlata itself parsed; for DECL 1200 + 500 = 1700.
    if ((total >= 0) && (total != sumaPlata))
    {
      err.add("totalPlata " + total + " difera de suma platilor " + sumaPlata);
    }
    // contribuabilul trebuie să existe în baza de date
    if (_dbOperation && (_con != null))
    {
      try (PreparedStatement ps = _con.prepareStatement("SELECT cif FROM contribuabili WHERE cif = ?"))
      {
        ps.setString(1, dukInfo._cif);
        if (!ps.executeQuery().next())
        {
          err.add("cif " + dukInfo._cif + " nu exista in contribuabili");
        }
      }
      catch (SQLException e)
      {
        _fatalErrors = "eroare la verificarea contribuabilului: " + e.getMessage();
        return -3;
      }
    }
    // One row can add several problems, so the count can exceed _cnt.
    return write(errFile, err, err.size());
  }

  /**
   * 2 to 10 digits, the last the control digit computed with the key 753217532 over the others,
   * padded left with zeros to 9 digits.
   */
  private static boolean cifCorect(String cif)
  {
    // Non-digits, fewer than 2 or more than 10 digits fail before any arithmetic.
    if (!cif.matches("[0-9]{2,10}"))
    {
      return false;
    }
    String cheie = "753217532", s = "000000000" + cif.substring(0, cif.length() - 1);
    // For 12345674 the digits before the last, 1234567, become 001234567.
    s = s.substring(s.length() - 9);
    int suma = 0;
    for (int i = 0; i < 9; i++)
    {
      suma += (s.charAt(i) - '0') * (cheie.charAt(i) - '0');
    }
    // For 001234567 the weighted sum is 95; 950 mod 11 is 4 and 4 mod 10 is 4, which equals the
    // final digit 4.
    return ((suma * 10) % 11) % 10 == cif.charAt(cif.length() - 1) - '0';
  }

  /**
   * A whole number >= 0, or -1 after adding the problem.
   */
  private static long suma(String valoare, String nume, ArrayList<String> err)
  {
    try
    {
      // Besides text that is not a number, a value beyond the long range also throws and gets the
      // same message.
      long n = Long.parseLong(valoare);
      if (n >= 0)
      {
        return n;
      }
    }
    catch (NumberFormatException e)
    {
    }
    err.add(nume + " trebuie sa fie numar intreg >= 0: " + valoare);
    return -1;
  }

  /**
   * Appends the problems, if any, to the error file and returns result, or -3 when the file can't
   * be written.
   */
  private int write(String errFile, ArrayList<String> err, int result)
  {
    // A valid document therefore creates no error file; the -1 and -2 paths always have one
    // problem.
    if (err.isEmpty())
    {
      return result;
    }
    // Opens in append mode, so repeated runs with the same file add lines; a missing folder makes
    // this throw.
    try (BufferedWriter bw = new BufferedWriter(new FileWriter(errFile, true)))
    {
      for (String s : err)
      {
        bw.write(s);
        bw.newLine();
      }
    }
    catch (IOException e)
    {
      _fatalErrors = "nu pot scrie fisierul de erori: " + e.getMessage();
      return -3;
    }
    return result;
  }
}
