package valnedex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The database of the batch mode: table declaratii lists the files of each agent, see schema.sql.
 */
public class DUKConnection
{
  Connection _con = null;

  /**
   * Returns null when connected, else the error's message.
   */
  public String connectDB(String connString, String user, String password)
  {
    try
    {
      _con = DriverManager.getConnection(connString, user, password);
      return null;
    }
    catch (SQLException e)
    {
      return e.getMessage();
    }
  }

  public Connection getConnection()
  {
    return _con;
  }

  public void close()
  {
    try
    {
      if (_con != null)
      {
        _con.close();
      }
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * Takes the agent's first declaration not yet taken and marks it taken.
   * @return {fisier, Integer an, Integer luna}; {"", 0, 0} when none is left and {message, 0, 0}
   *  when a query fails
   */
  public Object[] getDeclaratie(int agentId)
  {
    try (PreparedStatement ps = _con.prepareStatement("SELECT fisier, an, luna FROM declaratii WHERE agent_id = ? AND preluat = 0 ORDER BY fisier");
        PreparedStatement upd = _con.prepareStatement("UPDATE declaratii SET preluat = 1 WHERE fisier = ?"))
    {
      ps.setInt(1, agentId);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
      {
        return new Object[] {"", 0, 0};
      }
      Object[] o = {rs.getString(1), rs.getInt(2), rs.getInt(3)};
      upd.setString(1, (String) o[0]);
      upd.executeUpdate();
      return o;
    }
    catch (SQLException e)
    {
      return new Object[] {e.getMessage(), 0, 0};
    }
  }
}
