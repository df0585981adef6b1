package valnedex;

/**
 * Data collected from the declaration by a validator. Header fields hold the attributes of the
 * same name without the underscore; the obligation fields hold the values of all rows, in
 * document order, separated by ";". _version is set by the dispatcher.
 */
public class DUKInfo
{
  public String _an;
  public String _luna;
  public String _version;
  public String _cif;
  public String _den;
  public String _adrFisc;
  public String _telFisc;
  public String _faxFisc;
  public String _mailFisc;
  public String _numeDeclar;
  public String _prenumeDeclar;
  public String _functieDeclar;
  public String _rec;
  public String _totalPlata;
  // numărul de obligaţii
  public long _cnt;
  public String _codOblig;
  public String _idOblig;
  public String _numeOblig;
  public String _codBugetar;
  public String _datorat;
  public String _deductibil;
  public String _plata;
}
