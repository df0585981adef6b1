package valnedex.parameters;

import valnedex.DUKParameters;

/**
 * Parameters of version 0: the nomenclature of obligations.
 */
public class DUKParameters_v0 implements DUKParameters
{
  /**
   * Each row has the form "cod id d112 nume", separated by single spaces; d112 = 1 marks an
   * obligation declared through D112.
   */
  private static String[] _obligatii = {
    "102 1 0 impozit pe profit",
    "103 2 0 impozit pe veniturile microintreprinderilor",
    "602 3 0 impozit pe veniturile din salarii",
    "412 4 1 contributia de asigurari sociale datorata de angajator",
    "432 5 1 contributia de asigurari de sanatate datorata de angajator"};

  public DUKParameters_v0()
  {
  }

  public /* inherited */ String[] getObligatie(String codOblig)
  {
    for (String row : _obligatii)
    {
      String[] s = row.split(" ", 4);
      if (s[0].equals(codOblig))
      {
        return s;
      }
    }
    return null;
  }
}
