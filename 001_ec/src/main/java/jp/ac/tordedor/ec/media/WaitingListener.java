/*
 * Blocks the caller until a JMF controller reaches a requested state. A helper thread waits on its
 * own monitor, and controllerUpdate records each new state and wakes that thread once the target
 * is reached.
 */
package jp.ac.tordedor.ec.media;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Player;

/*
 * Controller が指定した状態に達するまで待機するためのリスナーです．
 */
class WaitingListener implements ControllerListener {
	Thread th;

	int state;
	
	int previous;
	
	public void waitForEvent(int state) {

		this.state = state;
		this.th = new Thread() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						// The wait is skipped when the last recorded state already meets the
						// target.
						if (WaitingListener.this.previous < state) {
							this.wait();
						}
					}
				} catch (InterruptedException e) {
				}
			}
		};
		
		this.th.start();
		
		try {
			this.th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void controllerUpdate(ControllerEvent evt) {
		Player p = (Player) evt.getSourceController();
		this.previous = p.getState();

		if (this.th == null) {
			return;
		}
		
		if (p.getState() >= this.state) {
			synchronized (this.th) {
				this.th.notifyAll();
			}
		}
	}
}
