package valnedex;

import java.sql.Connection;

/**
 * Contract for one version-specific validator. ValneDex creates implementations by reflection
 * with Class.newInstance, so each one needs an accessible no-argument constructor.
 */
public interface DUKValidation
{
  /**
   * Reads, parses and validates the xml document from a file and appends a list of problems,
   * in the case of a non-valid document, to another file.
   * @param xmlFile the path of the file to search for the xml document
   * @param errFile the path of the file to write into the error log (if any)
   * @param dukInfo reference to an external object of DUKInfo class which will be populated with
   *  data collected from the xml document. The collected data can be used afterwards to build
   *  the query string for data insertion in db
   * @param errorLevel a code which defines the starting error level
   * @param parameters reference to an external instance of DUKParameters class
   * @return status indicator; -3 signals a fatal error (see getFatalErrors)
   * @see DUKInfo
   */
  public int parseDocument(String xmlFile, String errFile, DUKInfo dukInfo,
      DUKParameters parameters, int errorLevel);
  
  /**
   * Reads, parses and validates the xml document from a file and appends a list of problems,
   * in the case of a non-valid document, to another file.
   * @param xmlFile the path of the file to search for the xml document
   * @param errFile the path of the file to write into the error log (if any)
   * @param dukInfo reference to an external object of DUKInfo class which will be populated with
   *  data collected from the xml document. The collected data can be used afterwards to build
   *  the query string for data insertion in db
   * @param parameters reference to an external instance of DUKParameters class
   * @return status indicator; -3 signals a fatal error (see getFatalErrors)
   */
  public int parseDocument(String xmlFile, String errFile, DUKInfo dukInfo,
      DUKParameters parameters);

  /**
   * Establishes a connection with a database
   * @param con Connection object to be used in data validation
   * @return status indicator as follows:
   * 0 - the connection has been established
   * 1 - a connection to db is currently used
   * -1 - invalid connection
   */
  public int setDbConnection(Connection con);
  /**
   * Allows the use of the existing connection to db
   */
  public void enableDbOperation();
  /**
   * Disables the use of the existing connection to db
   */
  public void disableDbOperation();
  
  /**
   * Describes the fatal error of the last parse. The dispatcher reads it only after parseDocument
   * has returned -3.
   */
  public String getFatalErrors();

  /**
   * Sets the validation option (see Options).
   * @param options the selected option
   */
  public void setOption(long options);
}
