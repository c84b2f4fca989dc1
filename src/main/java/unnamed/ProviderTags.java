/*
 * Holds the byte tags the provider setting is matched against: static gives provider 1, wap 2,
 * wapstatic 3, and NULL or no match gives 0.
 */
package unnamed;

public final class ProviderTags {
	public StoreInfo staticTag;
	public StoreInfo wapTag;
	public StoreInfo wapStaticTag;
	public StoreInfo nullTag;

	public ProviderTags() {
		this.staticTag = new StoreInfo(GameHelper.stringToBytes("static"));
		this.wapTag = new StoreInfo(GameHelper.stringToBytes("wap"));
		this.wapStaticTag = new StoreInfo(GameHelper.stringToBytes("wapstatic"));
		new StoreInfo(GameHelper.stringToBytes(""));
		this.nullTag = new StoreInfo(GameHelper.stringToBytes("NULL"));
	}
}
