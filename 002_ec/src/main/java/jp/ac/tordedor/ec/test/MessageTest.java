/*
 * JUnit 3 test case with one test method, run by SipTestSuite.
 */
package jp.ac.tordedor.ec.test;

import junit.framework.TestCase;

public class MessageTest
    extends TestCase {

  public MessageTest() {
  }

  public void testFirst() {
    fail();
  }
}
