/*
 * Supplies new PIDFData instances through one factory method.
 */
package jp.ac.tordedor.ec.sip.pidf;

public interface PIDFFactory {
  public PIDFData createPIDF();
}
