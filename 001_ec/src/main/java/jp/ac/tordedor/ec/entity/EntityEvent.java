package jp.ac.tordedor.ec.entity;

import java.util.EventObject;

import javax.sdp.SessionDescription;
import javax.sip.message.Request;

/**
 * エンティティ間のイベント．送信元（source），宛先（target），種類と，
 * 種類に応じてメッセージ，SDP，SIPリクエスト，応答のステータスコードを保持する．
 */
public class EntityEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** イベントの種類 */
	public static enum EventType {
		MESSAGE, OFFER, ANSWER, BYE, ACK, SUBSCRIBE, NOTIFY, REMOVE, ERROR, INIT
	}

	private EntityListener target;

	private EventType type;

	private String message = "";

	private SessionDescription sdp;

	private Request request;

	private int statusCode;

	/**
	 * MESSAGEイベント
	 * @param message メッセージ
	 * @param target 宛先
	 * @param source 送信元
	 */
	public EntityEvent(String message, EntityListener target, Entity source) {
		this(message, target, source, EventType.MESSAGE);
	}

	/**
	 * 種類を指定したイベント
	 * @param message メッセージ
	 * @param target 宛先
	 * @param source 送信元
	 * @param type 種類
	 */
	public EntityEvent(String message, EntityListener target, Entity source, EventType type) {
		super(source);
		this.message = message;
		this.target = target;
		this.type = type;
	}

	/**
	 * メッセージのないイベント
	 * @param target 宛先
	 * @param source 送信元
	 * @param type 種類
	 */
	public EntityEvent(EntityListener target, Entity source, EventType type) {
		this("", target, source, type);
	}

	/**
	 * OFFERイベント
	 * @param offer 提示するSDP
	 * @param target 宛先
	 * @param source 送信元
	 */
	public EntityEvent(SessionDescription offer, EntityListener target, Entity source) {
		this("", target, source, EventType.OFFER);
		this.sdp = offer;
	}

	/**
	 * ANSWERイベント．宛先は持たない
	 * @param answer 応答のSDP
	 * @param answerer 応答したエンティティ
	 */
	public EntityEvent(SessionDescription answer, Entity answerer) {
		this("", null, answerer, EventType.ANSWER);
		this.sdp = answer;
	}

	public EntityListener getTarget() {
		return target;
	}

	public EventType getEventType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @param message メッセージ（エラー応答では理由句）
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return OFFERまたはANSWERのSDP
	 */
	public SessionDescription getSessionDescription() {
		return sdp;
	}

	/**
	 * @return イベントの元になったSIPリクエスト
	 */
	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	/**
	 * @return ERRORイベントの応答のステータスコード
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
