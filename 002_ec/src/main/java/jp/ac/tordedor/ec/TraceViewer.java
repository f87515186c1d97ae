/*
 * Opens a TracesViewer with fixed arguments, including localhost and port 5060.
 */
package jp.ac.tordedor.ec;

import tools.tracesviewer.TracesViewer;

public class TraceViewer {

	public static void main(String[] args) {
		new TracesViewer("hoge", "localhost", "5060", "ec");
	}

}
