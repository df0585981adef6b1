package valnedex;

import dec.Info;
import dec.Options;
import dec.Validation;

import valnedex.parameters.DUKParameters_v0;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * Picks a version-specific validator and parameter set from the version table by period or version
 * name. It caches one instance of each per table row for the lifetime of this object.
 */
public class ValneDex implements Validation
{
  /**
   * Each row has the form "yyyy-MM version idValidator idParameters date", separated by single
   * spaces. Sorting is plain string order, so the month must be two digits for rows to end up in
   * period order.
   */
  private static String[] _dateVersionTable = {
    "2011-01 J1.5.1 0 0 2011-08-29"};
  
  /**
   * _an, _luna, _version, _idValidator and _idParameters are parallel to the sorted table. A row
   * that cannot be parsed keeps 0 and null in all of them.
   */
  private static int[] _an;
  private static int[] _luna;
  private static String[] _version;
  private static int[] _idValidator;
  private static int[] _idParameters;
  /**
   * _vld and _prm hold one lazily created instance per table row. _info is reused by every parse
   * of this object.
   */
  DUKInfo _info = null;
  String _fatalErrors = null;
  DUKValidation[] _vld;
  DUKParameters[] _prm;
  Connection _con = null;
  /**
   * Must stay declared above _options, because static fields initialise in textual order and the
   * option descriptions concatenate it.
   */
  static String _nl = System.getProperty("line.separator");
  private static Options[] _options = {
    new Options( 0,
        "optiune standard",
        "Optiune standard pentru angajatorii" + _nl +
        "care NU sunt" + _nl +
        "institutii publice de aparare, ordine publica si siguranta nationala"
    ),
    new Options( 1,
        "unitati speciale, D112 depus la ANAF",
        "Optiune pentru declaratia D112" + _nl +
        "depusa la ANAF," + _nl +
        "pentru angajatorii care sunt" + _nl +
        "institutii publice de aparare, ordine publica si siguranta nationala"
    ),
    new Options( 2,
        "unitati speciale, D112 NEdepus la ANAF",
        "Optiune pentru declaratia D112" + _nl +
        "care NU se depune la ANAF," + _nl +
        "pentru angajatorii care sunt" + _nl +
        "institutii publice de aparare, ordine publica si siguranta nationala"
    ),
  };
  /**
   * Static, so the option chosen through any instance applies to every validator created
   * afterwards.
   */
  private static long _option = 0;
  
  static
  {
    // sortăm lista de versiuni
    Arrays.sort(_dateVersionTable);
    // pregătim datele pentru expunere
    int i, c = _dateVersionTable.length;
    _an = new int[c];
    _luna = new int[c];
    _version = new String[c];
    _idValidator = new int[c];
    _idParameters = new int[c];
    for (i = 0; i < c; i++)
    {
      _an[i] = 0;
      _luna[i] = 0;
      _version[i] = null;
      _idValidator[i] = 0;
      _idParameters[i] = 0;
      String[] s = _dateVersionTable[i].split(" ");
      // A row without exactly five fields, or without a "year-month" first field, is left as 0 and
      // null.
      if (s.length == 5)
      {
        String[] s1 = s[0].split("-");
        if (s1.length == 2)
        {
          // verificăm integritatea datelor
          try
          {
            _an[i] = Integer.parseInt(s1[0]);
            _luna[i] = Integer.parseInt(s1[1]);
            _version[i] = s[1];
            _idValidator[i] = Integer.parseInt(s[2]);
            _idParameters[i] = Integer.parseInt(s[3]);
          }
          catch (Throwable e)
          {
            // Any parse failure resets the whole row, so no half-filled row survives.
            _an[i] = 0;
            _luna[i] = 0;
            _version[i] = null;
            _idValidator[i] = 0;
            _idParameters[i] = 0;
          }
        }
      }
    }
  }

  public ValneDex()
  {
    int c = _dateVersionTable.length;
    _vld = new DUKValidation[c];
    _prm = new DUKParameters[c];
    for (int i = 0; i < c; i++)
    {
      _vld[i] = null;
      _prm[i] = null;
    }
  }

  /**
   * The first non-null connection sticks, and later calls return 1 without replacing it. Passing
   * null returns -1 and leaves room for a later call.
   */
  public /* inherited */ int setDbConnection(Connection con)
  {
    if (_con != null)
    {
      return 1;
    }
    _con = con;
    return (con == null)? -1 : 0;
  }

  public /* inherited */ int parseDocument(String xmlFile, String errFile, int an, int luna, String tipPerioada)
  {
    int i, result = 0, status = 0;
    // caută an și lună, sau ia cea mai recentă versiune
    int c = _dateVersionTable.length;
    try
    {
      if (_info == null)
      {
        _info = new DUKInfo();
      }
      // A period before the first row, a year of 2100 or later, or a month outside 1..12 falls
      // back to the first row. It also sets status -4, which replaces the validator result below.
      if ((an < _an[0]) || ((an == _an[0]) && (luna < _luna[0])) || (an >= 2100) || (luna < 1) || (luna > 12))
      {
        an = _an[0];
        luna = _luna[0];
        status = -4;
      }
      // Advances past every row whose period is not after the requested one. With rows 2011-01 and
      // 2012-03, a request for 2011-12 stops at i=1 and then drops back to row 0. The fallback
      // above guarantees at least row 0 qualifies.
      for (i = 1; (i < c) && ((an > _an[i]) || ((an == _an[i]) && (luna >= _luna[i]))); i++);
      i--;
      // pregăteşte instanţa corespunzătoare validatorului adecvat
      DUKValidation v = _vld[i];
      if (v == null)
      {
        // instanţiere prin reflection
        v = (DUKValidation) Class.forName("valnedex.v" + Integer.toString(_idValidator[i]) + ".ValneDex").newInstance();
        // conexiunea la DB
        if (_con != null)
        {
          // The connection and option are only handed over when the instance is created. Instances
          // cached earlier keep what they received then.
          v.setDbConnection(_con);
        }
        v.setOption(_option);
        _vld[i] = v;
      }
      // pregăteşte instanţa corespunzătoare validatorului de parametri adecvat
      DUKParameters p = _prm[i];
      if (p == null)
      {
        p = (DUKParameters) Class.forName("valnedex.parameters.DUKParameters_v" + Integer.toString(_idParameters[i])).newInstance();
        _prm[i] = p;
      }
      // apelează validatorul
      if (_con != null)
      {
        // Re-enabled on every call, because the two-argument parseDocument disables DB use on the
        // row 0 validator it shares with this cache.
        v.enableDbOperation();
      }
      result = v.parseDocument(xmlFile, errFile, _info, p);
      // Updated only on -3. On other results it keeps the text from an earlier call.
      if (result == -3)
        _fatalErrors = v.getFatalErrors();
      _info._version = _version[i];
      // perioada în afara tabelei de versiuni se semnalează prin -4
      if (status != 0)
        result = status;
    }
    catch (ClassNotFoundException e)
    {
      return -6;
    }
    catch (InstantiationException e)
    {
      return -7;
    }
    catch (IllegalAccessException e)
    {
      return -7;
    }
    catch (Throwable e)
    {
      // erori gen situaţia în care nu se poate scrie în errFile etc.
      return -5;
    }
    // Returns the validator result, or -4 when the period fell back to the first row.
    return result;
  }

  public /* inherited */ int parseDocument(String xmlFile, String errFile, String version)
  {
    int i, result = 0;
    int c = _dateVersionTable.length;
    try
    {
      if (_info == null)
      {
        _info = new DUKInfo();
      }
      // Needs an exact version match. Unparsable rows have a null version and never match, and a
      // null argument ends in -5.
      for (i = 0; (i < c) && (!version.equals(_version[i])); i++);
      if (i >= c)
      {
        return -4;
      }
      // pregăteşte instanţa corespunzătoare validatorului adecvat
      DUKValidation v = _vld[i];
      if (v == null)
      {
        // instanţiere prin reflection
        v = (DUKValidation) Class.forName("valnedex.v" + Integer.toString(_idValidator[i]) + ".ValneDex").newInstance();
        // conexiunea la DB
        if (_con != null)
        {
          v.setDbConnection(_con);
        }
        v.setOption(_option);
        _vld[i] = v;
      }
      // pregăteşte instanţa corespunzătoare validatorului de parametri adecvat
      DUKParameters p = _prm[i];
      if (p == null)
      {
        p = (DUKParameters) Class.forName("valnedex.parameters.DUKParameters_v" + Integer.toString(_idParameters[i])).newInstance();
        _prm[i] = p;
      }
      // apelează validatorul
      if (_con != null)
      {
        v.enableDbOperation();
      }
      result = v.parseDocument(xmlFile, errFile, _info, p);
      if (result == -3)
        _fatalErrors = v.getFatalErrors();
      _info._version = _version[i];
    }
    catch (ClassNotFoundException e)
    {
      return -6;
    }
    catch (InstantiationException e)
    {
      return -7;
    }
    catch (IllegalAccessException e)
    {
      return -7;
    }
    catch (Throwable e)
    {
      // erori gen situaţia în care nu se poate scrie în errFile etc.
      return -5;
    }
    return result;
  }
  
  /**
   * Makes two passes. A first pass with error level 1 and DB use off reads year and month from the
   * document. Then full validation runs for that period. Negative results from the first pass are
   * returned at once.
   */
  public /* inherited */ int parseDocument(String xmlFile, String errFile)
  {
    int result = 0;
    try
    {
      if (_info == null)
      {
        _info = new DUKInfo();
      }
      // pregăteşte instanţa corespunzătoare validatorului adecvat - v0
      DUKValidation v = _vld[0];
      if (v == null)
      {
        // Built directly rather than by reflection, so this assumes row 0 uses validator 0 and
        // parameters 0.
        v = new valnedex.v0.ValneDex();
        // conexiunea la DB
        if (_con != null)
        {
          v.setDbConnection(_con);
        }
        v.setOption(_option);
        _vld[0] = v;
      }
      // pregăteşte instanţa corespunzătoare validatorului de parametri adecvat
      DUKParameters p = _prm[0];
      if (p == null)
      {
        p = new DUKParameters_v0();
        _prm[0] = p;
      }
      // căutare an, lună, versiune
      v.disableDbOperation();
      result = v.parseDocument(xmlFile, errFile, _info, p, 1);
      if (result < 0) // eroare la parsare
      {
        if (result == -3)
          _fatalErrors = v.getFatalErrors();
        return result;
      }
      // apelează validatorul - pe complet!
      return parseDocument(xmlFile, errFile, Integer.parseInt(_info._an), Integer.parseInt(_info._luna), "L");
    }
    catch (Throwable e)
    {
      // erori gen situaţia în care nu se poate scrie în errFile etc.
      return -5;
    }
  }
  
  /**
   * Returns the sorted table itself, not a copy.
   */
  public static String[] getVersions()
  {
    return _dateVersionTable;
  }
  
  /**
   * Valid only after a parseDocument call, since _info is created there. Period type is always "L"
   * and the period equals the month.
   */
  public Info getInfo()
  {
    Info info = new Info();
    // completează datele currente din DUKInfo
    info._an = _info._an;
    info._luna = _info._luna;
    // perioada este la fel ca luna
    info._perioada = _info._luna;
    info._version = _info._version;
    info._tipPerioada = "L";
    info._numeDeclar = _info._numeDeclar;
    info._prenumeDeclar = _info._prenumeDeclar;
    info._functieDeclar = _info._functieDeclar;
    info._cif = _info._cif;
    info._denumire = _info._den;
    info._adresa = _info._adrFisc;
    info._telefon = _info._telFisc;
    info._fax = _info._faxFisc;
    info._mail = _info._mailFisc;
    info._rec = _info._rec;
    info._sumaControl = _info._totalPlata;
    // tratarea unor câmpuri specifice versiunii 0
    info.setValue("_cnt", Long.toString(_info._cnt));
    info.setValue("_codOblig", _info._codOblig);
    info.setValue("_numeOblig", _info._numeOblig);
    info.setValue("_idOblig", _info._idOblig);
    info.setValue("_codBugetar", _info._codBugetar);
    info.setValue("_datorat", _info._datorat);
    info.setValue("_deductibil", _info._deductibil);
    info.setValue("_plata", _info._plata);
    return info;
  }
  
  /**
   * The last row after sorting is the most recent period.
   */
  public String getLastVersion()
  {
    return _version[_version.length - 1];
  }
  
  public String getFatalErrors()
  {
    return _fatalErrors;
  }

  /**
   * Adds File.separator unless the path already ends in either slash, so "xml" becomes "xml/" on
   * Unix.
   */
  private static String padPath(String path)
  {
    return (path.endsWith("/") || path.endsWith("\\"))?
        path : (path + File.separator);
  }
  /**
   * Test method. Called with args:
   *   xmlFile errFile X|yyyy-M|Jversion repetaCounter
   * or
   *   dbconf.ini idAgent
   * input parameters are as follows:
   *   xmlFile string
   *   errFile string (if value of 0 is given then no error file name is passed)
   *   X | yyyy-M | Jversion - validation type indicator ("X" complete validation, yyyy-M validation for the
   *      given year and month, Jversion validation for the given version)
   *   repetaCounter - no of repetitions, when testing or benchmarking
   * @param args
   */
  public static void main(String[] args)
  {
    // obiect connection la db
    DUKConnection conn = null;
    // variabile folosite la conectare
    String  connString = null,
            dbUsername = null,
            dbPassword = null,
            xmlPath = null,
            logFilePath = null;

    // variabile folosite la validarea fişierului xml
    String errFile = null;
    int an = 0, luna = 0;

    // numele fişierului declaraţiei curente
    String declarationFileName = null;

    // număr de repetiţii (util la testare)
    int repetaCounter = 1;

    // nr. de declaraţii procesate
    int nrDeclaratiiApelate = 0;

    Date orainceput = new Date(), orasfarsit = null;
    SimpleDateFormat formatter = null, formatterOld = null;
    formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    formatter.setLenient(false);
    formatterOld = new SimpleDateFormat ("yyyy-MM-dd");
    formatterOld.setLenient(false);

    // obiect .ini
    Properties prop = new Properties();
    // obiect BufferedWriter = scriere in fisier plain text
    BufferedWriter bw = null;

    // With two arguments, declarations are taken from the db. With four, a single file is
    // validated.
    int i, valTip = 0, agent_id = 0;
    // apel: [fisier .ini cu datele pentru conexiunea cu db] [id_agent] | [xmlFile] [errFile] [X | yyyy-M | Jversiune] [nrRepetitii]
    if (args.length == 2)
    {
      // [id_agent] (al doilea parametru) trebuie sa fie numar
      try
      {
        agent_id = Integer.parseInt(args[1]);
      }
      catch (Throwable e)
      {
        System.out.println("parametru agent_id eronat");
        return;
      }

      // PREGĂTIŢI DB
      try (FileInputStream fis = new FileInputStream(args[0]))
      {
        prop.load(fis);
        dbUsername = prop.getProperty("user");
        dbPassword = prop.getProperty("password");
        String cs = prop.getProperty("connection");
        String csArray[] = cs.split("\\|"); // nu uita caracterul escape \\
        // Connection strings are separated by "|" and chosen by agent_id modulo their count, so
        // with "a|b|c" agent 4 uses "b". A negative id indexes out of range and lands in the catch
        // below.
        connString = csArray[agent_id % csArray.length];
        xmlPath = prop.getProperty("xmlPath");
        // "%d" becomes the session date as yyyy-MM-dd and "%n" becomes the agent id argument. A
        // missing "logFile" key throws here and is reported by the catch.
        logFilePath = prop.getProperty("logFile").replaceAll("%d", formatterOld.format(orainceput)).replaceAll("%n", args[1]);
        if ((dbUsername == null) || (dbPassword == null) || (connString == null) || (xmlPath == null) || (logFilePath == null))
        {
          System.out.println("fisier configurare incorect");
          return;
        }
      }
      catch (Throwable e)
      {
        System.out.println("fisier configurare lipsa sau incorect");
        return;
      }

      // completăm calea cu separatorul final
      xmlPath = ValneDex.padPath(xmlPath);

      // MODEL PT VALIDARE IN BAZA UNEI LISTE DE DECLARATII SERVITE DIN db
      try
      {
        // Opened in append mode, so every session adds to the same daily file.
        bw = new BufferedWriter(new FileWriter(logFilePath, true));
        bw.write(_nl + formatter.format(orainceput) + " Inceput sesiune");
      }
      catch (Throwable e)
      {
        System.out.println("nu pot deschide fisier log: " + e.getMessage());
        return;
      }

      // conectare la baza de date
      conn = new DUKConnection();
      String connError = conn.connectDB(connString, dbUsername, dbPassword);
      if (connError != null) // daca nu s-a conectat bine la db
      {
        try
        {
          bw.write(_nl + "eroare conectare: " + connError);
          bw.close();
        }
        catch (Throwable e)
        {
          System.out.println("eroare scriere fisier log" + e.getMessage());
        }
        return;
      }

      ValneDex validator = new ValneDex();
      validator.setDbConnection(conn.getConnection());

      while (true) // cat timp mai sunt declaraţii de rulat
      {
        // se ia din db o noua declaraţie de rulat
        Object[] o = conn.getDeclaratie(agent_id);
        // Each row is {file name, year, month}. A month of 0 means the list is exhausted.
        declarationFileName = (String) o[0];
        // dacă luna este 0 = nu mai sunt declaraţii în listă
        int luna2 = ((Integer) o[2]).intValue();
        if (luna2 == 0)
        {
          break;
        }
        String xmlFile = xmlPath + declarationFileName;
        int validRet =
            validator.parseDocument(xmlFile, xmlFile + ".err", ((Integer) o[1]).intValue(), luna2, "L");

        if (validRet == -3)
        {
          // tratez eroarea tehnica in fisierul log
          try
          {
            // Drops the last four characters of the file name, so "decl.xml" is logged as "decl".
            bw.write(_nl + "    eroare tehnica la declaratia " + declarationFileName.substring(0, declarationFileName.length() - 4) + ": " + validator.getFatalErrors());
          }
          catch (IOException e)
          {
          }
        }

        nrDeclaratiiApelate += 1;
      }

      orasfarsit = new Date();
      try
      {
        // declarationFileName holds the name from the last row read, the one with month 0. The
        // "#" prefix marks a session that processed at least one declaration.
        bw.write(_nl + formatter.format(orasfarsit) + " Sfarsit sesiune (durata=" + Long.toString(orasfarsit.getTime() - orainceput.getTime()) + " ms): " + declarationFileName + _nl + ((nrDeclaratiiApelate != 0)? "#" : " ") + "   S-au procesat " + nrDeclaratiiApelate + " declaratii");
      }
      catch (IOException e)
      {
      }
      conn.close();
      try
      {
        bw.close();
      }
      catch (IOException e)
      {
        System.out.println("eroare inchidere fisier .rez: " + e.getMessage());
      }
      return;
    }

    // validare obişnuită
    if (args.length == 4)
    {
      repetaCounter = Integer.parseInt(args[3]);
      // TESTARE PENTRU DATE CORECTE AL TREILEA PARAM
      valTip = -1;
      // "X" means full validation, "J..." is passed whole as a version name, and anything else
      // must be year-month.
      if (args[2].equals("X"))
      {
        valTip = 0;
      }
      else if (args[2].startsWith("J"))
      {
        valTip = 1;
      }
      else
      {
        valTip = 2;
        // verific că e un format corect tip an-luna
        try
        {
          String[] s = args[2].split("-");
          if (s.length != 2)
          {
            System.out.println("parametru an-luna/versiune incorect");
            return;
          }
          an = Integer.parseInt(s[0]);
          luna = Integer.parseInt(s[1]);
        }
        catch (Throwable e)
        {
          System.out.println("parametru an-luna incorect");
          return;
        }
      }
      // terminare test

      ValneDex validator = new ValneDex();
      int tempResult = 0;

      errFile = "";
      // "0" means no error file, which is passed on as an empty string.
      if (!args[1].equals("0")) errFile = args[1];

      // valTip = 0 pentru validare completă, valTip = 1 pentru validare per versiune, valTip = 2 pentru validare per an+luna
      for (i = 0; i < repetaCounter ; i++)
      {
        // Only the last repetition's result is kept. The printed duration covers all repetitions,
        // because it is timed from the start of main.
        if (valTip == 0)
        {
          tempResult = validator.parseDocument(args[0], errFile);
        }
        else if (valTip == 1)
        {
          tempResult = validator.parseDocument(args[0], errFile, args[2]);
        }
        else if (valTip == 2)
        {
          tempResult =
              validator.parseDocument(args[0], errFile, an, luna, "L");
        }
      }

      orasfarsit = new Date();
      // afisează rezultatul
      System.out.println("xmlFile = " + args[0]);
      System.out.println("errFile = " + ((errFile.equals(""))? (args[0] + ".err.txt") : errFile));
      System.out.println("return = " + Integer.toString(tempResult) + "; durata = " + Long.toString(orasfarsit.getTime() - orainceput.getTime()) + " milisecunde");
      return;
    }

    // orice alt număr de parametri este incorect
    System.out.println("numar incorect de parametri");
  }

  public Options[] getOptions()
  {
    return _options;
  }

  /**
   * Stores the option for future instances and also pushes it to every validator already cached.
   */
  public void useOptions(long options)
  {
    _option = options;
    for (int i = 0; i < _vld.length; i++)
    {
      if (_vld[i] != null)
      {
        _vld[i].setOption(_option);
      }
    }
  }
}
