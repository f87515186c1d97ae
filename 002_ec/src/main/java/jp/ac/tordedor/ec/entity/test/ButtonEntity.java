/*
 * Test entity that opens a Swing window with one button and registers itself as a SENSOR. Each
 * click sends the fixed text "Push Button!" through the inherited sendMessage, and every message
 * it receives is printed to standard output.
 */
package jp.ac.tordedor.ec.entity.test;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;

import jp.ac.tordedor.ec.entity.AbstractEntity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityType;

/**
 * イベントを受け取るエンティティのテストクラスです。
 */
public class ButtonEntity extends AbstractEntity {

	/** ボタンエンティティの名前 */
	private String name = "ButtonEntity";
	
	/**
	 * ボタンのフレームを表示し、エンティティの種類をセンサーに設定します。
	 */
	@Override
	public void init () {
		// The frame title is read from name at this moment, so setButtonName changes the title
		// only if it is called before init.
		new ButtonFrame(name, this);
		this.setEntityType(EntityType.SENSOR);
	}
	
	/**
	 * 受け取ったメッセージを標準出力に表示します。
	 * @param e	受け取ったイベント
	 */
	@Override
	public void receiveMessage(EntityEvent e) {
		System.out.println("Button : " + e.getMessage());
	}
	
	/**
	 * イベントを発生させるプライベートメソッドです。
	 */
	private void dispatchEvent() {
		String message = "Push Button!";
		sendMessage(message);
	}
	
	/**
	 * テストのためのフレームクラス
	 */
	private class ButtonFrame extends JFrame {
		
		/** メインであるボタン */
		JButton jb;
		
		/** 親エンティティ */
		final ButtonEntity parent;
		
		/**
		 * 指定したタイトル文字列のフレームを生成します。
		 * @param name	タイトル
		 * @param parent	親エンティティ
		 */
		public ButtonFrame (String name, ButtonEntity parent) {
			super(name);
			jb = new JButton("Push!");
			this.parent = parent;
			jb.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Goes through the stored parent reference to reach the outer entity's private
					// dispatchEvent.
					ButtonFrame.this.parent.dispatchEvent();
				}
			});
			this.getContentPane().add(jb);
			this.pack();
			// Closing this window ends the whole JVM, not just the test entity.
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			this.setVisible(true);
		}
	}
	
	/**
	 * ボタンの名前を設定する
	 * @param name ボタンの名前
	 */
	public void setButtonName(String name) {
		this.name = name;
	}
}
