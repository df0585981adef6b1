// Stand-in for the host program's dec package: the interface through which the host loads a
// validator.
package dec;

import java.sql.Connection;

public interface Validation
{
  public int parseDocument(String xmlFile, String errFile, int an, int luna, String tipPerioada);

  public int parseDocument(String xmlFile, String errFile, String version);

  public int parseDocument(String xmlFile, String errFile);

  public int setDbConnection(Connection con);

  public Info getInfo();

  public String getLastVersion();

  public String getFatalErrors();

  public Options[] getOptions();

  public void useOptions(long options);
}
