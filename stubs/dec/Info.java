// Stand-in for the host program's dec package: the declaration data that a validator hands back.
package dec;

import java.util.HashMap;

public class Info
{
  public String _an;
  public String _luna;
  public String _perioada;
  public String _tipPerioada;
  public String _version;
  public String _numeDeclar;
  public String _prenumeDeclar;
  public String _functieDeclar;
  public String _cif;
  public String _denumire;
  public String _adresa;
  public String _telefon;
  public String _fax;
  public String _mail;
  public String _rec;
  public String _sumaControl;
  // campuri specifice versiunii
  private HashMap<String, String> _values = new HashMap<String, String>();

  public void setValue(String name, String value)
  {
    _values.put(name, value);
  }

  public String getValue(String name)
  {
    return _values.get(name);
  }
}
