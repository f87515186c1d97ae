/*
 * Holds one eagerly created instance returned by getInstance; the private constructor prevents any
 * other.
 */
package jp.ac.tordedor.ec.manager;

/**
 * リソースを管理するクラス。
 */
public class ECManager {

	private final static ECManager instance = new ECManager();
	
	
	public static ECManager getInstance () {
		return instance;
	}

	private ECManager() {
		
	}

	public void setPort(int port) {
		
	}

}
