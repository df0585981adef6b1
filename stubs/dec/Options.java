// Stand-in for the host program's dec package: one validation option.
package dec;

public class Options
{
  public int _id;
  public String _nume;
  public String _descriere;

  public Options(int id, String nume, String descriere)
  {
    _id = id;
    _nume = nume;
    _descriere = descriere;
  }
}
