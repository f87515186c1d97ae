package jp.ac.tordedor.ec.entity;

import javax.sdp.SessionDescription;
import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.sensor.SensorData;

/**
 * エンティティの基本インターフェース．
 * エンティティは，センサデータを持つ，URIを持つ，コンテナに収容される，などの基本的な動作を保証する．
 * 保持されるSensorDataは設定可能である
 *
 */
public interface Entity extends EntityListener{

	/**
	 * SDPを送信する．
	 * @param sdp SessionDescription (SDP)
	 * @param target 宛先
	 * @return true 送信成功
	 */
	public boolean sendOffer(SessionDescription sdp, Entity target);

	/**
	 * SDPを送信する．
	 * @param target 宛先
	 * @return true 送信成功
	 */
	public boolean sendOffer(Entity target);

	/**
	 * ロカールエンティティにメッセージを送信する．
	 * @param msg 送信したい内容
	 * @return true 送信成功 false 送信失敗
	 */
	public boolean sendMessage(String msg);

	/**
	 * SIPで接続されているエンティティにメッセージを送信する．
	 * @param target 宛先
	 * @return true 送信成功 false 送信失敗
	 */
	public boolean sendMessage(String msg, Entity target);

	/**
	 * SIP接続解除
	 * @param target 宛先
	 * @return true 接続解除成功 false 失敗
	 */
	public boolean sendBye(Entity target);

	/**
	 * エンティティのタイプを返す
	 * @return エンティティタイプ
	 */
	public EntityType getEntityType();

	/**
	 * エンティティのタイプをセットする
	 * @param entityType エンティティタイプ
	 */
	public void setEntityType(EntityType entityType);

	/**
	 * 所持するエンティティコンテナを取得する
	 * エンティティは必ずいずれかのエンティティコンテナに収容される
	 * EntityでEntityContainerを所持するが，自ノードに保持されている
	 * エンティティの場合には相互参照となる
	 * （SIPで接続されたエンティティの場合にはコンテナは自分自身となる）
	 * @return エンティティコンテナ
	 */
	public EntityContainer getContainer();

	/**
	 * エンティティのコンテナをセットする
	 * @param entityContainer エンティティコンテナ
	 */
	public void setEntityContainer(EntityContainer entityContainer);

	/**
	 * エンティティの説明を登録する
	 * @param str 説明（日本語の場合はUTF-8になる）
	 */
	public void setDescrpition(String str);

	/**
	 * エンティティの説明を返す
	 * @return 説明文字列
	 */
	public String getDescription();

	/**
	 * エンティティ名を設定する
	 * @param name エンティティの名前
	 */
	public void setName(String name);

	/**
	 * 名前を返す．
	 * @return 名前文字列
	 */
	public String getName();

	/**
	 * Notifyの登録処理
	 * @param target 通知元のエンティティ
	 * @return true 登録成功
	 */
	public boolean subscribe(Entity target);

	/**
	 * Unsubscribeを送信する
	 * @param target 送信先
	 * @return true Unsubscribe送信 false 送信前に処理失敗
	 */
	public boolean unsubscribe(Entity target);

	/**
	 * 地域情報（Location）を取得する
	 * @return Location
	 */
	public Location getLocation();

	/**
	 * エンティティの設定ファイル等からLocation情報を登録する
	 * @param location location
	 */
	public void setLocation(Location location);

	/**
	 * このハンドルがLocalフラグを持つか否かを返す
	 * @return
	 */
	public boolean isLocal();

	/**
	 * Localフラグをセットする
	 * @param isLocal 生成時に設定する
	 */
	public void setLocal(boolean isLocal);

	/**
	 * このエンティティが保持するキーワードの追加
	 * @param keyword キーワード
	 */
	public void addKeyword(String keyword);

	/**
	 * エリア（keywords）を取得する
	 * @return エリアリスト
	 */
	public String[] getKeywords();

	/**
	 * URIを設定する
	 * @param uri URI
	 */
	public void setURI(SipURI uri);

	/**
	 * URIを返す
	 * @return URI
	 */
	public SipURI getURI();

	/**
	 * Contact-URIを返す
	 * このフィールドはエンティティが保持するLocalフラグがtrueのとき，
	 * つまり，自分自身のエンティティのときのみ設定される
	 */
	public SipURI getContactURI();

	/**
	 * Contact-URIを設定する
	 * @param uri
	 */
	public void setContactURI(SipURI uri);

	/**
	 * PIDFを作成して文字列で返す
	 * このエンティティのlocationを使用してPIDFを作成する
	 * @return
	 */
	public String createPIDF();

	/**
	 * 保持するセンサデータを削除する
	 * @param sensor センサデータ
	 * @return true 消去成功 false 失敗
	 */
	public boolean removeSensorData(SensorData sensor);

	/**
	 * 保持するセンサデータを追加する
	 * @param sensor センサデータ
	 */
	public void addSensorData(SensorData sensor);

	/**
	 * 保持するセンサの一覧を取得する
	 * @return 保持するセンサ一覧
	 */
	public SensorData[] getSensors();

}
