package jp.ac.tordedor.ec.entity;

/**
 * エンティティを収容するコンテナの基本的なインターフェース
 *
 */
public interface EntityContainer extends Entity{

	/**
	 * エンティティを追加する
	 * @param e エンティティ
	 */
	public void addEntity(Entity e);

	/**
	 * エンティティを消去する
	 * @param e エンティティ
	 */
	public void removeEntity(Entity e);

	/**
	 * エンティティ一覧を取得する
	 * @return エンティティリスト
	 */
	public Entity[] getEntities();

	/**
	 * URIを指定してエンティティを取得する
	 * @param uri URI文字列
	 * @return ENtity
	 */
	public Entity getEntity(String uri);

	/**
	 * 分散環境内のエンティティを検索する
	 * 自ノードも検索対象になる．自ノード上に検索対象エンティティがある場合には
	 * そのインスタンスで返される．
	 * @param params 検索条件
	 * @return 条件にマッチするエンティティ配列
	 */
	public Entity[] searchEntities(String params);
}
