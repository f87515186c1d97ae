/*
 * Holds the entities living on this node in one process-wide container, keyed by their SIP URI
 * with any ";" parameters cut off. The single instance is built in the static initializer with a
 * URI made from the local host name and its resolved address, and it registers itself with the
 * entity event dispatcher. addEntity fills in a missing URI and copies the container's keywords
 * onto the entity. Lookups, removal and the routing of MESSAGE, offer, answer and BYE events all
 * use the same trimmed key. searchEntities queries Chord and swaps in local instances where the
 * URI matches.
 */
package jp.ac.tordedor.ec.entity;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.sdp.SessionDescription;
import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.dht.Chord;
import jp.ac.tordedor.ec.sip.SipCore;

/**
 * 自ノード上に存在するEntityを保持するクラス
 *
 */
public class EntityContainerImpl extends EntityImpl implements EntityContainer{

	/** 保持するエンティティ一覧 */
	Map<String, Entity> entities = new HashMap<String, Entity>();

	/**
	 * Created once when the class is loaded; any failure prints the trace and ends the process
	 * with System.exit(0).
	 */
	private static EntityContainerImpl instance;
	/**
	 * Fetched lazily on the first search.
	 */
	private static Chord chord;

	static{
		try{
			instance = new EntityContainerImpl();
		}catch(Exception e){
			e.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * コンストラクタ
	 * @throws IOException 入出力例外
	 * @throws ParseException SIP sipURI作成時の例外
	 */
	private EntityContainerImpl() throws IOException, ParseException{
		String hostname = getHostName();
		String ipAddr = getIpAddress(hostname);
		// The user part is the host name, and the host part is its resolved address.
		SipURI uri = createSipURI("sip:"+hostname+"@"+ipAddr+":"+SipCore.PORT);
		setURI(uri);
		EventDispatcher dispatcher = EntityEventDispatcher.getInstance();
		dispatcher.addEntityListener(this);
	}

	/**
	 * インスタンスを取得する（staticに保持される）
	 * @return コンテナインスタンス
	 */
	public static EntityContainerImpl getInstance(){
		return instance;
	}

	/**
	 * インスタンスを取得する（staticに保持される）
	 * @param ni IPアドレスに変換するインタフェース名
	 * @return コンテナインスタンス
	 * @throws IOException 入出力例外
	 * @throws ParseException 構文例外
	 */
	public static EntityContainerImpl getInstance(String ni) throws IOException, ParseException{
		// Replaces the URI of the existing singleton rather than making a new container; the
		// interface name becomes the user part and its IPv4 address the host. Entities added
		// earlier keep their old URIs.
		String ipAddr = getIpAddressOf(ni);
		SipURI uri = createSipURI("sip:"+ni+"@"+ipAddr+":"+SipCore.PORT);
		instance.setURI(uri);
		return instance;
	}

	/**
	 * ロカールコンテナにエンティティを追加する．
	 * 名前が未設定の場合はクラス名から，URIが未設定の場合は名前から，
	 * コンテナのホストを使ってURIが作成される．
	 * コンテナのキーワードはエンティティにも追加される．
	 * @param e エンティティ
	 */
	public void addEntity(Entity e){
		// The container is set before the URI is built, and the host comes from this container's
		// URI.
		e.setEntityContainer(this);
		String host = getURI().getHost();
		try {
			String name = e.getName();
			// With no name, the class name is used and any existing URI is replaced; for example,
			// class a.b.Lamp gives sip:a.b.Lamp@<host>:PORT. A named entity gets sip:name@... only
			// if it has no URI yet, and the name itself is never set here.
			if(name == null){
				name = e.getClass().getName();
				SipURI uri = createSipURI("sip:"+name+"@"+host+":"+SipCore.PORT);
				e.setURI(uri);
			}else if(e.getURI() == null){
				SipURI uri = createSipURI("sip:"+name+"@"+host+":"+SipCore.PORT);
				e.setURI(uri);
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if(getKeywords() != null && getKeywords().length != 0){
			for(String keyword : getKeywords()){
				e.addKeyword(keyword);
			}
		}
		// Entries are keyed without URI parameters, so a second entity with the same trimmed URI
		// replaces the first.
		String str = checkURI(e.getURI().toString());
		entities.put(str, e);
	}

	// URIのパラメータ部分（";"以降）を取り除く
	private String checkURI(String uri) {
		// For example, "sip:lamp@h:5060;transport=udp" becomes "sip:lamp@h:5060"; a URI without
		// ";" is returned unchanged.
		int index = uri.indexOf(";");
		if(index == -1){
			return uri;
		}
		String sub = uri.substring(0, index);
		return sub;
	}

	/**
	 * エンティティを削除する．
	 * コンテナのリストで値が保持されている場合．
	 * @param entity 削除対象
	 */
	public void removeEntity(Entity entity){
		// Removal goes by the entity's current URI; if that URI changed after addEntity, the
		// stored key no longer matches and the entry stays.
		if(entities.containsValue(entity)){
			entities.remove(checkURI(entity.getURI().toString()));
		}
	}

	/**
	 * 所持するEntity一覧を取得する
	 * @return 所持するEntityの一覧配列
	 */
	public Entity[] getEntities(){
		// The array follows HashMap iteration order, which is not stable across additions.
		Entity[] ee = new Entity[entities.size()];
		int num = 0;
		Set<String> set = entities.keySet();
		for(String key : set){
			ee[num++] = entities.get(key);
		}
		return ee;
	}

	/**
	 * URIで指定したエンティティを取得する
	 * @param uri uri
	 * @return entity 存在しない場合nullを返す
	 */
	public Entity getEntity(String uri){
		Entity entity = entities.get(checkURI(uri));
		return entity;
	}

	/**
	 * キーワードでChord上のEntityを探索する．
	 * 自ノード上に存在するEntityはそのインスタンスで置き換えて返す．
	 * Chordが初期化されていない場合には空の配列を返す．
	 * @param keyword キーワード
	 * @return Entity配列
	 */
	public Entity[] searchEntities(String keyword){
		if(chord == null){
			chord = Chord.getInstance();
		}
		// Until Chord reports it is initiated, a search returns an empty array rather than null.
		if(!chord.isInitiated()){
			return new Entity[0];
		}
		Entity[] external = chord.getEntities(keyword);
		for(int i = 0; i < external.length; i++){
			Entity entity = external[i];
			// Entries whose trimmed URI matches a local entity are replaced in place in the array
			// Chord returned, so callers get the live local instance.
			Entity temp = entities.get(checkURI(entity.getURI().toString()));
			if(temp != null){
				external[i] = temp;
			}
		}
		return external;
	}

	/**
	 * シグナリングエンティティManagerとしてのミドルウェアと境界にある
	 * ロカールコンテナにメッセージが渡される．
	 * MESSAGEイベントは送信元以外の全Entityに配信し，INITイベントは何もしない．
	 * それ以外のイベントはUnsupportedOperationExceptionとなる
	 */
	@Override
	public void receiveMessage(EntityEvent e){
		// A container not marked local ignores every event.
		if(!isLocal()){
			return;
		}
		switch(e.getEventType()){
		case MESSAGE:
			procMessage(e);
			break;
		case INIT:
			break;
		default:
			throw new UnsupportedOperationException(e.getEventType()+" is not Supported.");
		}
	}

	@Override
	public void receiveAck(EntityEvent evt) {}

	/**
	 * ロカールエンティティに対してイベントを配信する．送信元のエンティティには配信しない．
	 * @param e イベント
	 */
	private void procMessage(EntityEvent e) {
		Collection<Entity> list = entities.values();
		Entity source = (Entity)e.getSource();
		for(Entity entity : list){
			// The sender is skipped by equals, so it never gets its own message; AbstractEntity
			// entries go through handleEvent so that their listeners also see it.
			if(source.equals(entity)){
				continue;
			}
			if(entity instanceof AbstractEntity){
				((AbstractEntity) entity).handleEvent(e);
			}else{
				entity.receiveMessage(e);
			}
		}
	}

	/**
	 * Offerメッセージが送信されたイベントを処理する
	 * ターゲットlocalのエンティティに直接接続する．
	 * @param e EntityEvent
	 * @return 常にnull
	 */
	@Override
	public SessionDescription receiveOffer(EntityEvent e) {
		Entity target = (Entity) e.getTarget();

		SessionDescription sdp = null;

		// Forwards the offer to the local entity whose trimmed URI matches the event target; an
		// unknown target yields null, and the entity's answer is not passed back.
		Entity entity = entities.get(checkURI(target.getURI().toString()));
		if(entity != null){
			sdp = entity.receiveOffer(e);
		}
		if(sdp == 	null){
			return null;
		}
		Entity source = (Entity)e.getSource();
		return null;
	}

	@Override
	public void receiveAnswer(EntityEvent e){
		Entity target = (Entity) e.getTarget();
		// Answers, and BYEs below, for targets not held here are dropped silently.
		Entity entity = entities.get(checkURI(target.getURI().toString()));
		if(entity != null){
			entity.receiveAnswer(e);
		}
	}

	@Override
	public void receiveBye(EntityEvent e) {
		Entity target = (Entity) e.getTarget();
		Entity entity = entities.get(checkURI(target.getURI().toString()));
		if(entity != null){
			entity.receiveBye(e);
		}
	}

	/**
	 * ホスト名の文字列を指定してIPアドレスを文字列で取得する
	 * @param hostname ホスト名
	 * @return IPアドレス
	 * @throws IOException
	 */
	public static String getIpAddress(String hostname) throws IOException{
		String address = "";
		// Resolves through InetAddress.getByName; an unknown host throws UnknownHostException, a
		// subclass of IOException.
		address = InetAddress.getByName(hostname).getHostAddress();
		return address;
	}

	/**
	 * ネットワークインタフェース名を指定してIPアドレスを文字列で取得する
	 * @param niName インタフェース名
	 * @return IPアドレス
	 * @throws IOException 例外
	 */
	public static String getIpAddressOf(String niName) throws IOException{
		String address = "";
		Enumeration<NetworkInterface> enuIfs = NetworkInterface.getNetworkInterfaces();
		if (enuIfs != null){
			NIF:
			while(enuIfs.hasMoreElements()){
				NetworkInterface ni = enuIfs.nextElement();
				// Takes the first IPv4 address of the named interface and moves on to the next
				// interface; if no interface matches, the empty string is returned.
				if(ni.getName().equals(niName)){
					Enumeration<InetAddress> enuAddrs = ni.getInetAddresses();
					while(enuAddrs.hasMoreElements()){
						InetAddress in4 = enuAddrs.nextElement();
						if(in4 instanceof Inet4Address){
							address = in4.getHostAddress();
							continue NIF;
						}
					}
				}
			}
		}
		// The printed name is the local host name, not the interface name.
		String hostname = InetAddress.getLocalHost().getHostName();
		System.out.println("Use Interface :" + hostname + ", " + address);
		return address;
	}

	public static String getHostName() throws IOException{
		String name = InetAddress.getLocalHost().getHostName();
		return name;
	}
}
