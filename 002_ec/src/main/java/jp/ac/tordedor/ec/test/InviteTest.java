package jp.ac.tordedor.ec.test;

import java.io.IOException;

import javax.sip.SipException;

import jp.ac.tordedor.ec.sip.InviteDelegate;
import jp.ac.tordedor.ec.sip.SipConnector;

import junit.framework.TestCase;

public class InviteTest
    extends TestCase {
  static SipConnector con;
  InviteDelegate delegate;

  static {
    // Runs once when the class loads. On SipException or IOException, con stays null.
    try {
      con = new SipConnector("test", "127.0.0.1", 5060, "./config/sip.properties");
    } catch (SipException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }
  }

  public void testFirst(){
  }

}
