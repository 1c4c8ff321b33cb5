package svc.common.largecrl.asn1;

/**
 * One DER header. length is the content size; lengthStructure also counts the tag and length
 * bytes. For 30 82 01 00, length is 256 and lengthStructure is 260.
 */
public class ASN1Header {

	
	private int lengthStructure;
	private int length;
	private int tag;
	
	/**
	 * @param tag
	 * @param length
	 * @param lengthStructure
	 */
	public ASN1Header(int tag, int length, int lengthStructure) {
		super();
		this.setLength(length);
		this.setLengthStructure(lengthStructure);
		this.setTag(tag);
	}
	
	/**
	 * @return Returns the length.
	 */
	public int getLength() {
		return length;
	}
	/**
	 * @param length The length to set.
	 */
	public void setLength(int length) {
		this.length = length;
	}
	/**
	 * @return Returns the lengthStructure.
	 */
	public int getLengthStructure() {
		return lengthStructure;
	}
	/**
	 * @param lengthStructure The lengthStructure to set.
	 */
	public void setLengthStructure(int lengthStructure) {
		this.lengthStructure = lengthStructure;
	}
	/**
	 * @return Returns the tag.
	 */
	public int getTag() {
		return tag;
	}
	/**
	 * @param tag The tag to set.
	 */
	public void setTag(int tag) {
		this.tag = tag;
	}
	
}
