package clientpackage;

/**
 * A package a client may subscribe to (vbPackage): type 1 holds money, the other types hold
 * seconds.
 */
public class PackageDTO {
	/**
	 * Copied from pkType as is; getInt gives 0 for a null column.
	 */
	public int packageType;
}
