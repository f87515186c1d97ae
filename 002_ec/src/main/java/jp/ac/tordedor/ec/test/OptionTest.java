/*
 * JUnit 3 test case with two test methods, where setUp prints a line before each one.
 */
package jp.ac.tordedor.ec.test;

import junit.framework.TestCase;

public class OptionTest
    extends TestCase {

  public void setUp(){
     System.out.println("Option setUp");
  }
  public OptionTest() {
  }

  public void testFirst() {
    fail();
  }

   public void testSecond() {
     fail();
   }
}
