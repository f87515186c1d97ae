/*
 * Turns raw PIDF bytes into PIDFData and builds an EntityContainer from that data.
 */
package jp.ac.tordedor.ec.sip.pidf;

import jp.ac.tordedor.ec.entity.EntityContainer;

public interface PIDFParser {

  public PIDFData parse(byte[] pidf) throws Exception;

  public EntityContainer makeEntityContainerFromPIDF(PIDFData pidf);
}
