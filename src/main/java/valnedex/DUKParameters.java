package valnedex;

/**
 * Contract for one version-specific parameter set. ValneDex creates implementations by reflection
 * with Class.newInstance, so each one needs an accessible no-argument constructor.
 */
public interface DUKParameters
{
  /**
   * Looks up an obligation in the nomenclature.
   * @param codOblig the obligation code
   * @return the nomenclature row {cod, id, d112, nume}, or null when the code is unknown
   */
  public String[] getObligatie(String codOblig);
}
