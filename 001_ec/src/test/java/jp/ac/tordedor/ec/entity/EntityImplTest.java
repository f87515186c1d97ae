package jp.ac.tordedor.ec.entity;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EntityImplTest {

	/** main adds a sensor and removes it again: it prints 1 then 0 */
	@Test
	public void mainPrintsTheSensorCountAfterAddAndRemove() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			EntityImpl.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("1\n0\n", out.toString().replace("\r", ""));
	}
}
